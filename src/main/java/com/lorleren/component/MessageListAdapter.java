package com.lorleren.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.bean.MessageBean;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.MessageTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row is one conversation, shown from the other party's side. Clicks and long clicks are not
 * handled here; they are forwarded through the Handler as messages.
 */
public class MessageListAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<MessageBean> messageList;
    public final static int LONGCLICK_MESSAGEMENU = 5;
    public final static int CLICK_MESSAGE = 6;
    private Handler handler;
    public static String BUNDLE_KEY_OTHERUID = "OTHERUID";
    public static String BUNDLE_KEY_OTHERNICK = "OTHERNICK";
    public static String BUNDLE_KEY_UNREADSIZE = "UNREADSIZE";
    public static String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
    private String TAG = "MessageListAdapter";
    public boolean dataAfterRefresh;
    private int companyNickColor;
    private int userNickColor;

    public MessageListAdapter(Context context, List<MessageBean> initData, Handler handler) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.handler = handler;
        // The adapter keeps its own list. A null or empty initData gives an empty adapter.
        messageList = new ArrayList<>();
        if (initData != null && !initData.isEmpty()) {
            messageList.addAll(initData);
        }
        companyNickColor = context.getResources().getColor(R.color.companyNickColor);
        userNickColor = context.getResources().getColor(R.color.userNickColor);
        mContext = context;
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public MessageBean getItem(int position) {
        return messageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.message_list_item, null);
            viewHolder.rl_msgEnter = (LinearLayout) convertView.findViewById(R.id.ll_msgEnter);
            viewHolder.iv_userPic = (ImageView) convertView.findViewById(R.id.iv_userPic);
            viewHolder.tv_nick = (TextView) convertView.findViewById(R.id.tv_userNick);
            viewHolder.tv_messageSummary = (TextView) convertView.findViewById(R.id.tv_messageSummary);
            viewHolder.tv_messageTime = (TextView) convertView.findViewById(R.id.tv_messageTime);
            viewHolder.ll_newMsg = (RelativeLayout) convertView.findViewById(R.id.ll_newMsg);
            viewHolder.tv_unreadSize = (TextView) convertView.findViewById(R.id.tv_unreadSize);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (!messageList.isEmpty()) {
            //更新数据
            MessageBean mb = messageList.get(position);

            String userPicPath = mb.getsUserPicSrc();
            String userNick = mb.getsNick();

            // For messages the current user sent, the row shows the receiver's picture and nick
            // instead of the sender's.
            if (!sendByOther(mb)) {
                //说明是用户自己发给对方的  用对方的头像和昵称
                userPicPath = mb.getdUserPicSrc();
                userNick = mb.getdNick();
            }

            getBitmapFromCache(viewHolder.iv_userPic, userPicPath);

            viewHolder.tv_nick.setText(userNick);

            if (mb.isCompany()) {
                viewHolder.tv_nick.setTextColor(companyNickColor);
            } else {
                viewHolder.tv_nick.setTextColor(userNickColor);
            }

            viewHolder.tv_messageSummary.setText(mb.getContent());
            viewHolder.tv_messageTime.setText(mb.getP2n());

            // Counts above 99 show dots instead of a number. A count of 0 or less hides the badge.
            if (mb.getUnreadSize() > 99) {
                viewHolder.ll_newMsg.setVisibility(View.VISIBLE);
                viewHolder.tv_unreadSize.setText(String.valueOf("•••"));
            } else if (mb.getUnreadSize() > 0) {
                viewHolder.ll_newMsg.setVisibility(View.VISIBLE);

                viewHolder.tv_unreadSize.setText(String.valueOf(mb.getUnreadSize()));
            } else {
                viewHolder.ll_newMsg.setVisibility(View.GONE);
            }

            // Rows are recycled, so the position tag is rewritten on every bind. The shared
            // listeners read it to find the item.
            viewHolder.rl_msgEnter.setTag(R.id.itemPositionTag, position);
            viewHolder.rl_msgEnter.setOnLongClickListener(this);
            viewHolder.rl_msgEnter.setOnClickListener(this);
        }

        return convertView;
    }

    public List<MessageBean> getMessageList() {
        return messageList;
    }

    public void addMessageList(int fType, List<MessageBean> messageList) {
        if (messageList != null && !messageList.isEmpty()) {

            // fType 0 merges fresh items at the top. Any other value appends them, as for loading
            // more.
            if (fType == 0) {
                if (this.messageList.isEmpty()) {
                    this.messageList.addAll(messageList);
                } else {
                    // Walking backwards and inserting at index 0 keeps the incoming order. For
                    // example, refreshed [A,B] inserts B, then A, giving [A,B,...].
                    for (int i = messageList.size() - 1; i >= 0; i--) {
                        MessageBean refreshItem = messageList.get(i);
                        long refreshOtherUid = refreshItem.getsUid();
                        if (!sendByOther(refreshItem)) {
                            refreshOtherUid = refreshItem.getdUid();
                        }
                        for (int j = 0; j < this.messageList.size(); j++) {
                            MessageBean localMsg = this.messageList.get(j);

                            long localOtherUid = localMsg.getsUid();
                            if (!sendByOther(localMsg)) {
                                localOtherUid = localMsg.getdUid();
                            }

                            // This drops the existing row with the same other party, so the
                            // conversation reappears once, at the top. Only the first match is
                            // removed.
                            if (localOtherUid == refreshOtherUid) {
                                //置顶
                                this.messageList.remove(localMsg);
                                break;
                            }
                        }
                        this.messageList.add(0, refreshItem);
                    }
                }
            } else {
                this.messageList.addAll(messageList);
            }

            // The flag is set only when at least one item arrived.
            dataAfterRefresh = true;
        }
    }

    /**
     * Only the first conversation whose other party is uid is updated. A uid of -1 or an empty
     * picture path changes nothing.
     */
    public void setUserPic(long uid, String userPic) {
        if (uid != -1 && !TextUtils.isEmpty(userPic)) {
            for (MessageBean msg : messageList) {
                boolean sendByOther = sendByOther(msg);
                // For messages the user sent, the other party is the receiver, so only the d-uid
                // is checked. continue skips the s-uid test.
                if (!sendByOther) {
                    if (msg.getdUid() == uid) {
                        msg.setdUserPicSrc(userPic);
                        break;
                    } else {
                        continue;
                    }
                }
                if (msg.getsUid() == uid) {
                    msg.setsUserPicSrc(userPic);
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag(R.id.itemPositionTag);
        MessageBean msg = messageList.get(position);
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_ITEMPOSITION, position);
        bundle.putInt(BUNDLE_KEY_UNREADSIZE, msg.getUnreadSize());
        MessageTools.getInstance().sendMessage(handler, bundle, CLICK_MESSAGE);

        // The unread count is cleared after the bundle is built, so the handler still receives the
        // count as it was before the click.
        messageList.get(position).setUnreadSize(0);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        LinearLayout rl_msgEnter;
        ImageView iv_userPic;
        TextView tv_nick;
        TextView tv_messageSummary;
        TextView tv_messageTime;
        TextView tv_unreadSize;
        RelativeLayout ll_newMsg;
    }

    /**
     * An empty path shows the default face without a network request. Picasso uses the same image
     * while loading and on error.
     */
    public void getBitmapFromCache(ImageView userPic, String picPath) {
        if (TextUtils.isEmpty(picPath)) {
            //默认头像
            Picasso.with(mContext).cancelRequest(userPic);
            userPic.setImageResource(R.drawable.ic_noface);
        } else {
            //加载网络
            Picasso.with(mContext).load(picPath)
                    .placeholder(R.drawable.ic_noface).error(R.drawable.ic_noface)
                    .into(userPic);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (int) v.getTag(R.id.itemPositionTag);
        MessageBean msg = messageList.get(position);
        Bundle bundle = new Bundle();
        // The other party is the sender when someone else sent the row (the branches were swapped).
        if (!sendByOther(msg)) {
            bundle.putString(BUNDLE_KEY_OTHERNICK, msg.getdUserPicSrc());
            bundle.putLong(BUNDLE_KEY_OTHERUID, msg.getdUid());
        } else {
            bundle.putString(BUNDLE_KEY_OTHERNICK, msg.getsUserPicSrc());
            bundle.putLong(BUNDLE_KEY_OTHERUID, msg.getsUid());
        }
        bundle.putInt(BUNDLE_KEY_ITEMPOSITION, position);
        MessageTools.getInstance().sendMessage(handler, bundle, LONGCLICK_MESSAGEMENU);
        return true;
    }

    //消息是否是外部发送
    public boolean sendByOther(MessageBean mb) {
        // A message counts as sent by someone else whenever its sender uid differs from the
        // logged-in uid.
        return mb.getsUid() != StockApplication.uid;
    }

}

/*
 * Supplies a three-entry popup menu for a comment: reply, then delete or report, then copy.
 * Callers pass the comment author's uid and a Bundle through updateData; row 1 becomes delete when
 * that uid equals StockApplication.uid and report otherwise. Each row's TextView carries its click
 * code as a tag, and onClick forwards that code with the stored Bundle to the Handler through
 * MessageTools.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.MessageTools;

public class CommentMenuAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater mInflater;
    private Context context;
    private Handler handler;

    /**
     * Author uid of the comment this menu is for; 0 until updateData is called.
     */
    private long uid;

    /**
     * Sent unchanged with every click message; null until updateData is called.
     */
    private Bundle bundle;

    // 回复评论
    public static final int ItemClick_Reply = 52;
    // 删除评论
    public static final int ItemClick_Del = 55;
    // 举报评论
    public static final int ItemClick_Report = 50;
    // 复制内容
    public static final int ItemClick_Copy = 53;

    public CommentMenuAdapter(Context context, Handler handler) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        // Fixed at three entries, matching the positions 0–2 handled in getView's switch.
        return 3;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_menuItem;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.comment_menu_item, null);
            tv_menuItem = (TextView) convertView.findViewById(R.id.tv_itemName);
            convertView.setTag(tv_menuItem);
        }else {
            tv_menuItem = (TextView) convertView.getTag();
        }

        String itemValue = "";
        int clickType = 0;
        Resources resource = context.getResources();

        switch (position){
            case 0:
                itemValue = resource.getString(R.string.commentMenu_reply);
                clickType = ItemClick_Reply;
                break;
            case 1:
                // 表明是这是本人评论
                if(uid == StockApplication.uid){
                    itemValue = resource.getString(R.string.commentMenu_del);
                    clickType = ItemClick_Del;
                }
                // 非本人评论就是举报
                else {
                    itemValue = resource.getString(R.string.commentMenu_report);
                    clickType = ItemClick_Report;
                }
                break;
            case 2:
                itemValue = resource.getString(R.string.articleMenu_copy);
                clickType = ItemClick_Copy;
                break;
        }

        tv_menuItem.setText(itemValue);
        // The click code travels on the view tag so that one listener serves all rows. It is set
        // on each bind because recycled rows may hold another position's code.
        tv_menuItem.setTag(R.id.itemClickType, clickType);
        tv_menuItem.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Reads the tag set in getView, so the message code matches the label the row currently
        // shows.
        int clickType = (Integer) v.getTag(R.id.itemClickType);
        MessageTools.getInstance().sendMessage(handler,bundle, clickType);
    }

    /**
     * Must be called before getView binds row 1, which reads uid. Rows already bound keep their
     * label until they are bound again.
     */
    public void updateData(long uid, Bundle bundle){
        this.uid = uid;
        this.bundle = bundle;
    }
}

/*
 * Shows User entries in relationship_item rows with an avatar, a nickname, a description and a
 * follow-state icon, and reports taps to a Handler through MessageTools. getView binds each row
 * and tags both clickable views with the row position. onClick reads that tag back, looks up the
 * user in relationList and sends the uid and position; icon taps also send the relation type to
 * switch to. Avatars load through Picasso in getBitmap, and the list grows only through
 * addRelationList, which does not refresh the view.
 */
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
import android.widget.TextView;

import com.lorleren.bean.User;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.MessageTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RelationAdapter extends BaseAdapter implements View.OnClickListener {

    private List<User> relationList;
    private LayoutInflater mInflater;
    private Handler handler;
    private Context mContext;
    /**
     * Message codes: CLICKITEM for a tap on the row and CLICKRELATIONSHIP for a tap on the follow
     * icon.
     */
    public static final int CLICKRELATIONSHIP = 1;
    public static final int CLICKITEM = 0;
    public static final String BUNDLE_KEY_UID = "UID";
    public static final String BUNDLE_KEY_RELATIONTYPE = "RELATIONTYPE";
    public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
    /**
     * Relation type sent with an icon tap; it is the opposite of the user's current follow state.
     */
    public static final int RelationType_Unfollow=0;
    public static final int RelationType_follow=1;

    public RelationAdapter(Context context,Handler handler)
    {
        relationList = new ArrayList<>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.handler=handler;
        mContext=context;
    }

    @Override
    public int getCount() {
        return relationList.size();
    }

    @Override
    public User getItem(int position) {
        return relationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if(convertView==null)
        {
            vh=new ViewHolder();
            convertView=mInflater.inflate(R.layout.relationship_item, null);
            vh.ll_relationshipItem=(LinearLayout)convertView.findViewById(R.id.ll_relationshipItem);
            vh.iv_userPic = (ImageView) convertView.findViewById(R.id.iv_userPic);
            vh.tv_userNick = (TextView) convertView.findViewById(R.id.tv_userNick);
            vh.tv_userDsec = (TextView) convertView.findViewById(R.id.tv_userDsec);
            vh.iv_relationship = (ImageView) convertView.findViewById(R.id.iv_relationship);
            vh.ll_relationshipIcon=(LinearLayout)convertView.findViewById(R.id.ll_relationshipIcon);
            // The adapter handles both clicks, and onClick tells them apart by view id.
            vh.ll_relationshipItem.setOnClickListener(this);
            vh.ll_relationshipIcon.setOnClickListener(this);
            convertView.setTag(vh);

        }
        else
            vh=(ViewHolder)convertView.getTag();

        if(relationList!=null){
            User user=relationList.get(position);

            // Cancels any pending load on this possibly recycled ImageView before starting the new
            // one.
            getBitmap(vh.iv_userPic, user.getUserPicSrc());
            vh.tv_userNick.setText(user.getNick());
            vh.tv_userDsec.setText(user.getDesc());
            // no follow button for the logged-in user
            if(user.getUid()!= StockApplication.uid)
            {
                // Visibility is reset on every bind because a recycled row may have been hidden
                // for the logged-in user.
                vh.ll_relationshipIcon.setVisibility(View.VISIBLE);
                if(user.isFocus())
                    vh.iv_relationship.setImageResource(R.drawable.ic_relationship_followed);
                else
                    vh.iv_relationship.setImageResource(R.drawable.ic_relationship_unfollow);

                // The icon tag is set only when the icon is visible, because the hidden icon
                // cannot be tapped.
                vh.ll_relationshipIcon.setTag(R.id.itemPositionTag, position);
            }
            else
                vh.ll_relationshipIcon.setVisibility(View.GONE);

            vh.ll_relationshipItem.setTag(R.id.itemPositionTag,position);

        }
        return convertView;
    }

    public List<User> getRelationList() {
        return relationList;
    }

    /**
     * index must be between 0 and the current size. For example, 0 prepends the batch and size()
     * appends it. ArrayList.addAll throws NullPointerException for a null list.
     */
    public void addRelationList(int index,List<User> stockInfoList) {
        this.relationList.addAll(index,stockInfoList);
    }


    @Override
    public void onClick(View view) {
        // The tag is read before the switch because both clickable views carry the position under
        // R.id.itemPositionTag.
        int position=(int)view.getTag(R.id.itemPositionTag);

        switch (view.getId())
        {
            case R.id.ll_relationshipItem:
                Bundle bundle1=new Bundle();
                bundle1.putLong(BUNDLE_KEY_UID,relationList.get(position).getUid());
                bundle1.putInt(BUNDLE_KEY_ITEMPOSITION, position);
                MessageTools.getInstance().sendMessage(handler, bundle1, CLICKITEM);
                break;
            case R.id.ll_relationshipIcon:
                // Toggles the relation: a followed user yields RelationType_Unfollow (0), and an
                // unfollowed user yields RelationType_follow (1).
                boolean isFocus=relationList.get(position).isFocus();
                int relationType=RelationType_Unfollow;
                if(!isFocus)
                    relationType=RelationType_follow;

                Bundle bundle2=new Bundle();
                bundle2.putInt(BUNDLE_KEY_RELATIONTYPE, relationType);
                bundle2.putLong(BUNDLE_KEY_UID,relationList.get(position).getUid());
                bundle2.putInt(BUNDLE_KEY_ITEMPOSITION, position);
                MessageTools.getInstance().sendMessage(handler, bundle2,CLICKRELATIONSHIP);
                break;
        }

    }

    public void getBitmap(ImageView iv,String url)
    {
        // Cancelling first keeps an earlier load for a recycled ImageView from landing after this
        // one.
        Picasso.with(mContext).cancelRequest(iv);
        // An empty or null url shows ic_noface directly. Otherwise ic_noface is used both while
        // loading and on error.
        if(TextUtils.isEmpty(url))
            iv.setImageResource(R.drawable.ic_noface);
        else
            Picasso.with(mContext).load(url).placeholder(R.drawable.ic_noface).error(R.drawable.ic_noface).into(iv);
    }

    private class ViewHolder {
        ImageView iv_userPic;
        ImageView iv_relationship;
        TextView tv_userNick;
        TextView tv_userDsec;
        LinearLayout ll_relationshipItem;
        LinearLayout ll_relationshipIcon;
    }
}

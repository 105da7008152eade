/*
 * Lists User entries with avatar, nickname and description, optionally grouped under first-letter
 * headers, and reports a tapped user to the screen as a Handler message. setData inserts users
 * into the list the adapter owns, and getView binds them through a ViewHolder kept in each row's
 * tag. The row position stored on the item view leads onClick back to the User, whose uid, nick
 * and face URL go into the CLICK_USER bundle.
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
import com.lorleren.tools.MessageTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter implements View.OnClickListener{
	private LayoutInflater mInflater;
	private Handler mHandler;
	private Context mContext;
	/**
	 * Created in the constructor and never replaced, so getData returns the live list.
	 */
	private List<User> data;
	private boolean displayFirstCharacter;
	public static final int CLICK_USER = 1;//点击用户item
	
	/**
	 * Keys of the bundle sent with CLICK_USER.
	 */
	public static String BUNDLE_KEY_UID = "BUNDLE_KEY_UID";
	public static String BUNDLE_KEY_NICK = "BUNDLE_KEY_NICK";
	public static String BUNDLE_KEY_FACE_URL = "BUNDLE_KEY_FACE_URL";
	
	public ContactAdapter(Context context,Handler mHandler) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		this.mHandler = mHandler;
		data = new ArrayList<User>();
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh ;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.contact_list_item, null);
			vh.ll_firstCharacter = (LinearLayout)convertView.findViewById(R.id.ll_firstCharacter);
			vh.tv_firstCharacter = (TextView)convertView.findViewById(R.id.tv_firstCharacter);
			vh.ll_userItem = (LinearLayout)convertView.findViewById(R.id.ll_relationshipItem);
			vh.iv_userPic = (ImageView)convertView.findViewById(R.id.iv_userPic);
			vh.tv_userNick = (TextView)convertView.findViewById(R.id.tv_userNick);
			vh.tv_userDsec = (TextView)convertView.findViewById(R.id.tv_userDsec);
			vh.ll_relationshipIcon = (LinearLayout)convertView.findViewById(R.id.ll_relationshipIcon);//选择图标
			vh.ll_relationshipIcon.setVisibility(View.GONE);//隐藏多选框
			// The click goes to this adapter; the position tag set on each bind tells onClick
			// which user was tapped.
			vh.ll_userItem.setOnClickListener(this);
			convertView.setTag(vh);
		}else {
			vh = (ViewHolder)convertView.getTag();
		}
		if (data != null && !data.isEmpty()) {
			User focus = data.get(position);
			boolean isShowFirstCharacter = false;
			// A header shows when the row is first or its letter differs from the row above, so
			// the list must already be sorted by letter to get one header per group: letters A, A,
			// B give headers at positions 0 and 2. With the flag off, header visibility is left
			// untouched here.
			if (displayFirstCharacter) {
			    if (position == 0 ) {
	                isShowFirstCharacter = true;
	            }else if(!data.get(position-1).getFirstCharacterSpelling().equals(focus.getFirstCharacterSpelling())){
	                isShowFirstCharacter = true;
	            }
	            //设置首字母
	            if (isShowFirstCharacter) {
	                vh.ll_firstCharacter.setVisibility(View.VISIBLE);
	                vh.tv_firstCharacter.setText(focus.getFirstCharacterSpelling());
	            }else {
	                vh.ll_firstCharacter.setVisibility(View.GONE);
	            }
			}
		    
			
			//设置用户头像
			getBitmapFromCache(vh.iv_userPic, focus.getUserPicSrc());
			//设置用户昵称
			vh.tv_userNick.setText(focus.getNick());
			//设置用户描述
			vh.tv_userDsec.setText(focus.getDesc());
			//用户信息
			vh.ll_userItem.setTag(R.id.itemPositionTag, position);
			
		}
		return convertView;
	}

	public List<User> getData() {
		return data;
	}

	/**
	 * Inserts at the given index of the existing list instead of replacing it. Null or empty input
	 * is ignored, and an index outside 0 to size throws from List.addAll.
	 */
	public void setData(int position, List<User> data) {
		if (data != null && !data.isEmpty())
			this.data.addAll(position, data);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_relationshipItem:
				// Reads back the position stored in getView and looks the user up at click time,
				// so the result reflects the list's current contents.
				int userPosition = (Integer)v.getTag(R.id.itemPositionTag);
				User selectedUser = data.get(userPosition);
				Bundle bundle = new Bundle();
				bundle.putLong(BUNDLE_KEY_UID, selectedUser.getUid());// uid
				bundle.putString(BUNDLE_KEY_NICK, selectedUser.getNick());// nick
				bundle.putString(BUNDLE_KEY_FACE_URL, selectedUser.getUserPicSrc());// faceUrl
				MessageTools.getInstance().sendMessage(mHandler, bundle, CLICK_USER);
			default :
				break;
		}
	}

	public class ViewHolder{
		LinearLayout ll_userItem;
		ImageView iv_userPic;//用户头像
		TextView tv_userNick;//用户昵称
		TextView tv_userDsec;//用户描述
		LinearLayout ll_relationshipIcon;//多选框
		LinearLayout ll_firstCharacter;//首字母
		TextView tv_firstCharacter;//首字母
	}
	
	/**
	 * A null or empty URL cancels any pending Picasso load for this ImageView, so a recycled row
	 * cannot later receive an earlier row's avatar, and it shows the default face. Otherwise the
	 * default face serves as both placeholder and error image.
	 */
	public void getBitmapFromCache(ImageView iv,String url){
		if(TextUtils.isEmpty(url)){
			Picasso.with(mContext).cancelRequest(iv);
			iv.setImageResource(R.drawable.ic_noface);
		}else {
			Picasso.with(mContext)
					.load(url)
					.placeholder(R.drawable.ic_noface)
					.error(R.drawable.ic_noface)
					.into(iv);
		}
	}

	/**
	 * Read during getView, so it applies to rows bound after the call.
	 */
	public void setDisplayFirstCharacter(boolean displayFirstCharacter) {
		this.displayFirstCharacter = displayFirstCharacter;
	}
	
}

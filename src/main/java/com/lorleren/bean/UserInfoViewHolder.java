/*
 * Adds user-profile header views to the inherited article-row fields, such as avatar, nickname,
 * counts, gender icon, relationship and message buttons, so a single holder object can carry both.
 */
package com.lorleren.bean;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.component.ArticleViewHolder;

public class UserInfoViewHolder extends ArticleViewHolder {
	
	/**
	 * Public fields with no logic; they stay null until the caller assigns them after inflating a
	 * layout.
	 */
	public ImageView iv_authorPic;
	
	public TextView tv_authorNick;
	
	public TextView tv_articleCount;
	
	public TextView tv_followCount;
	
	public TextView tv_befollowCount;
	
	public TextView tv_blogOptionTitle;
	
	public TextView tv_blogOptionGap;
	
	public ImageView iv_authorGender;
	
	public LinearLayout ll_followLayout;
	
	public LinearLayout ll_befollowLayout;
	
	public ImageView iv_relationshipIcon;
	
	public TextView tv_relationshipText;
	
	public LinearLayout ll_relationshipBtn;
	
	public LinearLayout ll_relationshipArea;
	
	public LinearLayout ll_sendMessageBtn;
	
	public LinearLayout ll_authorInfo;
	

}

/*
 * Plain holder for the views of one article row: containers and toolbars, alternative layouts for
 * normal, sub, title and sub-title articles, text and count views, images and a K-line view. It
 * has public fields and no logic, and the caller fills it after inflating.
 */
package com.lorleren.component;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ArticleViewHolder {

	public LinearLayout ll_articleItem;

	public LinearLayout ll_toolsBar;

	public LinearLayout ll_comment;

	public LinearLayout ll_tool;
	
	public TextView tv_topGap;
	
	public TextView tv_emptyTip;

	public LinearLayout ll_tool_share;

	public LinearLayout ll_tool_brocast;

	/**
	 * Alternative content layouts for the article kinds; the holder itself shows or hides none of
	 * them.
	 */
	public LinearLayout ll_summary;

	public LinearLayout ll_normalArticle;

	public LinearLayout ll_subArticle;

	public LinearLayout ll_titleArticle;

	public LinearLayout ll_subArticle_titleArticle;

	public LinearLayout ll_recommend;

	public LinearLayout ll_tool_comment;

	public LinearLayout ll_subArticle_summary;

	public LinearLayout ll_subArticle_normalContent;

	public TextView tv_time;

	public TextView tv_commentCount;

	public TextView tv_recommendCount;

	public TextView tv_tool_favorite;

	/**
	 * XRTextView and KLineLayout are view types from this package, used in place of the stock
	 * widgets for these fields.
	 */
	public XRTextView tv_titleArticle_summary;

	public XRTextView tv_subArticle_titleArticle_summary;

	public TextView tv_titleArticle_title;

	public TextView tv_subArticle_titleArticle_title;

	public TextView tv_articleNick;

	public TextView tv_subArticle_nick;

	public XRTextView tv_summary;

	public XRTextView tv_subArticle_summary;

	public ImageView iv_articleImage;

	public ImageView iv_articleUserPic;

	public ImageView iv_titleArticle_image;

	public ImageView iv_subArticle_titleArticle_image;

	public ImageView iv_subArticle_image;

	public KLineLayout kv_kLine;

	/**
	 * Despite its ll_ prefix, ll_kLine is a RelativeLayout; it is the container paired with
	 * kv_kLine.
	 */
	public TextView tv_articleGap; 
	public RelativeLayout ll_kLine;

}

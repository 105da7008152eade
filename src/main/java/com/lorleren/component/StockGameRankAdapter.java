/*
 * Feeds a ranked list of players to a ListView, one row per StockGameRankBean, showing the revenue
 * ratio as a percentage on a colored badge, plus the avatar, nickname, subscriber count and a
 * subscribe toggle. Rows use the view-holder pattern: listeners are attached once when a row is
 * inflated, and the row's position is written into view tags on each bind so onClick can map a tap
 * back to its list entry. Clicks are not acted on here; they become bundles keyed by the
 * BUNDLE_KEY constants and passed with a CLICK_ITEM code through MessageTools to the Handler given
 * at construction. Data arrives through setData, which prepends or appends a batch.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.bean.StockGameRankBean;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.MessageTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StockGameRankAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Backing list read by getCount, getView and onClick; setData adds to it and getData hands out
	 * this same list.
	 */
	private List<StockGameRankBean> data;
	private LayoutInflater mInflater;
	private Handler handler;
	private Context mContext;
	/************************ Handle**********************/
	public static final int CLICK_ITEM_SUBSCRIBE = 1;
	public static final int CLICK_ITEM_UNSUBSCRIBE = 2;
	/**
	 * CLICK_ITEM carries uid, position and the badge color resource id; the two subscribe codes
	 * carry only uid and position.
	 */
	public static final int CLICK_ITEM = 3;
	/************************ Params**********************/
	public static String BUNDLE_KEY_UID = "BUNDLE_KEY_UID";
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static String BUNDLE_KEY_ITEMCOLOR = "BUNDLE_KEY_ITEMCOLOR";
	

	/**
	 * Starts with an empty list, so no rows show until setData is called and the adapter is
	 * notified.
	 */
	public StockGameRankAdapter(Context context,Handler handler) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.handler = handler;
		data = new ArrayList<StockGameRankBean>();
		mContext = context;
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

	/**
	 * Binds the row at position, reusing convertView and its tagged ViewHolder when the ListView
	 * supplies one.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Only a fresh row inflates and looks up its children; a recycled convertView already
		// holds its ViewHolder as tag and keeps its listeners, which is why the position tags are
		// rewritten on every bind below.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.stock_game_rank_item, null);

			vh.tv_topGap = (TextView) convertView.findViewById(R.id.tv_topGap);
			
			vh.rl_item  = (RelativeLayout) convertView.findViewById(R.id.rl_item);

			vh.tv_revenueratio = (TextView) convertView
					.findViewById(R.id.tv_revenueratio);
			
			vh.iv_revenueratio = (CircleImageView) convertView
					.findViewById(R.id.iv_revenueratio);

			vh.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);

			vh.iv_userPic = (CircleImageView) convertView
					.findViewById(R.id.iv_userPic);

			vh.tv_subscribeCount = (TextView) convertView
					.findViewById(R.id.tv_subscribeCount);
			
			vh.ll_subscribe = (LinearLayout) convertView
					.findViewById(R.id.ll_subscribe);

			vh.tv_subscribe = (TextView) convertView
					.findViewById(R.id.tv_subscribe);
			
			vh.rl_item.setOnClickListener(this);

			vh.ll_subscribe.setOnClickListener(this);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		if(!data.isEmpty()){
			// The top gap shows only above the first row; it is set in both branches because a
			// recycled view may have been row 0.
			if(position == 0){
				vh.tv_topGap.setVisibility(View.VISIBLE);
			}else{
				vh.tv_topGap.setVisibility(View.GONE);
			}

			StockGameRankBean bean = data.get(position);
			
			// The ratio is a fraction: 0.1234 becomes "12.34%" and -0.05 becomes "-5.00%";
			// Locale.CHINA fixes the decimal separator as a point.
			vh.tv_revenueratio.setText(String.format(Locale.CHINA, "%.2f", bean.getRevenueratio()*100) + "%");
			
			// Badge color depends on sign and row parity: non-negative ratios alternate orange
			// (even positions) and red (odd), negative ones green (even) and blue (odd). Example:
			// position 3 with -0.05 matches neither branch and keeps the default blue.
			int bgColorId = R.color.stock_game_item_color_blue;

			if (bean.getRevenueratio()>=0) {
				if(position%2 == 0){
					bgColorId = R.color.stock_game_item_color_orange;
				}else{
					bgColorId = R.color.stock_game_item_color_red;
				}
			} else if(position%2 == 0) {
				bgColorId = R.color.stock_game_item_color_green;
			}

			// Each of the four colors chosen above has a case here that picks its matching badge
			// drawable.
			switch(bgColorId){
				case R.color.stock_game_item_color_blue:
					vh.iv_revenueratio.setImageResource(R.drawable.ic_stock_game_rank_item_blue_background);
					break;
				case R.color.stock_game_item_color_green:
					vh.iv_revenueratio.setImageResource(R.drawable.ic_stock_game_rank_item_green_background);
					break;
				case R.color.stock_game_item_color_orange:
					vh.iv_revenueratio.setImageResource(R.drawable.ic_stock_game_rank_item_orange_background);
					break;
				case R.color.stock_game_item_color_red:
					vh.iv_revenueratio.setImageResource(R.drawable.ic_stock_game_rank_item_red_background);
					break;
			}
			
			// The color resource id, not a resolved color value, is stored on the row so onClick
			// can forward it as BUNDLE_KEY_ITEMCOLOR.
			vh.rl_item.setTag(R.id.itemValue, bgColorId);

			getBitmapFromCache(vh.iv_userPic, bean.getFaceUrl());

			vh.tv_nick.setText(bean.getNickName());
			
			vh.tv_subscribeCount.setText(String.valueOf(bean.getSubscribeCount()));

			// The subscribe control is hidden on the row whose uid equals StockApplication.uid;
			// visibility is set in both branches because recycled rows may carry the other state.
			if(bean.getUid()==StockApplication.uid){
				vh.ll_subscribe.setVisibility(View.GONE);
			}else{
				vh.ll_subscribe.setVisibility(View.VISIBLE);
				// Label and background follow the entry's isSubscribe flag, the same flag onClick
				// reads to choose between the subscribe and unsubscribe codes.
				if(bean.isSubscribe()){
					vh.ll_subscribe.setBackgroundResource(R.drawable.chance_topic_btn_unfocusable);
					vh.tv_subscribe.setText("取消");
				}else{
					vh.ll_subscribe.setBackgroundResource(R.drawable.chance_topic_btn_focusable);
					vh.tv_subscribe.setText("订阅");
				}
			}
			
			// Recycled views keep the previous row's position, so both tags are refreshed here
			// before any click can read them.
			vh.ll_subscribe.setTag(R.id.itemPositionTag,position);

			vh.rl_item.setTag(R.id.itemPositionTag, position);
		}

		return convertView;
	}

	/**
	 * Returns the live backing list rather than a copy, so changes made through it alter what the
	 * adapter shows.
	 */
	public List<StockGameRankBean> getData() {
		return data;
	}

	/**
	 * Null or empty batches are ignored. The list is not redrawn here, so the caller calls
	 * notifyDataSetChanged afterwards.
	 */
	public void setData(int flag, List<StockGameRankBean> data) {
		if(data!=null&&!data.isEmpty()){
			//1增加最新数据（增加部分在列表前部），其他为加载更多（增加部分在列表尾部）
			if(flag==1){
				this.data.addAll(0,data);
			}else{
				this.data.addAll(data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_item:
			// Position comes from the tag written in getView and indexes data directly, so data
			// must not shrink between binding and the tap.
			int itemPosition  = (Integer)v.getTag(R.id.itemPositionTag);
			int itemColor  = (Integer)v.getTag(R.id.itemValue);
			
			Bundle itemBundle = new Bundle();
			itemBundle.putLong(BUNDLE_KEY_UID, data.get(itemPosition).getUid());
			itemBundle.putInt(BUNDLE_KEY_ITEMPOSITION, itemPosition);
			itemBundle.putInt(BUNDLE_KEY_ITEMCOLOR, itemColor);
			MessageTools.getInstance().sendMessage(handler,itemBundle,CLICK_ITEM);
			break;
		case R.id.ll_subscribe:
			int subscribePosition  = (Integer)v.getTag(R.id.itemPositionTag);
			Bundle subscribeBundle = new Bundle();
			subscribeBundle.putLong(BUNDLE_KEY_UID, data.get(subscribePosition).getUid());
			subscribeBundle.putInt(BUNDLE_KEY_ITEMPOSITION, subscribePosition);
			// The current subscription state decides the request: a subscribed entry sends the
			// unsubscribe code, any other sends subscribe.
			if(data.get(subscribePosition).isSubscribe()){
				MessageTools.getInstance().sendMessage(handler,subscribeBundle,CLICK_ITEM_UNSUBSCRIBE);
			}else{
				MessageTools.getInstance().sendMessage(handler,subscribeBundle,CLICK_ITEM_SUBSCRIBE);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Loads url into the recycled ImageView through Picasso, with the no-face image shown while
	 * loading and on failure. For a null or empty url, any pending request on this view is
	 * cancelled first, so a load started for the row's earlier occupant cannot later replace the
	 * no-face image.
	 */
	public void getBitmapFromCache(ImageView iv,String url) {
		if(TextUtils.isEmpty(url)){
			Picasso.with(mContext).cancelRequest(iv);
			iv.setImageResource(R.drawable.ic_noface);
		}else{
			Picasso.with(mContext).load(url).placeholder(R.drawable.ic_noface).error(R.drawable.ic_noface).into(iv);
		}
	}

	/**
	 * Cached child views of one row, stored as that row's tag so findViewById runs once per
	 * inflated row.
	 */
	private class ViewHolder {
		TextView tv_topGap;
		
		RelativeLayout rl_item;

		TextView tv_revenueratio;
		
		CircleImageView iv_revenueratio;

		TextView tv_nick;

		CircleImageView iv_userPic;

		TextView tv_subscribeCount;
		
		LinearLayout ll_subscribe;

		TextView tv_subscribe;
		
	}

}

/*
 * Drives a list whose first row is a profile header for one User and whose other rows are articles
 * rendered by the BlogAdapter base. getCount, getItem and position2ArticleIndex shift article
 * positions down by one, so the base sees article indexes from zero. Header taps and the
 * scroll-driven opacity are not handled here. They become messages, with a Bundle where needed,
 * posted to the handler given at construction. After a tap, the follow button stays disabled
 * across rebinds through relationBtnClickable until changeUserRelationshipStatus or
 * setRelationShipBtnClickable is called.
 */
package com.lorleren.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.User;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.Constant;
import com.lorleren.tools.MessageTools;

import java.util.List;

/**
 * Adapter of a user's profile page: row 0 is the user header (picture, name, counts and the
 * follow/chat or edit buttons), the rows after it are the user's articles drawn by BlogAdapter.
 * With no articles one empty-tip row is still shown. Clicks and the header's transparency while
 * scrolling are sent to the handler.
 */
public class UserInfoBlogAdapter extends BlogAdapter {

	/**
	 * Message what codes posted to the handler: one per header action, plus SCROLL_TRANSPARENCY
	 * for the header opacity.
	 */
	public static final int CLICK_FOLLOW_COUNT = 30;
	public static final int CLICK_FANS_COUNT = 32;
	public static final int CLICK_RELATIONSHIP = 33;
	public static final int CLICK_EDIT_USER = 34;
	public static final int CLICK_CHAT = 35;
	public static final int SCROLL_TRANSPARENCY = 36;

	/** Values of BUNDLE_KEY_RELATIONTYPE for CLICK_RELATIONSHIP. */
	public static final int RELATION_FOLLOW = 1;
	public static final int RELATION_UNFOLLOW = 2;
	public static final int RELATION_ERROR = 3;

	/**
	 * Bundle keys: RELATIONTYPE goes with CLICK_RELATIONSHIP, TRANSPARENCY with
	 * SCROLL_TRANSPARENCY, and UID, NICK and USERPIC with CLICK_CHAT.
	 */
	public static String BUNDLE_KEY_RELATIONTYPE = "BUNDLE_KEY_RELATIONTYPE";
	public static String BUNDLE_KEY_TRANSPARENCY = "BUNDLE_KEY_TRANSPARENCY";
	public static String BUNDLE_KEY_UID = "BUNDLE_KEY_UID";
	public static String BUNDLE_KEY_NICK = "BUNDLE_KEY_NICK";
	public static String BUNDLE_KEY_USERPIC = "BUNDLE_KEY_USERPIC";

	/**
	 * Two view types stop the ListView from handing a recycled article row to the header branch of
	 * getView, which casts the tag to HeadHolder.
	 */
	private static final int VIEW_TYPE_USER = 0;
	private static final int VIEW_TYPE_ARTICLE = 1;

	/**
	 * Profile shown in the header; while it is null the header shows blanks and zero counts and
	 * hides both button groups.
	 */
	private User user;
	/** false while a follow/unfollow request is out. */
	private boolean relationBtnClickable = true;
	/**
	 * Last opacity sent, so onScroll posts a message only when the value changes.
	 */
	private float transparency = 0f;

	public UserInfoBlogAdapter(Context context, Handler handler, ListView lv_articleList, List<ArticleBean> initData) {
		super(context, handler, lv_articleList, initData, true);
	}

	@Override
	public int getCount() {
		// One header row plus at least one more row: no articles gives 2 rows, three articles give
		// 4.
		return 1 + Math.max(articleList.size(), 1);
	}

	@Override
	public Object getItem(int position) {
		// Position 0 returns the user, which can be null; position 1 maps to article index 0.
		return position == 0 ? user : super.getItem(position2ArticleIndex(position));
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? VIEW_TYPE_USER : VIEW_TYPE_ARTICLE;
	}

	@Override
	public int position2ArticleIndex(int position) {
		return position - 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Article rows, including the single row shown for an empty list, go to the base adapter
		// with the list position unchanged.
		if (getItemViewType(position) == VIEW_TYPE_ARTICLE) {
			return super.getView(position, convertView, parent);
		}
		HeadHolder vh;
		// Views are looked up and click listeners attached once per inflated header; a recycled
		// header reuses the HeadHolder in its tag. This adapter is the listener for every button,
		// so onClick tells them apart by id.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_info_blog_head, null);
			vh = new HeadHolder();
			vh.iv_userPic = (ImageView) convertView.findViewById(R.id.iv_userInfoPic);
			vh.tv_nick = (TextView) convertView.findViewById(R.id.tv_userInfoNick);
			vh.tv_gender = (TextView) convertView.findViewById(R.id.tv_userInfoGender);
			vh.tv_followCount = (TextView) convertView.findViewById(R.id.tv_userInfoFollowCount);
			vh.tv_fansCount = (TextView) convertView.findViewById(R.id.tv_userInfoFansCount);
			vh.tv_articleCount = (TextView) convertView.findViewById(R.id.tv_userInfoArticleCount);
			vh.ll_edit = convertView.findViewById(R.id.ll_userInfoEdit);
			vh.ll_opt = convertView.findViewById(R.id.ll_userInfoOpt);
			vh.ll_relation = convertView.findViewById(R.id.ll_userInfoRelation);
			vh.tv_relation = (TextView) convertView.findViewById(R.id.tv_userInfoRelation);
			vh.ll_chat = convertView.findViewById(R.id.ll_userInfoChat);

			convertView.findViewById(R.id.ll_userInfoFollow).setOnClickListener(this);
			convertView.findViewById(R.id.ll_userInfoFans).setOnClickListener(this);
			vh.ll_edit.setOnClickListener(this);
			vh.ll_relation.setOnClickListener(this);
			vh.ll_chat.setOnClickListener(this);
			convertView.setTag(vh);
		} else {
			vh = (HeadHolder) convertView.getTag();
		}

		// Every field a previous bind may have filled is reset, since the header view can be
		// recycled.
		if (user == null) {
			vh.tv_nick.setText("");
			vh.tv_gender.setText("");
			vh.tv_followCount.setText("0");
			vh.tv_fansCount.setText("0");
			vh.tv_articleCount.setText("0");
			vh.iv_userPic.setImageResource(R.drawable.ic_noface);
			vh.ll_edit.setVisibility(View.GONE);
			vh.ll_opt.setVisibility(View.GONE);
			return convertView;
		}

		getBitmapFromCache(vh.iv_userPic, user.getUserPicSrc(), Constant.ImageType.USERPIC);
		vh.tv_nick.setText(getUserNick());
		if (user.isGender()) {
			vh.tv_gender.setText("♂");
			vh.tv_gender.setTextColor(0xFF3399FF);
		} else {
			vh.tv_gender.setText("♀");
			vh.tv_gender.setTextColor(0xFFFF6699);
		}
		vh.tv_followCount.setText(String.valueOf(user.getFollowCount()));
		vh.tv_fansCount.setText(String.valueOf(user.getBefollowCount()));
		vh.tv_articleCount.setText(String.valueOf(user.getArticleCount()));

		// Own page: edit button; someone else's page: follow and chat buttons.
		if (user.getUid() == StockApplication.uid) {
			vh.ll_edit.setVisibility(View.VISIBLE);
			vh.ll_opt.setVisibility(View.GONE);
		} else {
			vh.ll_edit.setVisibility(View.GONE);
			vh.ll_opt.setVisibility(View.VISIBLE);
			vh.tv_relation.setText(user.isFocus() ? "取消关注" : "加关注");
			// The flag is reapplied on each bind, so a header rebound by notifyDataSetChanged or
			// by recycling keeps the button disabled while a request is out.
			vh.ll_relation.setClickable(relationBtnClickable);
			vh.ll_relation.setEnabled(relationBtnClickable);
		}
		return convertView;
	}

	/** The server sends the nick as the user name on this page; the nick is used when present. */
	private String getUserNick() {
		// Falls back to the user name, and to an empty string when that is null too.
		if (!TextUtils.isEmpty(user.getNick())) {
			return user.getNick();
		}
		return user.getUserName() == null ? "" : user.getUserName();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_userInfoFollow:
				// Follow and fans taps are dropped while no user is loaded.
				if (user != null)
					handler.sendEmptyMessage(CLICK_FOLLOW_COUNT);
				return;
			case R.id.ll_userInfoFans:
				if (user != null)
					handler.sendEmptyMessage(CLICK_FANS_COUNT);
				return;
			case R.id.ll_userInfoEdit:
				// No user check: getView makes the edit button visible only for a loaded user
				// whose uid equals StockApplication.uid.
				handler.sendEmptyMessage(CLICK_EDIT_USER);
				return;
			case R.id.ll_userInfoRelation: {
				int relationType;
				if (user == null) {
					// Without a user the error type is sent and the button stays enabled.
					relationType = RELATION_ERROR;
				} else {
					// Asks for the opposite of the current state: following gives
					// RELATION_UNFOLLOW, not following gives RELATION_FOLLOW.
					relationType = user.isFocus() ? RELATION_UNFOLLOW : RELATION_FOLLOW;
					// Disabled until the request answers (changeUserRelationshipStatus or
					// setRelationShipBtnClickable).
					relationBtnClickable = false;
					// The clicked view is disabled at once; the flag keeps it disabled on later
					// rebinds.
					v.setClickable(false);
					v.setEnabled(false);
				}
				Bundle bundle = new Bundle();
				bundle.putInt(BUNDLE_KEY_RELATIONTYPE, relationType);
				MessageTools.getInstance().sendMessage(handler, bundle, CLICK_RELATIONSHIP);
				return;
			}
			case R.id.ll_userInfoChat:
				if (user != null) {
					Bundle bundle = new Bundle();
					bundle.putLong(BUNDLE_KEY_UID, user.getUid());
					bundle.putString(BUNDLE_KEY_NICK, getUserNick());
					bundle.putString(BUNDLE_KEY_USERPIC, user.getUserPicSrc());
					MessageTools.getInstance().sendMessage(handler, bundle, CLICK_CHAT);
				}
				return;
			default:
				super.onClick(v);
				break;
		}
	}

	/**
	 * Sends the header's opacity: 0 while the header row is fully shown, rising to 1 when it has
	 * scrolled out of sight. Only changes are sent.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		float alpha = 1f;
		// Once the header is no longer the first visible row, the value is 1. Otherwise it is the
		// fraction of the header above the list top: height 400 and top -100 give 0.25. A header
		// not yet laid out (height 0) gives 0.
		if (firstVisibleItem == 0 && view.getChildCount() > 0) {
			View head = view.getChildAt(0);
			int height = head.getHeight();
			alpha = height <= 0 ? 0f : Math.max(0f, Math.min(1f, -head.getTop() / (float) height));
		}
		if (alpha != transparency) {
			transparency = alpha;
			Bundle bundle = new Bundle();
			bundle.putFloat(BUNDLE_KEY_TRANSPARENCY, alpha);
			MessageTools.getInstance().sendMessage(handler, bundle, SCROLL_TRANSPARENCY);
		}
	}

	/** status: the follow status from the server, -1 = not following. Re-enables the button. */
	public void changeUserRelationshipStatus(int status) {
		// The flag is re-enabled even with no user. notifyDataSetChanged rebinds the header, so
		// the label and enabled state follow the new status.
		if (user != null) {
			user.setIsFocus(status != -1);
		}
		relationBtnClickable = true;
		notifyDataSetChanged();
	}

	/** Re-enables the follow button after a failed request. */
	public void setRelationShipBtnClickable() {
		relationBtnClickable = true;
		// isFocus is left as it was, so the label does not change.
		notifyDataSetChanged();
	}

	public User getUser() {
		return user;
	}

	/**
	 * Does not refresh the list; the header shows the new user on its next bind.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	public void setUserPic(String url) {
		// A missing user or an empty or null URL leaves the picture unchanged; like setUser, this
		// does not trigger a rebind.
		if (user != null && !TextUtils.isEmpty(url)) {
			user.setUserPicSrc(url);
		}
	}

	/**
	 * Cached header views, so a recycled header skips findViewById.
	 */
	private static class HeadHolder {
		ImageView iv_userPic;
		TextView tv_nick;
		TextView tv_gender;
		TextView tv_followCount;
		TextView tv_fansCount;
		TextView tv_articleCount;
		View ll_edit;
		View ll_opt;
		View ll_relation;
		TextView tv_relation;
		View ll_chat;
	}
}

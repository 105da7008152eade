/*
 * Shows a list of users, one picture and nick per row, and reports row clicks to a Handler instead
 * of a listener. getView inflates or reuses a row, binds it and tags it with its position; onClick
 * reads that tag and sends the index through MessageTools.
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
import android.widget.TextView;

import com.lorleren.bean.User;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain list of users (picture and nick). A row click sends CLICK_ITEM with the row index under
 * BUNDLE_KEY_ITEM_POSITION.
 */
public class ListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * The code passed to MessageTools with each click; it is private, so receivers must use the
	 * literal value.
	 */
	private static final int CLICK_ITEM = 1;
	public static final String BUNDLE_KEY_ITEM_POSITION = "BUNDLE_KEY_ITEM_POSITION";

	private Context mContext;
	private LayoutInflater mInflater;
	private Handler handler;
	private List<User> data;

	public ListAdapter(Context context, Handler handler, List<User> data) {
		this.mContext = context;
		this.handler = handler;
		// Keeps the caller's list rather than a copy, and a null list becomes an empty one, so
		// getCount returns 0 instead of throwing.
		this.data = data != null ? data : new ArrayList<User>();
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public User getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_list_item, parent, false);
			// Set only on new rows; recycled rows keep this listener, and the position tag below
			// is refreshed on every bind.
			convertView.setOnClickListener(this);
		}
		ImageView iv_userPic = (ImageView) convertView.findViewById(R.id.iv_userListPic);
		TextView tv_nick = (TextView) convertView.findViewById(R.id.tv_userListNick);

		User user = data.get(position);
		String pic = user.getUserPicSrc();
		if (TextUtils.isEmpty(pic)) {
			// Cancelling stops an earlier load for a recycled row from setting another user's
			// picture after this row is bound.
			Picasso.with(mContext).cancelRequest(iv_userPic);
			iv_userPic.setImageDrawable(null);
		} else {
			Picasso.with(mContext).load(pic).into(iv_userPic);
		}
		tv_nick.setText(user.getNick());
		convertView.setTag(Integer.valueOf(position));
		return convertView;
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		// Unboxes the Integer set in getView, so each row reports the position it was last bound
		// to.
		bundle.putInt(BUNDLE_KEY_ITEM_POSITION, (Integer) v.getTag());
		MessageTools.getInstance().sendMessage(handler, bundle, CLICK_ITEM);
	}
}

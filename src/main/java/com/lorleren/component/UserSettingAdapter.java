/*
 * Feeds a five-row settings list for one User: row 0 shows the avatar, and rows 1 to 4 show
 * nickname, gender, location and description. setUser must be called before any row appears,
 * because getCount is zero while no user is set; setUser also decides whether row taps are
 * reported. getView binds each row and stores its position as a tag on the row container. onClick
 * reads that tag back and posts a message to the Handler given at construction, so that Handler's
 * owner reacts to avatar taps and to row taps.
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
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.MessageTools;
import com.squareup.picasso.Picasso;

/**
 * 用户设置界面适配器，用于显示用户信息，供用户修改设置
 */
public class UserSettingAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Message what sent when the avatar image is tapped; it is sent whatever the clickable state.
	 */
	public static final int CLICK_USER_PIC = 1;//点击用户头像

	/**
	 * Message what for a row tap; its value 2 also serves as the view type count in
	 * getViewTypeCount.
	 */
	public static final int CLICK_ITEM = CLICK_USER_PIC + 1;//点击item,但是不包括头像

	/**
	 * Bundle key under which onClick passes the tapped row's position together with CLICK_ITEM.
	 */
	public static final String BUNDLE_KEY_ITEM_POSITION = "BUNDLE_KEY_ITEM_POSITION";

	private Context mContext;

	private LayoutInflater mInflater;

	/**
	 * Row labels indexed by list position; its length of 5 is the row count, and its last index
	 * marks the row whose gap view is hidden.
	 */
	private String[] itemName =//item名
	{"上传头像", "昵称", "性别", "所在地", "个人说明"};

	private User user;

	/**
	 * True only when the shown user's uid equals StockApplication.uid; it gates row-tap messages
	 * and the avatar row's label text.
	 */
	private boolean clickable;

    private Handler handler;

	public UserSettingAdapter(Context context,Handler handler) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.handler = handler;
	}

	/**
	 * Two view types, 0 for the avatar row and 1 for text rows, so the list only passes back a
	 * recycled view built from the same layout.
	 */
	@Override
	public int getViewTypeCount() {
		return CLICK_ITEM;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	/**
	 * Zero rows until setUser receives a non-null user.
	 */
	@Override
	public int getCount() {
		return user != null ? itemName.length : 0;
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
		ViewHolder vh = null;
		// A new view is inflated for its type and its holder is stored as the tag; a recycled view
		// reuses that holder, which is only valid because view types keep the layouts apart.
		if (convertView == null) {
			vh = new ViewHolder();
			if (position == 0) {
				convertView = mInflater.inflate(R.layout.user_setting_userpic_item, null);
				vh.ll_item = (ViewGroup) convertView.findViewById(R.id.ll_item);
				vh.iv_userPic = (ImageView) convertView.findViewById(R.id.iv_userPic);
				vh.tv_uploadPic = (TextView) convertView.findViewById(R.id.tv_uploadPic);
                // The image and the container both use this adapter as listener; onClick tells
                // them apart by view id.
                vh.iv_userPic.setOnClickListener(this);
                vh.ll_item.setOnClickListener(this);
			} else {
				convertView = mInflater.inflate(R.layout.user_setting_text_itemt, null);
				vh.ll_item = (ViewGroup) convertView.findViewById(R.id.ll_item);
				vh.tv_itemName = (TextView) convertView.findViewById(R.id.tv_itemName);
				vh.tv_itemValue = (TextView) convertView.findViewById(R.id.tv_itemValue);
				vh.tv_itemGap = (TextView) convertView.findViewById(R.id.tv_itemGap);
                vh.ll_item.setOnClickListener(this);
			}
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		if (user != null) {
			if (position == 0) {
				// Picasso loads the picture asynchronously, showing ic_noface while loading and on
				// error.
				if (!TextUtils.isEmpty(user.getUserPicSrc())) {
					Picasso.with(mContext)
							.load(user.getUserPicSrc())
							.placeholder(R.drawable.ic_noface)
							.error(R.drawable.ic_noface)
							.into(vh.iv_userPic);
				}
				// The label text is set only for the current user's own settings; otherwise the
				// layout's own text stays.
				if (clickable) {
					vh.tv_uploadPic.setText(itemName[position]);
				}
			} else {
				// Position picks the User field: 1 is the nick, 2 is the gender (true shows 女,
				// false shows 男), 3 is the location and 4 is the description.
				String valueText = null;
				switch (position) {
					case 1:
						valueText = user.getNick();
						break;
					case 2:
						if (user.isGender()) {
							valueText = "女";
						} else {
							valueText = "男";
						}
						break;
					case 3://所在地，可能返回null，手动处理
					{
						// Joins province, city and area with spaces, skipping empty parts; a space
						// is put before each later part, so only city and area give " city area".
						StringBuffer buffer = new StringBuffer();
						if (!TextUtils.isEmpty(user.getProv())) {
							buffer.append(user.getProv());
						}
						if (!TextUtils.isEmpty(user.getCity())) {
							buffer.append(" " + user.getCity());
						}
						if (!TextUtils.isEmpty(user.getArea())) {
							buffer.append(" " + user.getArea());
						}
						valueText = buffer.toString();
					}
					break;
					case 4:
						valueText = user.getDesc();
						break;
				}
                vh.tv_itemName.setText(itemName[position]);
				vh.tv_itemValue.setText(valueText);
				// The gap view is hidden only on the last row, index 4.
				if (position == itemName.length - 1) {
					vh.tv_itemGap.setVisibility(View.GONE);
				} else {
					vh.tv_itemGap.setVisibility(View.VISIBLE);
				}
			}
			// The position is stored under itemPositionTag so that onClick can read it back from
			// the container.
			vh.ll_item.setTag(R.id.itemPositionTag,position);
		}
		return convertView;
	}

	public void setUser(User user) {
		this.user = user;
		// A null user makes the adapter non-clickable.
		this.clickable = user != null && StockApplication.uid == user.getUid();
	}

	public User getUser() {
		return this.user;
	}

	private class ViewHolder {
		ImageView iv_userPic;
		ViewGroup ll_item;
		TextView tv_uploadPic;
		TextView tv_itemName;
		TextView tv_itemValue;
		TextView tv_itemGap;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_userPic:
                this.handler.sendEmptyMessage(CLICK_USER_PIC);
                break;
            case R.id.ll_item:
				if(this.clickable) {
					// The tag is always present here: getView sets it whenever user is non-null,
					// and getCount yields rows only when user is non-null.
					int position = (Integer) v.getTag(R.id.itemPositionTag);
					Bundle bundle = new Bundle();
					bundle.putInt(BUNDLE_KEY_ITEM_POSITION, position);
					// MessageTools delivers the bundle to the handler with what CLICK_ITEM.
					MessageTools.getInstance().sendMessage(this.handler, bundle, CLICK_ITEM);
				}
                break;
        }
    }
}

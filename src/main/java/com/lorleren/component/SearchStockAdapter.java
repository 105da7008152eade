/*
 * Renders stock search results as rows, each showing the name, the code up to its first dot, a
 * type icon and, if enabled, an add control. There is no filtering: getCount, getView and onClick
 * all read the one data list, which setData replaces by reference. stockAddable is fixed at
 * construction and decides whether the add area is shown, listened to and tagged. Clicks become
 * Bundles holding position, code and name, passed to MessageTools with the injected Handler and a
 * what code.
 */
package com.lorleren.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.bean.SearchBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;

import java.util.ArrayList;
import java.util.List;

public class SearchStockAdapter extends BaseAdapter implements View.OnClickListener {

	public static final int CLICK_ITEM_COMPANYITEM = 1;
	public static final int CLICK_ITEM_ADD = 3;
	public static final String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static final String BUNDLE_KEY_CODE = "BUNDLE_KEY_CODE";
	public static final String BUNDLE_KEY_NAME = "BUNDLE_KEY_NAME";

	private LayoutInflater mInflater;

	/**
	 * This list is shared with the caller, both through getData and after setData.
	 */
	private List<SearchBean> data;

	private Handler handler;
	/**
	 * Fixed for the adapter's lifetime, so recycled rows never need their add visibility or
	 * listener changed.
	 */
	private boolean stockAddable;

	private String DOT_SPARATOR = ".";

	private class ViewHolder {
		private RelativeLayout rl_searchItem;
		private TextView tv_StockName;
		private TextView tv_StockCode;
		private ImageView iv_stockType_hk;
		private RelativeLayout ll_stockAdd;
		private TextView tv_stockAdd;
		private ImageView iv_stockAdd;
	}

	public SearchStockAdapter(Context context, Handler handler,
			boolean stockAddable) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = new ArrayList<SearchBean>();
		this.stockAddable = stockAddable;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this does not check for an empty list.
		return data.get(position);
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

			convertView = mInflater.inflate(R.layout.search_content_item, null);

			viewHolder.rl_searchItem = (RelativeLayout) convertView
					.findViewById(R.id.rl_searchItem);
			viewHolder.tv_StockName = (TextView) convertView
					.findViewById(R.id.tv_stockName);
			viewHolder.tv_StockCode = (TextView) convertView
					.findViewById(R.id.tv_stockCode);
			viewHolder.iv_stockType_hk = (ImageView) convertView
					.findViewById(R.id.iv_stockType_hk);
			viewHolder.ll_stockAdd = (RelativeLayout) convertView
					.findViewById(R.id.ll_stockAdd);
			viewHolder.tv_stockAdd = (TextView) convertView
					.findViewById(R.id.tv_stockAdd);
			viewHolder.iv_stockAdd = (ImageView) convertView
					.findViewById(R.id.iv_stockAdd);

			// Setting this only at inflation is enough because stockAddable never changes; without
			// it the add area gets no listener and is hidden.
			if (stockAddable) {
				viewHolder.ll_stockAdd.setVisibility(View.VISIBLE);
				viewHolder.ll_stockAdd.setOnClickListener(this);
			} else {
				viewHolder.ll_stockAdd.setVisibility(View.GONE);
			}

			viewHolder.rl_searchItem.setOnClickListener(this);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (!data.isEmpty()) {
			SearchBean searchBean = data.get(position);
			viewHolder.tv_StockName.setText(searchBean.getName());
			String code = searchBean.getCode();
			int codeIndex = code.indexOf(DOT_SPARATOR);
			// Keeps the text before the first dot, e.g. "123.AB" shows "123"; a code without a dot
			// makes substring throw.
			viewHolder.tv_StockCode.setText(code.substring(0, codeIndex));

			if (searchBean.getStockType() == 2) {
				viewHolder.iv_stockType_hk
						.setImageResource(R.drawable.ic_stocktype_hk);
				viewHolder.iv_stockType_hk.setVisibility(View.VISIBLE);
			} else {
				viewHolder.iv_stockType_hk.setVisibility(View.GONE);
			}
			// The add state and its position tag are updated only in addable mode, the only mode
			// where the add area can be clicked.
			if (stockAddable) {
				if (searchBean.isIms()) {
					viewHolder.tv_stockAdd.setVisibility(View.VISIBLE);
					viewHolder.iv_stockAdd.setVisibility(View.GONE);
					viewHolder.ll_stockAdd.setClickable(false);
				} else {
					viewHolder.tv_stockAdd.setVisibility(View.GONE);
					viewHolder.iv_stockAdd.setVisibility(View.VISIBLE);
					viewHolder.ll_stockAdd.setClickable(true);
				}

				viewHolder.ll_stockAdd.setTag(R.id.itemPositionTag,
						Integer.valueOf(position));
			}
			// Recycled rows take a new position on each bind; onClick relies on this tag, not on
			// the view's original position.
			viewHolder.rl_searchItem.setTag(R.id.itemPositionTag,
					Integer.valueOf(position));
		}
		return convertView;
	}

	public List<SearchBean> getData() {
		return data;
	}

	public void setData(List<SearchBean> data) {
		// Stores the caller's list itself and does not call notifyDataSetChanged.
		this.data = data;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_searchItem:
			int itemPosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION, itemPosition);
			bundle.putString(BUNDLE_KEY_CODE, data.get(itemPosition).getCode());
			bundle.putString(BUNDLE_KEY_NAME, data.get(itemPosition).getName());
			MessageTools.getInstance().sendMessage(handler, bundle,
					CLICK_ITEM_COMPANYITEM);
			break;
		case R.id.ll_stockAdd:
			// The add message sends both code and name, whereas SearchListAdapter's add message
			// sends only the code.
			v.findViewById(R.id.iv_stockAdd).setPressed(true);

			int addPosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle addBundle = new Bundle();
			addBundle.putInt(BUNDLE_KEY_ITEMPOSITION, addPosition);
			addBundle.putString(BUNDLE_KEY_CODE, data.get(addPosition).getCode());
			addBundle.putString(BUNDLE_KEY_NAME, data.get(addPosition).getName());
			MessageTools.getInstance().sendMessage(handler, addBundle,
					CLICK_ITEM_ADD);
			break;
		default:
			break;
		}
	}

}

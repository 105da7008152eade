/*
 * Backs a stock search list with a full list and a filtered view of it, and renders each filtered
 * entry as a row that shows its name, the code up to its first dot, a type icon, and an add
 * control. The list views read from filterList only; setDataList appends to dataList and resets
 * filterList to all of it, and filterByKeyWork rebuilds filterList from dataList. Row and add
 * clicks are turned into Bundles keyed by the public constants and passed to MessageTools with the
 * injected Handler and a what code.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.bean.SearchBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;

import java.util.ArrayList;
import java.util.List;

/**
 * The click codes and bundle keys are public so the Handler's owner can read the messages this
 * adapter sends.
 */
public class SearchListAdapter extends BaseAdapter implements View.OnClickListener {

	public static final int CLICK_ITEM_COMPANYITEM = 1;
	public static final String BUNDLE_KEY_COMPANYCODE = "COMPANYCODE";
	public static final String BUNDLE_KEY_COMPANYNAME = "COMPANYNAME";
	public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	public static final int CLICK_ITEM_ADDSTOCK = 10;
	private LayoutInflater mInflater;

	private Handler handler;
	/**
	 * Every entry ever passed to setDataList; filtering reads from here but never changes it.
	 */
	private List<SearchBean> dataList;
	/**
	 * The entries currently shown; count, items, rows and click lookups all index into this list.
	 */
	private List<SearchBean> filterList;

	private String DOT_SPARATOR = ".";

	private class ViewHolder {
		private RelativeLayout rl_searchItem;
		private TextView tv_StockName;
		private TextView tv_StockCode;
		private ImageView iv_stockIcon;
		private ImageView iv_stockAdd;
		private TextView tv_stockAdd;
		private RelativeLayout ll_stockAdd;
	}

	public SearchListAdapter(Context context, Handler handler) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.handler = handler;
		dataList = new ArrayList<SearchBean>();
		filterList = new ArrayList<SearchBean>();
	}

	@Override
	public int getCount() {
		return filterList.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty filterList gives null here, not an exception.
		return filterList.isEmpty() ? null : filterList.get(position);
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
			viewHolder.iv_stockIcon = (ImageView) convertView
					.findViewById(R.id.iv_stockIcon);
			viewHolder.ll_stockAdd = (RelativeLayout) convertView
					.findViewById(R.id.ll_stockAdd);
			viewHolder.iv_stockAdd = (ImageView) convertView
					.findViewById(R.id.iv_stockAdd);
			viewHolder.tv_stockAdd = (TextView) convertView
					.findViewById(R.id.tv_stockAdd);

			// One listener serves both targets; onClick tells them apart by view id.
			viewHolder.ll_stockAdd.setOnClickListener(this);
			viewHolder.rl_searchItem.setOnClickListener(this);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (!filterList.isEmpty()) {

			SearchBean searchBean = filterList.get(position);
			viewHolder.tv_StockName.setText(searchBean.getName());
			String code = searchBean.getCode();
			int codeIndex = code.indexOf(DOT_SPARATOR);
			// Shows only the part of the code before the first dot, e.g. "123.AB" shows "123"; a
			// code without a dot gives indexOf -1 and substring throws.
			viewHolder.tv_StockCode.setText(code.substring(0, codeIndex));

			if (searchBean.getStockType() == 2) {
				viewHolder.iv_stockIcon
						.setImageResource(R.drawable.ic_stocktype_hk);
				viewHolder.iv_stockIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.iv_stockIcon.setVisibility(View.GONE);
			}

			// For an entry already flagged through selectedStock, the text replaces the add icon
			// and the add area stops taking clicks.
			if (searchBean.isIms()) {
				viewHolder.tv_stockAdd.setVisibility(View.VISIBLE);
				viewHolder.iv_stockAdd.setVisibility(View.GONE);
				viewHolder.ll_stockAdd.setClickable(false);
			} else {
				viewHolder.tv_stockAdd.setVisibility(View.GONE);
				viewHolder.iv_stockAdd.setVisibility(View.VISIBLE);
				viewHolder.ll_stockAdd.setClickable(true);
			}

			// The position goes on the clickable views because a recycled row may now show another
			// entry; onClick reads it back from here.
			viewHolder.ll_stockAdd.setTag(R.id.itemPositionTag,
					Integer.valueOf(position));
			viewHolder.rl_searchItem.setTag(R.id.itemPositionTag,
					Integer.valueOf(position));
		}

		return convertView;
	}

	/**
	 * An empty keyword restores every entry; an all-digit keyword matches within the code; any
	 * other keyword matches within getPy, getSx or the name, skipping null fields. For example
	 * "60" keeps entries whose code contains "60". Matching is case-sensitive.
	 */
	public void filterByKeyWork(String keyWork) {
		filterList.clear();
		if ("".equals(keyWork)) {
			filterList.addAll(dataList);
		} else if (TextUtils.isDigitsOnly(keyWork)) {
			for (SearchBean sb : dataList) {
				if (sb.getCode().contains(keyWork)) {
					filterList.add(sb);
				}
			}
		} else {
			for (SearchBean sb : dataList) {
				if ((sb.getPy() != null && sb.getPy().contains(keyWork))
						|| (sb.getSx() != null && sb.getSx().contains(keyWork))
						|| (sb.getName() != null && sb.getName().contains(
								keyWork))) {
					filterList.add(sb);
				}
			}
		}
		notifyDataSetChanged();
	}

	public List<SearchBean> getFilterList() {
		return filterList;
	}

	/**
	 * Null or empty input is ignored. Otherwise entries are appended, not replaced, so calling
	 * twice with the same list duplicates them. Any active filter is dropped, and no change is
	 * notified here.
	 */
	public void setDataList(List<SearchBean> list) {
		if (list != null && !list.isEmpty()) {
			this.dataList.addAll(list);
			this.filterList.clear();
			this.filterList.addAll(this.dataList);
		}
	}

	/**
	 * The position refers to filterList, so it must come from the same filter state the click was
	 * made in.
	 */
	public void selectedStock(int position) {
		filterList.get(position).setIms(true);
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_searchItem:
			int itemPosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle companyBundle = new Bundle();
			companyBundle.putString(BUNDLE_KEY_COMPANYCODE, filterList
					.get(itemPosition).getCode());
			companyBundle.putString(BUNDLE_KEY_COMPANYNAME, filterList
					.get(itemPosition).getName());
			companyBundle.putInt(BUNDLE_KEY_ITEMPOSITION, itemPosition);
			MessageTools.getInstance().sendMessage(handler, companyBundle,
					CLICK_ITEM_COMPANYITEM);

			break;
		case R.id.ll_stockAdd:
			// Presses the add icon inside the add area before the add message is sent.
			v.findViewById(R.id.iv_stockAdd).setPressed(true);
			int addPosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle addBundle = new Bundle();
			addBundle.putInt(BUNDLE_KEY_ITEMPOSITION, addPosition);
			addBundle.putString(BUNDLE_KEY_COMPANYCODE, filterList
					.get(addPosition).getCode());
			MessageTools.getInstance().sendMessage(handler, addBundle,
					CLICK_ITEM_ADDSTOCK);

			break;

		default:
			break;
		}
	}

}

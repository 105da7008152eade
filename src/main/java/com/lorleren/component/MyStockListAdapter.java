/*
 * Drives a ListView whose position 0 is a header row (filter label, value-label toggle, sort icon)
 * and whose positions 1..n show stocks copied from the application's stock list, so position p
 * always maps to data index p-1. Clicks on the header cycle the filter, value or sort state and
 * then re-filter, re-sort or rebind the list. Clicks on stock rows and time-line views post
 * bundles to mHandler through MessageTools. kLineInfoMap, keyed by stock code, records which rows
 * show a time-line and of which type. As the scroll listener, the adapter tracks the visible
 * window so refreshKLine lets visible time-lines load network data only while the list is idle.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.bean.StockBean;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.MessageTools;
import com.lorleren.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自选股列表ListView的适配器
 */
public class MyStockListAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener {
	// 点击触发的动作
	// 点击自选股板块中的自选股标题行股票信息展示类,切换自选股标题行股票信息展示类型
	public static final int CLICK_STOCKINFO = 6;
	// 点击自出股板块中的自选股标题行排序图标,切换自选股排序类型
	public static final int CLICK_STOCKSORT = 5;
	// 点击自选股板块中的股票项,跳转至股票详细页
	public static final int CLICK_STOCK = 4;
	// 点击自选股板块中的股票项分时线视图,切换分时线类型
	public static final int CLICK_KLINE = 10;
	// 点击自选股板块股票项分时线开关,显示或隐藏分时线视图
	public static final int SHOW_KLINE = 7;
	// 点击自选板块标题按钮，进行过滤设置
	public static final int CLICK_STOCKFILTER = 11;

	// KEY-自选股-股票代码
	public static final String BUNDLE_KEY_ITEMSTOCKCODE = "MyStockItemStockCode";
	// KEY-自选股-股票名称
	public static final String BUNDLE_KEY_ITEMSOTCKNAME = "MyStockItemSotckName";
	// KEY-自选股-分时线类型
	public static final String BUNDLE_KEY_KLINETYPE = "KLINETYPE";
	// 视图-自选股标题行
	private static final int VIEWTYPE_LISTHEADER = 0;
	// 视图-自选股内容行
	private static final int VIEWTYPE_LISTCONTENT = 1;

	/**
	 * Receives every message this adapter sends: stock clicks with CLICK_STOCK and time-line
	 * clicks with CLICK_KLINE.
	 */
	private Handler mHandler;
	// 自选股信息
	private List<StockBean> data;
	private Context context;
	private LayoutInflater mInflater;
	// 自选股排序标识
	private int sortFlag;
	// 自选股信息展示类型
	private int stockInfoType;
	// 自选股信息展示类型数据
	private String[] stockInfo;
	// 分时线显示开关字典信息
	private Map<String, Integer> kLineInfoMap;
	// 是否显示全部K线
	private boolean isShowAllKLine;
	// K线状态监听器
	private KLineListener kLineListener;
	// 是否过滤标识
	private int filterFlag;
	// 过滤类型
	private String[] filterType;
	// 股票上涨颜色
	private int raseColor;
	// 股票下跌颜色
	private int fallColor;
	// 股票平盘颜色
	private int noRaiseColor;

	// 自选板块列表控件
	private ListView lv_stock;
	// 绑定自选股网络数据的滚动条件
	private int scrollState;
	// 绑定自选股网络数据内容的开始View的index
	private int mFirstVisibleItem;
	// 绑定自选股网络数据内容的View数量
	private int mVisibleItemCount;

	/**
	 * Starts with the full application list, unfiltered and unsorted, and an empty kLineInfoMap,
	 * so no row shows a time-line. The three colours are read once here and used for every bind.
	 */
	public MyStockListAdapter(Context context, Handler mHandler,
			ListView lv_stock) {
		this.context = context;
		this.mHandler = mHandler;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 初始化自选股信息展示类型
		this.stockInfoType = 0;
		// 初始化自选股信息展示类型数据
		this.stockInfo = new String[] { "涨跌幅", "涨跌额" };
		// 初始化自选股排序类型
		this.sortFlag = 0;
		// 初始化自选股过滤类型
		this.filterFlag = 0;
		// 初始化自选板块过滤类型数据
		this.filterType = new String[] { "全部股票", "沪深", "港股" };
		// 初始化自选股数据
		this.data = new ArrayList<StockBean>();
		// addAll copies the elements into this adapter's own ArrayList, so the data.clear() in
		// updateStockList empties only this list and not the one the application returned.
		this.data.addAll(((StockApplication) context.getApplicationContext())
				.getMyStock());
		// 初始化K线显示开关数据
		this.kLineInfoMap = new HashMap<String, Integer>();
		// 自选板块选择列表控件
		this.lv_stock = lv_stock;
		// 初始化显示全部分时线开关
		this.isShowAllKLine = false;
		// K线状态监听器
		this.kLineListener = new KLineListener();

		// 初始化股票信息颜色
		Resources res = context.getResources();
		raseColor = res.getColor(R.color.raseColor);
		fallColor = res.getColor(R.color.fallColor);
		noRaiseColor = res.getColor(R.color.noRaiseColor);
	}

	/**
	 * 在自选板块中获取真实的自选股坐标
	 * 
	 * @param position
	 *            自选板块坐标
	 */
	private int getStockIndex(int position) {
		// Position 0 is the header, so position 1 is data index 0. Position 0 would give -1, so
		// callers must pass content positions only.
		return position - 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHodler hodler = null;
		// A holder is built once per inflated row and its listeners are attached only then.
		// Listeners find their row through itemPositionTag, which is rewritten on every bind, so a
		// recycled row acts on its current position.
		if (convertView == null) {
			hodler = new ViewHodler();
			switch (getItemViewType(position)) {
			// 绘制自选股标题行
			case VIEWTYPE_LISTHEADER:
				convertView = mInflater.inflate(R.layout.mystock_title, null);
				// 关联并设置自选股标题项的点击事件
				hodler.ll_filterType = (RelativeLayout) convertView
						.findViewById(R.id.ll_filterType);
				hodler.tv_filterType = (TextView) convertView
						.findViewById(R.id.tv_filterType);
				hodler.ll_sortFlag = (RelativeLayout) convertView
						.findViewById(R.id.ll_sortFlag);
				// 自选股标题行股票信息展示类
				hodler.tv_stockInfotFlag = (TextView) convertView
						.findViewById(R.id.tv_stockInfoFlag);
				// 自选股标题行股票排序格式图标
				hodler.iv_sortNormalTip = (ImageView) convertView
						.findViewById(R.id.iv_sortNormalFlag);
				// 自选股标题行股票排序格式图标
				hodler.iv_sortFlag = (ImageView) convertView
						.findViewById(R.id.iv_sortFlag);

				// 设置自选股标题行点击动作
				hodler.ll_sortFlag.setOnClickListener(new OnItemChildClickListener(
						CLICK_STOCKSORT));
				hodler.ll_filterType.setOnClickListener(new OnItemChildClickListener(
						CLICK_STOCKFILTER));
				break;
			// 绘制自选股内容行
			case VIEWTYPE_LISTCONTENT:
				convertView = mInflater.inflate(R.layout.mystockitem, null);
				// 获取并设置自选股内容展示View
				hodler.ll_stockItem = (LinearLayout) convertView
						.findViewById(R.id.ll_stockItem);// 自选股布局
				// 自选股的类别图标
				hodler.iv_stockIcon = (ImageView) convertView
						.findViewById(R.id.iv_stockIcon);
				// 自选股的名称
				hodler.stockName = (TextView) convertView
						.findViewById(R.id.tv_stockName);
				// 自选股的股票代码
				hodler.stockCode = (TextView) convertView
						.findViewById(R.id.tv_stockCode);
				// 自选股的股票当前价
				hodler.stockPrice = (TextView) convertView
						.findViewById(R.id.tv_stockPrice);
				// 自选股的涨幅
				hodler.stockInfo = (TextView) convertView
						.findViewById(R.id.riseRase);
				// 自选股的展示信息布局
				hodler.ll_mystockInfo = (LinearLayout) convertView
						.findViewById(R.id.ll_stockInfo);
				// K线开关按钮
				hodler.ll_kLineBtn = (RelativeLayout) convertView
						.findViewById(R.id.ll_kLineBtn);
				// K线分割线
				hodler.iv_kLineSeparator = (ImageView) convertView
						.findViewById(R.id.iv_kLineSeparator);
				// 获得K线展示View子控件
				hodler.ll_kLine = (KLineLayout) convertView
						.findViewById(R.id.ll_kLine);
				// One KLineListener is shared by all rows. It tells rows apart only by the
				// position tag on the KLineLayout.
				hodler.ll_kLine.setOnChangeListener(kLineListener);
				hodler.ll_kLine.setOnClickListener(kLineListener);

				// 添加自选股点击长按点击监听器
				hodler.ll_stockItem.setOnLongClickListener(new onItemLongClickListener());

				// 添加自选股点击监听器
				hodler.ll_stockItem
						.setOnClickListener(new OnItemChildClickListener(
								CLICK_STOCK));
				// 添加自选股K线点击监听器
				hodler.ll_kLineBtn
						.setOnClickListener(new OnItemChildClickListener(
								SHOW_KLINE));
				// 添加自选股信息展示点击监听器
				hodler.ll_mystockInfo
						.setOnClickListener(new OnItemChildClickListener(
								CLICK_STOCKINFO));
				break;
			}
			convertView.setTag(hodler);

		} else {
			hodler = (ViewHodler) convertView.getTag();
		}

		switch (getItemViewType(position)) {
		case VIEWTYPE_LISTHEADER:
			// The label follows stockInfoType, e.g. type 1 shows the second entry of stockInfo.
			hodler.tv_stockInfotFlag.setText(stockInfo[stockInfoType]);
			// 设置自选股标题行股票排序格式
			switch (sortFlag) {
			// 初始排序方式，不显示排序方式图表
			case 0:
				hodler.iv_sortNormalTip.setVisibility(View.VISIBLE);
				hodler.iv_sortFlag.setVisibility(View.GONE);
				break;
			// 涨排序
			case 1:
				hodler.iv_sortNormalTip.setVisibility(View.GONE);
				hodler.iv_sortFlag.setImageResource(R.drawable.ic_stock_down_sort);
				hodler.iv_sortFlag.setVisibility(View.VISIBLE);
				break;
			// 跌排序
			case 2:
				hodler.iv_sortNormalTip.setVisibility(View.GONE);
				hodler.iv_sortFlag.setImageResource(R.drawable.ic_stock_up_sort);
				hodler.iv_sortFlag.setVisibility(View.VISIBLE);
				break;
			}
			hodler.tv_filterType.setText(filterType[filterFlag]);
			break;

		case VIEWTYPE_LISTCONTENT:
			// Content rows only exist when data is non-empty, because getCount then returns just
			// the header.
			if (!data.isEmpty()) {
				StockBean item = data.get(getStockIndex(position));
				hodler.stockName.setText(item.getName());
				// 股票代码处理
				int subIndex = item.getCode().indexOf(".");
				String stockCode = item.getCode().substring(0, subIndex);
				hodler.stockCode.setText(stockCode);
				// 股票类型处理
				switch (item.getStockType()) {
				case 0:
				case 1:
					hodler.iv_stockIcon.setVisibility(View.GONE);
					break;
				case 2:
					hodler.iv_stockIcon
							.setImageResource(R.drawable.ic_stocktype_hk);
					hodler.iv_stockIcon.setVisibility(View.VISIBLE);
					break;
				}
				// State -1 is delisted and 1 is suspended; both show "--" with a neutral
				// background. Only state 0 shows the price and a change value.
				switch (item.getState()) {
				// 退市股票
				case -1:
					hodler.stockPrice.setText("--");
					hodler.stockInfo.setText("退市");
					hodler.stockInfo.setBackgroundColor(noRaiseColor);
					break;
				case 0:
					StringUtil stringUtil = StringUtil.getInstance();
					hodler.stockPrice.setText(stringUtil.formatDouble(item
							.getC()));
					switch (stockInfoType) {
					case 0:
						// zdf is a fraction, so it is scaled to percent before formatting: 0.0123
						// becomes 1.23 and is shown with a leading "+" and a trailing "%" on the
						// rise colour.
						String czfStr = stringUtil.formatDouble(item.getZdf() * 100);
						 if (item.getZdf() > 0) {
							hodler.stockInfo.setText("+" + czfStr + "%");
							hodler.stockInfo.setBackgroundColor(raseColor);
						} else if (item.getZdf() < 0) {
							hodler.stockInfo.setText(czfStr + "%");
							hodler.stockInfo.setBackgroundColor(fallColor);
						}  else {
							hodler.stockInfo.setText(czfStr + "%");
							hodler.stockInfo.setBackgroundColor(noRaiseColor);
						}
						 break;
					case 1:
						// The absolute change czf is formatted without scaling and without a
						// percent sign. Its sign chooses the rise, fall or neutral colour.
						String zfStr = stringUtil.formatDouble(item.getCzf());
						if (item.getCzf() > 0) {
							hodler.stockInfo.setText("+" + zfStr);
							hodler.stockInfo.setBackgroundColor(raseColor);
						} else if (item.getCzf() < 0) {
							hodler.stockInfo.setText(zfStr);
							hodler.stockInfo.setBackgroundColor(fallColor);
						} else {
							hodler.stockInfo.setText(String.valueOf(zfStr));
							hodler.stockInfo.setBackgroundColor(noRaiseColor);
						}
						break;
					}
					break;
				// 停牌股票
				case 1:
					hodler.stockPrice.setText("--");
					hodler.stockInfo.setText("停牌");
					hodler.stockInfo.setBackgroundColor(noRaiseColor);
					break;
				}

				// A present key means the time-line is open, and its value is the line type.
				// Keying by code keeps this state attached to the stock when sorting or filtering
				// moves it to another position.
				if (kLineInfoMap.get(item.getCode()) == null) {
					hodler.ll_kLine.setVisibility(View.GONE);
					hodler.iv_kLineSeparator.setVisibility(View.GONE);
				} else {
					hodler.ll_kLine.setVisibility(View.VISIBLE);
					hodler.iv_kLineSeparator.setVisibility(View.VISIBLE);
					hodler.ll_kLine.changeCompanyCode(item.getCode(),
							kLineInfoMap.get(item.getCode()));
					// Lets KLineListener map a type-change or click callback back to this row's
					// stock.
					hodler.ll_kLine.setTag(R.id.itemPositionTag,
							Integer.valueOf(position));

				}
				// Rewritten on every bind because recycled views keep the listeners created with
				// them, and those listeners read the position from these tags.
				hodler.ll_stockItem.setTag(R.id.itemPositionTag,
						Integer.valueOf(position));
				hodler.ll_kLineBtn.setTag(R.id.itemPositionTag,
						Integer.valueOf(position));
				hodler.ll_mystockInfo.setTag(R.id.itemPositionTag,
						Integer.valueOf(position));
			}
			break;
		}
		return convertView;
	}

	/**
	 * 改变K线状态，如果已经展示，则不展示，如果未展示则展示
	 * 
	 * @param position
	 *            自选板块坐标
	 */
	public void changeKLineState(int position) {
		// 由于自选板块第一行为标题行，所以position -1
		if (getItemViewType(position) == VIEWTYPE_LISTCONTENT) {
			// Toggles by key presence: an absent code is added with type 0, and a present one is
			// removed. notifyDataSetChanged then rebinds so the time-line view appears or hides.
			String code = data.get(getStockIndex(position)).getCode();
			if (kLineInfoMap.get(code) == null) {
				kLineInfoMap.put(code, 0);
			} else {
				kLineInfoMap.remove(code);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds the widget references for both row kinds; only the fields for the row's own view type
	 * are filled.
	 */
	private class ViewHodler {
		// 自选股过滤布局
		RelativeLayout ll_filterType;
		// 自选股过滤名
		TextView tv_filterType;
		// 上涨幅还是涨跌额标题
		TextView tv_stockInfotFlag;
		// 涨跌幅还是涨跌额排序格式
		RelativeLayout ll_sortFlag;
		// 标题行无排序格式表示图标
		ImageView iv_sortNormalTip;
		// 股票信息
		LinearLayout ll_stockItem;
		// 自选股记录前面图标
		ImageView iv_stockIcon;
		// 股票名称
		TextView stockName;
		// 股票代码
		TextView stockCode;
		// 股票当前价格
		TextView stockPrice;
		// 股票信息展示
		LinearLayout ll_mystockInfo;
		// 股票涨跌幅或者涨跌额（按照用户需求展示）
		TextView stockInfo;
		// 排序标记
		ImageView iv_sortFlag;
		// K线开关按钮
		RelativeLayout ll_kLineBtn;
		// K线分割线
		ImageView iv_kLineSeparator;
		// K线展示
		KLineLayout ll_kLine;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		// The header is always counted, e.g. an empty list gives 1 and three stocks give 4.
		int itemCount = 1;
		if (data != null && !data.isEmpty()) {
			itemCount += data.size();
		}
		return itemCount;
	}

	@Override
	public Object getItem(int position) {
		// The header has no item, so position 0 returns null.
		if (position == 0 || data == null) {
			return null;
		} else {
			return data.get(position - 1);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the live list rather than a copy, so a caller that changes it must call
	 * notifyDataSetChanged.
	 */
	public List<StockBean> getdata() {
		return data;
	}

	@Override
	public int getItemViewType(int position) {
		// Gives -1 for a non-header position when data is empty. getCount keeps such positions
		// from being requested.
		int type = -1;
		if (position == 0) {
			type = VIEWTYPE_LISTHEADER;
		} else {
			if (!data.isEmpty()) {
				type = VIEWTYPE_LISTCONTENT;
			}
		}
		return type;
	}

	public int getSortflag() {
		return sortFlag;
	}

	/**
	 * A long press on a stock row toggles its time-line, just like the toggle button.
	 */
	private class onItemLongClickListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
			int position = (Integer) v.getTag(R.id.itemPositionTag);
			changeKLineState(position);
			// Returning true consumes the long press, so the row's click listener does not also
			// open the detail page.
			return true;
		}

	}

	/**
	 * clickType is fixed when the listener is created and selects which action onClick performs.
	 */
	private class OnItemChildClickListener implements View.OnClickListener {
		private int clickType;

		public OnItemChildClickListener(int clickType) {
			this.clickType = clickType;
		}

		@Override
		public void onClick(View v) {
			Bundle b;
			int clickPostion;
			int kLinePosition;
			int index;
			switch (clickType) {
			// 自选股标题-切换自选股股票信息展示
			case CLICK_STOCKINFO:
				// Cycles 0, 1, 0 through the two labels in stockInfo and rebinds the header and
				// rows.
				stockInfoType = (stockInfoType + 1) % stockInfo.length;
				notifyDataSetChanged();
				break;
			// 自选股标题-切换自选股过滤类型
			case CLICK_STOCKFILTER:
				// Cycles 0, 1, 2. Any non-zero value is compared with StringUtil.checkStockType,
				// so indices 1 and 2 of filterType must match its return codes.
				filterFlag = (filterFlag + 1) % filterType.length;
				updateStockList();
				break;
			// 自选股标题-排序模式
			case CLICK_STOCKSORT:
				// Cycles 0 (time order), 1 (descending), 2 (ascending), then back to 0. sortStock
				// reads the new flag.
				sortFlag = (sortFlag + 1) % 3;
				sortStock();
				notifyDataSetChanged();
				break;
			// 点击自选股条目-弹出自选股K线图
			case SHOW_KLINE:
				kLinePosition = (Integer) v.getTag(R.id.itemPositionTag);
				changeKLineState(kLinePosition);
				break;
			// 点击自选股条目-跳转至股票详细页
			case CLICK_STOCK:
				clickPostion = (Integer) v.getTag(R.id.itemPositionTag);
				// 由于自选股的标题行占一项，所以点击自选股的真实坐标为(position-1)
				index = clickPostion - 1;
				b = new Bundle();
				b.putString(BUNDLE_KEY_ITEMSTOCKCODE, data.get(index).getCode());
				b.putString(BUNDLE_KEY_ITEMSOTCKNAME, data.get(index).getName());
				// clickType, here CLICK_STOCK, is passed along so the handler can tell which
				// action the bundle carries.
				MessageTools.getInstance().sendMessage(mHandler, b, clickType);
				break;
			}
		}
	}

	/**
	 * 对自选股进行排序
	 */
	public void sortStock() {
		// 这里根据自选股内容对StockBean对象进行排序
		if (data != null && data.size() >= 1) {
			// The comparator reads stockInfoType and sortFlag when it is called, so the list is
			// ranked by whichever value the header currently shows. Collections.sort is stable, so
			// equal values keep their relative order.
			Collections.sort(data, new Comparator<StockBean>() {
				@Override
				public int compare(StockBean lhs, StockBean rhs) {
					int com = 0;
					double lValue = 0;
					double rValue = 0;
					switch (stockInfoType) {
					// 比较涨跌幅
					case 0:
						lValue = lhs.getZdf();
						rValue = rhs.getZdf();
						break;
					// 比较涨跌额
					case 1:
						lValue = lhs.getCzf();
						rValue = rhs.getCzf();
						break;
					}
					switch (sortFlag) {
					// 无排序标识
					case 0:
						long lTime = lhs.getTime();
						long rTime = rhs.getTime();
						// A larger time sorts first, e.g. lTime 5 against rTime 3 gives -1, so the
						// newer stock comes first.
						com = lTime < rTime ? 1 : (lTime == rTime) ? 0 : -1;
						break;
					// 按照数值降序排序
					case 1:
						// lValue 2.0 against rValue 1.0 gives -1, so the larger value comes first
						// and the order is descending.
						com = (lValue < rValue) ? 1 : ((lValue > rValue) ? -1
								: 0);
						break;
					// 按照数值升序排序
					case 2:
						com = (lValue > rValue) ? 1 : ((lValue < rValue) ? -1
								: 0);
						break;
					}
					return com;
				}
			});
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The state must be stored before refreshKLine runs, because it reads scrollState to
		// decide between enabling and disabling.
		this.scrollState = scrollState;
		refreshKLine();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Records the visible window that refreshKLine walks over.
		this.mFirstVisibleItem = firstVisibleItem;
		this.mVisibleItemCount = visibleItemCount;
	}

	/**
	 * K线数据监听器
	 */
	private class KLineListener implements KLineLayout.onChangeListener,
			KLineLayout.onClickListener {

		/**
		 * Receives callbacks from each row's KLineLayout and finds the row through
		 * itemPositionTag, which getView sets only while the time-line is open.
		 */
		@Override
		public void changeKLineType(View view, int type) {
			int position = (Integer) view.getTag(R.id.itemPositionTag);
			int stockIndex = getStockIndex(position);
			// Only stores the new type so the next bind keeps it; the view already shows it, so no
			// rebind is needed.
			kLineInfoMap.put(data.get(stockIndex).getCode(), type);
		}

		@Override
		public void clickKLine(View view, int type) {
			Bundle bundle = new Bundle();
			int position = (Integer) view.getTag(R.id.itemPositionTag);
			StockBean sb = data.get(position - 1);
			bundle.putString(BUNDLE_KEY_ITEMSTOCKCODE, sb.getCode());
			bundle.putString(BUNDLE_KEY_ITEMSOTCKNAME, sb.getName());
			bundle.putInt(BUNDLE_KEY_KLINETYPE, type);
			// Posts the code, name and clicked line type under CLICK_KLINE.
			MessageTools.getInstance().sendMessage(mHandler, bundle, CLICK_KLINE);
		}
	}

	/**
	 * 是否显示全部分时线
	 * 
	 * @return -显示或者未显示的状态
	 */
	public boolean isShowAllKLine() {
		return isShowAllKLine;
	}

	/**
	 * 设置是否全部显示分时线
	 * 
	 * @param isShowAllKLine
	 *            -是否显示全部分时线
	 * @param type
	 *            -分时线类型
	 */
	public void setShowAllKLine(boolean isShowAllKLine, int type) {

		// On true, every stock currently in data gets the given type. On false, every entry is
		// cleared, including rows toggled one at a time. This method does not call
		// notifyDataSetChanged, so the caller must.
		this.isShowAllKLine = isShowAllKLine;
		if (isShowAllKLine) {

			// Covers only the stocks in the filtered list. Stocks hidden by the current filter get
			// no entry.
			for (int i = 0; i < data.size(); i++) {
				String key = data.get(i).getCode();
				kLineInfoMap.put(key, type);
			}
		} else {

			kLineInfoMap.clear();
		}
	}

	/**
	 * 更新自选股列表数信息
	 */
	public void updateStockList() {
		// The list is rebuilt from the application's list each time. filterFlag 0 keeps every
		// stock.
		data.clear();
		List<StockBean> stockList = ((StockApplication) context
				.getApplicationContext()).getMyStock();
		StringUtil stringUtil = StringUtil.getInstance();
		for (StockBean item : stockList) {
			if (filterFlag != 0
					&& stringUtil.checkStockType(item.getCode()) != filterFlag) {
				continue;
			}
			data.add(item);
		}
		// With sortFlag 0 the application's order is kept as it is, without sorting by time.
		if (sortFlag != 0) {
			sortStock();
		}
		notifyDataSetChanged();
	}

	/**
	 * 设置分时线类型
	 * 
	 * @param companyCode
	 *            -股票代码
	 * @param type
	 *            -分时线类型
	 */
	public void setKLineType(String companyCode, int type) {
		// Only codes that already have an open time-line are updated. Unknown codes are ignored,
		// so this method cannot open a time-line.
		if (kLineInfoMap.get(companyCode) != null) {
			int preType = kLineInfoMap.get(companyCode);
			if (preType != type) {
				kLineInfoMap.put(companyCode, type);
			}
		}
	}
	
	/**
	 * 刷新列表中显示的K线数据，列表静止时允许K线加载网络数据。
	 */
	public void refreshKLine() {
		KLineLayout kLine;
		RelativeLayout sp;
		// getChildAt counts from the first visible row, so position i maps to child i -
		// startIndex, e.g. first visible 3 and position 5 give child 2.
		int startIndex = lv_stock.getFirstVisiblePosition();
		for (int i = mFirstVisibleItem; i < mFirstVisibleItem + mVisibleItemCount; i++) {
			// The header row has no ll_kLine view, so it is skipped.
			if(i == 0) {
				// 去掉标题部分
				continue;
			}
			sp = (RelativeLayout) lv_stock.getChildAt(i - startIndex);
			kLine = (KLineLayout) sp.findViewById(R.id.ll_kLine);
			// A visible time-line may load network data only while the list is idle and is
			// disabled while it scrolls. Hidden time-lines are left unchanged.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& kLine.getVisibility() == View.VISIBLE) {
				kLine.setNetworkLoadingEnable(true);
			} else if (kLine.getVisibility() == View.VISIBLE) {
				kLine.setNetworkLoadingEnable(false);
			}

		}
	}

}

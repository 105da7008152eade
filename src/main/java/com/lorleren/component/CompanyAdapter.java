/*
 * Drives a stock detail list: position 0 shows the quote header, position 1 shows a K-line chart,
 * and every later position shows an article built by the base BlogAdapter. The screen pushes state
 * in through setCompanyInfo, setStockState and setMarketState. getView reads that shared StockBean
 * each time it binds a row. K-line type changes are written back onto the same bean so that a
 * rebind keeps them. Taps on the order area, the more icon and the chart become Handler messages
 * using the public codes, while setKLineType and refreshKLine reach the chart views already on
 * screen directly.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.StockBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;
import com.lorleren.tools.StringUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CompanyAdapter extends BlogAdapter {
	/**
	 * Message codes sent through the handler that this class uses but does not declare, so the
	 * receiving screen can switch on them.
	 */
	public static final int UPDATEKLINE = 113;//更新K线界面
	public static final int CLICKKLINE = 114;//点击K线图
	public static final int CLICKCOMPANYINFO = 115;//点击更多，查看个股信息
	public static final int CLICKORDER = 116;//点击下单
	
	public static final String BUNDLE_KEY_STOCKADD = "CompanyAdd2MyStock";
	/**
	 * Key under which clickKLine stores the chart's current K-line type in the CLICKKLINE bundle.
	 */
	public static final String BUNDLE_KEY_KLINETYPE = "KLINETYPE";//点击K线图的消息
	
	// 第一行（公司信息）
	private String[] banningOrder = {"000001.sh","399001.sz","399006.sz"};//沪指、深指、创业板指不显示下单的栏目
	private Context context;
	private int stockState; //交易状态
	private int marketState; //市场状态 (开市还是休市)
	/**
	 * Applied through setMarkPointTime only when a chart row is first inflated, so recycled chart
	 * views keep the value they were given then.
	 */
	private long kLineMarkTime;
	/**
	 * Shared quote data for rows 0 and 1 and for getShareContent; it starts as an empty StockBean
	 * so getView and setKLineType have an object before setCompanyInfo is first called.
	 */
	private StockBean companyInfo;
	/**
	 * Set true by setCompanyInfo and read only through isCompanyInfoRefresh; nothing in this class
	 * sets it back to false.
	 */
	private boolean companyInfoRefresh = false;
	
	/**
	 * Text colors for a rise, a fall and an unchanged, halted or delisted quote, read once from
	 * resources in the constructor.
	 */
	private int raseColor;
	private int fallColor;
	private int stopColor;
	private KLineListener kLineListener;//k线的点击、切换事件
	
	/**
	 * Formats updataTime for the header row and for getShareContent, with two spaces between the
	 * date part and the time part.
	 */
	private SimpleDateFormat dataFormat;
	//View类型
	private final static int ViewType_CompanyInfo = 0;
	private final static int ViewType_KLine = 1;
	private final static int ViewType_Article = 2;
	
	public CompanyAdapter(Context context, Handler handler,
			ListView lv_articleList, List<ArticleBean> initData, long kLineMarkTime) {
		super(context, handler, lv_articleList, initData, false);
		this.kLineMarkTime = kLineMarkTime;
		this.context = context;
		// As an inner class, the listener reaches companyInfo and handler through this adapter.
		kLineListener = new KLineListener();
		companyInfo = new StockBean();
		Resources resource = context.getResources();
		raseColor = resource.getColor(R.color.raseColor);
		fallColor = resource.getColor(R.color.green);
		stopColor = resource.getColor(R.color.dark);
		// Locale.CHINA keeps the formatted output independent of the device locale.
		dataFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.CHINA);
	}

	/**
	 * Positions 0 and 1 are fixed header rows and every other position is an article, so the
	 * article list is offset by two throughout the adapter.
	 */
	@Override
	public int getItemViewType(int position) {
		int type;
		switch (position) {
		case 0:
			type = ViewType_CompanyInfo;
			break;
		case 1:
			type = ViewType_KLine;
			break;
		default :
			type = ViewType_Article;
			break;
		}
		return type;
	}

	/**
	 * ListView needs this count to exceed every value getItemViewType returns; the kinds in use
	 * are 0 to 2.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * The two header rows are always counted, so a null or empty articleList still gives 2, and
	 * three articles give 5.
	 */
	@Override
	public int getCount() {
		int count = 0;
		count = 2;
		if (articleList != null && !articleList.isEmpty()) {
			count = count + articleList.size();
		}
		return count;
	}

	/**
	 * Both header rows return the same companyInfo object; other positions go through
	 * position2ArticleIndex, so position 2 returns article 0.
	 */
	@Override
	public Object getItem(int position) {
		if (position < 2) {
			return companyInfo;
		} else {
			return articleList.get(position2ArticleIndex(position));
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public int position2ArticleIndex(int position){
		return position - 2;
	}
	/**
	 * Article rows are built entirely by the base adapter. The two header rows inflate their
	 * layout and wire listeners only when no view is recycled, storing a CompanyViewHolder in the
	 * tag. They then rebind from companyInfo on every call. ListView recycles views only within
	 * one view type, which is what makes the cast of the tag safe.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == ViewType_Article) {
			convertView = super.getView(position, convertView, parent);
		} else{
			CompanyViewHolder holder;
			if (convertView == null) {
				holder = new CompanyViewHolder();
				switch (type) {
					case ViewType_CompanyInfo:
						convertView = mInflater.inflate(R.layout.company_info, null);
						holder.tv_nowPrice = (TextView) convertView.findViewById(R.id.tv_stockPrice);
						holder.tv_zf = (TextView) convertView.findViewById(R.id.tv_stockRise);
						holder.tv_czf = (TextView) convertView.findViewById(R.id.tv_stockRiseRate);
						holder.tv_stockState = (TextView) convertView.findViewById(R.id.tv_marketStatus);
						holder.tv_currentTime = (TextView) convertView.findViewById(R.id.tv_currentTime);
						holder.ll_order = (LinearLayout) convertView.findViewById(R.id.ll_order);
						holder.iv_more = (ImageView) convertView.findViewById(R.id.iv_more);
						// The adapter itself listens to both views, and onClick tells them apart
						// by id.
						holder.ll_order.setOnClickListener(this);
						holder.iv_more.setOnClickListener(this);
						break;
					case ViewType_KLine:
						convertView = mInflater.inflate(R.layout.klineitem, null);
						holder.kll_kLineLayout = (KLineLayout) convertView.findViewById(R.id.kc_kLine);
						holder.kll_kLineLayout.setOnClickListener(kLineListener);
						holder.kll_kLineLayout.setOnChangeListener(kLineListener);
						// The mark time is set only here at inflation, never on rebind.
						holder.kll_kLineLayout.setMarkPointTime(kLineMarkTime);
						break;
						
				}
				convertView.setTag(holder);
			}else {
				holder = (CompanyViewHolder)convertView.getTag();
			}
			switch (type) {
				case ViewType_CompanyInfo:
					/*********************[       CompanyInfo      ]******************************/
					if (companyInfo != null) {
						holder.tv_nowPrice.setText(String.valueOf(companyInfo.getC()));//当前价格
						// Only marketState 1 shows the open text; every other value, including the
						// default 0, shows the closed text.
						if (marketState == 1)
							holder.tv_stockState.setText("开市");
						else
							holder.tv_stockState.setText("休市");
						double zf = 0;//涨幅
						double czf = 0;//涨跌百分比
						// Stock type 1 gets two decimals and every other type three; one pattern
						// formats price, change and percentage alike.
						String formatParam;
						if (companyInfo.getStockType() == 1) {
							formatParam = "%.2f";
						}else {
							formatParam = "%.3f";
						}
						String str_rase ;
						String str_raseRate;
						// stockState 0, 1 and -1 each have a branch; any other value sets neither
						// change field, so a recycled view keeps what it last showed there.
						switch (stockState) {
							case 0 : // 正常交易
								// The change is price minus Zs, and the percentage is that change
								// over Zs times 100. For example, C 10.50 and Zs 10.00 give zf
								// 0.50 and czf 5.00, shown for type 1 as +0.50 and +5.00% in
								// raseColor.
								zf = companyInfo.getC() - companyInfo.getZs();
								czf = zf * 100/companyInfo.getZs();
								str_rase = String.format(Locale.CHINA, formatParam, zf);
								str_raseRate = String.format(Locale.CHINA, formatParam, czf);
								// Replaces the unformatted price set above with the same number of
								// decimals as the change.
								String nowPriceText = String.format(Locale.CHINA, formatParam, companyInfo.getC());
								holder.tv_nowPrice.setText(nowPriceText);
								// A negative value already carries its minus sign from
								// String.format, so only the rise branch prefixes a plus.
								if (zf > 0) {
									holder.tv_zf.setText("+" + str_rase);//涨幅
									holder.tv_czf.setText("+" + str_raseRate + "%");//涨跌百分比											
									holder.tv_zf.setTextColor(raseColor);
									holder.tv_czf.setTextColor(raseColor);
									holder.tv_nowPrice.setTextColor(raseColor);
								}else if(zf < 0){	
									holder.tv_zf.setText(str_rase); //涨幅
									holder.tv_czf.setText(str_raseRate + "%");//涨跌百分比	
									holder.tv_zf.setTextColor(fallColor);
									holder.tv_czf.setTextColor(fallColor);
									holder.tv_nowPrice.setTextColor(fallColor);
								}else {
									holder.tv_zf.setText(String.format(Locale.CHINA, formatParam, 0d));	
									holder.tv_czf.setText(String.format(Locale.CHINA, formatParam, 0d) + "%");
									holder.tv_zf.setTextColor(stopColor);
									holder.tv_czf.setTextColor(stopColor);
									holder.tv_nowPrice.setTextColor(stopColor);
								}
								break;
							// Halted and delisted stocks replace the price with a status string
							// and show noPrice in both change fields.
							case 1 : // 停牌
								holder.tv_zf.setText(context.getString(R.string.noPrice));
								holder.tv_czf.setText(context.getString(R.string.noPrice));	
								holder.tv_nowPrice.setText(context.getString(R.string.stopStock));
								
								holder.tv_zf.setTextColor(stopColor);
								holder.tv_czf.setTextColor(stopColor);
								break;
							case -1 : // 退市
								holder.tv_zf.setText(context.getString(R.string.noPrice));
								holder.tv_czf.setText(context.getString(R.string.noPrice));
								holder.tv_nowPrice.setText(context.getString(R.string.delistingStock));
								
								holder.tv_zf.setTextColor(stopColor);
								holder.tv_czf.setTextColor(stopColor);
								holder.tv_nowPrice.setTextColor(stopColor);
					
								break;
						}
						// The update time is written whatever the trading state.
						holder.tv_currentTime.setText(dataFormat.format(companyInfo.getUpdataTime()));//当前时间
						//设置是否出现"下单"按钮
						int type2 = StringUtil.getInstance().checkStockType(companyInfo.getCode());
						do {
							if (type2 != 1) {
								holder.ll_order.setVisibility(View.GONE);
								break;
							}
							// 去除指定的指数
							int i;
							boolean showOrder = true;
							// Compared with equals, so the code must match a listed entry exactly,
							// including case.
							for (i = 0 ; i < banningOrder.length; i++) {
								if (banningOrder[i].equals(companyInfo.getCode())) {
									showOrder = false;
									break;
								}
							}
							if (showOrder) {
								holder.ll_order.setVisibility(View.VISIBLE);
							} else {
								holder.ll_order.setVisibility(View.GONE);
							}

						} while (false);

					}
					break;
				case ViewType_KLine:
					/*********************[      KLine       ]******************************/
					if (companyInfo != null) {
						// Every rebind passes the code together with the kLineType kept on
						// companyInfo, so a type changed by the chart or by setKLineType survives
						// view recycling.
						holder.kll_kLineLayout.changeCompanyCode(companyInfo.getCode(), companyInfo.getkLineType());
					}
				default:
					break;
			}

		}

		return convertView;
	}
	/**
	 * Base handling runs first. Then the order area and the more icon, whose listener was set in
	 * getView, become CLICKORDER and CLICKCOMPANYINFO messages with no payload.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.ll_order:
				handler.sendEmptyMessage(CLICKORDER);
				break;
			case R.id.iv_more:
				handler.sendEmptyMessage(CLICKCOMPANYINFO);
				break;
			default:
				break;
		}
	}
	

	/**
	 * 获取交易状态
	 * @return 交易状态
	 */
	public int getStockState(){
		return stockState ;
		
	}
	/**
	 * 设置交易状态
	 * @param stockState 交易状态
	 */
	public void setStockState(int stockState ){
		// Takes effect the next time getView binds row 0; this setter does not redraw anything
		// itself.
		this.stockState = stockState;
	}
	/**
	 * 获取市场状态
	 * @return 市场状态
	 */
	public int getMarketState(){
		return marketState;
		
	}
	/**
	 * 设置市场状态
	 * @param marketState 市场状态
	 */
	public void setMarketState(int marketState ){
		this.marketState = marketState;
	}
	public StockBean getCompanyInfo() {
		return companyInfo;
	}
	public void setCompanyInfo(StockBean companyInfo) {
		// Replaces the bean read by both header rows and getShareContent, and raises
		// companyInfoRefresh.
		this.companyInfo = companyInfo;
		companyInfoRefresh = true;
	}
	public boolean isCompanyInfoRefresh() {
		return companyInfoRefresh;
	}
	public void setKLineType(int type) {
		// Kept on companyInfo as KLineListener does, since the rebind in getView reads it back.
		companyInfo.setkLineType(type);
		// Only visible rows are touched: adapter position i is child i minus the first visible
		// position, so with rows 1 to 4 visible, the chart at position 1 is child 0. If the chart
		// row is off screen nothing changes here, and the next getView applies the stored type.
		int firstVisiableIndex = lv_articleList.getFirstVisiblePosition();
		int endVisiableIndex = lv_articleList.getLastVisiblePosition();
		for (int i = firstVisiableIndex; i <= endVisiableIndex ; i++) {
			if (getItemViewType(i) == ViewType_KLine){
				// The cast relies on the klineitem layout's root being a LinearLayout.
				KLineLayout kLine = (KLineLayout)((LinearLayout)lv_articleList.getChildAt(i - firstVisiableIndex)).findViewById(R.id.kc_kLine);
				kLine.changeKLineType(type);
			}
		}
	}

	/**
	 * CompanyViewHolder
	 */
	private class CompanyViewHolder
	{
		TextView tv_nowPrice;//当前价格
		TextView tv_zf;//涨幅
		TextView tv_czf;//涨跌百分比
		TextView tv_stockState;//市场状态 (开市还是休市)
		TextView tv_currentTime;//当前时间

		LinearLayout ll_order;//下单

		ImageView iv_more;//更多(个股详情)


		LinearLayout ll_KLineTabMenu;//k线栏目按钮
		KLineLayout kll_kLineLayout;// K线
	}
	/**
	 * KLineView监听器
	 *
	 */
	private class KLineListener implements KLineLayout.onClickListener, KLineLayout.onChangeListener
	{
		/**
		 * Forwards a chart tap to the screen as CLICKKLINE, carrying the chart's current type in
		 * the bundle.
		 */
		@Override
		public void clickKLine(View view, int kLineType) {
			//通知界面K线被点击，并带上当前的k线类型
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_KLINETYPE, kLineType);
			MessageTools.getInstance().sendMessage(handler, bundle, CLICKKLINE);
		}

		@Override
		public void changeKLineType(View view, int kLineType) {
			// Kept on the shared bean so the next getView passes the same type back to the chart.
			companyInfo.setkLineType(kLineType);
		}
	}
	/**
	 * Builds a multi-line share text with name and code, price, change, percentage and update
	 * time. It always uses two decimals, whatever the stock type; for example, C 10.50 and Zs
	 * 10.00 give 10.50, 0.50 and 5.00%.
	 */
	public String getShareContent() {
		double zf = companyInfo.getC() - companyInfo.getZs();
		String str_zf = String.format(Locale.CHINA, "%.2f", zf);
		String str_czf = String.format(Locale.CHINA, "%.2f", zf * 100/companyInfo.getZs());
		String str_c = String.format(Locale.CHINA, "%.2f", companyInfo.getC());
        return companyInfo.getName()+"("+companyInfo.getCode() + ")"
					 + " \n最新价:" + str_c 
					 + " \n涨跌额:" + str_zf 
					 + " \n涨跌幅：" + str_czf + "%" 
					 + " \n时间：" + dataFormat.format(companyInfo.getUpdataTime());
	}
	/**
	 * Walks the visible rows the same way as setKLineType, but turns network loading on for the
	 * chart on screen instead of changing its type.
	 */
	public void refreshKLine() {
		int firstVisiableIndex = lv_articleList.getFirstVisiblePosition();
		int endVisiableIndex = lv_articleList.getLastVisiblePosition();
		for (int i = firstVisiableIndex; i <= endVisiableIndex ; i++) {
			if (getItemViewType(i) == ViewType_KLine){
				KLineLayout kLine = (KLineLayout)((LinearLayout)lv_articleList.getChildAt(i - firstVisiableIndex)).findViewById(R.id.kc_kLine);
				kLine.setNetworkLoadingEnable(true);
			}
		}
	}

}

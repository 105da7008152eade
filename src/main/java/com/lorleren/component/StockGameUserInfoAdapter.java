/*
 * Backs a ListView for a stock-game user profile, with every row type in one list. The rows run in
 * order: a user header, a tab bar for current positions or transaction history, the rows of the
 * chosen list (or one empty placeholder), a "more" row, a tab bar for article source, and the
 * article rows drawn by BlogAdapter. getCount, getItemViewType and position2ArticleIndex all work
 * out row roles from the size of the selected stock list, so they stay consistent whenever
 * stockRecorderType or the data changes. Clicks become handler messages carrying the CLICK_*
 * codes; tab clicks also flip adapter state and call notifyDataSetChanged.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.bean.StockGamePositionBean;
import com.lorleren.bean.StockGameTransactionBean;
import com.lorleren.bean.StockGameUserBean;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.Constant;
import com.lorleren.tools.MessageTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds on BlogAdapter, using its articleList, mInflater, handler and getView for article rows,
 * and serves as the click listener for every header, tab and stock row it inflates.
 */
public class StockGameUserInfoAdapter extends BlogAdapter implements View.OnClickListener {
	private String TAG = "StockGameUserInfoAdapter";
	/**
	 * Message codes sent to the handler through sendEmptyMessage or MessageTools; the activity
	 * owning the handler decides what each click does.
	 */
	public static final int CLICK_USER_PIC = 30;
	public static final int CLICK_FANS_COUNT = 31;
	public static final int CLICK_FOCUS_COUNT = 32;
	public static final int CLICK_CONTACT_USER = 33;
	public static final int CLICK_FOCUS_STATUS = 34;
	public static final int CLICK_MORE_TRANSACTION = 35;
	public static final int CLICK_RECORDER_ITEM_CODE = 37;
	public static final int CLICK_ARTICLE_SELECTOR = 38;
	
	/**
	 * The two values articleSelectionIndex takes; the field starts at 0, so ARTICLE_FROM_OTHER is
	 * the tab selected at first.
	 */
	public static final int ARTICLE_FROM_OTHER = 0;
	public static final int ARTICLE_FROM_OWN = 1;
	
	public static String BUNDLE_KEY_DESC = "BUNDLE_KEY_DESC";
	
    /**
     * The two values stockRecorderType takes; the field starts at 0, so the current-positions tab
     * is shown first.
     */
    private final int STOCK_RECORDER_TYPE_CURRENT = 0;
    private final int STOCK_RECORDER_TYPE_HISTORY = 1;
	
	/**
	 * Row types 0 to 5, one per layout inflated in getView; getViewTypeCount must report exactly
	 * this many so ListView recycles each convertView only into rows of the same type.
	 */
	private final int VIEW_TYPE_USER_INFO = 0;
	private final int VIEW_TYPE_STOCK_SELECTOR = 1;
	private final int VIEW_TYPE_STOCK_RECORDER = 2;
	private final int VIEW_TYPE_STOCK_MORE = 3;
	private final int VIEW_TYPE_ARTICLE_SELECTOR = 4;
	private final int VIEW_TYPE_ARTICLE = 5;
	
	/**
	 * Resolved once in the constructor so binding a row does no resource lookups.
	 */
	private int stockTabSelectedColor;
	private int stockTabUnselectedColor;
	private int redColor;
	private int greenColor;
	private int blackColor;
	
	/**
	 * Formats transaction times with two spaces between date and time, under a fixed locale.
	 */
	private SimpleDateFormat timeFormat;
	
	private StockGameUserBean userInfo;
	/**
	 * Both lists start empty rather than null, so getCount and getItemViewType work before any
	 * data is set.
	 */
	private List<StockGameTransactionBean> transactionData = new ArrayList<StockGameTransactionBean>();
	private List<StockGamePositionBean> positionData = new ArrayList<StockGamePositionBean>();
	
	private int stockRecorderType;
	
	private int articleSelectionIndex;
	
	/**
	 * true：进入股神详情页的是自己，可编辑风格
	 */
	private boolean descEditable;
	
	/**
	 * 背景图
	 */
	private int backgroundRes;
	
	/**
	 * Reads all colors up front and keeps descEditable and backgroundRes; both are applied only
	 * when the header row is inflated or bound.
	 */
	public StockGameUserInfoAdapter(Context context, Handler handler, ListView lv_articleList,
			boolean hasTopGap, boolean descEditable, int backgroundRes) {
		super(context, handler, lv_articleList, null, hasTopGap);
	    
	    Resources res = context.getResources();
	    stockTabSelectedColor = res.getColor(R.color.topic_detail_tab_selected);
	    stockTabUnselectedColor = res.getColor(R.color.topic_detail_tab_unselected);
	    redColor = res.getColor(R.color.stock_game_red);
	    greenColor = res.getColor(R.color.stock_game_green);
	    blackColor = res.getColor(R.color.black);
	    
		timeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss",Locale.CHINA);
		
		this.descEditable = descEditable;
		
		this.backgroundRes = backgroundRes;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match the number of VIEW_TYPE constants; a smaller value would let ListView hand a
		// view of one type to a row of another, and the ViewHolder casts in getView would then
		// fail.
		return 6;
	}
	
	/**
	 * Counts only the list shown by the current tab, so switching tabs changes the row count and
	 * shifts every row below the stock section.
	 */
	private int getStockDataCount() {
		int stockDataCount = 0;
		
		switch (stockRecorderType) {
		case STOCK_RECORDER_TYPE_CURRENT:
			stockDataCount = stockDataCount + positionData.size();
			break;
		case STOCK_RECORDER_TYPE_HISTORY:
			stockDataCount = stockDataCount + transactionData.size();
			break;
		default:
			break;
		}
		
		return stockDataCount;
	}
	
	/**
	 * The two extra rows are the tab bar and the trailing row, which is either the "more" row or,
	 * when the list is empty, the empty placeholder.
	 */
	private int getStockViewCount() {
		return getStockDataCount() + 2;
	}
	
	@Override
	public int getCount() {
		// An empty article list still counts as one row, so one article-type row always appears
		// under the article tab bar.
		int articleCount = articleList.size();
		if(articleCount==0){
			articleCount = 1;
		}
		// The extra two are the user header and the article tab bar; with three positions and four
		// articles this gives (3 + 2) + 4 + 2 = 11 rows.
		return getStockViewCount() + articleCount + 2;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = -1;
		
		// The tab bar sits right after the stock section; with three positions, getStockViewCount
		// is 5 and the article tab bar lands at position 6.
		int articleSelectorPosition = 1+getStockViewCount();
		
		if(position > articleSelectorPosition){
			viewType = VIEW_TYPE_ARTICLE;
		}else if (position == articleSelectorPosition) {
			viewType = VIEW_TYPE_ARTICLE_SELECTOR;
		}else if(position>0){
			if(position==1){
				viewType = VIEW_TYPE_STOCK_SELECTOR;
			}else {
				int stockDataSize = getStockDataCount();
				// With three positions, rows 2 to 4 are stock rows and row 5 is "more"; with no
				// data, row 2 becomes the empty placeholder and no "more" row appears.
				if(stockDataSize==0||position<=(stockDataSize+1)){
					viewType = VIEW_TYPE_STOCK_RECORDER;
				}else {
					viewType = VIEW_TYPE_STOCK_MORE;
				}
			}
		}else if(position==0){
			viewType = VIEW_TYPE_USER_INFO;
		}
		
		return viewType;
	}
	
	@Override
	public int position2ArticleIndex(int position) {
		// Articles start one row after the article tab bar; with three positions they start at 7,
		// so position 7 maps to article index 0.
		int articleStartIndex = 2 + getStockViewCount();
		return position - articleStartIndex;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Article rows are drawn wholly by BlogAdapter, so none of the ViewHolder logic below
		// applies to them.
		if (getItemViewType(position)==VIEW_TYPE_ARTICLE) {
			convertView = super.getView(position, convertView, parent);
		} else {
			ViewHolder vh;
			
			// Views are looked up and listeners attached only when a row is first inflated; a
			// recycled convertView already carries its ViewHolder as its tag.
			if (convertView == null) {
				vh = new ViewHolder();
				switch (getItemViewType(position)) {
				case VIEW_TYPE_USER_INFO:
					convertView = mInflater.inflate(R.layout.stock_game_user_info_user, null);
					vh.ll_userItem = (LinearLayout) convertView.findViewById(R.id.ll_userItem);
					vh.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
					vh.tv_stockGameNick = (TextView) convertView.findViewById(R.id.tv_stockGameNick);
					vh.iv_stockGameUserPic = (ImageView) convertView.findViewById(R.id.iv_stockGameUserPic);
					vh.tv_focusCount = (TextView) convertView.findViewById(R.id.tv_focusCount);
					vh.tv_fansCount = (TextView) convertView.findViewById(R.id.tv_fansCount);
					vh.ll_editDesc = (LinearLayout) convertView.findViewById(R.id.ll_editDesc);
					vh.et_desc = (EditText) convertView.findViewById(R.id.et_desc);
					vh.iv_descEdit = (ImageView) convertView.findViewById(R.id.iv_descEdit);
					vh.ll_userOpt = (LinearLayout) convertView.findViewById(R.id.ll_userOpt);
					vh.ll_contactUser = (LinearLayout) convertView.findViewById(R.id.ll_contactUser);
					vh.ll_focusStatus = (LinearLayout) convertView.findViewById(R.id.ll_focusStatus);
					vh.iv_focusStatus = (ImageView) convertView.findViewById(R.id.iv_focusStatus);
					vh.tv_focusStatus = (TextView) convertView.findViewById(R.id.tv_focusStatus);
					vh.tv_drr = (TextView) convertView.findViewById(R.id.tv_drr);
					vh.tv_mrr = (TextView) convertView.findViewById(R.id.tv_mrr);
					vh.tv_wrr = (TextView) convertView.findViewById(R.id.tv_wrr);
					
					// Applied once at inflation, because backgroundRes is fixed for the life of
					// the adapter.
					vh.ll_userItem.setBackgroundResource(backgroundRes);
					
					vh.tv_stockGameNick.setOnClickListener(this);
					vh.iv_stockGameUserPic.setOnClickListener(this);
					vh.ll_contactUser.setOnClickListener(this);
					vh.ll_focusStatus.setOnClickListener(this);
					convertView.findViewById(R.id.ll_focusCount).setOnClickListener(this);
					convertView.findViewById(R.id.ll_fansCount).setOnClickListener(this);
					
					break;
				case VIEW_TYPE_STOCK_SELECTOR:
					convertView = mInflater.inflate(R.layout.stock_game_user_info_stock_selector, null);
					vh.ll_position = (RelativeLayout) convertView.findViewById(R.id.ll_position);
					vh.tv_position = (TextView) convertView.findViewById(R.id.tv_position);
					vh.tv_position_underLine = (TextView) convertView.findViewById(R.id.tv_position_underLine);
					vh.ll_transaction = (RelativeLayout) convertView.findViewById(R.id.ll_transaction);
					vh.tv_transaction = (TextView) convertView.findViewById(R.id.tv_transaction);
					vh.tv_transaction_underLine = (TextView) convertView.findViewById(R.id.tv_transaction_underLine);
					vh.ll_positionHead = (LinearLayout) convertView.findViewById(R.id.ll_positionHead);
					vh.ll_transactionHead = (LinearLayout) convertView.findViewById(R.id.ll_transactionHead);
					
					vh.ll_position.setOnClickListener(this);
					vh.ll_transaction.setOnClickListener(this);
					
					break;
				case VIEW_TYPE_STOCK_RECORDER:
					convertView = mInflater.inflate(R.layout.stock_game_user_info_stock_item, null);
					vh.tv_noRecorder = (TextView) convertView.findViewById(R.id.tv_noRecorder);
					vh.ll_recorderContent = (LinearLayout) convertView.findViewById(R.id.ll_recorderContent);
					vh.ll_stock = (LinearLayout) convertView.findViewById(R.id.ll_stock);
					vh.tv_stockName = (TextView) convertView.findViewById(R.id.tv_stockName);
					vh.tv_stockCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
					vh.tv_item1 = (TextView) convertView.findViewById(R.id.tv_item1);
					vh.tv_item2 = (TextView) convertView.findViewById(R.id.tv_item2);
					vh.tv_item3 = (TextView) convertView.findViewById(R.id.tv_item3);
					vh.ll_stock.setOnClickListener(this);
					break;
				case VIEW_TYPE_STOCK_MORE:
					convertView = mInflater.inflate(R.layout.stock_game_user_info_stock_more, null);
					vh.tv_moreTip = (TextView) convertView.findViewById(R.id.tv_more);
					vh.tv_moreTip.setOnClickListener(this);
					break;
				case VIEW_TYPE_ARTICLE_SELECTOR:
					convertView = mInflater.inflate(R.layout.stock_game_user_info_article_selector, null);
					vh.ll_article_from_other = (ViewGroup) convertView.findViewById(R.id.ll_article_from_other);
					vh.tv_article_from_other = (TextView) convertView.findViewById(R.id.tv_article_from_other);
					vh.tv_article_from_other_underline = convertView.findViewById(R.id.tv_article_from_other_underline);
					vh.ll_article_from_own = (ViewGroup) convertView.findViewById(R.id.ll_article_from_own);
					vh.tv_article_from_own = (TextView) convertView.findViewById(R.id.tv_article_from_own);
					vh.tv_article_from_own_underline = convertView.findViewById(R.id.tv_article_from_own_underline);
					vh.ll_article_from_other.setOnClickListener(this);
					vh.ll_article_from_own.setOnClickListener(this);
					break;
				default:
					break;
				}
				
				// Guards against a row type outside the switch, which would leave convertView
				// null.
				if (convertView != null) {
					convertView.setTag(vh);
				}
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			// Binding runs on every call, for new and recycled views alike, so each branch resets
			// every property it sets in any case, such as visibility, color and clickability.
			switch (getItemViewType(position)) {
			case VIEW_TYPE_USER_INFO:
				if(userInfo!=null){
					vh.tv_rank.setText(String.valueOf(userInfo.getRank()));
					vh.tv_stockGameNick.setText(userInfo.getNick());
					
					getBitmapFromCache(vh.iv_stockGameUserPic, userInfo.getFaceUrl(), Constant.ImageType.USERPIC);
					
					vh.tv_focusCount.setText(String.valueOf(userInfo.getFocusCount()));
					
					vh.tv_fansCount.setText(String.valueOf(userInfo.getFansCount()));
					
					// An empty description falls back to placeholder text, worded differently when
					// the viewer owns the profile (descEditable).
					if(!TextUtils.isEmpty(userInfo.getDesc())){
						vh.et_desc.setText(userInfo.getDesc());
					}else {
						if(descEditable)
							vh.et_desc.setText("你还没写投资风格");
						else {
							vh.et_desc.setText("还没有写投资风格");
						}
					}
					// The description field is always shown read-only here; iv_descEdit only shows
					// whether editing is offered.
					vh.et_desc.setEnabled(false);
					
					if(descEditable){
						vh.iv_descEdit.setVisibility(View.VISIBLE);
					}else{
						vh.iv_descEdit.setVisibility(View.GONE);
					}
					
					// On the viewer's own profile the contact and follow controls are hidden;
					// otherwise the follow button shows one of two states based on isFocus.
					if(userInfo.getUid() == StockApplication.uid){
						vh.ll_userOpt.setVisibility(View.GONE);
					}else{
						vh.ll_userOpt.setVisibility(View.VISIBLE);
						if(userInfo.isFocus()){
							vh.tv_focusStatus.setText("取消关注");
							vh.iv_focusStatus.setImageResource(R.drawable.ic_relationship_added);
						}else {
							vh.tv_focusStatus.setText("加关注");
							vh.iv_focusStatus.setImageResource(R.drawable.ic_relationship_add);
						}
					}
					
					
					// Rates are stored as fractions and shown as percentages with two decimals, so
					// 0.0123 becomes "1.23%".
					vh.tv_drr.setText(String.format(Locale.CHINA, "%.2f", userInfo.getDrr()*100)+"%");
					
					vh.tv_wrr.setText(String.format(Locale.CHINA, "%.2f", userInfo.getWrr()*100)+"%");
					
					vh.tv_mrr.setText(String.format(Locale.CHINA, "%.2f", userInfo.getMrr()*100)+"%");
				}
				break;
			case VIEW_TYPE_STOCK_SELECTOR:
				// The selected tab is made unclickable and underlined, and the matching column
				// header is shown; onClick also ignores a click on the tab already selected.
				if(stockRecorderType==STOCK_RECORDER_TYPE_CURRENT){
					vh.ll_position.setClickable(false);
					vh.tv_position.setTextColor(stockTabSelectedColor);
					vh.tv_position_underLine.setVisibility(View.VISIBLE);
					
					vh.ll_transaction.setClickable(true);
					vh.tv_transaction.setTextColor(stockTabUnselectedColor);
					vh.tv_transaction_underLine.setVisibility(View.GONE);
					
					vh.ll_positionHead.setVisibility(View.VISIBLE);
					vh.ll_transactionHead.setVisibility(View.GONE);
				}else{
					vh.ll_position.setClickable(true);
					vh.tv_position.setTextColor(stockTabUnselectedColor);
					vh.tv_position_underLine.setVisibility(View.GONE);
					
					vh.ll_transaction.setClickable(false);
					vh.tv_transaction.setTextColor(stockTabSelectedColor);
					vh.tv_transaction_underLine.setVisibility(View.VISIBLE);
					
					vh.ll_positionHead.setVisibility(View.GONE);
					vh.ll_transactionHead.setVisibility(View.VISIBLE);				
				}
				break;
			case VIEW_TYPE_STOCK_RECORDER:
				// Both branches show the placeholder when their list is empty, which happens only
				// at position 2 because the list then has a single stock row.
				if(stockRecorderType==STOCK_RECORDER_TYPE_CURRENT){
					if(positionData.isEmpty()){
						vh.ll_recorderContent.setVisibility(View.GONE);
						vh.tv_noRecorder.setVisibility(View.VISIBLE);
					}else{
						vh.ll_recorderContent.setVisibility(View.VISIBLE);
						vh.tv_noRecorder.setVisibility(View.GONE);
						
						//减去用户信息项和股票选择栏两项
						int recorderIndex = position-2;
						// Position 2 is the first stock row, so it maps to index 0; with three
						// positions, rows 2 to 4 map to indexes 0 to 2.
						StockGamePositionBean item = positionData.get(recorderIndex);
						// Keeps the index on the clickable view so onClick can find the same item
						// without knowing the row position.
						vh.ll_stock.setTag(R.id.itemPositionTag, recorderIndex);
						
						vh.tv_stockName.setText(item.getStockName());
						vh.tv_stockCode.setText(item.getStockCode());
						
						// State 1 shows a suspended label in black instead of the current price;
						// only state 0 rows get the red or green price color below.
						if(item.getState()==1){
							vh.tv_item1.setText("停牌");
							vh.tv_item1.setTextColor(blackColor);
						}else{
							vh.tv_item1.setText(String.format(Locale.CHINA, "%.3f", item.getNowPrice()));
						}
						
						vh.tv_item2.setText(String.format(Locale.CHINA, "%.3f", item.getCostprice()));
						// Text size is set on every bind because position and transaction rows
						// share this layout with different sizes for tv_item3 (14dip here, 12sp
						// below), and a recycled row may carry the other size.
						vh.tv_item3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
						vh.tv_item3.setText(String.format(Locale.CHINA, "%.3f", item.getProfitRatio()*100)+"%");
	
						// Profit ratio picks the color by sign: above zero is red, below is green,
						// exactly zero is black; 0.05321 shows as "5.321%" in red.
						if(item.getProfitRatio()>0){
							if(item.getState()==0)
								vh.tv_item1.setTextColor(redColor);
							vh.tv_item3.setTextColor(redColor);
						}else if(item.getProfitRatio()<0){
							if(item.getState()==0)
								vh.tv_item1.setTextColor(greenColor);
							vh.tv_item3.setTextColor(greenColor);
						}else{
							if(item.getState()==0)
								vh.tv_item1.setTextColor(blackColor);
							vh.tv_item3.setTextColor(blackColor);
						}
					}
				}else{
					if(transactionData.isEmpty()){
						vh.ll_recorderContent.setVisibility(View.GONE);
						vh.tv_noRecorder.setVisibility(View.VISIBLE);
					}else{
						vh.ll_recorderContent.setVisibility(View.VISIBLE);
						vh.tv_noRecorder.setVisibility(View.GONE);
						
						int recorderIndex = position-2;
						StockGameTransactionBean item = transactionData.get(recorderIndex);
						vh.ll_stock.setTag(R.id.itemPositionTag, recorderIndex);
						
						vh.tv_stockName.setText(item.getStockName());
						vh.tv_stockCode.setText(item.getStockCode());
						
						// Bargain type 0 gets the buy label; any other value gets the sell label.
						if(item.getBargainType()==0){
							vh.tv_item1.setText("买入");
						}else{
							vh.tv_item1.setText("卖出");
						}
						// Black is set explicitly because a recycled row may still carry red or
						// green from position mode.
						vh.tv_item1.setTextColor(blackColor);
						
						vh.tv_item2.setText(String.format(Locale.CHINA, "%.3f", item.getBargainPrice()));
						vh.tv_item2.setTextColor(blackColor);
						
						vh.tv_item3.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
						vh.tv_item3.setTextColor(blackColor);
						
						// SimpleDateFormat is not thread-safe; this shared instance is only used
						// while binding rows.
						String time = timeFormat.format(item.getBargainTime());
						vh.tv_item3.setText(time);
					}
				}
				break;
			case VIEW_TYPE_ARTICLE_SELECTOR:
				// Same tab pattern as the stock selector: the selected source is unclickable,
				// colored and underlined.
				if(articleSelectionIndex==ARTICLE_FROM_OTHER){
					vh.ll_article_from_other.setClickable(false);
					vh.tv_article_from_other.setTextColor(stockTabSelectedColor);
					vh.tv_article_from_other_underline.setVisibility(View.VISIBLE);
					
					vh.ll_article_from_own.setClickable(true);
					vh.tv_article_from_own.setTextColor(stockTabUnselectedColor);
					vh.tv_article_from_own_underline.setVisibility(View.GONE);
				}else{
					vh.ll_article_from_other.setClickable(true);
					vh.tv_article_from_other.setTextColor(stockTabUnselectedColor);
					vh.tv_article_from_other_underline.setVisibility(View.GONE);
					
					vh.ll_article_from_own.setClickable(false);
					vh.tv_article_from_own.setTextColor(stockTabSelectedColor);
					vh.tv_article_from_own_underline.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; every branch except the user name and picture also passes the
		// click on to BlogAdapter.onClick at the end.
		switch (v.getId()) {
		case R.id.tv_stockGameNick:
		case R.id.iv_stockGameUserPic:			
			// Sent even when userInfo is null, and the early return skips super.onClick for this
			// click.
			handler.sendEmptyMessage(CLICK_USER_PIC);
			return;
		case R.id.ll_focusCount:
			// Header actions are dropped until setUserInfo has supplied a profile.
			if(userInfo!=null)
				handler.sendEmptyMessage(CLICK_FOCUS_COUNT);
			break;
		case R.id.ll_fansCount:
			if(userInfo!=null)
				handler.sendEmptyMessage(CLICK_FANS_COUNT);
			break;
		case R.id.ll_contactUser:
			if(userInfo!=null)
				handler.sendEmptyMessage(CLICK_CONTACT_USER);
			break;
		case R.id.ll_focusStatus:
			if(userInfo!=null)
				handler.sendEmptyMessage(CLICK_FOCUS_STATUS);
			break;
		case R.id.ll_position:
			// Changing the tab changes getStockDataCount, so notifyDataSetChanged is required to
			// recompute the count and row types.
			if(stockRecorderType!=STOCK_RECORDER_TYPE_CURRENT){
				stockRecorderType = STOCK_RECORDER_TYPE_CURRENT;
				notifyDataSetChanged();
			}
			break;
		case R.id.ll_transaction:
			if(stockRecorderType!=STOCK_RECORDER_TYPE_HISTORY){
				stockRecorderType = STOCK_RECORDER_TYPE_HISTORY;
				notifyDataSetChanged();
			}
			break;
		case R.id.ll_article_from_other:
			if(articleSelectionIndex!=ARTICLE_FROM_OTHER){
				// Articles from the other source are cleared before the handler is told to load
				// the new source; notifyDataSetChanged then shows one empty article row until data
				// arrives.
				articleSelectionIndex = ARTICLE_FROM_OTHER;
				articleList.clear();
				handler.sendEmptyMessage(CLICK_ARTICLE_SELECTOR);
				notifyDataSetChanged();
			}
			break;
		case R.id.ll_article_from_own:
			if(articleSelectionIndex!=ARTICLE_FROM_OWN){
				articleSelectionIndex = ARTICLE_FROM_OWN;
				articleList.clear();
				handler.sendEmptyMessage(CLICK_ARTICLE_SELECTOR);
				notifyDataSetChanged();
			}
			break;
		case R.id.tv_more:
			handler.sendEmptyMessage(CLICK_MORE_TRANSACTION);
			break;
		case R.id.ll_stock:
			// The index was stored by getView and is read against the list of the current tab;
			// switching tabs rebinds rows, so the tag matches the list shown.
			int stockPosition = (Integer)v.getTag(R.id.itemPositionTag);
			
			Bundle stockBundle = new Bundle();
			if(stockRecorderType==STOCK_RECORDER_TYPE_CURRENT){
				stockBundle.putString(BUNDLE_KEY_STOCK_CODE, positionData.get(stockPosition).getStockCode());
				stockBundle.putString(BUNDLE_KEY_STOCK_NAME, positionData.get(stockPosition).getStockName());
			}else {
				stockBundle.putString(BUNDLE_KEY_STOCK_CODE, transactionData.get(stockPosition).getStockCode());
				stockBundle.putString(BUNDLE_KEY_STOCK_NAME, transactionData.get(stockPosition).getStockName());
			}
			// Unlike the other clicks, this one carries the stock code and name in a Bundle so the
			// receiver can open that stock.
			MessageTools.getInstance().sendMessage(handler, stockBundle, CLICK_RECORDER_ITEM_CODE);
			break;
		default:
			break;
		}
		// Gives BlogAdapter a chance to handle clicks on views it manages itself.
		super.onClick(v);
	}

	public String getShareTitle() {
		// Fixed title, independent of the profile shown.
		return "快来投机侠跟大神炒股";
	}

	/**
	 * Requires userInfo to be non-null, because it is used without a null check. Like the
	 * header, these rates are shown as percentages.
	 */
	public String getShareContent() {
		String drr = String.format(Locale.CHINA,"%.2f", userInfo.getDrr()*100)+"%";
		String wrr = String.format(Locale.CHINA,"%.2f", userInfo.getWrr()*100)+"%";
		String mrr = String.format(Locale.CHINA,"%.2f", userInfo.getMrr()*100)+"%";
		return userInfo.getNick()+"大神 \n日收益率:"+drr+" \n周收益率:"+wrr+" \n月收益率："+mrr+"\n你还在等什么";
	}

	

	//---以下是setter和getter方法
	public StockGameUserBean getUserInfo() {
		return userInfo;
	}

	/**
	 * These setters only store the value or list reference and never call notifyDataSetChanged, so
	 * the caller must refresh the list after changing data.
	 */
	public void setUserInfo(StockGameUserBean userInfo) {
		this.userInfo = userInfo;
	}

	public List<StockGameTransactionBean> getTransactionData() {
		return transactionData;
	}

	public void setTransactionData(List<StockGameTransactionBean> transactionData) {
		this.transactionData = transactionData;
	}

	public List<StockGamePositionBean> getPositionData() {
		return positionData;
	}

	public void setPositionData(List<StockGamePositionBean> positionData) {
		this.positionData = positionData;
	}

	public int getStockRecorderType() {
		return stockRecorderType;
	}

	/**
	 * Expects one of the STOCK_RECORDER_TYPE values; unlike the tab click, it does not refresh the
	 * list.
	 */
	public void setStockRecorderType(int stockRecorderType) {
		this.stockRecorderType = stockRecorderType;
	}

	public int getArticleSelectionIndex() {
		return articleSelectionIndex;
	}

	public void setArticleSelectionIndex(int articleSelectionIndex) {
		this.articleSelectionIndex = articleSelectionIndex;
	}


	/**
	 * One holder class serves every non-article row type; only the fields for the inflated layout
	 * are filled, and the rest stay null for that view.
	 */
	private class ViewHolder {
		//VIEW_TYPE_USER_INFO
		LinearLayout ll_userItem;
		TextView tv_rank;
		TextView tv_stockGameNick;
		ImageView iv_stockGameUserPic;
		TextView tv_focusCount;
		TextView tv_fansCount;
		LinearLayout ll_editDesc;
			EditText et_desc;
			ImageView iv_descEdit;
		LinearLayout ll_userOpt;
			LinearLayout ll_contactUser;
			LinearLayout ll_focusStatus;
				ImageView iv_focusStatus;
				TextView tv_focusStatus;
		TextView tv_drr;
		TextView tv_mrr;
		TextView tv_wrr;
		
		//VIEW_TYPE_STOCK_SELECTOR
		RelativeLayout ll_position;
			TextView tv_position;
			TextView tv_position_underLine;
		RelativeLayout ll_transaction;
			TextView tv_transaction;
			TextView tv_transaction_underLine;
		LinearLayout ll_positionHead;
		LinearLayout ll_transactionHead;
		
		//VIEW_TYPE_STOCK_RECORDER
		TextView tv_noRecorder;
		LinearLayout ll_recorderContent;
			LinearLayout ll_stock;
				TextView tv_stockCode;
				TextView tv_stockName;
			TextView tv_item1;
			TextView tv_item2;
			TextView tv_item3;
			
		//VIEW_TYPE_STOCK_MORE
		TextView tv_moreTip;
		
		//VIEW_TYPE_ARTICLE_SELECTOR
		ViewGroup ll_article_from_other;
		TextView tv_article_from_other;
		View tv_article_from_other_underline;
		
		ViewGroup ll_article_from_own;
		TextView tv_article_from_own;
		View tv_article_from_own_underline;
	}
}

/*
 * Sells a holding in the stock game. The screen loads the quote and sellable quantity for the code
 * passed in the intent, lets the user choose a cash order (quote price, type 0) or an agency order
 * (typed price, type 1), and submits the sale. onCreate starts task 74, whose reply in
 * handlerFunction fills the fields and then lets checkSoldState decide whether the sell button
 * works. Message 4 recalculates the transaction amount, and a sell click validates the input and
 * starts task 75, whose success closes the screen. The fields info, type and the delegate-time tag
 * are shared between these handlers.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.StockGameAction;
import com.lorleren.bean.StockInfoBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.SearchInputWatcher;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StockGameSoldActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Intent extra keys that onCreate reads for the stock code and its display name.
	 */
	public static String PARAM_STOCKCODE="PAGRAM_CODE";
	public static String PARAM_STOCKNAME="PAGRAM_NAME";

	/**
	 * Stays null until the stock info request (message 74) returns state 2. While it is null,
	 * checkSoldState disables the sell button.
	 */
	private StockInfoBean info;
	
	/**
	 * Stock code from the intent, sent as PARAM_CODE with both the info request and the sell
	 * request.
	 */
	private String code;
	
	private EditText et_soldPrice;
	private TextView tv_soldPrice;
	private TextView tv_availValue;
	private EditText et_soldCount;
	private TextView tv_maxSoldCount;
	private TextView tv_transacationPrice;
	private TextView tv_brokerageFee;
	private LinearLayout ll_headerSelection;
	/**类型*/
	private int type;
	/**
	 * The newly selected tab's label gets the first colour, and the tab being left gets the
	 * second.
	 */
	private int headSelectedFontColor;
	private int headUnselectdFontColor;
	
	private LinearLayout ll_sold;
	private TextView tv_soldPriceLabel;
	
	/**
	 * Background colours that checkSoldState gives the sell button when it is clickable and when
	 * it is not.
	 */
	private int soldBtnEnabelColor;
	private int soldBtnDisabeColor;
	private CustomProgressDialog progressDialog;

	/**
	 * Its R.id.itemValue tag holds the selected delegate-time child index: 1 for day (the
	 * default), 2 for week. In agency mode the same value is sent as PARAM_DELEGATETIME.
	 */
	private LinearLayout ll_delegateTime;

	/**
	 * One watcher serves both the price field and the count field, and it is built on this
	 * activity's handler.
	 */
	private SearchInputWatcher inputWatcher;

	/**
	 * Only assigned when the loaded stock's isSgvp() is true, and a non-null value makes a reason
	 * mandatory in onClick.
	 */
	private EditText et_reason;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_game_sold_main);
		Intent intent=getIntent();
		code=intent.getStringExtra(PARAM_STOCKCODE);
		String stockName=intent.getStringExtra(PARAM_STOCKNAME);
		
		Resources res = getResources();
		headSelectedFontColor = res.getColor(R.color.topicList_header_selected);
		headUnselectdFontColor = res
				.getColor(R.color.topicList_header_unSelected);
		
		soldBtnEnabelColor = res.getColor(R.color.stock_game_btn_enable);
		soldBtnDisabeColor = res.getColor(R.color.stock_game_btn_disable);
		
		TextView tv_stockName=(TextView) findViewById(R.id.tv_stockName);
		tv_stockName.setText(stockName);
		
		TextView tv_stockCode=(TextView) findViewById(R.id.tv_stockCode);
		tv_stockCode.setText(code);
		

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		LinearLayout ll_cash = (LinearLayout) findViewById(R.id.ll_cash);
		// The tags 0 and 1 serve both as the order type and as each tab's child index in
		// ll_headerSelection, so the layout must keep the cash tab first and the agency tab last.
		ll_cash.setTag(R.id.itemValue, 0);
		ll_cash.setOnClickListener(this);
		LinearLayout ll_agency = (LinearLayout) findViewById(R.id.ll_agency);
		ll_agency.setTag(R.id.itemValue, 1);
		ll_agency.setOnClickListener(this);

		inputWatcher=new SearchInputWatcher(handler);
		
		ll_headerSelection = (LinearLayout) findViewById(R.id.ll_headerSelection);

		tv_soldPriceLabel = (TextView) findViewById(R.id.tv_soldPriceLabel);
		tv_soldPrice=(TextView) findViewById(R.id.tv_soldPrice);
		et_soldPrice=(EditText) findViewById(R.id.et_soldPrice);
		et_soldPrice.addTextChangedListener(inputWatcher);
		
		tv_availValue=(TextView) findViewById(R.id.tv_availValue);
		et_soldCount=(EditText) findViewById(R.id.et_soldCount);
		et_soldCount.addTextChangedListener(inputWatcher);
		tv_maxSoldCount=(TextView) findViewById(R.id.tv_maxSoldCount);
		
		ll_delegateTime = (LinearLayout) findViewById(R.id.ll_delegateTime);
		// The tag starts at 1, so day is the initial delegate time. The day and week tags double
		// as their child indexes inside ll_delegateTime.
		ll_delegateTime.setTag(R.id.itemValue, 1); 
		LinearLayout ll_delegateTime_day=(LinearLayout) findViewById(R.id.ll_delegateTime_day);
		ll_delegateTime_day.setTag(R.id.itemValue, 1);
		ll_delegateTime_day.setOnClickListener(this);
		LinearLayout ll_delegateTime_week=(LinearLayout) findViewById(R.id.ll_delegateTime_week);
		ll_delegateTime_week.setTag(R.id.itemValue, 2);
		ll_delegateTime_week.setOnClickListener(this);
		
		
		tv_transacationPrice=(TextView) findViewById(R.id.tv_transactionPrice);
		tv_brokerageFee=(TextView) findViewById(R.id.tv_brokerageFee);
		
		ll_sold=(LinearLayout) findViewById(R.id.ll_sold);
		ll_sold.setOnClickListener(this);
		
		
		// This one dialog is shown for both requests and dismissed in handlerFunction for both
		// replies, so it must exist before any task starts.
		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍后..");
		progressDialog.show();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(StockGameAction.PARAM_CODE, code);
		param.put(StockGameAction.PARAM_BARGAINTYPE, 1);
		// 获取股票信息
		StockGameAction getStockInfo = new StockGameAction(
				74, handler);
		// The result comes back to handlerFunction as message 74.
		newTask(getStockInfo, param);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		int state;
		String msg_;
		// Messages 74 and 75 carry a state in the bundle, where 2 means success; any other state
		// shows the bundle's message as a toast.
		switch (msg.what) {
		case 74:
			// 股票信息返回
			progressDialog.dismiss();
			// checkSoldState runs after both branches, so a failed load leaves info null and the
			// sell button labelled but disabled.
			state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			if (state != 2) {
				msg_ = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, msg_, Toast.LENGTH_SHORT).show();
			} else {
				info=(StockInfoBean) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				// The price is shown with three decimals, so 12.5 becomes "12.500". The same text
				// prefills the agency price field, with the cursor placed at its end.
				String price = String.format(Locale.CHINA, "%.3f", info.getPrice());
				tv_soldPrice.setText(price);
				et_soldPrice.setText(price);
				et_soldPrice.setSelection(price.length());
				tv_availValue.setText(String.format(Locale.CHINA, "%.2f", info.getAvailValue()));
				String maxDekegateCount = String.valueOf(info.getMaxDelegateCount());
				// The count field is prefilled with the maximum delegate count, which is also
				// shown as the sellable limit.
				et_soldCount.setText(maxDekegateCount);
				et_soldCount.setSelection(maxDekegateCount.length());
				tv_maxSoldCount.setText(maxDekegateCount);
				tv_brokerageFee.setText(String.format(Locale.CHINA, "%.2f", info.getBrokerageFee()));
				// Only for these stocks is the reason row shown and et_reason assigned.
				if(info.isSgvp()){
					findViewById(R.id.ll_reason).setVisibility(View.VISIBLE);
					et_reason=(EditText) findViewById(R.id.et_reason);
				}
			}
			/** 更新卖出按钮状态 */
			checkSoldState();
			break;
		case 75:
			// 卖出结果返回
			progressDialog.dismiss();
			state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			if (state != 2) {
				msg_ = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, msg_, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, "交易成功", Toast.LENGTH_SHORT).show();
				// The screen closes only after a successful sale; on failure the inputs stay for
				// another attempt.
				exit();
			}
			break;
		case 4:
			// 输入变化，重新计算交易金额
			float transactionPrice=0;
			// Cash orders use the loaded quote price, or 0 before it arrives. Agency orders use
			// the typed price, which becomes 0 when it does not parse.
			if(info!=null){
				transactionPrice = info.getPrice();
			}
			if (type == 1) {
				transactionPrice=0;
				try{
					transactionPrice=Float.parseFloat(String.valueOf(et_soldPrice.getText()));
				}catch(NumberFormatException e){
				}
			}
			
			// An empty or non-numeric count gives 0, so the amount reads 0.00. For example, a
			// price of 10.5 and a count of 200 show 2100.00.
			long soldCount=0;
			try{
				soldCount=Long.parseLong(String.valueOf(et_soldCount.getText()));
			}catch(NumberFormatException e){
			}
			tv_transacationPrice.setText(String.format(Locale.CHINA, "%.2f",transactionPrice*soldCount));
			
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		int tag;
		switch (v.getId()) {
		case R.id.ll_back: {
			// 返回
			exit();
		}
			break;
		case R.id.ll_cash:
		case R.id.ll_agency:
			// 切换
			tag = (Integer) v.getTag(R.id.itemValue);
			// Clicking the tab that is already active does nothing. The old tab is found through
			// the previous type before type is overwritten.
			if (this.type != tag) {
				//选中
				ViewGroup selected = (ViewGroup) ll_headerSelection.getChildAt(tag);
				//防止重复点击
				selected.setClickable(false);
				//根据类型设置背景图片
				if (tag == 0) {
					selected.setBackgroundResource(R.drawable.topic_list_header_selected_left_border);
					tv_soldPriceLabel.setText("卖出价格(¥):");
					tv_soldPrice.setVisibility(View.VISIBLE);
					et_soldPrice.setVisibility(View.GONE);
					ll_delegateTime.setVisibility(View.GONE);
				} else if (tag == ll_headerSelection.getChildCount() - 1) {
					selected.setBackgroundResource(R.drawable.topic_list_header_selected_right_border);
					tv_soldPriceLabel.setText("委托价格(¥):");
					tv_soldPrice.setVisibility(View.GONE);
					et_soldPrice.setVisibility(View.VISIBLE);
					ll_delegateTime.setVisibility(View.VISIBLE);
				}
				//更改选中字体颜色
				TextView label = (TextView) selected.getChildAt(0);
				label.setTextColor(headSelectedFontColor);

				//取消选中
				ViewGroup preSelected = (ViewGroup) ll_headerSelection
						.getChildAt(this.type);
				preSelected.setClickable(true);
				//恢复背景图片
				preSelected.setBackgroundResource(R.color.transparent);
				//恢复字体颜色
				label = (TextView) preSelected.getChildAt(0);
				label.setTextColor(headUnselectdFontColor);
				
				// type must change before checkSoldState, which applies the limit-down and
				// closed-market checks only in cash mode.
				this.type = tag;

				// 重新计算交易金额
				handlerFunction(Message.obtain(null, 4));

				checkSoldState();
			}

			break;
			
		case R.id.ll_delegateTime_day:
		case R.id.ll_delegateTime_week:
			// The container tag holds the current choice, so the previous radio is found by index
			// and cleared, and then the new index is stored.
			tag=(Integer) ll_delegateTime.getTag(R.id.itemValue);
			int delegateTime=(Integer) v.getTag(R.id.itemValue);
			if(tag!=delegateTime){
				
				ViewGroup preSelected = (ViewGroup) ll_delegateTime
						.getChildAt(tag);
				ImageView iv_preSelected=(ImageView) preSelected.getChildAt(0);
				iv_preSelected.setImageResource(R.drawable.ic_unselected_radio);
				
				ViewGroup selected = (ViewGroup) ll_delegateTime
						.getChildAt(delegateTime);
				ImageView iv_selected=(ImageView) selected.getChildAt(0);
				iv_selected.setImageResource(R.drawable.ic_selected_radio);
				ll_delegateTime.setTag(R.id.itemValue, delegateTime);
			}
			
			break;
		case R.id.ll_sold:
			
			// Each validation step below stops with a toast and a break, so no request is sent
			// until every check passes.
			float transactionPrice=0;
			// 委托交易
			if(type==1){
				try{
					//获取委托价格
					transactionPrice=Float.parseFloat(String.valueOf(et_soldPrice.getText()));
				}catch(NumberFormatException e){
					Toast.makeText(this, "委托价格不正确,请重新输入", Toast.LENGTH_SHORT).show();
					break;
				}
				// A parsed price of zero, such as "0" or "0.000", is rejected.
				if(transactionPrice==0){
					Toast.makeText(this, "委托价格不能为0", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			long sellCount=0;
			try{
				//获取卖出数量
				sellCount=Long.parseLong(String.valueOf(et_soldCount.getText()));
			}catch(NumberFormatException e){
				Toast.makeText(this, "卖出数量输入不正确,请重新输入", Toast.LENGTH_SHORT).show();
				break;
			}
			// Quantities under 100 shares are refused, and the upper bound comes from getMaxCount.
			if(sellCount<100){
				Toast.makeText(this, "卖出数量不能少于100股", Toast.LENGTH_SHORT).show();
				break;
			}
			if(sellCount>info.getMaxCount()){
				Toast.makeText(this, "卖出数量超过了最大可卖股数", Toast.LENGTH_SHORT).show();
				break;
			}
			String reason=null;
			if(et_reason!=null){
				if(TextUtils.isEmpty(et_reason.getText())){
					Toast.makeText(this, "请输入调仓理由", Toast.LENGTH_SHORT).show();
					break;
				}
				reason=String.valueOf(et_reason.getText());
			}
			// The count is sent as the raw field text. In agency mode, the delegate-time tag and
			// the typed price, reformatted to three decimals, are added.
			progressDialog.show();
			Map<String, Object> soldParam = new HashMap<String, Object>();
			soldParam.put(StockGameAction.PARAM_TRANSACTIONTYPE, type);
			soldParam.put(StockGameAction.PARAM_CODE, code);
			soldParam.put(StockGameAction.PARAM_TRANSACTIONCOUNT, String.valueOf(et_soldCount.getText()));
			soldParam.put(StockGameAction.PARAM_BARGAINTYPE, 1);
			if(!TextUtils.isEmpty(reason)){
				soldParam.put(StockGameAction.PARAM_TRANSACTION_REASON, reason);
			}
			if(type==1){
				soldParam.put(StockGameAction.PARAM_DELEGATETIME, ll_delegateTime.getTag(R.id.itemValue));
				String price = String.format(Locale.CHINA, "%.3f", Float.parseFloat(String.valueOf(et_soldPrice.getText())));
				soldParam.put(StockGameAction.PARAM_DELEGATEPRICE, price);
			}
			StockGameAction transactionAction = new StockGameAction(
					75, handler);
			// The reply comes back to handlerFunction as message 75.
			newTask(transactionAction, soldParam);
			
			break;
		}
	}
	
	/**
	 * 设置卖出按钮状态
	 */
	private void checkSoldState() {
		// The checks run in priority order: no info, suspended (isStop 1), delisted (isStop 2),
		// and then, for cash orders only, limit down (ste -1) and market closed (tradeState 0).
		// The first match supplies the button label.
		boolean isEnable = true;
		String disableMsg = null;
		if (info == null) {
			isEnable = false;
			disableMsg="卖    出";
		} else if (info.getIsStop() == 1) {
			isEnable = false;
			disableMsg="停    牌";
		} else if (info.getIsStop() == 2) {
			isEnable = false;
			disableMsg="退    市";
		} else if (type == 0) {
			if (info.getSte() == -1) {
				isEnable = false;
				disableMsg="跌    停";
			} else if (info.getTradeState() == 0) {
				//如果交易状态为休市
				isEnable = false;
				disableMsg ="休    市";
			}
		}
		// A disabled button shows the reason in place of the sell label and stops taking clicks.
		TextView tv_soldBtnText=(TextView) ll_sold.findViewById(R.id.tv_soldBtnText);
		if (isEnable) {
			ll_sold.setBackgroundColor(soldBtnEnabelColor);
			tv_soldBtnText.setText("卖    出");
			ll_sold.setClickable(true);
		} else {
			ll_sold.setBackgroundColor(soldBtnDisabeColor);
			tv_soldBtnText.setText(disableMsg);
			ll_sold.setClickable(false);
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Dismissing the dialog here keeps it from outliving the activity when a reply is still
		// pending.
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		progressDialog=null;
	}
}

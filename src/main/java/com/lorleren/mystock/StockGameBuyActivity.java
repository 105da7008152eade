/*
 * Runs the buy screen of a stock game for one stock, whose code and name come from the launching
 * Intent. onCreate shows a progress dialog and starts task 74 to load price, available funds,
 * maximum count and fee. handlerFunction switches on msg.what to fill the form from that result,
 * report the trade result, or recompute the trade amount; checkBuyState then enables or disables
 * the buy button. The header toggle sets type to 0 (buy at market price) or 1 (order at a typed
 * price with a day/week window), and the buy click validates the inputs before starting task 75.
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

public class StockGameBuyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra keys read in onCreate; callers must put the stock code and name under these
	 * keys.
	 */
	public static String PARAM_STOCKCODE = "PAGRAM_CODE";
	public static String PARAM_STOCKNAME = "PAGRAM_NAME";

	private CustomProgressDialog progressDialog;// 请稍候

	private String code;// 代码
	private LinearLayout ll_headerSelection;// 头部选中
	private LinearLayout ll_delegateTime;// 委托时段
	private LinearLayout ll_buy;// 买入

	private TextView tv_buyPrice;//买入价格（市价）
	private SearchInputWatcher inputWatcher;// 输入监听器
	private EditText et_buyPrice;// 买入价格（委托价数）
	private TextView tv_availValue;// 可用
	private EditText et_buyCount;// 买入数量
	private TextView tv_maxBuyCount;// 最大可买
	private TextView tv_transacationPrice;// 交易金额

	private TextView tv_brokerageFee;// 手续费
	private EditText et_reason;// 调仓理由

	private TextView tv_buyPriceLabel;// 买入价格label

	private StockInfoBean info;

	/**
	 * Holds both the trade mode and the index of the selected header child: 0 is market buy, 1 is
	 * a priced order. It starts at 0, so market mode is the initial state.
	 */
	private int type;// 交易方式

	private int headSelectedFontColor;
	private int headUnselectdFontColor;

	private int buyBtnEnabelColor;
	private int buyBtnDisabeColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_game_buy_main);

		Intent intent = getIntent();
		code = intent.getStringExtra(PARAM_STOCKCODE);
		String stockName = intent.getStringExtra(PARAM_STOCKNAME);

		Resources res = getResources();
		headSelectedFontColor = res.getColor(R.color.topicList_header_selected);
		headUnselectdFontColor = res.getColor(R.color.topicList_header_unSelected);
		buyBtnEnabelColor = res.getColor(R.color.stock_game_btn_enable);
		buyBtnDisabeColor = res.getColor(R.color.stock_game_btn_disable);

		TextView tv_stockName = (TextView) findViewById(R.id.tv_stockName);
		tv_stockName.setText(stockName);
		TextView tv_stockCode = (TextView) findViewById(R.id.tv_stockCode);
		tv_stockCode.setText(code);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		LinearLayout ll_cash = (LinearLayout) findViewById(R.id.ll_cash);
		// This itemValue tag is the mode index that onClick copies into type and also uses as the
		// child index inside ll_headerSelection, so the tabs must sit at positions 0 and 1.
		ll_cash.setTag(R.id.itemValue, 0);
		ll_cash.setOnClickListener(this);
		LinearLayout ll_agency = (LinearLayout) findViewById(R.id.ll_agency);
		ll_agency.setTag(R.id.itemValue, 1);
		ll_agency.setOnClickListener(this);
		ll_headerSelection = (LinearLayout) findViewById(R.id.ll_headerSelection);

		tv_buyPriceLabel = (TextView) findViewById(R.id.tv_buyPriceLabel);

		// One watcher is shared by the price and count fields and is given handler; case 4 of
		// handlerFunction reads both fields again, so either edit yields a full recompute.
		inputWatcher = new SearchInputWatcher(handler);

		tv_buyPrice = (TextView) findViewById(R.id.tv_buyPrice);
		et_buyPrice = (EditText) findViewById(R.id.et_buyPrice);
		et_buyPrice.addTextChangedListener(inputWatcher);

		tv_availValue = (TextView) findViewById(R.id.tv_availValue);
		et_buyCount = (EditText) findViewById(R.id.et_buyCount);
		et_buyCount.addTextChangedListener(inputWatcher);
		tv_maxBuyCount = (TextView) findViewById(R.id.tv_maxBuyCount);

		ll_delegateTime = (LinearLayout) findViewById(R.id.ll_delegateTime);
		// The container's tag stores the chosen window (1 day, 2 week) and starts at 1. The option
		// tags double as child indexes in ll_delegateTime, so the options must sit at positions 1
		// and 2.
		ll_delegateTime.setTag(R.id.itemValue, 1);
		LinearLayout ll_delegateTime_day = (LinearLayout) findViewById(R.id.ll_delegateTime_day);
		ll_delegateTime_day.setTag(R.id.itemValue, 1);
		ll_delegateTime_day.setOnClickListener(this);
		LinearLayout ll_delegateTime_week = (LinearLayout) findViewById(R.id.ll_delegateTime_week);
		ll_delegateTime_week.setTag(R.id.itemValue, 2);
		ll_delegateTime_week.setOnClickListener(this);

		tv_transacationPrice = (TextView) findViewById(R.id.tv_transactionPrice);

		tv_brokerageFee = (TextView) findViewById(R.id.tv_brokerageFee);

		ll_buy = (LinearLayout) findViewById(R.id.ll_buy);
		ll_buy.setOnClickListener(this);

		// One dialog instance serves both requests: it is shown here and again before the buy
		// request, and is dismissed in cases 74 and 75.
		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍后..");
		progressDialog.show();

		Map<String, Object> param = new HashMap<String, Object>();
		param.put(StockGameAction.PARAM_CODE, code);
		// Bargain type 0 is sent with both the info request and the buy request.
		param.put(StockGameAction.PARAM_BARGAINTYPE, 0);

		// 74: 获取股票信息
		StockGameAction getStockInfo = new StockGameAction(74, handler);
		newTask(getStockInfo, param);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		String getInfoErrorMsg = null;
		String transactionErrorMsg = null;
		switch (msg.what) {

		case 74:
			progressDialog.dismiss();
			if (bundle.getInt(StockGameAction.BUNDLE_KEY_STATE) != 2) {
				getInfoErrorMsg = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, getInfoErrorMsg, Toast.LENGTH_SHORT).show();
			} else {
				info = (StockInfoBean) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				// Price uses three decimals and money two. The same price fills the read-only
				// market label and the editable order field, with the cursor moved to the end.
				String price = String.format(Locale.CHINA, "%.3f", info.getPrice());
				tv_buyPrice.setText(price);
				et_buyPrice.setText(price);
				et_buyPrice.setSelection(price.length());
				tv_availValue.setText(String.format(Locale.CHINA, "%.2f", info.getAvailValue()));
				String maxCount = String.valueOf(info.getMaxCount());
				// The count starts at the maximum buyable, so the first amount shown is price
				// times that maximum.
				et_buyCount.setText(maxCount);
				et_buyCount.setSelection(maxCount.length());
				tv_maxBuyCount.setText(maxCount);
				tv_brokerageFee.setText(String.format(Locale.CHINA, "%.2f", info.getBrokerageFee()));
				// Only when isSgvp is true is et_reason assigned; onClick asks for a non-empty
				// reason exactly when et_reason is non-null.
				if (info.isSgvp()) {
					// 显示调仓理由
					findViewById(R.id.ll_reason).setVisibility(View.VISIBLE);
					et_reason = (EditText) findViewById(R.id.et_reason);
				}
			}

			// Also runs after a failed load, when info is still null, so the button shows the
			// disabled state.
			checkBuyState();
			break;
		case 75:
			progressDialog.dismiss();
			if (bundle.getInt(StockGameAction.BUNDLE_KEY_STATE) != 2) {
				transactionErrorMsg = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, transactionErrorMsg, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "交易成功", Toast.LENGTH_SHORT).show();
				exit();
			}
			break;
		case 4:
			// 输入变化时重新计算交易金额
			float buyPrice = 0;
			if (info != null) {
				buyPrice = info.getPrice();
			}
			if (type == 1) {
				try {
					buyPrice = Float.parseFloat(String.valueOf(et_buyPrice.getText()));
				} catch (NumberFormatException e) {
					buyPrice = 0;
				}
			}

			// An empty or non-numeric count counts as 0, so the amount shows 0.00 rather than
			// failing.
			long buyCount = 0;
			try {
				buyCount = Long.parseLong(String.valueOf(et_buyCount.getText()));
			} catch (NumberFormatException e) {
				buyCount = 0;
			}

			tv_transacationPrice.setText(String.format(Locale.CHINA, "%.2f", buyCount * buyPrice));
			break;
		}

	}

	/**
	 * Dismisses the dialog so it does not outlive the activity, then drops the reference.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_cash:
		case R.id.ll_agency:
			// The clicked tab becomes unclickable and the old one clickable again, so only the
			// unselected tab responds; the type check also ignores a repeat click.
			int selectedType = (Integer) v.getTag(R.id.itemValue);
			if (type != selectedType) {
				ViewGroup selectedGroup = (ViewGroup) ll_headerSelection.getChildAt(selectedType);
				// 设置不可点击
				selectedGroup.setClickable(false);
				// 显示选中区域的背景、改变买入价格描述、设置金额是否可以编辑、设置委托时段是否显示
				if (selectedType == 0) {
					// 选中区域的背景
					selectedGroup.setBackgroundResource(R.drawable.topic_list_header_selected_left_border);
					// 买入价格描述
					tv_buyPriceLabel.setText("买入价格(¥)");
					// 买入价格是否可编辑
					et_buyPrice.setVisibility(View.GONE);
					tv_buyPrice.setVisibility(View.VISIBLE);
					// 委托时段隐藏
					ll_delegateTime.setVisibility(View.GONE);
				} else if (selectedType == ll_headerSelection.getChildCount() - 1) {
					// 选中区域的背景
					selectedGroup.setBackgroundResource(R.drawable.topic_list_header_selected_right_border);
					// 买入价格描述
					tv_buyPriceLabel.setText("委托价格(¥)");
					// 买入价格是否可编辑
					et_buyPrice.setVisibility(View.VISIBLE);
					tv_buyPrice.setVisibility(View.GONE);
					// 委托时段显示
					ll_delegateTime.setVisibility(View.VISIBLE);
				}
				// 设置字体颜色
				TextView selectedTextView = (TextView) selectedGroup.getChildAt(0);
				selectedTextView.setTextColor(headSelectedFontColor);

				// type still holds the previous mode here, so the old tab is reset before type is
				// overwritten.
				ViewGroup preSelectedGroup = (ViewGroup) ll_headerSelection.getChildAt(type);
				preSelectedGroup.setClickable(true);
				preSelectedGroup.setBackgroundResource(R.color.transparent);
				TextView preSelectedTextView = (TextView) preSelectedGroup.getChildAt(0);
				preSelectedTextView.setTextColor(headUnselectdFontColor);

				// 设置type.
				type = selectedType;

				// 重新计算交易金额
				handlerFunction(Message.obtain(null, 4));

				// 检查当前支持交易的按钮状态
				checkBuyState();
			}
			break;
		case R.id.ll_delegateTime_day:
		case R.id.ll_delegateTime_week:
			// Swaps the radio images between the old and new window option and stores the new
			// value in the container tag, which the buy request later sends.
			int delegateTime = (Integer) ll_delegateTime.getTag(R.id.itemValue);
			int selectedDelegateTime = (Integer) v.getTag(R.id.itemValue);
			if (delegateTime != selectedDelegateTime) {
				ViewGroup preSelected = (ViewGroup) ll_delegateTime.getChildAt(delegateTime);
				ImageView iv_preSelected = (ImageView) preSelected.getChildAt(0);
				iv_preSelected.setImageResource(R.drawable.ic_unselected_radio);

				ViewGroup selected = (ViewGroup) ll_delegateTime.getChildAt(selectedDelegateTime);
				ImageView iv_selected = (ImageView) selected.getChildAt(0);
				iv_selected.setImageResource(R.drawable.ic_selected_radio);

				ll_delegateTime.setTag(R.id.itemValue, selectedDelegateTime);
			}

			break;
		case R.id.ll_buy:
			// 校验
			if (type == 1) {
				// 校验委托价格是否合法
				try {
					float agencyPrice = Float.parseFloat(String.valueOf(et_buyPrice.getText()));
					// 委托价格不能为0
					if (agencyPrice == 0) {
						Toast.makeText(this, "委托价格不能为0", Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (NumberFormatException e) {
					Toast.makeText(this, "委托价格不正确,请重新输入", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			long buyCount = 0;
			try {
				buyCount = Long.parseLong(String.valueOf(et_buyCount.getText()));
			} catch (NumberFormatException e) {
				Toast.makeText(this, "买入数量输入不正确,请重新输入", Toast.LENGTH_SHORT).show();
				break;
			}
			// 校验买入数量不能小于100
			if (buyCount < 100) {
				Toast.makeText(this, "买入数量不能少于100股", Toast.LENGTH_SHORT).show();
				break;
			}

			// 买入数量不能超过最大可卖数量
			if (buyCount > info.getMaxCount()) {
				Toast.makeText(this, "买入数量超过了最大可卖股数", Toast.LENGTH_SHORT).show();
				break;
			}

			// 获取调仓理由
			String reason = null;
			// A reason is required only when the reason field was revealed in case 74.
			if (et_reason != null) {
				if (TextUtils.isEmpty(et_reason.getText())) {
					Toast.makeText(this, "请填写调仓理由", Toast.LENGTH_SHORT).show();
					break;
				}
				reason = String.valueOf(et_reason.getText());
			}

			progressDialog.show();
			Map<String, Object> buyParam = new HashMap<String, Object>();
			buyParam.put(StockGameAction.PARAM_TRANSACTIONTYPE, type);
			buyParam.put(StockGameAction.PARAM_CODE, code);
			buyParam.put(StockGameAction.PARAM_TRANSACTIONCOUNT, buyCount);
			buyParam.put(StockGameAction.PARAM_BARGAINTYPE, 0);
			if (!TextUtils.isEmpty(reason)) {
				buyParam.put(StockGameAction.PARAM_TRANSACTION_REASON, reason);
			}

			// Only order mode sends the window and the price; the price is reformatted to three
			// decimals, so "9.5" is sent as "9.500", and the parse cannot fail here because it
			// passed the check above.
			if (type == 1) {
				buyParam.put(StockGameAction.PARAM_DELEGATETIME, ll_delegateTime.getTag(R.id.itemValue));
				String delegationPrice = String.format(Locale.CHINA, "%.3f", Float.parseFloat(String
						.valueOf(et_buyPrice.getText())));
				buyParam.put(StockGameAction.PARAM_DELEGATEPRICE, delegationPrice);
			}
			// 75: 股票交易
			StockGameAction transactionAction = new StockGameAction(75,
					handler);
			newTask(transactionAction, buyParam);
			break;
		}
	}

	/**
	 * Disables the button when info is missing, when isStop is 1 (suspended) or 2 (delisted), and,
	 * in market mode only, when ste is 1 (limit-up) or tradeState is 0 (market closed). A disabled
	 * button shows its reason in place of the buy label and is made non-clickable; order mode
	 * skips the last two checks, so orders stay possible in those states.
	 */
	private void checkBuyState() {
		boolean isEnable = true;
		String disableMsg = null;
		if (info == null) {
			isEnable = false;
			disableMsg = "买    入";
		} else if (info.getIsStop() == 1) {
			isEnable = false;
			disableMsg = "停    牌";
		} else if (info.getIsStop() == 2) {
			isEnable = false;
			disableMsg = "退    市";
		} else if (type == 0) {
			if (info.getSte() == 1) {
				// 涨停时，只能委托，不能市价交易。
				isEnable = false;
				disableMsg = "涨    停";
			} else if (info.getTradeState() == 0) {
				// 休市时不能市价交易。
				isEnable = false;
				disableMsg = "休    市";
			}
		}
		// 根据上面的检查结果设置买入按钮状态
		TextView tv_buyBtnText = (TextView) ll_buy.findViewById(R.id.tv_buyBtnText);
		if (isEnable) {
			ll_buy.setBackgroundColor(buyBtnEnabelColor);
			tv_buyBtnText.setText("买    入");
			ll_buy.setClickable(true);
		} else {
			ll_buy.setBackgroundColor(buyBtnDisabeColor);
			tv_buyBtnText.setText(disableMsg);
			ll_buy.setClickable(false);
		}
	}

}

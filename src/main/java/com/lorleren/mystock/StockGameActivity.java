/*
 * Drives a simulated stock-trading screen with four tabs: an account summary, holdings, open
 * orders and filled trades. Tapping a tab swaps the visible panel, and each list panel is inflated
 * from a ViewStub the first time it is shown. Requests go out as StockGameAction tasks built with
 * a request code and the shared handler. Server replies and row events from the three adapters all
 * come back through handlerFunction, which branches on msg.what to fill adapters, toggle empty
 * views and paging, or open buy, sell, company and cancel flows. Each list has a pair of
 * completion flags that block a new request while one is in flight.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.StockGameAction;
import com.lorleren.bean.StockGameBean;
import com.lorleren.bean.StockGameDelegationBean;
import com.lorleren.bean.StockGamePositionBean;
import com.lorleren.bean.StockGameTransactionBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.DelegationAdapter;
import com.lorleren.component.ObserverHScrollView;
import com.lorleren.component.PositionAdapter;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.TransactionAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 股票模拟炒股主页
 */
public class StockGameActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 获取持仓明细数据请求码
	 */
	private static final int POSITIONDATA = 70;

	/**
	 * 获取委托单明细请求码
	 */
	private static final int DELEGATIONDATA = 71;

	/**
	 * 获取成交单明细请求码
	 */
	private static final int TRANSACTIONDATA = 72;

	/**
	 * 获取资金帐户信息请求码
	 */
	private static final int ACCOUNTDATA = 69;

	/**
	 * 刷新数据标识
	 */
	public static final int LOAD_LAST_FLAG = 1;

	/**
	 * 加载更多数据标识
	 */
	public static final int LOAD_MORE_FLAG = 2;

	/**
	 * 每页数据量
	 */
	private final int PAGE_SIZE = 10;

	/**
	 * 股票市值、可用资金、收益率、盈亏、排名
	 */
	private TextView tv_stockGame_stockValue, tv_stockGame_availValue,
			tv_stockGame_yieldRate, tv_stockGame_gain, tv_stockGame_rank;

	/**
	 * 帐户
	 */
	private LinearLayout ll_stockGame_account;

	/**
	 * tab
	 */
	private ViewGroup ll_stockGameTab;

	/**
	 * 持仓、委托和成交的滚动头部
	 */
	private ObserverHScrollView ll_stockGame_position_scroll_head,
			ll_stockGame_transaction_scroll_head,
			ll_stockGame_delegation_scroll_head;

	/**
	 * 持仓、委托和成交的头部布局
	 */
	private ViewGroup rl_stockGame_position_head,
			rl_stockGame_transaction_head, rl_stockGame_delegation_head;

	/**
	 * 持仓、委托和成交的ListView
	 */
	private ListView lv_stockGame_position, lv_stockGame_transaction,
			lv_stockGame_delegation;

	/**
	 * 持仓、委托和成交的空数据展示
	 */
	private TextView tv_stockGame_position_empty,
			tv_stockGame_transaction_empty, tv_stockGame_delegation_empty;

	/**
	 * 持仓、委托和成交的刷新View
	 */
	private PullToRefreshListView pv_stockGame_position,
			pv_stockGame_transaction, pv_stockGame_delegation;

	/**
	 * 持仓、委托和成交的Layout对象
	 */
	private RelativeLayout ll_stockGame_position, ll_stockGame_delegation,
			ll_stockGame_transaction;

	/**
	 * 持仓、委托和成交的适配器
	 */
	private PositionAdapter positionAdapter;
	/**
	 * Like positionAdapter, this stays null until its tab is opened the first time; its list is
	 * what paging counts, what replies fill and what a cancel removes rows from.
	 */
	private DelegationAdapter delegationAdapter;
	private TransactionAdapter transactionAdapter;

	/**
	 * 正在撤销的委托单
	 */
	private Object cancelDelegationItem;

	/**
	 * 持仓、委托和成交的刷新flag
	 */
	private boolean loadLastPositionComplete, loadMorePositionComplete,
			loadLastDelegationComplete, loadMoreDelegationComplete,
			loadLastTransactionComplete, loadMoreTrasactionComplete;

	/**
	 * 当前所选tab的索引
	 */
	private int tabIndex;

	/**
	 * 涨、跌、持平的颜色值
	 */
	private int redColor, greenColor, blackColor;

	/**
	 * tab未选中颜色
	 */
	private int tabFontColor;

	/**
	 * tab选中颜色
	 */
	private int tabFontLightColor;

	/**
	 * 进度
	 */
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Every view reference and flag set here must exist before onResume runs, because onResume
		// may send the account request right away.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_game_main);
		// Index 0 is the account tab; the list panels are inflated only when their tab is first
		// picked in onClick.
		tabIndex = 0;
		Resources res = getResources();
		tabFontColor = res.getColor(R.color.stock_game_tab_font);
		tabFontLightColor = res.getColor(R.color.stock_game_tab_font_light);
		redColor = res.getColor(R.color.stock_game_red);
		greenColor = res.getColor(R.color.stock_game_green);
		blackColor = res.getColor(R.color.stock_game_black);
		// True means no request is pending; the update methods send only while both flags of a
		// list are true, and each reply sets the cleared one back to true.
		loadLastPositionComplete = true;
		loadMorePositionComplete = true;
		loadLastDelegationComplete = true;
		loadMoreDelegationComplete = true;
		loadLastTransactionComplete = true;
		loadMoreTrasactionComplete = true;
		// One dialog is shared by all lists and the cancel flow: it is shown by clean refreshes
		// and cancels, and dismissed by each list or cancel reply.
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");
		View ll_order = findViewById(R.id.ll_order);
		ll_order.setOnClickListener(this);
		View ll_back = findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		ll_stockGameTab = (ViewGroup) findViewById(R.id.ll_stockGameTab);
		// Each tab child is tagged with its index, which onClick reads back as the tab number, so
		// the child order in the layout must match the 0 to 3 cases used throughout.
		for (int i = 0; i < ll_stockGameTab.getChildCount(); i++) {
			View item = ll_stockGameTab.getChildAt(i);
			item.setTag(R.id.itemClickType, i);
			item.setOnClickListener(this);
			// The listener is set before clickability because setting a click listener makes a
			// view clickable again; the selected tab is then disabled so tapping it again does
			// nothing.
			if (tabIndex == i) {
				item.setClickable(false);
			} else {
				item.setClickable(true);
			}
		}
		ll_stockGame_account = (LinearLayout) findViewById(R.id.ll_stockGame_account);
		tv_stockGame_rank = (TextView) findViewById(R.id.tv_stockGame_rank);
		tv_stockGame_stockValue = (TextView) findViewById(R.id.tv_stockGame_stockValue);
		tv_stockGame_availValue = (TextView) findViewById(R.id.tv_stockGame_availValue);
		tv_stockGame_yieldRate = (TextView) findViewById(R.id.tv_stockGame_yieldRate);
		tv_stockGame_gain = (TextView) findViewById(R.id.tv_stockGame_gain);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start and again on every return, for example after the buy or sell screen
		// closes, so the current tab always shows fresh data. Only tab 0 fetches the account
		// summary; selecting tab 0 in onClick just shows the panel.
		switch (tabIndex) {
		case 0:
			getAccountInfo();
			break;

		case 1:
			updatePosition(LOAD_LAST_FLAG, true);
			break;

		case 2:
			updateDelegation(LOAD_LAST_FLAG, true);
			break;

		case 3:
			updateTransaction(LOAD_LAST_FLAG, true);
			break;

		default:
			break;
		}
	}

	/**
	 * 向服务端请求账户信息
	 */
	private void getAccountInfo() {
		// handlerFunction handles the reply under the ACCOUNTDATA case; no paging arguments are
		// needed, so the task gets a null map.
		StockGameAction accountAction = new StockGameAction(ACCOUNTDATA,
				handler);
		newTask(accountAction, null);
	}

	/**
	 * 向服务端请求持仓列表数据
	 * 
	 * @return SUCCESS=已发起请求，ERROR=上次请求尚未完成
	 */
	private String updatePosition(int type, boolean cleanData) {
		String ret;
		// If either flag is false a refresh or load-more is still pending, so nothing is sent and
		// ERROR is returned; the pull-up listener then closes its footer itself.
		if (loadLastPositionComplete && loadMorePositionComplete) {
			// A clean load hides the empty text, header and list behind the dialog; the
			// POSITIONDATA reply decides which of them to show again.
			if (cleanData) {
				progressDialog.show();
				tv_stockGame_position_empty.setVisibility(View.GONE);
				rl_stockGame_position_head.setVisibility(View.GONE);
				pv_stockGame_position.setVisibility(View.GONE);
			}
			Map<String, Object> param = null;
			switch (type) {
			// A refresh sends no page arguments; clearing this flag tells the reply handler to
			// replace the list instead of appending.
			case LOAD_LAST_FLAG:
				loadLastPositionComplete = false;
				break;

			case LOAD_MORE_FLAG:
				param = new HashMap<String, Object>();
				// The next page follows from rows already held, using integer division: 20 rows
				// gives 20/10+1 = page 3, and 25 rows gives 2+1 = page 3 as well.
				int pageNo = (positionAdapter.getData().size() / PAGE_SIZE) + 1;
				param.put(StockGameAction.PARAM_PAGENO, pageNo);
				param.put(StockGameAction.PARAM_PAGESIZE, PAGE_SIZE);
				// Cleared before the task starts so the reply is treated as an append and a second
				// pull is refused until then.
				loadMorePositionComplete = false;
				break;
			default:
				break;
			}
			StockGameAction positionAction = new StockGameAction(POSITIONDATA,
					handler);
			newTask(positionAction, param);
			ret = SUCCESS;
		} else {
			ret = ERROR;
		}
		return ret;
	}

	/**
	 * 向服务端请求委托单列表数据
	 * 
	 * @return SUCCESS=已发起请求，ERROR=上次请求尚未完成
	 */
	private String updateDelegation(int type, boolean cleanData) {
		String ret;
		// Same gate as for holdings: a new order-list request is refused while a refresh or
		// load-more is still out.
		if (loadLastDelegationComplete && loadMoreDelegationComplete) {
			if (cleanData) {
				tv_stockGame_delegation_empty.setVisibility(View.GONE);
				rl_stockGame_delegation_head.setVisibility(View.GONE);
				pv_stockGame_delegation.setVisibility(View.GONE);
				progressDialog.show();
			}
			Map<String, Object> param = null;
			switch (type) {
			case LOAD_LAST_FLAG:
				loadLastDelegationComplete = false;
				break;

			case LOAD_MORE_FLAG:
				param = new HashMap<String, Object>();
				// For example 10 rows already shown gives 10/10+1 = page 2.
				int pageNo = (delegationAdapter.getData().size() / PAGE_SIZE) + 1;
				param.put(StockGameAction.PARAM_PAGENO, pageNo);
				param.put(StockGameAction.PARAM_PAGESIZE, PAGE_SIZE);
				loadMoreDelegationComplete = false;
				break;

			default:
				break;
			}
			StockGameAction delegationAction = new StockGameAction(
					DELEGATIONDATA, handler);
			newTask(delegationAction, param);
			ret = SUCCESS;
		} else {
			ret = ERROR;
		}
		return ret;
	}

	/**
	 * 向服务端请求成交单列表数据
	 * 
	 * @return SUCCESS=已发起请求，ERROR=上次请求尚未完成
	 */
	private String updateTransaction(int type, boolean cleanData) {
		String ret;
		// Same gate as the other lists, using the two fill-list flags.
		if (loadLastTransactionComplete && loadMoreTrasactionComplete) {
			if (cleanData) {
				tv_stockGame_transaction_empty.setVisibility(View.GONE);
				rl_stockGame_transaction_head.setVisibility(View.GONE);
				pv_stockGame_transaction.setVisibility(View.GONE);
				progressDialog.show();
			}
			Map<String, Object> param = null;
			switch (type) {
			case LOAD_LAST_FLAG:
				loadLastTransactionComplete = false;
				break;

			case LOAD_MORE_FLAG:
				param = new HashMap<String, Object>();
				// For example 30 fills already shown gives 30/10+1 = page 4.
				int pageNo = (transactionAdapter.getData().size() / PAGE_SIZE) + 1;
				param.put(StockGameAction.PARAM_PAGENO, pageNo);
				param.put(StockGameAction.PARAM_PAGESIZE, PAGE_SIZE);
				loadMoreTrasactionComplete = false;
				break;

			default:
				break;
			}
			StockGameAction positionAction = new StockGameAction(
					TRANSACTIONDATA, handler);
			newTask(positionAction, param);
			ret = SUCCESS;
		} else {
			ret = ERROR;
		}
		return ret;
	}

	@Override
	public void handlerFunction(Message msg) {
		// Server replies (69 to 72 and 76) and adapter row events (1 to 6 and 8 to 10) share this
		// one switch, so every code used by the actions and adapters must stay distinct.
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case ACCOUNTDATA:
			int state = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			// 状态2表示请求成功
			if (state == 2) {
				// A successful reply with no bean leaves the old figures on screen.
				StockGameBean data = (StockGameBean) bundle
						.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				if (data != null) {
					tv_stockGame_rank.setText(String.valueOf(data.getRank()));
					tv_stockGame_stockValue.setText(String.format(
							Locale.CHINA, "%.2f", data.getStockValue()));
					tv_stockGame_availValue.setText(String.format(Locale.CHINA,
							"%.2f", data.getAvailValue()));
					// The yield rate arrives as a fraction and is shown as a percentage with three
					// decimals: 0.01234 becomes "1.234%".
					tv_stockGame_yieldRate.setText(String.format(Locale.CHINA,
							"%.3f", data.getYieldRate() * 100) + "%");
					tv_stockGame_gain.setText(String.format(Locale.CHINA,
							"%.2f", data.getGain()));
					// The sign of the yield rate alone picks the color for both yield and gain:
					// red above zero, green below, black at exactly zero.
					if (data.getYieldRate() > 0) {
						tv_stockGame_yieldRate.setTextColor(redColor);
						tv_stockGame_gain.setTextColor(redColor);
					} else if (data.getYieldRate() < 0) {
						tv_stockGame_yieldRate.setTextColor(greenColor);
						tv_stockGame_gain.setTextColor(greenColor);
					} else {
						tv_stockGame_yieldRate.setTextColor(blackColor);
						tv_stockGame_gain.setTextColor(blackColor);
					}
				}
			} else {
				// On failure the server's message is shown and the figures keep their previous
				// values.
				String msgstr = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, msgstr, Toast.LENGTH_SHORT).show();
			}
			break;

		case POSITIONDATA:
			// Dismissed on every reply, success or not, because a clean refresh showed it; for a
			// load-more it was never shown.
			progressDialog.dismiss();
			int resultState = bundle
					.getInt(StockGameAction.BUNDLE_KEY_STATE);
			if (resultState == 2) {
				@SuppressWarnings("unchecked")
				List<StockGamePositionBean> data = (List<StockGamePositionBean>) bundle
						.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				boolean hasNext = bundle
						.getBoolean(StockGameAction.BUNDLE_KEY_HASNEXT);
				// Which flag is false tells which kind of request this reply answers; both blocks
				// are checked, but the gate in updatePosition lets only one be false at a time.
				if (!loadLastPositionComplete) {
					// The old rows are dropped before the new first page is set, so a refresh
					// replaces the list.
					positionAdapter.getData().clear();
					positionAdapter.setData(LOAD_LAST_FLAG, data);
					positionAdapter.notifyDataSetChanged();
					// Pull-up paging is offered only when the server reports more pages.
					if (hasNext) {
						pv_stockGame_position.setPullLoadEnabled(true);
					} else {
						pv_stockGame_position.setPullLoadEnabled(false);
					}
				}
				if (!loadMorePositionComplete) {
					// Here paging is only turned off; it was already on, because a pull-up could
					// only start while it was enabled.
					if (!hasNext) {
						pv_stockGame_position.setPullLoadEnabled(false);
					}
					positionAdapter.setData(LOAD_MORE_FLAG, data);
					positionAdapter.notifyDataSetChanged();
				}
			} else {
				String msgstr = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, msgstr, Toast.LENGTH_SHORT).show();
			}
			// Visibility is restored on failure too, so a failed refresh still shows any rows kept
			// from before, or the empty text if there are none.
			if (positionAdapter.getData().isEmpty()) {
				tv_stockGame_position_empty.setVisibility(View.VISIBLE);
				rl_stockGame_position_head.setVisibility(View.GONE);
				pv_stockGame_position.setVisibility(View.GONE);
			} else {
				tv_stockGame_position_empty.setVisibility(View.GONE);
				rl_stockGame_position_head.setVisibility(View.VISIBLE);
				pv_stockGame_position.setVisibility(View.VISIBLE);
			}
			// The flags go back to true only after the adapter is updated, which opens the gate
			// for the next request and ends the matching pull animation.
			if (!loadLastPositionComplete) {
				loadLastPositionComplete = true;
				pv_stockGame_position.onPullDownRefreshComplete();
			}
			if (!loadMorePositionComplete) {
				loadMorePositionComplete = true;
				pv_stockGame_position.onPullUpRefreshComplete();
			}
			break;

		case DELEGATIONDATA:
			// Order-list replies follow the same steps as holdings, except that paging is judged
			// from the row count because no hasNext is read.
			progressDialog.dismiss();
			int delegationState = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			if (delegationState == 2) {
				@SuppressWarnings("unchecked")
				List<StockGameDelegationBean> data = (List<StockGameDelegationBean>) bundle
						.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				if (!loadLastDelegationComplete) {
					delegationAdapter.getData().clear();
					delegationAdapter.setData(LOAD_LAST_FLAG, data);
					delegationAdapter.notifyDataSetChanged();
					// This reply carries no hasNext. A full page of 10 rows keeps pull-up loading
					// on, and fewer rows turn it off. A short load-more reply turns it off too.
					if (data.size() < PAGE_SIZE) {
						pv_stockGame_delegation.setPullLoadEnabled(false);
					} else {
						pv_stockGame_delegation.setPullLoadEnabled(true);
					}
				}
				if (!loadMoreDelegationComplete) {
					if (data.size() < PAGE_SIZE) {
						pv_stockGame_delegation.setPullLoadEnabled(false);
					}
					delegationAdapter.setData(LOAD_MORE_FLAG, data);
					delegationAdapter.notifyDataSetChanged();
				}
			} else {
				String msgstr = bundle
						.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, msgstr, Toast.LENGTH_SHORT).show();
			}
			// As for holdings, visibility is decided from the rows the adapter now holds, after
			// success or failure.
			if (delegationAdapter.getData().isEmpty()) {
				tv_stockGame_delegation_empty.setVisibility(View.VISIBLE);
				rl_stockGame_delegation_head.setVisibility(View.GONE);
				pv_stockGame_delegation.setVisibility(View.GONE);
			} else {
				tv_stockGame_delegation_empty.setVisibility(View.GONE);
				rl_stockGame_delegation_head.setVisibility(View.VISIBLE);
				pv_stockGame_delegation.setVisibility(View.VISIBLE);
			}
			if (!loadLastDelegationComplete) {
				loadLastDelegationComplete = true;
				pv_stockGame_delegation.onPullDownRefreshComplete();
			}
			if (!loadMoreDelegationComplete) {
				loadMoreDelegationComplete = true;
				pv_stockGame_delegation.onPullUpRefreshComplete();
			}
			break;

		case TRANSACTIONDATA:
			progressDialog.dismiss();
			int transactionState = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			// Fill replies carry hasNext and are handled like holdings.
			if (transactionState == 2) {
				@SuppressWarnings("unchecked")
				List<StockGameTransactionBean> data = (List<StockGameTransactionBean>) bundle
						.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				boolean hasNext = bundle
						.getBoolean(StockGameAction.BUNDLE_KEY_HASNEXT);
				if (!loadLastTransactionComplete) {
					transactionAdapter.getData().clear();
					transactionAdapter.setData(LOAD_LAST_FLAG, data);
					transactionAdapter.notifyDataSetChanged();
					if (!hasNext) {
						pv_stockGame_transaction.setPullLoadEnabled(false);
					} else {
						pv_stockGame_transaction.setPullLoadEnabled(true);
					}
				}
				if (!loadMoreTrasactionComplete) {
					if (!hasNext) {
						pv_stockGame_transaction.setPullLoadEnabled(false);
					}
					transactionAdapter.setData(LOAD_MORE_FLAG, data);
					transactionAdapter.notifyDataSetChanged();
				}
			} else {
				String msgstr = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, msgstr, Toast.LENGTH_SHORT).show();
			}
			// Unlike the other two lists, this check asks the adapter itself rather than its data
			// list.
			if (transactionAdapter.isEmpty()) {
				tv_stockGame_transaction_empty.setVisibility(View.VISIBLE);
				rl_stockGame_transaction_head.setVisibility(View.GONE);
				pv_stockGame_transaction.setVisibility(View.GONE);
			} else {
				tv_stockGame_transaction_empty.setVisibility(View.GONE);
				rl_stockGame_transaction_head.setVisibility(View.VISIBLE);
				pv_stockGame_transaction.setVisibility(View.VISIBLE);
			}
			if (!loadLastTransactionComplete) {
				loadLastTransactionComplete = true;
				pv_stockGame_transaction.onPullDownRefreshComplete();
			}
			if (!loadMoreTrasactionComplete) {
				loadMoreTrasactionComplete = true;
				pv_stockGame_transaction.onPullUpRefreshComplete();
			}
			break;

		// 持仓、委托、成交列表行的横向滚动同步
		case 4:
		case 5:
		case 6:
			int position = bundle
					.getInt(PositionAdapter.BUNDLE_KEY_ITEMPOSITION);
			// The event carries a row index; the current tab decides which list and header are
			// used to line that row up.
			cacuateScrollX(position);
			break;

		// 买入
		case 2:
			// A holdings row sends its stock code and name, which are passed on to the buy screen.
			String stockCode = bundle.getString(PositionAdapter.BUNDLE_KEY_CODE);
			String stockName = bundle.getString(PositionAdapter.BUNDLE_KEY_NAME);
			Intent orderIntent = new Intent(this, StockGameBuyActivity.class);
			orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE,
					stockCode);
			orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME,
					stockName);
			startActivity(orderIntent);
			break;

		// 卖出
		case 1:
			// Same row fields as a buy, but they open the sell screen instead.
			String closeStockCode = bundle.getString(PositionAdapter.BUNDLE_KEY_CODE);
			String closeStockName = bundle.getString(PositionAdapter.BUNDLE_KEY_NAME);
			Intent closeIntent = new Intent(this, StockGameSoldActivity.class);
			closeIntent.putExtra(StockGameSoldActivity.PARAM_STOCKCODE,
					closeStockCode);
			closeIntent.putExtra(StockGameSoldActivity.PARAM_STOCKNAME,
					closeStockName);
			startActivity(closeIntent);
			break;

		// 跳转到公司详情页
		case 8:
		case 9:
		case 10:
			// Rows of any of the three lists can open the company detail screen with the stock
			// code and name they send.
			String companyCode = bundle.getString(PositionAdapter.BUNDLE_KEY_CODE);
			String companyName = bundle.getString(PositionAdapter.BUNDLE_KEY_NAME);
			Intent companyIntent = new Intent(this, CompanyMainActivity.class);
			companyIntent.putExtra("STOCKCODE", companyCode);
			companyIntent.putExtra("TOCKNAME", companyName);
			startActivity(companyIntent);
			break;

		// 撤销委托单
		case 3:
			// The dialog stays up until the cancel reply arrives under case 76.
			progressDialog.show();
			String code = bundle
					.getString(DelegationAdapter.BUNDLE_KEY_CODE);
			long id = bundle.getLong(DelegationAdapter.BUNDLE_KEY_ID);
			int itemPosition = bundle.getInt(DelegationAdapter.BUNDLE_KEY_ITEMPOSITION);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put(StockGameAction.PARAM_CODE, code);
			param.put(StockGameAction.PARAM_ID, id);
			// The row index travels with the request and comes back in the result.
			param.put(StockGameAction.PARAM_ITEMPOSITION, itemPosition);
			// The row object itself is kept so the reply can remove it by equality; only one is
			// held, so a second cancel before the first reply replaces it.
			cancelDelegationItem = delegationAdapter.getData().get(itemPosition);
			// 76 is the request code of the cancel call, and its reply comes back to this handler
			// under case 76.
			StockGameAction cancelAction = new StockGameAction(76, handler);
			newTask(cancelAction, param);
			break;

		// 撤销委托单结果
		case 76:
			// The server message is shown whether the cancel worked or not; the row is removed
			// only on state 2.
			progressDialog.dismiss();
			String msgstr = bundle
					.getString(StockGameAction.BUNDLE_KEY_MSG);
			Toast.makeText(this, msgstr, Toast.LENGTH_SHORT).show();
			int cancelDeleTionState = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			if (cancelDeleTionState == 2) {
				// Removes the row that the cancel request was sent for.
				delegationAdapter.getData().remove(cancelDelegationItem);
				delegationAdapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Back and order buttons are matched by view id; the four tab ids share one branch that
		// reads the index tagged in onCreate.
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;

		// Opens the stock search screen, from which orders are placed.
		case R.id.ll_order:
			Intent searchIntent = new Intent(this, SearchForOrderActivity.class);
			startActivity(searchIntent);
			break;

		case R.id.rl_stockGame_tab_account:
		case R.id.rl_stockGame_tab_position:
		case R.id.rl_stockGame_tab_delegation:
		case R.id.rl_stockgame_tab_transaction:
			int clickType = (Integer) v.getTag(R.id.itemClickType);
			// Picking the tab that is already selected does nothing, matching its disabled click
			// state.
			if (tabIndex != clickType) {
				// 将之前选定的tab字体颜色设置为未选中颜色
				ViewGroup preSelectedGroup = (ViewGroup) ll_stockGameTab
						.getChildAt(tabIndex);
				TextView preSelectedText = (TextView) preSelectedGroup
						.getChildAt(0);
				preSelectedText.setTextColor(tabFontColor);
				View preSelectedUnderline = preSelectedGroup.getChildAt(1);
				preSelectedUnderline.setVisibility(View.GONE);
				preSelectedGroup.setClickable(true);
				// The previous tab's panel is hidden before the new one is shown, so only one
				// panel is visible at a time.
				switch (tabIndex) {
				// 将之前选定的Tab相关内容隐藏
				case 0:
					ll_stockGame_account.setVisibility(View.GONE);
					break;

				case 1:
					ll_stockGame_position.setVisibility(View.GONE);
					break;

				case 2:
					ll_stockGame_delegation.setVisibility(View.GONE);
					break;

				case 3:
					ll_stockGame_transaction.setVisibility(View.GONE);
					break;

				default:
					break;
				}
				// 将新选定的tab字体颜色设置为选中颜色
				ViewGroup selectedGroup = (ViewGroup) ll_stockGameTab
						.getChildAt(clickType);
				TextView selectedtText = (TextView) selectedGroup.getChildAt(0);
				selectedtText.setTextColor(tabFontLightColor);
				View selectedUnderline = selectedGroup.getChildAt(1);
				selectedUnderline.setVisibility(View.VISIBLE);
				selectedGroup.setClickable(false);
				// tabIndex must be updated before the next switch and before any reply arrives,
				// because handlerFunction and cacuateScrollX read it.
				tabIndex = clickType;
				switch (tabIndex) {
				// 显示新选定的Tab相关内容
				case 0:
					ll_stockGame_account.setVisibility(View.VISIBLE);
					break;

				case 1:
					// A null panel means its ViewStub has not been inflated yet; after the first
					// time the same views are reused.
					if (ll_stockGame_position == null) {
						initPositionLayout();
					}
					ll_stockGame_position.setVisibility(View.VISIBLE);
					// Every visit to a list tab reloads its first page with the list hidden, which
					// also resets paging to page 1.
					updatePosition(LOAD_LAST_FLAG, true);
					break;

				case 2:
					if (ll_stockGame_delegation == null) {
						initDelegationLayout();
					}
					ll_stockGame_delegation.setVisibility(View.VISIBLE);
					updateDelegation(LOAD_LAST_FLAG, true);
					break;

				case 3:
					if (ll_stockGame_transaction == null) {
						initTransactionLayout();
					}
					ll_stockGame_transaction.setVisibility(View.VISIBLE);
					updateTransaction(LOAD_LAST_FLAG, true);
					break;

				default:
					break;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 初始化持仓layout
	 */
	private void initPositionLayout() {
		// 持仓数据
		ViewStub viewStub_stockGame_position = (ViewStub) findViewById(R.id.viewstub_stockGame_position);
		// The stub leaves the view tree once inflated, so it can be inflated only once; the null
		// check in onClick keeps this method to a single call.
		viewStub_stockGame_position.inflate();
		ll_stockGame_position = (RelativeLayout) findViewById(R.id.ll_stock_game_position);
		tv_stockGame_position_empty = (TextView) ll_stockGame_position
				.findViewById(R.id.tv_stock_game_position_empty);
		rl_stockGame_position_head = (ViewGroup) ll_stockGame_position
				.findViewById(R.id.ll_stock_game_position_head);
		ll_stockGame_position_scroll_head = (ObserverHScrollView) ll_stockGame_position
				.findViewById(R.id.ll_stock_game_position_head_scroll);
		pv_stockGame_position = (PullToRefreshListView) ll_stockGame_position
				.findViewById(R.id.pv_stock_game_position);
		// Both pull gestures start off; only a reply reporting more pages turns pull-up on, and
		// nothing here turns pull-down on, so refreshes come from tab selection and onResume.
		pv_stockGame_position.setPullLoadEnabled(false);
		pv_stockGame_position.setPullRefreshEnabled(false);
		pv_stockGame_position
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// ERROR means a request is still pending and no reply will close this
						// pull, so the footer is closed at once.
						String result = updatePosition(LOAD_MORE_FLAG, false);
						if (ERROR.equals(result)) {
							pv_stockGame_position.onPullUpRefreshComplete();
						}
					}
				});
		lv_stockGame_position = pv_stockGame_position.getRefreshableView();
		// Touches on the list are also passed to the header scroll view so the header columns
		// slide with the rows.
		lv_stockGame_position
				.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(
						ll_stockGame_position_scroll_head));
		// The adapter gets the header scroll view and the handler, and reports row taps back as
		// the buy, sell, scroll and company messages handled above.
		positionAdapter = new PositionAdapter(this,
				ll_stockGame_position_scroll_head, handler, true);
		lv_stockGame_position.setAdapter(positionAdapter);
		lv_stockGame_position.setDividerHeight(0);
	}

	/**
	 * 初始化委托layout
	 */
	private void initDelegationLayout() {
		// 委托数据
		ViewStub viewStub_stockGame_delegation = (ViewStub) findViewById(R.id.viewstub_stockGame_delegation);
		viewStub_stockGame_delegation.inflate();
		ll_stockGame_delegation = (RelativeLayout) findViewById(R.id.ll_stock_game_delegation);
		tv_stockGame_delegation_empty = (TextView) ll_stockGame_delegation
				.findViewById(R.id.tv_stock_game_delegation_empty);
		rl_stockGame_delegation_head = (ViewGroup) ll_stockGame_delegation
				.findViewById(R.id.ll_stock_game_delegation_head);
		ll_stockGame_delegation_scroll_head = (ObserverHScrollView) ll_stockGame_delegation
				.findViewById(R.id.ll_stock_game_delegation_head_scroll);
		pv_stockGame_delegation = (PullToRefreshListView) ll_stockGame_delegation
				.findViewById(R.id.pv_stock_game_delegation);
		// Same setup as the holdings panel: pull gestures start off and the order-list replies
		// decide paging.
		pv_stockGame_delegation.setPullLoadEnabled(false);
		pv_stockGame_delegation.setPullRefreshEnabled(false);
		pv_stockGame_delegation
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Returns ERROR while an order-list request is pending; the footer is then
						// closed here since no reply will do it.
						String result = updateDelegation(LOAD_MORE_FLAG, false);
						if (ERROR.equals(result)) {
							pv_stockGame_delegation.onPullUpRefreshComplete();
						}
					}
				});
		// Its row events include the cancel message, which carries the row index used to find the
		// row in this adapter's list.
		delegationAdapter = new DelegationAdapter(this,
				ll_stockGame_delegation_scroll_head, handler);
		lv_stockGame_delegation = pv_stockGame_delegation.getRefreshableView();
		lv_stockGame_delegation
				.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(
						ll_stockGame_delegation_scroll_head));
		lv_stockGame_delegation.setAdapter(delegationAdapter);
		lv_stockGame_delegation.setDividerHeight(0);
	}

	/**
	 * 初始化成交layout
	 */
	private void initTransactionLayout() {
		// 成交数据
		ViewStub viewStub_stockGame_transaction = (ViewStub) findViewById(R.id.viewstub_stockGame_transaction);
		viewStub_stockGame_transaction.inflate();
		ll_stockGame_transaction = (RelativeLayout) findViewById(R.id.ll_stock_game_transaction);
		tv_stockGame_transaction_empty = (TextView) ll_stockGame_transaction
				.findViewById(R.id.tv_stock_game_transaction_empty);
		rl_stockGame_transaction_head = (ViewGroup) ll_stockGame_transaction
				.findViewById(R.id.ll_stock_game_transaction_head);
		ll_stockGame_transaction_scroll_head = (ObserverHScrollView) ll_stockGame_transaction
				.findViewById(R.id.ll_stock_game_transaction_head_scroll);
		pv_stockGame_transaction = (PullToRefreshListView) ll_stockGame_transaction
				.findViewById(R.id.pv_stock_game_transaction);
		// Same setup as the other panels, with paging governed by hasNext in the fill replies.
		pv_stockGame_transaction.setPullLoadEnabled(false);
		pv_stockGame_transaction.setPullRefreshEnabled(false);
		pv_stockGame_transaction
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// As in the other panels, a refused load-more closes its own footer.
						String result = updateTransaction(LOAD_MORE_FLAG, false);
						if (ERROR.equals(result)) {
							pv_stockGame_transaction.onPullUpRefreshComplete();
						}
					}
				});
		lv_stockGame_transaction = pv_stockGame_transaction
				.getRefreshableView();
		lv_stockGame_transaction
				.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(
						ll_stockGame_transaction_scroll_head));
		transactionAdapter = new TransactionAdapter(this,
				ll_stockGame_transaction_scroll_head, handler);
		lv_stockGame_transaction.setAdapter(transactionAdapter);
		lv_stockGame_transaction.setDividerHeight(0);
	}

	/**
	 * ListView跟头部滚动布局同步触摸滑动类
	 */
	private class ListViewAndHeadViewTouchLinstener implements View.OnTouchListener {
		/**
		 * The header scroll view of the panel whose list this listener is attached to.
		 */
		private ObserverHScrollView head;

		public ListViewAndHeadViewTouchLinstener(ObserverHScrollView v) {
			this.head = v;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// 将触摸事件转给头部滚动布局，使其同步滑动
			head.onTouchEvent(event);
			// 返回false，让ListView继续处理该事件
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * 同步头部滚动X轴
	 */
	private void cacuateScrollX(int position) {
		ListView listView;
		ObserverHScrollView head;
		// The current tab decides which list and header to align; the account tab has no list, so
		// nothing is done.
		switch (tabIndex) {
		case 1:
			listView = lv_stockGame_position;
			head = ll_stockGame_position_scroll_head;
			break;

		case 2:
			listView = lv_stockGame_delegation;
			head = ll_stockGame_delegation_scroll_head;
			break;

		case 3:
			listView = lv_stockGame_transaction;
			head = ll_stockGame_transaction_scroll_head;
			break;

		default:
			return;
		}
		// getChildAt counts only the child views currently attached, so position is relative to
		// the first row on screen; an index with no such child gives null and nothing happens.
		ViewGroup group = (ViewGroup) listView.getChildAt(position);
		if (group != null) {
			View v = group.findViewById(R.id.scrollView);
			if (v != null && v instanceof ObserverHScrollView) {
				ObserverHScrollView scrollView = (ObserverHScrollView) v;
				// The row's own horizontal scroll view, found by the scrollView id, is moved to
				// the header's current X offset so its columns line up with the header.
				scrollView.scrollTo(head.getScrollX(), 0);
			}
		}
	}
}

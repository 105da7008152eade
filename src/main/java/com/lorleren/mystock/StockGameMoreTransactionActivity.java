/*
 * Shows a chosen user's stock-game holdings and latest trades as two tabs, with their list layouts
 * inflated from ViewStubs only when a tab is first selected. Each tab sends a StockGameAction
 * request (code 70 for holdings, 72 for trades) through newTask. The shared handler delivers the
 * result to handlerFunction, which fills the adapter, switches between the list and the empty
 * view, and clears the request's in-flight flag. Each tab has two flags that refuse new requests
 * while one is pending. onCreate picks the starting tab without loading, and onResume then loads
 * the current tab's first page. The adapters also post row events to the same handler to open
 * company, buy or sell screens and to align row scrolling with the header.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.StockGameAction;
import com.lorleren.bean.StockGamePositionBean;
import com.lorleren.bean.StockGameTransactionBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.ObserverHScrollView;
import com.lorleren.component.PositionAdapter;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.TransactionAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模拟炒股，负责人持仓和最新成交界面
 */
public class StockGameMoreTransactionActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Intent extra keys: PARAM_UID is read as a long (default -1), PARAM_TAB_INDEX as an int
	 * (default 0), and INTENT_KEY_TYPE carries the tab index back to the caller in exit().
	 */
	public static String PARAM_UID = "PARAM_UID";
	public static String PARAM_TAB_INDEX = "PARAM_TAB_INDEX";
	public static String INTENT_KEY_TYPE = "INTENT_KEY_TYPE";
	
	//标签的索引, 0表示持仓,1表示交易
	private int typeIndex;
	//负责人的id
	private long uid;
	
	//进度对话框
	private CustomProgressDialog progressDialog;
	
	//标签
	private TextView tv_stockGame_position;
	private TextView tv_stockGame_position_underLine;
	private TextView tv_stockGame_transaction;
	private TextView tv_stockGame_transaction_underLine;
	/**
	 * Text colours for the selected and unselected tab labels, read from resources in onCreate.
	 */
	private int stockTabSelectedColor;
	private int stockTabUnselectedColor;
	
	//切换标签
	private void chanageTab(int selectedType, boolean isLoadData) {
		// onCreate sets typeIndex to -1 before the first call, so the starting tab always gets
		// past this check. A click on the tab already shown does nothing, not even a reload. Any
		// value other than 0 or 1 is stored but matches no case below.
		if (typeIndex == selectedType) {
			return;
		}
		typeIndex = selectedType;
		switch (typeIndex) {
		case 0:
			// The holdings layout exists only after its ViewStub is inflated, so it must be built
			// before its visibility is set.
			if (ll_stockGame_position == null) {
				initPositionLayout();
			}
			ll_stockGame_position.setVisibility(View.VISIBLE);
			
			tv_stockGame_position.setTextColor(stockTabSelectedColor);
			tv_stockGame_position_underLine.setVisibility(View.VISIBLE);
			tv_stockGame_transaction.setTextColor(stockTabUnselectedColor);
			tv_stockGame_transaction_underLine.setVisibility(View.GONE);

			// The other tab may never have been opened, so its layout can still be null.
			if (ll_stockGame_transaction != null) {
				ll_stockGame_transaction.setVisibility(View.GONE);
			}
			// onCreate passes false here because onResume issues the first load right after it.
			if (isLoadData) {
				updatePosition(LOAD_LAST_FLAG, true);
			}
			break;
		case 1:
			// The trades layout is built on first use, in the same way as the holdings layout
			// above.
			if (ll_stockGame_transaction == null) {
				initTransactionLayout();
			}
			
			tv_stockGame_position.setTextColor(stockTabUnselectedColor);
			tv_stockGame_position_underLine.setVisibility(View.GONE);
			if (ll_stockGame_position != null) {
				ll_stockGame_position.setVisibility(View.GONE);
			}
			
			ll_stockGame_transaction.setVisibility(View.VISIBLE);
			tv_stockGame_transaction.setTextColor(stockTabSelectedColor);
			tv_stockGame_transaction_underLine.setVisibility(View.VISIBLE);
			if (isLoadData) {
				updateTransaction(LOAD_LAST_FLAG, true);
			}
			break;
		}
	}
	//-----------------------------负责人持仓START----------------------------------
	//负责人持仓
	private RelativeLayout ll_stockGame_position;
	//负责人持仓,空
	private TextView tv_stockGame_position_empty;
	//负责人持仓head
	private ObserverHScrollView ll_stockGame_position_scroll_head;
	//负责人持仓,pv
	private PullToRefreshListView pv_stockGame_position;
	//负责人持仓, lv
	private ListView lv_stockGame_position;
	//负责人持仓,adapter
	private PositionAdapter positionAdapter;
	private ViewGroup rl_stockGame_position_head;

	/**
	 * Each flag is true when no request of its kind is in flight. onCreate sets them true,
	 * updatePosition sets one false, and handlerFunction case 70 sets it back to true.
	 */
	private boolean loadLastPositionComplete;
	private boolean loadMorePositionComplete;
	
	/**
	 * Called once, from chanageTab, while ll_stockGame_position is still null, because a ViewStub
	 * can be inflated only once. Pull gestures start disabled, and handlerFunction enables pull-up
	 * only when the server reports more pages. The adapter gets isMine=true when the logged-in
	 * user's uid equals the uid being viewed.
	 */
	private void initPositionLayout() {
		ViewStub viewStub_stockGame_position = (ViewStub)findViewById(R.id.viewstub_stockGame_position);
		viewStub_stockGame_position.inflate();
		
		ll_stockGame_position = (RelativeLayout)findViewById(R.id.ll_stock_game_position);
		tv_stockGame_position_empty = (TextView) ll_stockGame_position.findViewById(R.id.tv_stock_game_position_empty);
		rl_stockGame_position_head = (ViewGroup)ll_stockGame_position.findViewById(R.id.ll_stock_game_position_head);
		ll_stockGame_position_scroll_head = (ObserverHScrollView) ll_stockGame_position.findViewById(R.id.ll_stock_game_position_head_scroll);
		pv_stockGame_position = (PullToRefreshListView)ll_stockGame_position.findViewById(R.id.pv_stock_game_position);
		pv_stockGame_position.setPullLoadEnabled(false);
		pv_stockGame_position.setPullRefreshEnabled(false);
		pv_stockGame_position.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// When a request is already pending, no response will arrive for this pull, so the
				// pull-up indicator is closed here instead of in handlerFunction.
				String result = updatePosition(LOAD_MORE_FLAG, false);
				if (ERROR.equals(result)) {
					pv_stockGame_position.onPullUpRefreshComplete();
				}
			}
		});
		lv_stockGame_position = pv_stockGame_position.getRefreshableView();
		// The list's touches are passed to the header's horizontal scroller so that the header
		// follows the user's swipes.
		lv_stockGame_position.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(ll_stockGame_position_scroll_head));
		boolean isMine = false;
		if (application.getLoginUser().getUid() == uid) {
			isMine = true;
		}
		positionAdapter = new PositionAdapter(StockGameMoreTransactionActivity.this, ll_stockGame_position_scroll_head, handler, isMine);
		lv_stockGame_position.setAdapter(positionAdapter);
		lv_stockGame_position.setDividerHeight(0);
	}
	
	/**
	 * Page size sent with load-more requests, and also used to work out the next page number from
	 * the number of rows already loaded.
	 */
	private final int PAGE_SIZE = 10; 	
	
	/**
	 * 更新负责人持仓
	 * @return 返回SUCCESS, 或者ERROR, 如果正在请求服务器中, 则无法发送新的请求, 返回 ERROR
	 */
	private String updatePosition(int flag, boolean needLoading) {
		String result;
		// Either flag being false means a holdings request is still pending. The new request is
		// refused so that two responses cannot both change the adapter.
		if (!loadLastPositionComplete || !loadMorePositionComplete) {
			result = ERROR;
		}else {
			// The content hides behind the progress dialog. handlerFunction shows either the list
			// with its header or the empty text again, depending on the adapter's data.
			if (needLoading) {
				progressDialog.show();
				tv_stockGame_position_empty.setVisibility(View.GONE);
				rl_stockGame_position_head.setVisibility(View.GONE);
				pv_stockGame_position.setVisibility(View.GONE);
			}
			Map<String, Object> param = new HashMap<String, Object>();
			// A first-page load sends no paging parameters. Load-more asks for the page after the
			// rows held: with 20 rows, 20 / 10 + 1 = 3. With 25 rows the integer division also
			// gives 3.
			switch (flag) {
			case LOAD_LAST_FLAG:
				loadLastPositionComplete = false;
				break;
			case LOAD_MORE_FLAG:
				int pageNo = positionAdapter.getData().size() / PAGE_SIZE + 1;
				param.put(StockGameAction.PARAM_PAGENO, pageNo);
				param.put(StockGameAction.PARAM_PAGESIZE, PAGE_SIZE);
				loadMorePositionComplete = false;
				break;
			}
			
			param.put(StockGameAction.PARAM_UID, uid);
			// Request code 70 comes back as msg.what 70 and is handled in handlerFunction.
			StockGameAction positionAction = new StockGameAction(70, handler);
			newTask(positionAction, param);
			result = SUCCESS;
		}
		return result;
	}
	//-----------------------------负责人持仓END----------------------------------
	
	//--------------------------最新成交START------------------------------
	private RelativeLayout ll_stockGame_transaction;
	private TextView tv_stockGame_transaction_empty;
	private ViewGroup rl_stockGame_transaction_head;
	//最新成交head
	private ObserverHScrollView ll_stockGame_transaction_scroll_head;
	//最新成交,pv
	private PullToRefreshListView pv_stockGame_transaction;
	//最新成交,lv
	private ListView lv_stockGame_transaction;
	//最新成交,adapter
	private TransactionAdapter transactionAdapter;
	
	private boolean loadLastTransactionComplete;
	/**
	 * In-flight flags for the trades tab. They follow the same rules as the holdings flags but are
	 * reset by handlerFunction case 72.
	 */
	private boolean loadMoreTrasactionComplete;
	
	private void initTransactionLayout() {
		ViewStub viewStub_stockGame_transaction = (ViewStub)findViewById(R.id.viewstub_stockGame_transaction);
		viewStub_stockGame_transaction.inflate();
		
		ll_stockGame_transaction = (RelativeLayout)findViewById(R.id.ll_stock_game_transaction);
		tv_stockGame_transaction_empty = (TextView) ll_stockGame_transaction.findViewById(R.id.tv_stock_game_transaction_empty);
		rl_stockGame_transaction_head = (ViewGroup)ll_stockGame_transaction.findViewById(R.id.ll_stock_game_transaction_head);
		ll_stockGame_transaction_scroll_head = (ObserverHScrollView) ll_stockGame_transaction.findViewById(R.id.ll_stock_game_transaction_head_scroll);
		pv_stockGame_transaction = (PullToRefreshListView)ll_stockGame_transaction.findViewById(R.id.pv_stock_game_transaction);
		pv_stockGame_transaction.setPullLoadEnabled(false);
		pv_stockGame_transaction.setPullRefreshEnabled(false);
		pv_stockGame_transaction.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// As for holdings, a refused request closes the pull-up indicator at once.
				String result = updateTransaction(LOAD_MORE_FLAG, false);
				if (ERROR.equals(result)) {
					pv_stockGame_transaction.onPullUpRefreshComplete();
				}
			}
		});
		lv_stockGame_transaction = pv_stockGame_transaction.getRefreshableView();
		lv_stockGame_transaction.setOnTouchListener(new ListViewAndHeadViewTouchLinstener(ll_stockGame_transaction_scroll_head));
		transactionAdapter = new TransactionAdapter(StockGameMoreTransactionActivity.this, ll_stockGame_transaction_scroll_head, handler);
		lv_stockGame_transaction.setAdapter(transactionAdapter);
		lv_stockGame_transaction.setDividerHeight(0);
	}
	
	/**
	 * 更新负责人最新成交
	 * @return 返回SUCCESS, 或者ERROR, 如果正在请求服务器中, 则无法发送新的请求, 返回 ERROR
	 */
	private String updateTransaction(int flag, boolean needLoading) {
		String result;
		// A pending trades request blocks a new one. The two tabs' flags are independent, so one
		// request per tab can be pending at the same time.
		if (!loadLastTransactionComplete || !loadMoreTrasactionComplete) {
			result = ERROR;
		}else{
			if(needLoading) {
				tv_stockGame_transaction_empty.setVisibility(View.GONE);
				rl_stockGame_transaction_head.setVisibility(View.GONE);
				pv_stockGame_transaction.setVisibility(View.GONE);
				progressDialog.show();
			}
			
			Map<String, Object> param = new HashMap<String, Object>();
			switch (flag) {
			case LOAD_LAST_FLAG:
				loadLastTransactionComplete = false;
				break;
			case LOAD_MORE_FLAG:
				int pageNo = transactionAdapter.getData().size() / PAGE_SIZE + 1;
				param.put(StockGameAction.PARAM_PAGENO, pageNo);
				param.put(StockGameAction.PARAM_PAGESIZE, PAGE_SIZE);
				loadMoreTrasactionComplete = false;
				break;
			}
			
			param.put(StockGameAction.PARAM_UID, uid);
			// Request code 72 comes back as msg.what 72 in handlerFunction.
			StockGameAction positionAction = new StockGameAction(72, handler);
			newTask(positionAction, param);
			result = SUCCESS;
		}
		return result;
	}
	
	/**
	 * Passed to updatePosition and updateTransaction, and also to the adapters' setData, to choose
	 * between replacing the list and appending a page.
	 */
	public static final int LOAD_LAST_FLAG = 1;
	public static final int LOAD_MORE_FLAG = 2;
	
	//--------------------------最新成交END------------------------------
	
	//把列表的触摸事件同步给表头的横向滚动
	private class ListViewAndHeadViewTouchLinstener implements View.OnTouchListener{
		/**
		 * Returning false from onTouch lets the list handle the same event too, so vertical
		 * scrolling keeps working while the header mirrors it.
		 */
		private ObserverHScrollView head; 
		
		public ListViewAndHeadViewTouchLinstener(ObserverHScrollView v) {
			this.head = v;
		}
		
		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			this.head.onTouchEvent(event);
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_game_more_transaction_main);
		//初始化参数
		Intent intent = getIntent();
		uid = intent.getLongExtra(PARAM_UID, -1);
		int paramTypeIndex = intent.getIntExtra(PARAM_TAB_INDEX, 0);
		// Set to -1 so that chanageTab does not treat the starting tab as already selected.
		typeIndex = -1;
		
		//返回
		findViewById(R.id.ll_back).setOnClickListener(this);
		
		findViewById(R.id.ll_position).setOnClickListener(this);
		findViewById(R.id.ll_positionHead).setVisibility(View.GONE);
		findViewById(R.id.ll_transaction).setOnClickListener(this);
		findViewById(R.id.ll_transactionHead).setVisibility(View.GONE);
		
		tv_stockGame_position = (TextView)findViewById(R.id.tv_position);
		tv_stockGame_position_underLine = (TextView)findViewById(R.id.tv_position_underLine);
		tv_stockGame_transaction = (TextView)findViewById(R.id.tv_transaction);
		tv_stockGame_transaction_underLine = (TextView)findViewById(R.id.tv_transaction_underLine);
		
		// All flags start true, so the first request from onResume is accepted.
		loadLastPositionComplete = true;
		loadMorePositionComplete = true;
		loadLastTransactionComplete = true;
		loadMoreTrasactionComplete = true;
		
		Resources res = getResources();
		stockTabSelectedColor = res.getColor(R.color.topic_detail_tab_selected);
		stockTabUnselectedColor = res. getColor(R.color.topic_detail_tab_unselected);
		
		// The dialog must exist before onResume, because updatePosition and updateTransaction call
		// show() on it.
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");

		// Only shows the starting tab; the data load follows in onResume.
		chanageTab(paramTypeIndex, false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the current tab's first page each time the activity returns to the foreground,
		// for example after the buy or sell screen it opens.
		switch (typeIndex) {
		case 0:
			updatePosition(LOAD_LAST_FLAG, true);
			break;
		case 1:
			updateTransaction(LOAD_LAST_FLAG, true);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_position:
			chanageTab(0, true);
			break;
		case R.id.ll_transaction:
			chanageTab(1, true);
			break;
		}
	}
	
	/**
	 * 退出本Activity, 并返回当前标签索引
	 */
	@Override
	public void exit() {
		// The caller receives RESULT_OK with the tab that was showing when the user left.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(INTENT_KEY_TYPE, typeIndex);
		setResult(RESULT_OK, resultIntent);
		super.exit();
	}

	@Override
	public void handlerFunction(Message msg) {
		// Handles both the request results (70 and 72) and the row events posted by the adapters
		// (1, 2, 4, 6, 8, 9).
		Bundle bundle = msg.getData();
		switch (msg.what) {
		//持仓请求返回
		case 70:
			// The dialog is dismissed whatever the outcome, including for load-more requests that
			// never showed it.
			progressDialog.dismiss();
			int positionState = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			// Only state 2 takes the data path. Any other state shows the server message and
			// leaves the old rows in place.
			if (positionState == 2) {
				List<StockGamePositionBean> data = (List<StockGamePositionBean>)bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				boolean hasNext = bundle.getBoolean(StockGameAction.BUNDLE_KEY_HASNEXT);
				// The false flag shows which request this response answers. Because the guard
				// refuses new requests while one is pending, only one flag per tab can be false
				// here.
				if (!loadLastPositionComplete) {
					// The list is cleared first so that a refresh replaces the rows instead of
					// appending to them.
					positionAdapter.getData().clear();
					positionAdapter.setData(LOAD_LAST_FLAG, data);
					positionAdapter.notifyDataSetChanged();
					
					if (hasNext) {
						pv_stockGame_position.setPullLoadEnabled(true);
					}else {
						pv_stockGame_position.setPullLoadEnabled(false);
					}
				}
				if (!loadMorePositionComplete) {
					// When hasNext is true, pull-up is left as it was. It was enabled by the
					// first-page load.
					if (!hasNext) {
						pv_stockGame_position.setPullLoadEnabled(false);
					}
					positionAdapter.setData(LOAD_MORE_FLAG, data);
					positionAdapter.notifyDataSetChanged();
				}
			}else {
				String positionErrorMsg = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, positionErrorMsg, Toast.LENGTH_SHORT).show();
			}
			
			// This check runs on errors too, so a failed refresh still shows whatever rows were
			// already loaded.
			if (positionAdapter.getData().isEmpty()) {
				tv_stockGame_position_empty.setVisibility(View.VISIBLE);
				rl_stockGame_position_head.setVisibility(View.GONE);
				pv_stockGame_position.setVisibility(View.GONE);
			}else {
				tv_stockGame_position_empty.setVisibility(View.GONE);
				rl_stockGame_position_head.setVisibility(View.VISIBLE);
				pv_stockGame_position.setVisibility(View.VISIBLE);
			}
			
			// The flags are reset only after the UI is updated, and the matching pull indicator is
			// closed, so the next request can go out.
			if (!loadLastPositionComplete) {
				loadLastPositionComplete = true;
				pv_stockGame_position.onPullDownRefreshComplete();
			}
			if (!loadMorePositionComplete) {
				loadMorePositionComplete = true;
				pv_stockGame_position.onPullUpRefreshComplete();
			}
			break;
		//最新成交请求返回
		case 72:
			progressDialog.dismiss();
			
			int transactionState = bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			if (transactionState == 2) {
				List<StockGameTransactionBean> transactionData = (List<StockGameTransactionBean>) bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				boolean hasNext = bundle.getBoolean(StockGameAction.BUNDLE_KEY_HASNEXT);
				// Same handling as the holdings result, applied to the trades adapter and views.
				if (!loadLastTransactionComplete) {
					transactionAdapter.getData().clear();
					transactionAdapter.setData(LOAD_LAST_FLAG, transactionData);
					transactionAdapter.notifyDataSetChanged();
					
					if (!hasNext) {
						pv_stockGame_transaction.setPullLoadEnabled(false);
					}else {
						pv_stockGame_transaction.setPullLoadEnabled(true);
					}
				}
				if (!loadMoreTrasactionComplete) {
					if (!hasNext) {
						pv_stockGame_transaction.setPullLoadEnabled(false);
					}
					transactionAdapter.setData(LOAD_MORE_FLAG, transactionData);
					transactionAdapter.notifyDataSetChanged();
				}
			}else {
				String transactionErrorMsg = bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, transactionErrorMsg, Toast.LENGTH_SHORT).show();
			}
			
			if (transactionAdapter.isEmpty()) {
				tv_stockGame_transaction_empty.setVisibility(View.VISIBLE);
				rl_stockGame_transaction_head.setVisibility(View.GONE);
				pv_stockGame_transaction.setVisibility(View.GONE);
			}else {
				tv_stockGame_transaction_empty.setVisibility(View.GONE);
				rl_stockGame_transaction_head.setVisibility(View.VISIBLE);
				pv_stockGame_transaction.setVisibility(View.VISIBLE);
			}
			
			if (!loadLastTransactionComplete) {
				loadLastTransactionComplete = true;
				pv_stockGame_transaction.onPullDownRefreshComplete();
			}
			// Resetting this flag lets a later pull-up send a request for the next page.
			if (!loadMoreTrasactionComplete) {
				loadMoreTrasactionComplete = true;
				pv_stockGame_transaction.onPullUpRefreshComplete();
			}
			break;
		//列表项横向滚动, 与表头对齐
		case 4:
		case 6:
			// Row index posted by an adapter. It is used to align that row with the header of the
			// tab now showing.
			int cacuatePosition = bundle.getInt(PositionAdapter.BUNDLE_KEY_ITEMPOSITION);
			cacuateScrollX(cacuatePosition);
			break;
		//点击股票代码或名称
		case 8:
		case 9:
			String stockCode = bundle.getString(PositionAdapter.BUNDLE_KEY_CODE);
			String stockName = bundle.getString(PositionAdapter.BUNDLE_KEY_NAME);
			// Opens the company screen for the tapped code and name.
			Intent companyIntent = new Intent(this, CompanyMainActivity.class);
			companyIntent.putExtra("STOCKCODE", stockCode);
			companyIntent.putExtra("TOCKNAME", stockName);
			startActivity(companyIntent);
			break;
		//买入
		case 2:
			// Opens the buy screen with the row's stock code and name.
			String orderCode = bundle.getString(PositionAdapter.BUNDLE_KEY_CODE);
			String orderName = bundle.getString(PositionAdapter.BUNDLE_KEY_NAME);
			Intent orderIntent = new Intent(this, StockGameBuyActivity.class);
			orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, orderCode);
			orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, orderName);
			startActivity(orderIntent);
			break;
		//卖出
		case 1:
			// Opens the sell screen with the row's stock code and name.
			String closeCode = bundle.getString(PositionAdapter.BUNDLE_KEY_CODE);
			String closeName = bundle.getString(PositionAdapter.BUNDLE_KEY_NAME);
			Intent closeIntent = new Intent(this, StockGameSoldActivity.class);
			closeIntent.putExtra(StockGameSoldActivity.PARAM_STOCKCODE, closeCode);
			closeIntent.putExtra(StockGameSoldActivity.PARAM_STOCKNAME, closeName);
			startActivity(closeIntent);
			break;
		}
	}
	
	/**
	 * The position is passed to getChildAt, so it indexes the rows currently attached to the list.
	 * A row that is not attached gives null and is skipped. The row's horizontal view is scrolled
	 * to the header's offset: a header at scrollX 120 moves the row to (120, 0).
	 */
	private void cacuateScrollX(int position) {
		ListView listView;
		ObserverHScrollView head;
		switch (typeIndex) {
		case 0:
			listView = lv_stockGame_position;
			head = ll_stockGame_position_scroll_head;
			break;
		case 1:
			listView = lv_stockGame_transaction;
			head = ll_stockGame_transaction_scroll_head;
			break;
		default:
			return;
		}
		ViewGroup group = (ViewGroup)listView.getChildAt(position);
		if (group != null) {
			View v = group.findViewById(R.id.scrollView);
			// Only a view with id scrollView that is an ObserverHScrollView is moved. Any other
			// view, or none, leaves the row alone.
			if (v != null && v instanceof ObserverHScrollView) {
				ObserverHScrollView scrollView = (ObserverHScrollView)v;
				scrollView.scrollTo(head.getScrollX(), 0);
			}
		}
	}
}

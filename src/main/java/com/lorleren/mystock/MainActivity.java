/*
 * Runs the tabbed main screen. Page indexes 0 to 4 show a chance feed, the watch-list quotes, a
 * topic list, discover links and the personal page. Page changes from MyScrollLayout reach
 * setCurPoint, which restyles the tab bar and starts that page's loading. Each load is an action
 * started with newTask on the shared handler. Its reply comes back to handlerFunction by msg.what,
 * which fills the adapters and releases the in-flight flags that block duplicate requests. Chance
 * and topic lists start from the database cache. A broadcast receiver feeds chat, new-chance,
 * login-expiry and reload signals into the same state.
 */
package com.lorleren.mystock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.ChanceAction;
import com.lorleren.action.CommentAction;
import com.lorleren.action.PublishAction;
import com.lorleren.action.StockAction;
import com.lorleren.action.SystemAction;
import com.lorleren.action.TopicAction;
import com.lorleren.action.UserAction;
import com.lorleren.bean.ChanceBean;
import com.lorleren.bean.CommentBean;
import com.lorleren.bean.StockBean;
import com.lorleren.bean.TopicBean;
import com.lorleren.bean.User;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.BlogPopMenu;
import com.lorleren.component.ChanceAdapter;
import com.lorleren.component.CommentMenuAdapter;
import com.lorleren.component.CustomConfigureDialog;
import com.lorleren.component.CustomMenuListDialog;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.CustomVersionDialog;
import com.lorleren.component.MyScrollLayout;
import com.lorleren.component.MyStockListAdapter;
import com.lorleren.component.OnViewChangeListener;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.ShareView;
import com.lorleren.component.TopicListAdapter;
import com.lorleren.component.tagLayout.TagRelativeLayout;
import com.lorleren.tools.Constant;
import com.lorleren.tools.PushService;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.TimeUtils;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements OnViewChangeListener, View.OnClickListener {

	/**
	 * TAG is also matched against the notification's TAGACTIVITY extra in doActionByNotification,
	 * so changing it changes which notifications switch pages here.
	 */
	public static String TAG = "MainActivity";
	/**
	 * Receiving this action sends the user to LoginActivity and finishes this screen; it is one of
	 * the actions in the receiver filter registered in onCreate.
	 */
	public static String BROCASTACTION_LOGINREDIRECT = "BROCASTACTION_LOGINREDIRECT";
	/**
	 * Receiving this action clears chanceAdapter.dataAfterRefresh, so the next onResume runs a
	 * full latest-chance load with the loading view instead of only refreshing the visible rows.
	 */
	public static String BROCASTACTION_REFRESHCHANCE = "BROCASTACTION_REFRESHCHANCE";
	// 退出界面
	private CustomConfigureDialog exitDialog;
	// 退出后是否接收消息
	private boolean receiveMsgAfterExit;
	// 广播接收
	private MessageReceiver brocastReceiver;
	/**
	 * Set by the first login-redirect broadcast, so repeated broadcasts do not stack more toasts
	 * and more LoginActivity launches.
	 */
	private boolean loginRedirect;

	// the main tabLayouts
	private RelativeLayout[] tabLayouts;

	private MyScrollLayout mScrollLayout;
	/**
	 * Request codes for startActivityForResult. onActivityResult also handles the literal codes 5,
	 * 6, 8 and 10 used by the publish and article flows, so any new code must avoid those values
	 * too.
	 */
	private final int REQUESTCODE_KLINE = 1;
	private final int REQUESTCODE_SETTING = 3;
	private final int REQUESTCODE_LOGIN = 4;
	private final int REQUESTCODE_PERSON = 9;
	private final int REQUEST_CODE_MESSAGE_LIST = 11;
	/**
	 * Number of tab views in the bottom menu; setCurPoint uses it to reject page indexes that are
	 * out of range.
	 */
	private int mViewCount;

	/**
	 * Index of the page now shown, matching the tab that is disabled in tabLayouts; many reply
	 * handlers touch the UI only when it is 1 (watch list) or 0 (chances).
	 */
	private int mCurSel;
	/**
	 * False while a watch-list quote request is in flight; updateStockTrade refuses to start
	 * another until reply 1 sets it back to true.
	 */
	private boolean loadMyStockComplete;
	/**
	 * Lets the next successful quote reply show one success toast. User refreshes and entering
	 * page 1 set it, and the toast clears it, so ticks from the timer stay silent.
	 */
	private boolean shouldShowToast;
	/**
	 * Mirrors the PREF_GUIDE_ENABLE preference. While true the periodic quote timer never starts;
	 * it is cleared and saved once a non-empty watch list loads on page 1.
	 */
	public boolean showGuide;
	// 机会列表
	private int chanceCurrentIndex;
	/**
	 * These four chance flags are true when no request of their kind is pending. Each is cleared
	 * when its ChanceAction starts and set back in the second switch of reply 51, whatever the
	 * reply state.
	 */
	private boolean loadLastChanceComplete;
	private boolean loadHistoryChanceComplete;
	private boolean refreshChanceComplete;
	private boolean updateChanceCountComplete;
	// 更新机会内容时间
	private long[] chanceUpdateTime;
	// 历史机会请求时间
	private long chanceHistoryTime;
	// 机会菜单
	private BlogPopMenu chanceMenuView;
	/**
	 * Holds the position, code and watch-list state of the chance whose menu is open; reply 37
	 * fills it just before showing the menu, and reply 88 reads the position back.
	 */
	private ChanceMenuStatusListener chanceMenuStatusListener;
	// 分享
	private ShareView chanceShareView;
	// 遮罩
	private View view_mask;
	// 删除评论
	private CustomConfigureDialog delConfigureDialog;
	// 评论菜单
	private CustomMenuListDialog chanceCommentMenuDialog;
	/**
	 * Created together with chanceCommentMenuDialog in reply 36, then refilled with the comment's
	 * uid and bundle each time the menu opens.
	 */
	private CommentMenuAdapter chanceCommentMenuAdapter;

	/**
	 * Summary dot shown when another chance selection has unseen items; reply 51 and the selection
	 * switch in onClick recompute it.
	 */
	private ImageView iv_chanceNewTip;
	private ImageView iv_chanceEmptyTip;

	// 加载框
	private AnimationDrawable chanceLoadingDrawable;
	// 加载数据
	private CustomProgressDialog progressDialog;

	// notification Extra
	private String chanceNotificationUuid;

	// selectionList
	private int chanceSelectionSelectedColor;
	private int chanceSelectionUnselectedColor;
	/**
	 * Children of ll_chanceSelection in order. Index 0 pairs with the square cache key and
	 * PREF_SQUARECHANCETIME, index 1 with the my-chance ones, and each child's second view is its
	 * unread dot.
	 */
	private ViewGroup[] ll_chanceSelectionArray;
	private ViewGroup ll_chanceSelection;

	// selectedIcon
	private int[] tabSelectedIconRes;
	/**
	 * Both icon arrays are built lazily in setCurPoint and indexed by tab position, so their order
	 * must match the tab views in ll_indexTabMenu.
	 */
	private int[] tabUnSelectedIconRes;
	private int tabSelectedColor;
	private int tabUnselectedColor;
	/**
	 * Titles indexed by tab; setCurPoint shows entries 1, 3 and 4 only.
	 */
	private String[] tabName;
	private TextView tv_activityName;

	// 版本升级
	private CustomVersionDialog versionDialog;

	// chance layout
	private LinearLayout ll_myChanceTopic;
	private PullToRefreshListView pv_chanceContent;
	private ListView lv_chanceContent;
	private ChanceAdapter chanceAdapter;
	/**
	 * Banner with the new-chance count. Reply 51 opt 2 shows it for the current selection, and
	 * tapping it scrolls to the top and starts a pull-down refresh.
	 */
	private LinearLayout ll_chanceTip;
	private TextView tv_newChanceCount;
	/**
	 * Shown in place of the list from the start of a load until the next latest-chance reply (opt
	 * 1) arrives.
	 */
	private LinearLayout ll_chanceLoading;

	// myStock layout
	private LinearLayout ll_stockRefresh;
	private LinearLayout ll_stockSearch;
	private LinearLayout ll_stockEdit;
	private PullToRefreshListView pv_myStockList;
	private ListView lv_myStockList;
	private MyStockListAdapter myStockAdapter;
	/**
	 * iv_stockRefresh and iv_stockLoading swap while a quote request runs: updateStockTrade shows
	 * the loading icon and reply 1 brings back the refresh icon.
	 */
	private ImageView iv_stockRefresh;
	private ImageView iv_stockLoading;
	private LinearLayout ll_myStockEmptyTip;

	// 行情刷新
	private boolean stopRefreshStock;
	/**
	 * Posted on the handler by startStockRefreshTimer. It calls updateStockTrade, and the
	 * resulting reply 1 schedules it again, so quotes keep refreshing while page 1 stays active.
	 */
	private Runnable stockPriceRefresh;
	/**
	 * Delay in milliseconds for stockPriceRefresh; startStockRefreshTimer sets it from the
	 * WIFITIME or GPRSTIME preference before every post.
	 */
	private long stockPriceRefreshTime;
	/**
	 * Set once any watch-list code checks as type 2 and never reset in this class; after that the
	 * timer follows market type 2 instead of type 1.
	 */
	private boolean hasHkStock = false;

	// k线按钮
	private TagRelativeLayout ll_kLineTypeBtn;
	private ImageView iv_kLineTypeBtn;
	/**
	 * Swaps the toggle icon between its open and closed images; animationOnKLineBtn posts it 200
	 * ms after each slide starts.
	 */
	private Runnable openStockMenu;
	/**
	 * Last requested open state of the k-line option menu, read by openStockMenu when it picks the
	 * icon.
	 */
	private boolean isBtnOpen;

	// topic layout
	private PullToRefreshListView pv_topic;
	private ListView lv_topic;
	private ViewGroup ll_topicSelection;
	/**
	 * Selected topic header: 0 uses CACHE_KEY_TOPIC_LAST and 1 uses CACHE_KEY_TOPIC_HOST;
	 * updateTopicList sends it plus one as the topic type.
	 */
	private int topicListIndex;
	/**
	 * Marks from the last topic replies. The start mark is sent to fetch newer items on pull-down,
	 * and the end mark to fetch older items on pull-up.
	 */
	private long topicListStartTime;
	private long topicListEndTime;
	/**
	 * False while a latest or a load-more topic request is pending; reply 54 decides how to merge
	 * its result by which of the two is false.
	 */
	private boolean loadLastTopicComplete;
	private boolean loadMoreTopicComplete;
	private TopicListAdapter topicListAdapter;
	/**
	 * Last topic action started, kept so that a header switch can cancel it.
	 */
	private TopicAction topicListTask;
	// end topic layout

	// discover layout
	private ImageView iv_discoveryNewAlert;
	private ImageView iv_discoveryMessageNewAlert;
	// end discover layout

	// person layout
	private RelativeLayout rl_person;

	/**
	 * Builds every page up front. Order matters in places: for example, chanceUpdateTime must be
	 * sized before loadChanceDataFromCache fills it from preferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mystock_main);

		Log.d(TAG, "mainActivity oncreate");
		// All in-flight flags start true, meaning nothing is pending, so the first refresh
		// requests are allowed.
		loadMyStockComplete = true;
		loadLastChanceComplete = true;
		loadHistoryChanceComplete = true;
		refreshChanceComplete = true;
		updateChanceCountComplete = true;
		shouldShowToast = true;

		loadLastTopicComplete = true;
		loadMoreTopicComplete = true;

		// The default true shows the guide on a first run and keeps the quote timer off until a
		// non-empty watch list has loaded once.
		showGuide = application.getDataFromPref("PREF_GUIDE_ENABLE", true);

		final Resources res = getResources();
		tabSelectedColor = res.getColor(R.color.mainTabSelected);
		tabUnselectedColor = res.getColor(R.color.mainTabUnselected);

		chanceSelectionSelectedColor = res.getColor(R.color.topicList_header_selected);
		chanceSelectionUnselectedColor = res.getColor(R.color.topicList_header_unSelected);

		// 标题
		tv_activityName = (TextView) findViewById(R.id.tv_activityName);

		// 机会广场

		/**
		 * 广场切换UI初始化
		 */
		chanceCurrentIndex = 0;
		ll_chanceSelection = (ViewGroup) findViewById(R.id.ll_chanceSelection);
		// Both arrays are sized from the header children, but later code reads indexes 0 and 1 and
		// pairs them with two preference keys, so the header needs exactly two children.
		ll_chanceSelectionArray = new ViewGroup[ll_chanceSelection.getChildCount()];
		chanceUpdateTime = new long[ll_chanceSelection.getChildCount()];
		ViewGroup itemVg;

		for (int i = 0; i < ll_chanceSelection.getChildCount(); i++) {
			itemVg = (ViewGroup) ll_chanceSelection.getChildAt(i);
			ll_chanceSelectionArray[i] = itemVg;
			// The tag holds the selection index that onClick reads back; the current selection is
			// made unclickable, so tapping it again does nothing.
			itemVg.setTag(R.id.itemValue, Integer.valueOf(i));
			itemVg.setOnClickListener(MainActivity.this);

			if (i == chanceCurrentIndex) {
				itemVg.setClickable(false);
			}
		}

		ll_myChanceTopic = (LinearLayout) findViewById(R.id.ll_myChanceTopic);
		ll_myChanceTopic.setOnClickListener(MainActivity.this);

		/**
		 * 数据初始化
		 */
		pv_chanceContent = (PullToRefreshListView) findViewById(R.id.pv_chanceContent);
		// Both pull directions start enabled; reply 51 turns pull-up off when a history page
		// returns fewer than 10 items.
		pv_chanceContent.setPullLoadEnabled(true);
		pv_chanceContent.setPullRefreshEnabled(true);
		pv_chanceContent.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下啦刷新时结束下啦刷新
				String result = loadChanceData(0, false);
				// ERROR means another chance request is still pending and no reply will come for
				// this pull, so the spinner is closed here; on success, reply 51 closes it.
				if (result.equals(ERROR)) {
					refreshView.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉加载更多时，设置上拉加载更多结束
				String result = loadChanceData(1, false);
				if (result.equals(ERROR)) {
					refreshView.onPullUpRefreshComplete();
				}
			}
		});

		lv_chanceContent = pv_chanceContent.getRefreshableView();
		lv_chanceContent.setDividerHeight(0);

		// Seeds the list with the cached rows of the current selection (the square at start) and
		// loads the saved update times, which needs chanceUpdateTime allocated above.
		List<ChanceBean> initChanceData = loadChanceDataFromCache();
		chanceAdapter = new ChanceAdapter(MainActivity.this, lv_chanceContent, initChanceData, handler);
		lv_chanceContent.setAdapter(chanceAdapter);
		lv_chanceContent.setOnScrollListener(chanceAdapter);

		ll_chanceTip = (LinearLayout) findViewById(R.id.ll_chanceTip);
		tv_newChanceCount = (TextView) findViewById(R.id.tv_newChanceCount);
		ll_chanceTip.setOnClickListener(MainActivity.this);

		iv_chanceNewTip = (ImageView) findViewById(R.id.iv_chanceNewTip);
		iv_chanceEmptyTip = (ImageView) findViewById(R.id.iv_chanceEmptyTip);
		ll_chanceLoading = (LinearLayout) findViewById(R.id.ll_chanceLoading);

		final ImageView iv_chanceLoading = (ImageView) findViewById(R.id.iv_chanceLoading);
		chanceLoadingDrawable = (AnimationDrawable) iv_chanceLoading.getDrawable();
		// Restarts the loading animation before every frame the view draws; returning true lets
		// the drawing go ahead.
		ViewTreeObserver.OnPreDrawListener chancePreDrawListener = new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				chanceLoadingDrawable.start();
				return true;
			}
		};
		iv_chanceLoading.getViewTreeObserver().addOnPreDrawListener(chancePreDrawListener);

		/**
		 * 菜单
		 */
		chanceMenuView = (BlogPopMenu) findViewById(R.id.chanceMenuView);
		// Both popups get the handler. view_mask is shown while either one is open, and tapping
		// the mask dismisses both.
		chanceMenuView.init(MainActivity.this, handler, R.layout.chance_menu);
		view_mask = findViewById(R.id.view_mask);

		chanceShareView = (ShareView) findViewById(R.id.chanceShareView);
		chanceShareView.init(MainActivity.this, handler, R.layout.share_blog_main);
		chanceShareView.setOnStatusListener(new ShareView.onStatusListener() {

			@Override
			public void onShow() {
				view_mask.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDismiss() {
				view_mask.setVisibility(View.GONE);
			}
		});
		view_mask.setOnClickListener(this);

		chanceMenuStatusListener = new ChanceMenuStatusListener();
		chanceMenuView.setOnStatusListener(chanceMenuStatusListener);

		// my stock
		ll_myStockEmptyTip = (LinearLayout) findViewById(R.id.ll_emptyTip);
		ll_myStockEmptyTip.setOnClickListener(MainActivity.this);

		// person
		rl_person = (RelativeLayout) findViewById(R.id.rl_person);
		rl_person.setOnClickListener(MainActivity.this);

		findViewById(R.id.ll_person_page_collect).setOnClickListener(MainActivity.this);
		findViewById(R.id.ll_person_page_setting).setOnClickListener(MainActivity.this);
		findViewById(R.id.ll_person_page_chance).setOnClickListener(MainActivity.this);
		findViewById(R.id.ll_person_page_game).setOnClickListener(MainActivity.this);

		pv_myStockList = (PullToRefreshListView) findViewById(R.id.pv_myStockList);
		// The watch list supports only pull-down; its pull-up callback below closes at once.
		pv_myStockList.setScrollLoadEnabled(false);
		pv_myStockList.setPullLoadEnabled(false);
		pv_myStockList.setPullRefreshEnabled(true);

		lv_myStockList = pv_myStockList.getRefreshableView();

		myStockAdapter = new MyStockListAdapter(MainActivity.this, handler, lv_myStockList);
		lv_myStockList.setOnScrollListener(myStockAdapter);
		lv_myStockList.setAdapter(myStockAdapter);
		lv_myStockList.setDividerHeight(0);

		pv_myStockList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				pv_myStockList.onPullUpRefreshComplete();
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Same rule as the chance list: ERROR means a quote request is already pending, so
				// this pull ends now; otherwise the coming reply may show a success toast.
				String optResult = updateStockTrade();
				if (optResult == ERROR) {
					pv_myStockList.onPullDownRefreshComplete();
				} else {
					shouldShowToast = true;
				}
			}
		});

		// topic
		ll_topicSelection = (ViewGroup) findViewById(R.id.ll_topicSection);
		for (int i = 0; i < ll_topicSelection.getChildCount(); i++) {
			View v = ll_topicSelection.getChildAt(i);
			// The tag is the header index that onClick compares with topicListIndex.
			v.setTag(R.id.itemPositionTag, Integer.valueOf(i));
			v.setOnClickListener(MainActivity.this);
		}
		pv_topic = (PullToRefreshListView) findViewById(R.id.pv_topic);
		pv_topic.setPullRefreshEnabled(true);
		// Pull-up is enabled only after reply 54 reports more pages.
		pv_topic.setPullLoadEnabled(false);

		lv_topic = pv_topic.getRefreshableView();
		lv_topic.setDividerHeight(0);

		// Starts with the cached latest-topic rows because topicListIndex is 0 at creation.
		List<TopicBean> topicInitData = application.getDataFromDB("CACHE_KEY_TOPIC_LAST", TopicBean.class);
		topicListAdapter = new TopicListAdapter(MainActivity.this, topicInitData, handler);
		lv_topic.setAdapter(topicListAdapter);

		pv_topic.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下啦刷新时结束下啦刷新
				String result = updateTopicList(topicListIndex, 0, false);
				// ERROR means a topic request is pending. Until the adapter holds server data,
				// updateTopicList also turns a pull-up into a first latest load.
				if (ERROR.equals(result)) {
					pv_topic.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉加载更多时，设置上拉加载更多结束
				String result = updateTopicList(topicListIndex, 1, false);
				if (ERROR.equals(result)) {
					pv_topic.onPullUpRefreshComplete();
				}
			}
		});
		// end topic

		// find
		findViewById(R.id.ll_discover_page_message).setOnClickListener(MainActivity.this);
		findViewById(R.id.ll_discover_page_rank).setOnClickListener(MainActivity.this);
		findViewById(R.id.ll_discover_page_zone).setOnClickListener(MainActivity.this);

		iv_discoveryNewAlert = (ImageView) findViewById(R.id.iv_discoveryNewAlert);
		iv_discoveryMessageNewAlert = (ImageView) findViewById(R.id.iv_discover_message_unread);
		// Restores the unread-chat dot saved by setNewChatAlert, so the dot survives restarts
		// until the message list is opened.
		boolean hasNewCat = application.getDataFromPref("PREF_NEWCHATALERT", false);
		setNewChatAlert(hasNewCat);
		// end find

		LinearLayout ll_tabMenu = (LinearLayout) findViewById(R.id.ll_indexTabMenu);
		// Each tab is tagged with its page index for onClick and snapToScreen; the selected tab is
		// disabled, so only the other tabs react to taps.
		mViewCount = ll_tabMenu.getChildCount();
		tabLayouts = new RelativeLayout[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			tabLayouts[i] = (RelativeLayout) ll_tabMenu.getChildAt(i);
			tabLayouts[i].setEnabled(true);
			tabLayouts[i].setOnClickListener(this);
			tabLayouts[i].setTag(Integer.valueOf(i));
		}
		mScrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		mScrollLayout.SetOnViewChangeListener(MainActivity.this);
		// The start page comes from the scroll layout. setCurPoint is not run for it, so its
		// page-entry work waits for the first page change or for onResume.
		mCurSel = mScrollLayout.getmDefaultScreen();

		tabLayouts[mCurSel].setEnabled(false);

		// 自选按钮初始化
		ll_stockEdit = (LinearLayout) findViewById(R.id.ll_stockEdit);
		ll_stockEdit.setOnClickListener(MainActivity.this);

		ll_stockSearch = (LinearLayout) findViewById(R.id.ll_stockSearch);
		ll_stockSearch.setOnClickListener(MainActivity.this);

		ll_stockRefresh = (LinearLayout) findViewById(R.id.ll_stockRefresh);
		ll_stockRefresh.setOnClickListener(MainActivity.this);

		iv_stockRefresh = (ImageView) findViewById(R.id.iv_stockRefresh);
		iv_stockLoading = (ImageView) findViewById(R.id.iv_stockLoading);

		// 消息通信初始化
		IntentFilter filter = new IntentFilter();
		// Actions handled by MessageReceiver; the receiver is unregistered in onDestroy.
		filter.addAction("BROCASTACTION_NEWCHATMESSAGE_TIP");
		filter.addAction("NEWCHANCEACTION");
		filter.addAction(BROCASTACTION_LOGINREDIRECT);
		filter.addAction(BROCASTACTION_REFRESHCHANCE);
		brocastReceiver = new MessageReceiver();
		registerReceiver(brocastReceiver, filter);
		// end 消息通信初始化

		stockPriceRefreshTime = 86400000;
		// A timer tick that gets ERROR finds a quote request still pending; that request's reply
		// can reschedule the timer, so this tick only closes the pull spinner.
		stockPriceRefresh = new Runnable() {

			@Override
			public void run() {
				String optResult = updateStockTrade();
				if (optResult == ERROR) {
					pv_myStockList.onPullDownRefreshComplete();
				}
				Log.e(TAG, "refresh stock by timer");
			}
		};

		openStockMenu = new Runnable() {

			@Override
			public void run() {
				if (isBtnOpen) {
					iv_kLineTypeBtn.setImageResource(R.drawable.ic_kline_btn_close);
				} else {
					iv_kLineTypeBtn.setImageResource(R.drawable.ic_kline_btn_open);
				}
				Log.e(TAG, "open Btn Timer");
			}
		};

		ll_kLineTypeBtn = (TagRelativeLayout) findViewById(R.id.ll_kLineTypeBtn);
		int kLineBtnCount = ll_kLineTypeBtn.getChildCount();
		boolean isOpen = false;

		// The option menu counts as open at start if child 1, the first option, is visible. Child
		// 0 is never moved; the children after it slide in and out.
		for (int i = 0; i < kLineBtnCount; i++) {
			View view = ll_kLineTypeBtn.getChildAt(i);
			view.setOnClickListener(MainActivity.this);
			view.setTag(R.id.itemPositionTag, Integer.valueOf(i));
			if (i == 1) {
				if (view.getVisibility() == View.VISIBLE) {
					isOpen = true;
				} else {
					isOpen = false;
				}
			}
		}
		ll_kLineTypeBtn.setOnClickListener(MainActivity.this);
		// The container itself is clickable only while the menu is open, so a tap on it closes the
		// menu.
		if (!isOpen) {
			ll_kLineTypeBtn.setClickable(false);
		}
		ll_kLineTypeBtn.setTag(R.id.kLineBtn_isOpen, Boolean.valueOf(isOpen));

		iv_kLineTypeBtn = (ImageView) ll_kLineTypeBtn.findViewById(R.id.iv_kLineTypeBtn);

		// 加载
		progressDialog = new CustomProgressDialog(MainActivity.this, true);
		progressDialog.setMessage("请稍等..");
		
		// Starts the version and topic-version check; its reply arrives as message 50.
		SystemAction forceUpdate = new SystemAction(50, handler);
		newTask(forceUpdate, null);

		PushService.actionStart(getApplicationContext());
		// Handles a notification that launched the activity; onNewIntent repeats this for later
		// notifications.
		doActionByNotification();
		
		MobclickAgent.onEvent(MainActivity.this, "Chance_List_Appear");
	}

	@Override
	protected void onStart() {
		super.onStart();
		application.checkLoginState();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 重新设置意图对象
		setIntent(intent);
		// doActionByNotification reads getIntent(), so it sees the intent set just above rather
		// than the launch intent.
		doActionByNotification();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the quote timer from rescheduling: a tick already posted still runs once, but its
		// reply's startStockRefreshTimer call returns early.
		stopRefreshStock = true;
		if (chanceMenuView != null) {
			chanceMenuView.dismiss();
		}
		if (exitDialog != null) {
			exitDialog.dismiss();
		}
		// Dropped so the next exit builds a new dialog that rereads the RECEIVEMSGAFTEREXIT
		// preference.
		exitDialog = null;
		// Hides the tools bar of the chance row that has it open.
		chanceAdapter.setToolsBarVisibility(chanceAdapter.toolsBarIndex, false);
	}

	/**
	 * When a version dialog is showing, exit closes only that dialog; otherwise it shows the exit
	 * dialog, built on first use, whose confirm reply is message 70.
	 */
	@Override
	public void exit() {
		if (versionDialog != null && versionDialog.isShowing()) {
			versionDialog.dismiss();
		} else {
			if (exitDialog == null) {
				exitDialog = new CustomConfigureDialog(this, false, handler);
				exitDialog.setMessage(R.layout.exit_dialog_content);
				exitDialog.setTitle("退出");
				exitDialog.setPositiveText("确定");
				View exitDialogMessageView = exitDialog.getMessgetView();
				ImageView iv_receiveMsgEnable = (ImageView) exitDialogMessageView.findViewById(R.id.iv_selectedIcon);
				// The radio mark starts from the saved preference; taps on rl_exitDialogContent
				// then flip receiveMsgAfterExit in onClick.
				receiveMsgAfterExit = application.getDataFromPref("RECEIVEMSGAFTEREXIT", false);
				if (receiveMsgAfterExit) {
					iv_receiveMsgEnable.setImageResource(R.drawable.ic_radio_selected);
				} else {
					iv_receiveMsgEnable.setImageResource(R.drawable.ic_radio_unselected);
				}
				exitDialogMessageView.findViewById(R.id.rl_exitDialogContent).setOnClickListener(this);
			}
			Bundle bundle = new Bundle();
			// This flag tells reply 70 that the positive button belongs to the exit dialog rather
			// than to the comment-delete dialog.
			bundle.putString("BUNDLE_KEY_CONFIGURE_FLAG", "CONFIGURE_FLAG_EXIT_APPLICATION");
			exitDialog.show(bundle);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Only the not-registered case is swallowed; any other IllegalArgumentException is
			// thrown again.
			unregisterReceiver(brocastReceiver);
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Receiver not registered")) {
				// Ignore this exception. This is exactly what is desired
			} else {
				// unexpected, re-throw
				throw e;
			}
		}
		if (chanceLoadingDrawable != null) {
			chanceLoadingDrawable = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (exitDialog != null) {
			exitDialog.dismiss();
			exitDialog = null;
		}
		if (versionDialog != null) {
			versionDialog.dismiss();
			versionDialog = null;
		}
	}

	/**
	 * Acts only when the intent carries FROMNOTIFICATION. TAGACTIVITY chooses the target: this
	 * screen switches page by NOTIFICATIONTYPE, and a ChatActivity tag opens the chat.
	 */
	private void doActionByNotification() {
		Intent intent = getIntent();
		boolean isFromNotification = intent.getBooleanExtra("FROMNOTIFICATION", false);
		if (isFromNotification) {
			String tagActivity = intent.getStringExtra("TAGACTIVITY");
			String notificationType = intent.getStringExtra("NOTIFICATIONTYPE");
			if (TAG.equals(tagActivity)) {
				if ("CHANCE".equals(notificationType)) {
					// A chance notification opens the chance page (0) and stores its uuid here. The
					// next latest chance load scrolls to that row.
					mScrollLayout.snapToScreen(0);
					chanceNotificationUuid = intent.getStringExtra("PENDING_KEY_CHANCEUUID");
				} else if ("PRIVATEMSG".equals(notificationType)) {
					// the discover page (3) holds the message list entry
					mScrollLayout.snapToScreen(3);
				}
			} else if (ChatActivity.TAG.equals(tagActivity)) {
				Intent chatIntent = new Intent(MainActivity.this, ChatActivity.class);
				// the notification names the chat (other uid and nick): hand its extras on
				chatIntent.putExtras(intent);
				startActivity(chatIntent);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_chanceTip:
			MobclickAgent.onEvent(this, "Chance_List_Unread_Action");
			// Jumps to the top only when rows exist; the pull-refresh then asks for the newest
			// chances.
			if (!chanceAdapter.getData().isEmpty()) {
				lv_chanceContent.setSelection(0);
			}
			ll_chanceTip.setVisibility(View.VISIBLE);
			pv_chanceContent.doPullRefreshing(true, 0);
			break;
		case R.id.view_mask:
			chanceMenuView.dismiss();
			chanceShareView.dismiss();
			break;
		case R.id.ll_message:
		case R.id.ll_chance:
		case R.id.ll_myStock:
		case R.id.ll_find:
		case R.id.ll_person:
			// Each tab's tag is its page index; the scroll change then reaches setCurPoint through
			// OnViewChange.
			int tabIndex = (Integer) v.getTag();
			mScrollLayout.snapToScreen(tabIndex);
			break;
		case R.id.ll_discover_page_message:
			setNewChatAlert(false);
			Intent messageIntent = new Intent(MainActivity.this, MessageListActivity.class);
			startActivityForResult(messageIntent, REQUEST_CODE_MESSAGE_LIST);
			break;
		case R.id.ll_discover_page_rank:
			Intent stockGameRankIntent = new Intent(MainActivity.this, StockGameRankActivity.class);
			startActivity(stockGameRankIntent);
			break;
		case R.id.ll_discover_page_zone:
			Intent stockZoneIntent = new Intent(MainActivity.this, StockZoneActivity.class);
			startActivity(stockZoneIntent);
			break;
		case R.id.rl_exitDialogContent:
			// Only the in-memory choice flips here; it takes effect when the exit is confirmed in
			// reply 70.
			receiveMsgAfterExit = !this.receiveMsgAfterExit;
			View exitDialogContentView = exitDialog.getMessgetView();
			ImageView iv = (ImageView) exitDialogContentView.findViewById(R.id.iv_selectedIcon);
			if (receiveMsgAfterExit) {
				iv.setImageResource(R.drawable.ic_radio_selected);
			} else {
				iv.setImageResource(R.drawable.ic_radio_unselected);
			}
			break;
		case R.id.ll_kLineTypeBtn:
			// The container acts as a close target only while open; when the tag is missing or
			// false, a tap does nothing.
			if (v.getTag(R.id.kLineBtn_isOpen) != null && (Boolean) v.getTag(R.id.kLineBtn_isOpen)) {
				isBtnOpen = false;
				animationOnKLineBtn(false);
			}
			break;
		case R.id.iv_kLineTypeBtn:
			// The new state is the opposite of the stored open tag. Closing also returns every row
			// to its own k-line type by turning showAll off and resetting the selected-option tag
			// to 0.
			v.setClickable(false);
			boolean isBtnOpen = !(Boolean) ll_kLineTypeBtn.getTag(R.id.kLineBtn_isOpen);
			this.isBtnOpen = isBtnOpen;
			animationOnKLineBtn(isBtnOpen);
			if (!isBtnOpen) {
				myStockAdapter.setShowAllKLine(false, 0);
				myStockAdapter.notifyDataSetChanged();
				ll_kLineTypeBtn.setTag(R.id.kLineBtn_selected, Integer.valueOf(0));
			}
			v.setClickable(true);
			break;
		case R.id.iv_kLineTypeBtn_second:
		case R.id.iv_kLineTypeBtn_daily:
		case R.id.iv_kLineTypeBtn_weekly:
		case R.id.iv_kLineTypeBtn_monthly:
			this.isBtnOpen = false;
			animationOnKLineBtn(false);
			// Options start at child 1, so the child index minus one is the k-line type passed to
			// the adapter; child 2, for example, gives type 1.
			int kLineSelectedIndex = (Integer) v.getTag(R.id.itemPositionTag);
			ll_kLineTypeBtn.setTag(R.id.kLineBtn_selected, Integer.valueOf(kLineSelectedIndex));
			myStockAdapter.setShowAllKLine(true, kLineSelectedIndex - 1);
			myStockAdapter.notifyDataSetChanged();
			break;
			/**
			 * 广场切换
			 */
		case R.id.ll_chanceSquare:
		case R.id.ll_myChance:
			int chanceSelectedIndex = (Integer) v.getTag(R.id.itemValue);
			// Tapping the selection already shown does nothing. Otherwise the header is restyled,
			// the current list is cached, and the new selection's list is loaded from scratch.
			if (chanceCurrentIndex != chanceSelectedIndex) {
				// 设置Header
				boolean chanceIconAlert = false;
				for (int i = 0; i < ll_chanceSelectionArray.length; i++) {
					ViewGroup itemGroup = ll_chanceSelectionArray[i];
					if (i == chanceSelectedIndex) {
						// Only the end items get border drawables, which covers a two-item header.
						// The chosen item's unread dot is hidden because its list is about to
						// load.
						if (i == 0) {
							itemGroup.setBackgroundResource(R.drawable.topic_list_header_selected_left_border);
						} else if (i == ll_chanceSelectionArray.length - 1) {
							itemGroup.setBackgroundResource(R.drawable.topic_list_header_selected_right_border);
						}
						((TextView) itemGroup.getChildAt(0)).setTextColor(chanceSelectionSelectedColor);
						itemGroup.getChildAt(1).setVisibility(View.GONE);
					} else {
						if (i == chanceCurrentIndex) {
							itemGroup.setBackgroundResource(android.R.color.transparent);
							itemGroup.setClickable(true);
							((TextView) itemGroup.getChildAt(0)).setTextColor(chanceSelectionUnselectedColor);
						}
					}

					// After restyling, a dot that is still visible means another selection has
					// unseen chances, which drives the summary tip icon.
					if (!chanceIconAlert && itemGroup.getChildAt(1).getVisibility() == View.VISIBLE) {
						chanceIconAlert = true;
					}
				}

				if (chanceIconAlert) {
					iv_chanceNewTip.setVisibility(View.VISIBLE);
				} else {
					iv_chanceNewTip.setVisibility(View.GONE);
				}
				// 显示加载
				ll_chanceLoading.setVisibility(View.VISIBLE);
				iv_chanceEmptyTip.setVisibility(View.GONE);
				lv_chanceContent.setVisibility(View.GONE);

				// 保存上次的数据
				saveChaneData2Cache();
				// 刷新当前
				chanceCurrentIndex = chanceSelectedIndex;
				// The old selection's time and rows are saved before chanceCurrentIndex changes,
				// because saveChaneData2Cache keys off the index. Clearing the rows and
				// dataAfterRefresh makes the next fType 0 reply replace the list rather than merge
				// into it.
				chanceAdapter.getData().clear();
				chanceAdapter.dataAfterRefresh = false;

				// Flags and spinners are released so a request still pending for the old selection
				// cannot block this load; its reply is dropped by the type check in reply 51.
				loadLastChanceComplete = true;
				refreshChanceComplete = true;
				loadHistoryChanceComplete = true;
				updateChanceCountComplete = true;
				pv_chanceContent.onPullUpRefreshComplete();
				pv_chanceContent.onPullDownRefreshComplete();
				chanceUpdateTime[chanceCurrentIndex] = 0;
				pv_chanceContent.setPullLoadEnabled(true);
				loadChanceData(0, false);
			}
			break;

		case R.id.ll_stockEdit:
			Intent intent = new Intent(MainActivity.this, MyStockEditActivity.class);
			startActivity(intent);
			break;
		// Same rule as the pull refresh: ERROR means quotes are already loading.
		case R.id.ll_stockRefresh:
			String optResult = updateStockTrade();
			if (optResult == ERROR) {
				pv_myStockList.onPullDownRefreshComplete();
			} else {
				shouldShowToast = true;
			}
			break;
		case R.id.ll_stockSearch:
		case R.id.ll_emptyTip:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			Log.e("搜索按钮点击时间", String.valueOf(System.currentTimeMillis()));
			break;

		/**
		 * 按钮切换
		 */
		case R.id.ll_myChanceTopic:
		case R.id.ll_person_page_chance:
			MobclickAgent.onEvent(this, "Chance_List_Sbc_Action");
			Intent myChanceIntent = new Intent(MainActivity.this, ChanceTopicActivity.class);
			startActivity(myChanceIntent);
			break;

		case R.id.ll_topicLast:
		case R.id.ll_topicHot:
			// Same scheme as the chance header. The new header's cache is shown at once, and the
			// adapter is marked as not refreshed so the next reply replaces the cached rows; then
			// a header-change load is forced.
			int topicSelectionIndex = (Integer) v.getTag(R.id.itemPositionTag);

			if (topicSelectionIndex != topicListIndex) {
				// 设置选中UI
				ViewGroup topicSelectionGroup = (ViewGroup) ll_topicSelection.getChildAt(topicSelectionIndex);
				if (topicSelectionIndex == 0) {
					topicSelectionGroup.setBackgroundResource(R.drawable.topic_list_header_selected_left_border);
				} else if (topicSelectionIndex == ll_topicSelection.getChildCount() - 1) {
					topicSelectionGroup.setBackgroundResource(R.drawable.topic_list_header_selected_right_border);
				}
				View pre_v = ll_topicSelection.getChildAt(topicListIndex);
				pre_v.setBackgroundResource(R.color.transparent);

				ViewGroup preVg = (ViewGroup) pre_v;
				((TextView) preVg.getChildAt(0)).setTextColor(getResources().getColor(
						R.color.topicList_header_unSelected));
				((TextView) topicSelectionGroup.getChildAt(0)).setTextColor(getResources().getColor(
						R.color.topicList_header_selected));
				// 刷新话题列表
				topicListIndex = topicSelectionIndex;

				topicListAdapter.getData().clear();
				String topicCacheKey = null;
				switch (topicListIndex) {
				case 0:
					topicCacheKey = "CACHE_KEY_TOPIC_LAST";
					break;
				case 1:
					topicCacheKey = "CACHE_KEY_TOPIC_HOST";
					break;
				default:
					break;
				}
				if (!TextUtils.isEmpty(topicCacheKey)) {
					List<TopicBean> cacheData = application.getDataFromDB(topicCacheKey, TopicBean.class);
					topicListAdapter.getData().addAll(cacheData);
				}
				topicListAdapter.notifyDataSetChanged();
				topicListAdapter.setRefreshData(false);

				pv_topic.setPullLoadEnabled(false);
				pv_topic.setPullRefreshEnabled(true);
				// changeHeader true skips the pending-request check, shows the progress dialog and
				// cancels the previous topic task.
				updateTopicList(topicListIndex, 0, true);
			}
			break;

		case R.id.rl_person:
			Intent stockGameTransactionIntent = new Intent(MainActivity.this, StockGameUserInfoActivity.class);
			// Opens the user's own info page; its RESULT_OK under REQUESTCODE_PERSON refreshes the
			// person page if it is showing.
			stockGameTransactionIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, StockApplication.uid);
			startActivityForResult(stockGameTransactionIntent, REQUESTCODE_PERSON);
			break;
		case R.id.ll_person_page_game:
			Intent stockGameIntent = new Intent(MainActivity.this, StockGameActivity.class);
			startActivity(stockGameIntent);
			break;
		case R.id.ll_person_page_collect:
			Intent favoriteIntent = new Intent(MainActivity.this, MyFavoriteActivity.class);
			startActivity(favoriteIntent);
			break;
		case R.id.ll_person_page_setting:
			Intent systemSettingIntent = new Intent(MainActivity.this, SystemSettingActivity.class);
			startActivityForResult(systemSettingIntent, REQUESTCODE_SETTING);
			break;
		default:
			break;
		}
	}

	/**
	 * Sets clickability and the open tag, then slides each option from child 1 on over 300 ms. The
	 * far end of the slide has the view's right edge at the container's left and its top at the
	 * container's bottom. For example, an option 40 wide at left 60 and top 0, in a container 50
	 * high, gets dx -100 and dy 50.
	 */
	private void animationOnKLineBtn(boolean isOpen) {
		if (isOpen) {
			ll_kLineTypeBtn.setClickable(true);
		} else {
			ll_kLineTypeBtn.setClickable(false);
		}
		ll_kLineTypeBtn.setTag(R.id.kLineBtn_isOpen, isOpen);
		for (int i = 1; i < ll_kLineTypeBtn.getChildCount(); i++) {
			View view = ll_kLineTypeBtn.getChildAt(i);
			int dx = -view.getWidth() - view.getLeft();
			int dy = ll_kLineTypeBtn.getHeight() - view.getTop();
			TranslateAnimation animation;
			if (isOpen) {
				view.setVisibility(View.VISIBLE);
				animation = new TranslateAnimation(dx, 0, dy, 0);
			} else {
				animation = new TranslateAnimation(0, dx, 0, dy);
				view.setVisibility(View.GONE);
			}

			animation.setDuration(300);
			view.startAnimation(animation);
		}

		// Removing pending posts first leaves a single icon swap however fast the user taps; it
		// runs at 200 ms, inside the 300 ms slide.
		handler.removeCallbacks(openStockMenu);
		handler.postDelayed(openStockMenu, 200);

	}

	@Override
	public void OnViewChange(int selectedIndex) {
		setCurPoint(selectedIndex);
	}

	/**
	 * Ignores out-of-range indexes and the page already selected. It then moves the disabled state
	 * to the new tab, recolors icons and labels, and runs the page-entry work: 0 refreshes
	 * chances, 1 restarts quotes, 2 reloads topics and 4 refreshes the profile.
	 */
	private void setCurPoint(int index) {
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}

		if (tabSelectedIconRes == null) {
			tabSelectedIconRes = new int[] { R.drawable.ic_main_tabmenu_chance_light,
					R.drawable.ic_main_tabmenu_stock_light, R.drawable.ic_main_tabmenu_topic_light,
					R.drawable.ic_main_tabmenu_discover_light, R.drawable.ic_main_tabmenu_mine_light };
		}

		if (tabUnSelectedIconRes == null) {
			tabUnSelectedIconRes = new int[] { R.drawable.ic_main_tabmenu_chance, R.drawable.ic_main_tabmenu_stock,
					R.drawable.ic_main_tabmenu_topic, R.drawable.ic_main_tabmenu_discover,
					R.drawable.ic_main_tabmenu_mine };
		}

		tabLayouts[mCurSel].setEnabled(true);
		tabLayouts[index].setEnabled(false);
		mCurSel = index;

		for (int i = 0; i < tabLayouts.length; i++) {
			RelativeLayout rl = tabLayouts[i];
			View iconView = rl.getChildAt(0);
			if (iconView instanceof ImageView) {
				int iconResource;
				if (i == index) {
					iconResource = tabSelectedIconRes[i];
				} else {
					iconResource = tabUnSelectedIconRes[i];
				}
				// An entry of -1 would leave that tab's icon unchanged.
				if (iconResource != -1) {
					((ImageView) iconView).setImageResource(iconResource);
				}
			}
			View textView = rl.getChildAt(1);
			if (textView instanceof TextView) {
				TextView tv = (TextView) textView;
				if (index == i) {
					tv.setTextColor(tabSelectedColor);
				} else {
					tv.setTextColor(tabUnselectedColor);
				}
			}
		}

		// Leaving for any page stops quote rescheduling; only entering page 1 turns it back on
		// below.
		stopRefreshStock = true;
		switch (index) {
		case 0:
			MobclickAgent.onEvent(this, "Chance_List_Appear");
			ll_myChanceTopic.setVisibility(View.VISIBLE);
			ll_chanceSelection.setVisibility(View.VISIBLE);
			iv_chanceNewTip.setVisibility(View.GONE);
			tv_activityName.setVisibility(View.GONE);
			refreshChance();
			break;
		case 1:
			shouldShowToast = true;
			stopRefreshStock = false;
			setStockVisable();
			updateStockTrade();
			break;
		case 2:
			tv_activityName.setVisibility(View.GONE);

			ll_topicSelection.setVisibility(View.VISIBLE);
			updateTopicList(topicListIndex, 0, true);
			break;
		case 4:
			refreshPersonTab();
			break;
		default:
			break;
		}

		// Pages 1, 3 and 4 show a text title from tabName in place of the chance header; index 3,
		// for example, shows tabName[3].
		if (index == 1 || index == 3 || index == 4) {
			if (tabName == null) {
				tabName = new String[] { "机会", "自选股", "消息", "发现", "个人" };
			}
			tv_activityName.setText(tabName[index]);
			tv_activityName.setVisibility(View.VISIBLE);
			ll_myChanceTopic.setVisibility(View.GONE);
			ll_chanceSelection.setVisibility(View.GONE);
		}

		// The checks below hide each page's own header controls whenever another page is shown.
		if (index != 0) {
			ll_chanceSelection.setVisibility(View.GONE);
		}

		if (index != 1) {
			ll_stockRefresh.setVisibility(View.GONE);
			ll_stockEdit.setVisibility(View.GONE);
			ll_stockSearch.setVisibility(View.GONE);
		}

		if (index != 2) {
			ll_topicSelection.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新行情
	 */
	public String updateStockTrade() {
		// Returns ERROR and does nothing while a quote request is pending. Otherwise it starts
		// StockAction 1, whose reply is message 1, refreshes the adapter's k-lines, and shows the
		// loading icon with the refresh button disabled until the reply.
		String s;
		if (!loadMyStockComplete) {
			s = ERROR;
		} else {
			MobclickAgent.onEvent(this, "Refresh_Select_Stock");
			loadMyStockComplete = false;
			StockAction getMyStock = new StockAction(1, handler);
			newTask(getMyStock, null);
			myStockAdapter.refreshKLine();
			iv_stockRefresh.setVisibility(View.GONE);
			iv_stockLoading.setVisibility(View.VISIBLE);
			ll_stockRefresh.setClickable(false);
			s = SUCCESS;
		}
		return s;
	}

	/**
	 * Asks for unread counts per selection (opt 2) unless such a request is pending. PARAM_TIME
	 * lists the times as index 1, then index 0: "300,200" when time[0] is 200 and time[1] is 300.
	 * Reply 51 opt 2 maps the returned counts back by list position.
	 */
	private void refreshChanceUnreadCount() {
		if (updateChanceCountComplete) {
			updateChanceCountComplete = false;
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("PARAM_OPT", 2);
			StringBuffer timeParam = new StringBuffer();
			timeParam.append(chanceUpdateTime[1]).append(",").append(chanceUpdateTime[0]);
			param.put("PARAM_TIME", timeParam.toString());
			param.put("PARAM_TYPE", chanceCurrentIndex);
			ChanceAction getChanceAction = new ChanceAction(51, handler);
			newTask(getChanceAction, param);
		}
	}

	/**
	 * Always asks for unread counts. If no row refresh is pending, the list is not empty and the
	 * chance page is shown, it also sends the uuids of the rows on screen (opt 3), so reply 51 can
	 * update their prices and comments in place.
	 */
	private void refreshChance() {
		refreshChanceUnreadCount();
		if (refreshChanceComplete && !chanceAdapter.getData().isEmpty() && mCurSel == 0) {
			Log.e(TAG, "refreh chance data");
			refreshChanceComplete = false;

			int startIndex = lv_chanceContent.getFirstVisiblePosition();
			int lastIndex = lv_chanceContent.getLastVisiblePosition();
			StringBuffer sb = new StringBuffer();
			// Builds a comma list of the visible row uuids: first visible 3 and last visible 5
			// give uuid3,uuid4,uuid5. A row whose view is missing is skipped.
			for (int i = startIndex; i <= lastIndex; i++) {
				if (lv_chanceContent.getChildAt(i - startIndex) != null) {
					ChanceBean chance = chanceAdapter.getData().get(i);
					sb.append(chance.getUuid());
					if (i != lastIndex) {
						sb.append(",");
					}
				}
			}
			Map<String, Object> refreshParam = new HashMap<String, Object>();
			refreshParam.put("PARAM_UUID", sb.toString());
			refreshParam.put("PARAM_OPT", 3);
			refreshParam.put("PARAM_TYPE", chanceCurrentIndex);
			ChanceAction refreshChance = new ChanceAction(51, handler);
			newTask(refreshChance, refreshParam);
		}
	}

	/**
	 * Refused with ERROR while a latest or a history load is pending. fType 0 asks for the newest
	 * items and sends PARAM_TIME only once the list holds server data. fType 1 asks for items
	 * older than chanceHistoryTime. Both ask for 10 items of the current selection, and loading
	 * swaps the list for the spinner.
	 */
	public String loadChanceData(final int fType, boolean loading) {
		String result = ERROR;
		if (loadHistoryChanceComplete && loadLastChanceComplete) {

			Map<String, Object> param = new HashMap<String, Object>();
			switch (fType) {
			case 0:
				MobclickAgent.onEvent(this, "Chance_List_Refresh");
				ll_chanceTip.setVisibility(View.GONE);
				iv_chanceNewTip.setVisibility(View.GONE);
				loadLastChanceComplete = false;
				if (chanceAdapter.dataAfterRefresh) {
					param.put("PARAM_TIME", chanceUpdateTime[chanceCurrentIndex]);
				}
				// PARAM_SIZE_TIME is the other selection's time: with two selections, index 0
				// sends chanceUpdateTime[1] and index 1 sends chanceUpdateTime[0].
				param.put("PARAM_SIZE_TIME", chanceUpdateTime[chanceUpdateTime.length - 1
						- chanceCurrentIndex]);
				break;
			case 1:
				MobclickAgent.onEvent(this, "Chance_List_Load_More");
				loadHistoryChanceComplete = false;
				param.put("PARAM_TIME", chanceHistoryTime);
				break;
			default:
				break;
			}
			param.put("PARAM_FTYPE", fType);
			param.put("PARAM_OPT", 1);
			param.put("PARAM_TYPE", chanceCurrentIndex);
			param.put("PARAM_LIMIT", 10);
			ChanceAction getChanceAction = new ChanceAction(51, handler);
			newTask(getChanceAction, param);

			result = SUCCESS;

			if (loading && result == SUCCESS) {
				// 显示加载
				ll_chanceLoading.setVisibility(View.VISIBLE);
				iv_chanceEmptyTip.setVisibility(View.GONE);
				lv_chanceContent.setVisibility(View.GONE);
			}
		}
		return result;
	}

	/**
	 * Header changes always go through; other calls return ERROR while a topic load is pending.
	 * Until the adapter holds server data, every call becomes a latest load without sort marks.
	 * The type sent is the header index plus one, so header 1 sends 2, and the header's cache key
	 * goes along.
	 */
	private String updateTopicList(int type, int fType, boolean changeHeader) {
		String s;
		if (!changeHeader) {
			if (!loadLastTopicComplete || !loadMoreTopicComplete) {
				s = ERROR;
				return s;
			}
		}

		if (changeHeader) {
			progressDialog.show();
		}

		if (!topicListAdapter.isRefreshData()) {
			fType = 0;
		}

		Map<String, Object> param = new HashMap<String, Object>();
		param.put(TopicAction.PARAM_TYPE, type + 1);
		switch (fType) {
		case 0:
			loadLastTopicComplete = false;
			if (topicListAdapter.isRefreshData()) {
				param.put(TopicAction.PARAM_SORTBY, topicListStartTime);
				param.put(TopicAction.PARAM_FTYPE, fType);
			}
			break;
		case 1:
			loadMoreTopicComplete = false;
			param.put(TopicAction.PARAM_SORTBY, topicListEndTime);
			param.put(TopicAction.PARAM_FTYPE, fType);
			break;
		default:
			break;
		}
		String cacheKey = null;
		switch (type) {
		case 0:
			cacheKey = "CACHE_KEY_TOPIC_LAST";
			break;
		case 1:
			cacheKey = "CACHE_KEY_TOPIC_HOST";
			break;
		default:
			break;
		}
		if (!TextUtils.isEmpty(cacheKey)) {
			param.put(TopicAction.PARAM_CACHE_KEY, cacheKey);
		}

		param.put(TopicAction.PARAM_LIMIT, 10);
		// A header switch replaces a pending request, so its reply is never taken for the new
		// header's list.
		if (changeHeader && topicListTask != null) {
			topicListTask.cancel(false);
		}
		topicListTask = new TopicAction(54, handler);
		newTask(topicListTask, param);
		s = SUCCESS;
		return s;
	}

	/**
	 * Restarts quotes on every resume. Chances get a full load with the spinner when the list has
	 * no server data yet, and a visible-row refresh otherwise. A broadcast then asks for message
	 * notifications to be cleared.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		switch (mCurSel) {
		case 1:
			shouldShowToast = true;
			stopRefreshStock = false;
			setStockVisable();
			break;
		default:
			break;
		}
		// Runs whatever page is shown, so the stored watch list stays current; toasts and the
		// timer only apply on page 1.
		updateStockTrade();
		if (!chanceAdapter.dataAfterRefresh) {
			loadChanceData(0, true);
		} else {
			refreshChance();
		}

		Intent clearNotification = new Intent("BROCASTACTION_CLEARMESSAGENOTIFICATION");
		sendBroadcast(clearNotification);
	}

	/**
	 * Acts only on page 1. An empty watch list swaps the list for the empty tip, which opens
	 * search, and hides the k-line and edit buttons.
	 */
	private void setStockVisable() {
		if (mCurSel == 1) {
			ll_stockSearch.setVisibility(View.VISIBLE);
			ll_stockRefresh.setVisibility(View.VISIBLE);

			if (application.getMyStock().isEmpty()) {
				pv_myStockList.setVisibility(View.GONE);
				ll_myStockEmptyTip.setVisibility(View.VISIBLE);
				ll_kLineTypeBtn.setVisibility(View.GONE);
				ll_stockEdit.setVisibility(View.GONE);
			} else {
				ll_kLineTypeBtn.setVisibility(View.VISIBLE);
				pv_myStockList.setVisibility(View.VISIBLE);
				ll_myStockEmptyTip.setVisibility(View.GONE);
				ll_stockEdit.setVisibility(View.VISIBLE);
				myStockAdapter.updateStockList();
			}
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		String s;
		switch (msg.what) {
		case 1:
			pv_myStockList.onPullDownRefreshComplete();
			// The pending flag is released first, so a new refresh may start even when this reply
			// failed.
			loadMyStockComplete = true;
			if (mCurSel == 1) {
				ll_stockRefresh.setClickable(true);
				iv_stockRefresh.setVisibility(View.VISIBLE);
				iv_stockLoading.setVisibility(View.GONE);
			}
			int getStockState = bundle.getInt("OPTMYSTOCKSTATE");
			if (getStockState != 2) {
				if (mCurSel == 1) {
					s = "行情更新失败";
					Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
				}
			} else {
				List<StockBean> stockList = (List<StockBean>) bundle.getSerializable("GETMYSTOCK");
				application.setMyStock(stockList);
				if (mCurSel == 1) {
					setStockVisable();
					// The first non-empty watch list ends the guide and saves that, which lets
					// startStockRefreshTimer run from then on.
					if (!stockList.isEmpty() && showGuide) {
						showGuide = false;
						application.saveData2Pref("PREF_GUIDE_ENABLE", Boolean.valueOf(showGuide));
					}
					if (shouldShowToast) {
						s = "行情更新成功" + "  " + TimeUtils.getInstance().secondFormat(System.currentTimeMillis());
						Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
						shouldShowToast = false;
					}
					// Schedules the next automatic refresh, which closes the loop with
					// stockPriceRefresh.
					startStockRefreshTimer();
				}
			}
			break;
		case 2:
			progressDialog.dismiss();
			s = bundle.getString("OPTMYSTOCKMSG");
			Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();

			int state = bundle.getInt("OPTMYSTOCKSTATE");
			if (state == 2) {
				int addPosition = bundle.getInt("POSITION");
				// POSITION is the chance row sent with the request from reply 88; the new
				// StockBean is built from that row and added locally without a refetch.
				ChanceBean addChance = chanceAdapter.getData().get(addPosition);
				StockBean stockBean = new StockBean();
				stockBean.setCode(addChance.getStockcode());
				stockBean.setName(addChance.getStockname());
				if (!TextUtils.isEmpty(addChance.getC())) {
					stockBean.setC(Float.parseFloat(addChance.getC()));
				}
				stockBean.setTime(System.currentTimeMillis());
				application.getMyStock().add(stockBean);
			}
			break;
		case 17:
			progressDialog.dismiss();
			s = bundle.getString("OPTMYSTOCKMSG");
			Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();

			int delState = bundle.getInt("OPTMYSTOCKSTATE");
			if (delState == 2) {
				int delPosition = bundle.getInt("POSITION");
				String delCode = chanceAdapter.getData().get(delPosition).getStockcode();

				application.removeMyStock(delCode);
			}
			break;
		case 7:
			// 删除评论结果
			int commentDelState = bundle.getInt("BUNDLEKEYSTATE");
			s = bundle.getString("BUNDLEKEYMSG");
			Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
			if (commentDelState == 2) {
				int commentDelPosition = bundle.getInt("ITEMPOSITION");
				String delCUuid = bundle.getString("BUNDLE_KEY_CUUID");
				// Removes the first comment with the deleted cuuid and lowers the count by one;
				// the break right after the removal stops the for-each before it steps over the
				// changed list.
				ChanceBean delChance = chanceAdapter.getData().get(commentDelPosition);
				for (CommentBean commentItem : delChance.getComments()) {
					if (delCUuid.equals(commentItem.getCuuid())) {
						delChance.getComments().remove(commentItem);
						delChance.setCommentCount(delChance.getCommentCount() - 1);
						break;
					}
				}
				chanceAdapter.notifyDataSetChanged();
			}
			break;
		case 32:
			s = bundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_UUID);
			long chanceUID = bundle.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_UID);
			int chanceIndex = bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			String chanceTag = bundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_TAG);
			Intent chanceArticleIntent = new Intent(MainActivity.this, ArticleDetailActivity.class);
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_UUID, s);
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_AUID, chanceUID);
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION, chanceIndex);
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_GOTOCOMMENT,
					bundle.getBoolean(ChanceAdapter.BUNDLE_KEY_GOTOCOMMENT));
			chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_PUBLISHTAG, chanceTag);
			if (!TextUtils.isEmpty(chanceTag)) {
				chanceArticleIntent.putExtra(ArticleDetailActivity.PAGRAM_ISCHANCE, true);
			}
			// Request code 8 brings a new comment count or a deletion for this row back to
			// onActivityResult.
			startActivityForResult(chanceArticleIntent, 8);
			break;
		case 33:
			s = bundle.getString(ChanceAdapter.BUNDLE_KEY_STOCK_CODE);
			String chanceName = bundle.getString(ChanceAdapter.BUNDLE_KEY_STOCK_NAME);
			long chanceTime = bundle.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_TIME);
			int chanceKLineType = bundle.getInt(ChanceAdapter.BUNDLE_KEY_KLINE_TYPE);
			Intent chanceCompanyIntent = new Intent(MainActivity.this, CompanyMainActivity.class);
			chanceCompanyIntent.putExtra("KLINEMARKTIME", chanceTime);
			chanceCompanyIntent.putExtra("STOCKCODE", s);
			chanceCompanyIntent.putExtra("TOCKNAME", chanceName);
			chanceCompanyIntent.putExtra("PAGRAM_KLINE_TYPE", chanceKLineType);
			startActivity(chanceCompanyIntent);
			break;
		case 4:
			s = bundle.getString("MyStockItemStockCode");
			String mystockName = bundle.getString("MyStockItemSotckName");
			if (s != null) {
				Intent intent = new Intent(MainActivity.this, CompanyMainActivity.class);
				intent.putExtra("STOCKCODE", s);
				intent.putExtra("TOCKNAME", mystockName);
				startActivity(intent);
			}
			break;
		case 36:
			// The menu dialog is created on first use and reused; the check at the end of this
			// method dismisses it.
			if (chanceCommentMenuDialog == null) {
				chanceCommentMenuDialog = new CustomMenuListDialog(MainActivity.this);
				chanceCommentMenuAdapter = new CommentMenuAdapter(MainActivity.this, handler);
				chanceCommentMenuDialog.getMenuList().setAdapter(chanceCommentMenuAdapter);
			}
			long cuid = bundle.getLong(ChanceAdapter.BUNDLE_KEY_COMMENT_UID);
			chanceCommentMenuAdapter.updateData(cuid, bundle);
			chanceCommentMenuDialog.show();
			break;
		case 37:
			int chancePosition = bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			String chanceMenuCode = chanceAdapter.getData().get(chancePosition).getStockcode();
			boolean isInMyStock = false;
			// Checks whether the chance's code is already in the watch list; this decides the
			// menu's add or remove label and whether reply 88 starts task 2 or task 17.
			for (StockBean bean : application.getMyStock()) {
				if (bean.getCode().equals(chanceMenuCode)) {
					isInMyStock = true;
					break;
				}
			}
			chanceMenuStatusListener.isInMyStock = isInMyStock;
			chanceMenuStatusListener.position = chancePosition;
			chanceMenuStatusListener.code = chanceMenuCode;
			chanceMenuView.show();
			break;
		case 38:
			int topicPosition = bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			ChanceBean chanceTopic = chanceAdapter.getData().get(topicPosition);
			if (!TextUtils.isEmpty(chanceTopic.getTopic())) {
				int topicFrom = chanceTopic.getTopicFrom();
				if (topicFrom == 1) {
					// For topicFrom 1 the topic holds code and name joined by a colon: "A:B" gives
					// code A and name B.
					String[] topic = chanceTopic.getTopic().split(":");
					Intent companyIntent = new Intent(MainActivity.this, CompanyMainActivity.class);
					companyIntent.putExtra("ITEMPOSITION", topicPosition);
					companyIntent.putExtra("STOCKCODE", topic[0]);
					companyIntent.putExtra("TOCKNAME", topic[1]);
					startActivity(companyIntent);
				} else if (topicFrom == 2) {
					Intent topicDetailIntent = new Intent(MainActivity.this, TopicDetailActivity.class);
					topicDetailIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, chanceTopic.getTopic());
					startActivity(topicDetailIntent);
				}
			}
			break;
		case 39:
			Long chanceItemUid = bundle.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_UID);
			Intent chanceUserIntent = new Intent(MainActivity.this, StockGameUserInfoActivity.class);
			chanceUserIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, chanceItemUid);
			startActivityForResult(chanceUserIntent, REQUESTCODE_PERSON);
			break;
		case 51:
			// A reply for a selection other than the current one is dropped, since the list now
			// shows another selection; the -1 default also drops replies that carry no type.
			int type = bundle.getInt("BUNDLE_KEY_TYPE", -1);
			if (type != chanceCurrentIndex) {
				Log.i(TAG, "drop chance request msg,chance type:" + type + ",chanceCurrentIndex:" + chanceCurrentIndex);
				break;
			}
			int opt = bundle.getInt("BUNDLE_KEY_OPT");
			int chanceState = bundle.getInt("BUNDLE_KEY_STATE");
			if (chanceState != 2) {
				s = bundle.getString("BUNDLE_KEY_MSG");
				if (!TextUtils.isEmpty(s)) {
					Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
				}
			} else {
				switch (opt) {
				case 1:
					int fType;
					List<ChanceBean> chanceList = (List<ChanceBean>) bundle.getSerializable("BUNDLE_KEY_DATA");
					if (!chanceList.isEmpty()) {
						fType = bundle.getInt("BUNDLE_KEY_FTYPE");
						// For fType 0, the first server reply after a reset clears the cached rows
						// and sets chanceHistoryTime for later pull-ups, and every latest reply
						// stores the new update time. For fType 1, history replies move
						// chanceHistoryTime and keep pull-up on only when a full page of 10
						// arrived.
						if (fType == 0) {
							if (!chanceAdapter.dataAfterRefresh) {
								chanceAdapter.dataAfterRefresh = true;
								chanceAdapter.getData().clear();
								chanceHistoryTime = bundle.getLong("BUNDLE_KEY_HISTORYTIME");
							}
							ll_chanceTip.setVisibility(View.GONE);
							iv_chanceNewTip.setVisibility(View.GONE);
							chanceUpdateTime[chanceCurrentIndex] = bundle.getLong("BUNDLE_KEY_LASTUPDATETIME");
							chanceAdapter.setData(fType, chanceList);
						} else {
							chanceHistoryTime = bundle.getLong("BUNDLE_KEY_HISTORYTIME");
							if (chanceList.size() >= 10) {
								pv_chanceContent.setPullLoadEnabled(true);
							} else {
								pv_chanceContent.setPullLoadEnabled(false);
							}

							chanceAdapter.setData(fType, chanceList);
						}
					}

					// 处理头部新消息提醒
					int tabSize = bundle.getInt("BUNDLE_KEY_CHANCE_TAB_SIZE");
					// The tab size reported with a list load sets the other selection's dot: 0
					// hides it, and any other value shows it together with the summary tip.
					if (chanceCurrentIndex == 0) {
						if (tabSize == 0) {
							ll_chanceSelectionArray[1].getChildAt(1).setVisibility(View.GONE);
						} else {
							ll_chanceSelectionArray[1].getChildAt(1).setVisibility(View.VISIBLE);
							iv_chanceNewTip.setVisibility(View.VISIBLE);
						}
					} else {
						if (tabSize == 0) {
							ll_chanceSelectionArray[0].getChildAt(1).setVisibility(View.GONE);
						} else {
							ll_chanceSelectionArray[0].getChildAt(1).setVisibility(View.VISIBLE);
							iv_chanceNewTip.setVisibility(View.VISIBLE);
						}
					}
					break;

				case 2:
					boolean chanceIconAlert = false;
					List<Integer> chanceSizeList = (List<Integer>) bundle.getSerializable("BUNDLE_KEY_DATA");
					// Counts arrive by selection position. For the current selection a positive
					// count fills the new-chance banner; for another selection it shows that
					// selection's dot. A zero hides another selection's dot, and any positive
					// count lights the summary tip.
					for (int i = 0; i < chanceSizeList.size(); i++) {
						int size = chanceSizeList.get(i);
						if (size == 0) {
							if (chanceCurrentIndex != i) {
								ll_chanceSelectionArray[i].getChildAt(1).setVisibility(View.GONE);
							}
						} else if (size > 0) {
							if (chanceCurrentIndex == i) {
								tv_newChanceCount.setText(String.valueOf(size));
								ll_chanceTip.setVisibility(View.VISIBLE);
							} else {
								ll_chanceSelectionArray[i].getChildAt(1).setVisibility(View.VISIBLE);
							}
							chanceIconAlert = true;
						}

					}
					if (chanceIconAlert) {
						iv_chanceNewTip.setVisibility(View.VISIBLE);
					} else {
						iv_chanceNewTip.setVisibility(View.GONE);
					}
					break;
				case 3:
					List<ChanceBean> chanceRefreshData = (List<ChanceBean>) bundle.getSerializable("BUNDLE_KEY_DATA");
					if (chanceRefreshData != null && !chanceRefreshData.isEmpty()) {
						// Matches refreshed rows to local rows by uuid and copies the price
						// fields, the comment count and the comment list; an empty refreshed
						// comment list clears the local comments.
						for (ChanceBean localItem : chanceAdapter.getData()) {
							String localUuid = localItem.getUuid();
							for (ChanceBean refreshItem : chanceRefreshData) {
								if (localUuid.equals(refreshItem.getUuid())) {
									localItem.setC(refreshItem.getC());
									localItem.setZde(refreshItem.getZde());
									localItem.setZdf(refreshItem.getZdf());
									localItem.setCommentCount(refreshItem.getCommentCount());
									if (refreshItem.getComments() != null && !refreshItem.getComments().isEmpty()) {
										if (localItem.getComments() == null) {
											localItem.setComments(new ArrayList<CommentBean>());
										}
										localItem.getComments().clear();
										localItem.getComments().addAll(refreshItem.getComments());
									} else {
										if (localItem.getComments() != null) {
											localItem.getComments().clear();
										}
									}
								}
							}
						}
						chanceAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			}

			// This second switch runs on success and failure alike, so the pending flags and
			// spinners are always released.
			switch (opt) {
			case 1:
				ll_chanceLoading.setVisibility(View.GONE);
				lv_chanceContent.setVisibility(View.VISIBLE);
				// An empty list falls back to this selection's cached rows, and the empty tip
				// shows only when the cache is empty too.
				if (chanceAdapter.getData().isEmpty()) {

					List<ChanceBean> cacheData = loadChanceDataFromCache();
					if (!cacheData.isEmpty()) {
						chanceAdapter.setData(0, cacheData);
						chanceAdapter.notifyDataSetChanged();
					} else {
						iv_chanceEmptyTip.setVisibility(View.VISIBLE);
					}
				} else {
					iv_chanceEmptyTip.setVisibility(View.GONE);
					chanceAdapter.notifyDataSetChanged();
				}

				if (bundle.getInt("BUNDLE_KEY_FTYPE") == 0) {
					loadLastChanceComplete = true;
					pv_chanceContent.onPullDownRefreshComplete();
					int selectionIndex = 0;
					// Looks for a pending notification uuid, counting the rows before it: a match
					// at the third row gives index 2 and clears the uuid. With no match the index
					// ends at the list size and the uuid waits for the next load.
					if (!TextUtils.isEmpty(chanceNotificationUuid)) {
						Iterator<ChanceBean> iterator = chanceAdapter.getData().iterator();
						while (iterator.hasNext()) {
							ChanceBean bean = iterator.next();
							if (bean.getUuid().equals(chanceNotificationUuid)) {
								chanceNotificationUuid = null;
								break;
							}
							selectionIndex++;
						}
					}
					lv_chanceContent.setSelection(selectionIndex);
				} else {
					loadHistoryChanceComplete = true;
					pv_chanceContent.onPullUpRefreshComplete();
				}
				break;
			case 2:
				updateChanceCountComplete = true;
				break;
			case 3:
				refreshChanceComplete = true;
				break;
			default:
				break;
			}
			break;
		case 52:
			// The adapter's bundle is passed through and comes back in the result extras, where
			// onActivityResult builds the publish request; code 10 maps to task 14.
			Intent replyIntent = new Intent(MainActivity.this, PublishActivity.class);
			replyIntent.putExtra("PARAM_ACTIVITY_TITLE", "回复评论");
			replyIntent.putExtras(bundle);
			startActivityForResult(replyIntent, 10);
			break;
		case 34:
			// Code 5 comes back to onActivityResult and maps to task 15, whose reply is handled as
			// message 15 below.
			Intent broadcastIntent = new Intent(MainActivity.this, PublishActivity.class);
			broadcastIntent.putExtra("PARAM_ACTIVITY_TITLE", "转发博文");
			broadcastIntent.putExtra("PARAM_ALLOW_EMPTY", true);
			broadcastIntent.putExtras(bundle);
			startActivityForResult(broadcastIntent, 5);
			break;
		case 35:
			// Code 6 comes back to onActivityResult and maps to task 13.
			Intent publishIntent = new Intent(MainActivity.this, PublishActivity.class);
			publishIntent.putExtra("PARAM_ACTIVITY_TITLE", "评论");
			publishIntent.putExtras(bundle);
			startActivityForResult(publishIntent, 6);
			break;
		case 13:
		// On success the visible rows are refreshed, so the new comment shows in the list.
		case 14:
			progressDialog.dismiss();
			int commentState = bundle.getInt("DOACTIONRESULT");
			if (commentState == 2) {
				MobclickAgent.onEvent(this, "Publish_Article");
				s = "评论成功";
				Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
				refreshChance();
			} else {
				s = "评论失败";
				Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
			}
			break;
		case 15:
			progressDialog.dismiss();
			int broadcastState = bundle.getInt("DOACTIONRESULT");
			if (broadcastState == 2) {
				s = "转发成功";
				refreshChance();
			} else {
				s = "转发失败";
			}
			Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
			break;
		case 55:
			// The delete dialog is reused. The flag added to the row's bundle routes its confirm
			// reply 70 to comment deletion, using the ids in that bundle.
			if (delConfigureDialog == null) {
				delConfigureDialog = new CustomConfigureDialog(MainActivity.this, true, handler);
			}
			bundle.putString("BUNDLE_KEY_CONFIGURE_FLAG", "CONFIGURE_FLAG_DEL");
			delConfigureDialog.setMessage("是否删除该评论?");
			delConfigureDialog.setPositiveText("确定");
			delConfigureDialog.setNegetiveText("取消");
			delConfigureDialog.show(bundle);
			break;
		case 62:
			refreshChance();
			break;
		case 10:
			String kLine_code = bundle.getString("MyStockItemStockCode");
			int kLine_type = bundle.getInt("KLINETYPE");
			String kLine_Name = bundle.getString("MyStockItemSotckName");
			Intent kLineIntent = new Intent(MainActivity.this, KLineActivity.class);
			kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYCODE, kLine_code);
			kLineIntent.putExtra(KLineActivity.PAGRAM_TYPE, kLine_type);
			kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYNAME, kLine_Name);
			startActivityForResult(kLineIntent, REQUESTCODE_KLINE);
			break;
		case 48:
			String userPic = bundle.getString(UserAction.BUNDLE_KEY_DATA);
			ImageView iv_userPic = (ImageView) rl_person.findViewById(R.id.iv_userPic);
			// An empty picture falls back to the default face; a changed picture is saved to the
			// login user before Picasso loads it.
			if (TextUtils.isEmpty(userPic)) {
				iv_userPic.setImageResource(R.drawable.ic_noface);
			} else {
				User loginUser = application.getLoginUser();
				// 判断头像是否修改
				if (!userPic.equals(loginUser.getUserPicSrc())) {
					loginUser.setUserPicSrc(userPic);
					application.updateUserInfo(loginUser);
				}
				Picasso.with(MainActivity.this).load(userPic).placeholder(R.drawable.ic_noface)
						.error(R.drawable.ic_noface).into(iv_userPic);
				Log.e(TAG, "refresh User pic");
				rl_person.setTag(true);
			}

			break;
		case 88:
			// Menu index 0 adds or removes the watch-list entry with task 2 or 17, whose replies
			// are messages 2 and 17; index 1 opens the buy screen. The row comes from the position
			// saved when the menu opened.
			int chanceMenuIndex = bundle.getInt("BUNDLE_KEY_MENU_INDEX");
			ChanceBean chanceItem = chanceAdapter.getData().get(chanceMenuStatusListener.position);
			switch (chanceMenuIndex) {
			case 0:
				progressDialog.show();
				Map<String, Object> menuParam = new HashMap<String, Object>();
				menuParam.put("COMPANYCODE", chanceItem.getStockcode());
				menuParam.put("POSITION", chanceMenuStatusListener.position);
				int taskId = 2;
				if (chanceMenuStatusListener.isInMyStock) {
					taskId = 17;
				}
				StockAction stockAction = new StockAction(taskId, handler);
				newTask(stockAction, menuParam);
				break;
			case 1:
				Intent orderIntent = new Intent(MainActivity.this, StockGameBuyActivity.class);
				orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, chanceItem.getStockcode());
				orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, chanceItem.getStockname());
				startActivity(orderIntent);
				break;
			default:
				break;
			}
			break;
		case ShareView.SHARE:
			int shareID = bundle.getInt(ShareView.BUNDLE_KEY_SHAREID);
			int sharePosition = bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION);
			ChanceBean shareChance = chanceAdapter.getData().get(sharePosition);
			// Builds the article link from the chance's uid and uuid and shares it with the title,
			// the summary plus the app name, and the image.
			StringBuffer sb = new StringBuffer();
			sb.append("http://www.stockshare.example/").append("article-info.html?uid=").append(shareChance.getUid())
					.append("&uuid=").append(shareChance.getUuid());
			String shareUrl = sb.toString();
			chanceShareView.sharePublish(shareID, shareChance.getTitle(), shareChance.getSummary() + " 分享自"
					+ Constant.appName, shareChance.getImageUrl(), shareUrl);

			break;
		case 61:
			chanceShareView.show(bundle);
			break;
		case 54:
			progressDialog.dismiss();
			int getTopicState = bundle.getInt("BUNDLE_KEY_STATE");
			if (getTopicState != 2) {
				s = bundle.getString("BUNDLE_KEY_MSG");
				Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show();
			} else {
				List<TopicBean> topicList = (List<TopicBean>) bundle.getSerializable(TopicAction.BUNDLE_KEY_DATA);
				boolean hasNext = bundle.getBoolean(TopicAction.BUNDLE_KEY_HASNEXT);
				if (!topicList.isEmpty()) {
					// A latest reply is told from a load-more reply by which pending flag is
					// false. The first server reply after a reset clears the cached rows and sets
					// the end mark and pull-up from hasNext. Each latest reply updates the start
					// mark, merges, deletes the header's cached rows and saves the list with the
					// TOPICLISTCACHE_MAXCOUNT limit.
					if (!loadLastTopicComplete) {
						if (!topicListAdapter.isRefreshData()) {
							topicListAdapter.getData().clear();
							topicListEndTime = bundle.getLong(TopicAction.BUNDLE_KEY_ENDTAG);
							if (!hasNext) {
								pv_topic.setPullLoadEnabled(false);
							} else {
								pv_topic.setPullLoadEnabled(true);
							}
						}
						topicListStartTime = bundle.getLong(TopicAction.BUNDLE_KEY_STARTTAG);
						topicListAdapter.setData(0, topicList);
						topicListAdapter.notifyDataSetChanged();
						String topicCacheKey = null;
						switch (topicListIndex) {
						case 0:
							topicCacheKey = "CACHE_KEY_TOPIC_LAST";
							break;
						case 1:
							topicCacheKey = "CACHE_KEY_TOPIC_HOST";
							break;
						default:
							break;
						}
						if (!TextUtils.isEmpty(topicCacheKey)) {
							application.delDataOnDB(TopicBean.class, topicCacheKey);
							application.saveData2DB(topicListAdapter.getData(), Constant.TOPICLISTCACHE_MAXCOUNT);
						}
					} else if (!loadMoreTopicComplete) {
						if (!hasNext) {
							pv_topic.setPullLoadEnabled(false);
						}
						topicListAdapter.setData(1, topicList);
						topicListAdapter.notifyDataSetChanged();
						topicListEndTime = bundle.getLong(TopicAction.BUNDLE_KEY_ENDTAG);
					}
				}
			}
			// Both flags and spinners are released on success and failure alike.
			if (!loadLastTopicComplete) {
				loadLastTopicComplete = true;
				pv_topic.onPullDownRefreshComplete();
			}
			if (!loadMoreTopicComplete) {
				loadMoreTopicComplete = true;
				pv_topic.onPullUpRefreshComplete();
			}
			break;
		case 50:
			int forceState = bundle.getInt(SystemAction.BUNDLE_KEY_STATE);
			if (forceState == 2) {

				// A newer topic version is stored and PREF_SUBSCRIB_TIME is reset to 0.
				long topicVersion = bundle.getLong(SystemAction.BUNDLE_KEY_TOPICVERSION);
				long localTopicVersion = application.getDataFromPref("PREF_LOCAL_TOPIC_VERSION", 0L);
				if (localTopicVersion < topicVersion) {
					application.saveData2Pref("PREF_LOCAL_TOPIC_VERSION", topicVersion);
					application.saveData2Pref("PREF_SUBSCRIB_TIME", 0L);
				}
				String version = bundle.getString(SystemAction.BUNDLE_KEY_VERSION);
				// A forced update always shows the dialog. Otherwise the dialog shows only when
				// versionCompare returns 1 for the server version against LASTUPDATEVERSION
				// (default Constant.appVersion), and that version is then stored as the new
				// comparison base.
				boolean isForce = bundle.getBoolean(SystemAction.BUNDLE_KEY_FORCEUPDATE);
				boolean showDialog = false;
				if (isForce) {
					showDialog = true;
				} else {
					String localVersion = application.getDataFromPref("LASTUPDATEVERSION", Constant.appVersion);
					int versionCompare = StringUtil.getInstance().versionCompare(version, localVersion);
					if (versionCompare == 1) {
						showDialog = true;
						application.saveData2Pref("LASTUPDATEVERSION", version);
					}
				}
				if (showDialog) {
					String brief = bundle.getString(SystemAction.BUNDLE_KEY_VERSIONINTRODUCTION);
					String url = bundle.getString(SystemAction.BUNDLE_KEY_URL);
					// Built once with the first reply's version, text and link, then reused.
					if (versionDialog == null) {
						versionDialog = new CustomVersionDialog(MainActivity.this, isForce);
						versionDialog.setVersion(version);
						versionDialog.setVersionDesc(brief);
						versionDialog.setDownloadUrl(url);
					}
					versionDialog.show();
				}
			}
			break;
		case 70:
			String positiveConfigureFlag = bundle.getString("BUNDLE_KEY_CONFIGURE_FLAG");
			if ("CONFIGURE_FLAG_DEL".equals(positiveConfigureFlag)) {
				CommentAction delCommentAction = new CommentAction(7, handler);
				Map<String, Object> delCommentParam = new HashMap<String, Object>();
				delCommentParam.put("CUUID", bundle.getString(ChanceAdapter.BUNDLE_KEY_COMMENT_CUUID));
				delCommentParam.put("UUID", bundle.getString(ChanceAdapter.BUNDLE_KEY_COMMENT_AUUID));
				delCommentParam.put("ITEMPOSITION", bundle.getInt(ChanceAdapter.BUNDLE_KEY_ITEMPOSITION));
				delCommentParam.put("PAGRAM_UID", bundle.getString(ChanceAdapter.BUNDLE_KEY_COMMENT_UID));
				newTask(delCommentAction, delCommentParam);
			} else if ("CONFIGURE_FLAG_EXIT_APPLICATION".equals(positiveConfigureFlag)) {
				// The exit call receives the opposite of the receive-after-exit choice.
				ActivityManager.getInstance().onDestroy(MainActivity.this, !receiveMsgAfterExit);
			}
			break;
		case 71:
			int articleIndex = bundle.getInt(TopicListAdapter.BUNDLE_KEY_ITEMPOSITION);
			TopicBean topicArticle = topicListAdapter.getData().get(articleIndex);
			Intent articleIntent = new Intent(MainActivity.this, ArticleDetailActivity.class);
			articleIntent.putExtra(ArticleDetailActivity.PAGRAM_AUID, topicArticle.getUid());
			articleIntent.putExtra(ArticleDetailActivity.PAGRAM_UUID, topicArticle.getUuid());
			articleIntent.putExtra(ArticleDetailActivity.PAGRAM_PUBLISHTAG, topicArticle.getName());
			startActivity(articleIntent);
			break;
		case 72:
			int topicIndex = bundle.getInt(TopicListAdapter.BUNDLE_KEY_ITEMPOSITION);
			TopicBean topicBean = topicListAdapter.getData().get(topicIndex);
			Intent topicDetailIntent = new Intent(MainActivity.this, TopicDetailActivity.class);
			topicDetailIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, topicBean.getName());
			startActivity(topicDetailIntent);
			break;

		case 59:
			String chanceImageUrl = bundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_IMAGE_URL);
			Intent chanceImageIntent = new Intent(MainActivity.this, ImageUploadActivity.class);
			chanceImageIntent.putExtra(ImageUploadActivity.PARAM_KEY_IMAGE_SRC, chanceImageUrl);
			startActivity(chanceImageIntent);
			break;
		default:
			break;
		}

		if (chanceCommentMenuDialog != null && msg.what != 36) {
			chanceCommentMenuDialog.dismiss();
		}
	}

	/**
	 * Shows or hides both the discover-page dot and the message-entry dot, and saves the state to
	 * PREF_NEWCHATALERT for onCreate to read back.
	 */
	private void setNewChatAlert(boolean enable) {
		if (enable) {
			iv_discoveryMessageNewAlert.setVisibility(View.VISIBLE);
			iv_discoveryNewAlert.setVisibility(View.VISIBLE);
		} else {
			iv_discoveryMessageNewAlert.setVisibility(View.GONE);
			iv_discoveryNewAlert.setVisibility(View.GONE);
		}
		application.saveData2Pref("PREF_NEWCHATALERT", Boolean.valueOf(enable));
	}

	@Override
	public String getTag() {
		return TAG;
	}

	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BROCASTACTION_NEWCHATMESSAGE_TIP".equals(action)) {
				setNewChatAlert(true);
			} else if ("NEWCHANCEACTION".equals(action)) {
				// Off the chance page only the unread counts are fetched; on it, refreshChance
				// also updates the visible rows.
				if (mCurSel != 0) {
					refreshChanceUnreadCount();
				} else {
					refreshChance();
				}
			} else if (BROCASTACTION_LOGINREDIRECT.equals(action)) {
				if (!loginRedirect) {
					loginRedirect = true;
					Toast.makeText(MainActivity.this, "账号登陆信息已过期，请重新登陆", Toast.LENGTH_SHORT).show();
					Intent redirectIntent = new Intent(MainActivity.this, LoginActivity.class);
					startActivity(redirectIntent);
					finish();
				}
			} else if (BROCASTACTION_REFRESHCHANCE.equals(action)) {
				// Only marks the list as stale; the reload happens on the next onResume.
				chanceAdapter.dataAfterRefresh = false;
			}
		}

	}

	/**
	 * Schedules one stockPriceRefresh tick. It skips when the guide is on, page 1 is not active,
	 * the watch list is empty, the network is neither Wi-Fi nor mobile, or that network's interval
	 * preference is 0. Intervals are in seconds: WIFITIME defaults to 5, giving 5000 ms, and
	 * GPRSTIME to 0, which keeps mobile refresh off until it is set.
	 */
	private void startStockRefreshTimer() {
		if (showGuide || stopRefreshStock) {
			return;
		}
		StringUtil stringUtil = StringUtil.getInstance();
		List<StockBean> stockList;
		stockList = application.getMyStock();
		if (stockList == null || stockList.isEmpty()) {
			return;
		}
		int refreshRemainInGPRS = application.getDataFromPref("GPRSTIME", 0);
		int refreshRemainInWifi = application.getDataFromPref("WIFITIME", 5);
		if (Constant.networkState == Constant.NETWORK_TYPE.WIFI) {
			if (refreshRemainInWifi == 0) {
				return;
			} else {
				Log.e(TAG, "stock refresh remain in WIFI :" + refreshRemainInWifi);
				stockPriceRefreshTime = refreshRemainInWifi * 1000;
			}
		} else if (Constant.networkState == Constant.NETWORK_TYPE.MOBILE) {
			if (refreshRemainInGPRS == 0) {
				return;
			} else {
				Log.e(TAG, "stock refresh remain in GPRS :" + refreshRemainInGPRS);
				stockPriceRefreshTime = refreshRemainInGPRS * 1000;
			}
		} else {
			return;
		}

		// The market checked follows hasHkStock: type 2 if any code is type 2, otherwise type 1.
		// Only market state 2 allows the tick.
		for (StockBean sb : stockList) {
			int codeType = stringUtil.checkStockType(sb.getCode());
			if (2 == codeType) {
				hasHkStock = true;
				break;
			}
		}
		boolean enableStockPriceRefresh;
		if (hasHkStock) {
			int marketState = TimeUtils.getInstance().checkMarketState(2,
					TimeUtils.getInstance().getServerCurrentTime());
			if (marketState == 2) {
				enableStockPriceRefresh = true;
			} else {
				enableStockPriceRefresh = false;
			}
		} else {
			int marketState = TimeUtils.getInstance().checkMarketState(1,
					TimeUtils.getInstance().getServerCurrentTime());
			if (marketState == 2) {
				enableStockPriceRefresh = true;
			} else {
				enableStockPriceRefresh = false;
			}
		}

		if (enableStockPriceRefresh) {
			// Removing before posting keeps only one tick pending.
			handler.removeCallbacks(stockPriceRefresh);
			handler.postDelayed(stockPriceRefresh, stockPriceRefreshTime);
		}
	}

	/**
	 * Fills the name and picture from the logged-in user; Picasso shows ic_noface while loading
	 * and on error.
	 */
	private void refreshPersonTab() {
		User loginUser = application.getLoginUser();
		TextView tv_userName = (TextView) rl_person.findViewById(R.id.tv_userName);
		tv_userName.setText(loginUser.getNick());

		ImageView iv_userPic = (ImageView) rl_person.findViewById(R.id.iv_userPic);
		if (TextUtils.isEmpty(loginUser.getUserPicSrc())) {
			iv_userPic.setImageResource(R.drawable.ic_noface);
		} else {
			Picasso.with(MainActivity.this).load(loginUser.getUserPicSrc()).placeholder(R.drawable.ic_noface)
					.error(R.drawable.ic_noface).into(iv_userPic);
		}
	}

	/**
	 * The clear-cache result from settings is checked before RESULT_OK because it has its own
	 * result code; it resets the person page.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUESTCODE_SETTING && resultCode == SystemSettingActivity.RESULTCODE_CLEARCACHE) {
			rl_person.setTag(null);
			refreshPersonTab();
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUESTCODE_KLINE:
				String code = intent.getStringExtra(KLineActivity.BUNDLE_KEY_CODE);
				int type = intent.getIntExtra(KLineActivity.BUNDLE_KEY_TYPE, -1);
				// Stores the k-line type picked on the chart for that code, so its row redraws
				// with it.
				myStockAdapter.setKLineType(code, type);
				myStockAdapter.notifyDataSetChanged();
				break;
			case 5:
			case 6:
			case 10:
				progressDialog.show();
				// Codes 5, 6 and 10 come from PublishActivity. The text plus ids from the returned
				// bundle become a PublishAction with task 15, 13 or 14. A non-empty chance tag
				// marks the post as a chance and sends the tags.
				String text = intent.getStringExtra("BUNDLE_KEY_CONTENT");
				Bundle paramBundle = intent.getExtras();
				Map<String, Object> param2 = new HashMap<String, Object>();
				int taskId = -1;
				if (requestCode == 5) {
					taskId = 15;

					param2.put("CONTENT", text);
					param2.put("AUID", paramBundle.getLong(ChanceAdapter.BUNDLE_KEY_CHANCE_UID));
					param2.put("PUUID", paramBundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_UUID));
				} else if (requestCode == 6) {
					taskId = 13;
					param2.put("PUUID", paramBundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_UUID));
					param2.put("CONTENT", text);
				} else if (requestCode == 10) {
					taskId = 14;

					param2.put("CONTENT", text);
					param2.put("PUUID", paramBundle.getString(ChanceAdapter.BUNDLE_KEY_COMMENT_AUUID));
					param2.put("CUUID", paramBundle.getString(ChanceAdapter.BUNDLE_KEY_COMMENT_CUUID));
				}

				String publishTag = paramBundle.getString(ChanceAdapter.BUNDLE_KEY_CHANCE_TAG);
				if (!TextUtils.isEmpty(publishTag)) {
					param2.put("PAGRAM_ISCHANCE", true);
					param2.put("TAGS", publishTag);
				}
				PublishAction blogAction = new PublishAction(taskId, handler);
				newTask(blogAction, param2);
				break;
			case REQUESTCODE_LOGIN:
				if (mCurSel == 4) {
					rl_person.setTag(null);
					refreshPersonTab();
				}
				break;
			case REQUEST_CODE_MESSAGE_LIST:
				setNewChatAlert(false);
				break;
			case 8:
				// Result type 1 stores the article's new comment count on its row, and type 2
				// removes the row; the position defaults to -1 when the extra is missing.
				int articlePosition = intent.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_ARTICLE_POSITION, -1);
				int articleResultType = intent.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_RESULT_TYPE, 0);
				switch (articleResultType) {
				case 1:
					int commentCount = intent.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_COMMENT_COUNT, 0);
					chanceAdapter.getData().get(articlePosition).setCommentCount(commentCount);
					break;
				case 2:
					chanceAdapter.getData().remove(articlePosition);
					chanceAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
				break;
			case REQUESTCODE_PERSON:
				if (mCurSel == 4) {
					rl_person.setTag(null);
					refreshPersonTab();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Always saves the watch list; the chance rows are saved only when they hold server data, with
	 * the CHANCECACHE_MAXCOUNT limit.
	 */
	private void saveData2DB() {
		Log.d(TAG, "save stock to db");

		application.saveMyStock();
		if (chanceAdapter.dataAfterRefresh) {
			Log.d(TAG, "save chance data to db");
			application.saveData2DB(chanceAdapter.getData(), Constant.CHANCECACHE_MAXCOUNT);
		}
	}

	@Override
	protected void onStop() {
		// Both saves run before super.onStop, while the adapters still hold this session's rows.
		saveData2DB();
		saveChaneData2Cache();
		super.onStop();
	}

	/**
	 * Reads the cached rows for the current selection's key and fills only the zero update times
	 * from their preferences, so times already set in this run are kept.
	 */
	private List<ChanceBean> loadChanceDataFromCache() {
		String currentCacheKey;
		if (chanceCurrentIndex == 0) {
			currentCacheKey = Constant.CACHE_KEY_SQUARE_CHANCE;
		} else {
			currentCacheKey = Constant.CACHE_KEY_MY_CHANCE;
		}
		List<ChanceBean> cacheData = application.getDataFromDB(currentCacheKey, ChanceBean.class);
		String[] prefKey = new String[] { "PREF_SQUARECHANCETIME", "PREF_MYCHANCETIME" };
		for (int i = 0; i < chanceUpdateTime.length; i++) {
			if (chanceUpdateTime[i] == 0) {
				chanceUpdateTime[i] = application.getDataFromPref(prefKey[i], 0L);
			}
		}

		return cacheData;
	}

	/**
	 * Writes the current selection's update time to its own preference and saves the current rows
	 * with the CHANCECACHE_MAXCOUNT limit; it must run before chanceCurrentIndex changes.
	 */
	private void saveChaneData2Cache() {
		String prefKey;
		if (chanceCurrentIndex == 0) {
			prefKey = "PREF_SQUARECHANCETIME";
		} else {
			prefKey = "PREF_MYCHANCETIME";
		}
		application.saveData2Pref(prefKey, chanceUpdateTime[chanceCurrentIndex]);
		application.saveData2DB(chanceAdapter.getData(), Constant.CHANCECACHE_MAXCOUNT);
	}

	/**
	 * Reply 37 sets the fields just before show, so onShow labels the watch-list item to match and
	 * shows the order entry only for codes of type 1.
	 */
	private class ChanceMenuStatusListener implements BlogPopMenu.onStatusListener {
		private boolean isInMyStock;
		private int position;
		private String code;

		@Override
		public void onShow(ViewGroup v) {
			view_mask.setVisibility(View.VISIBLE);
			TextView tv_addStock = (TextView) v.findViewById(R.id.tv_addStock);
			if (isInMyStock) {
				tv_addStock.setText("取消自选");
			} else {
				tv_addStock.setText("添加自选 ");
			}
			if (StringUtil.getInstance().checkStockType(code) == 1) {
				v.findViewById(R.id.ll_order).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.ll_order).setVisibility(View.GONE);
			}
		}

		@Override
		public void onDismiss() {
			view_mask.setVisibility(View.GONE);
		}
	}
}

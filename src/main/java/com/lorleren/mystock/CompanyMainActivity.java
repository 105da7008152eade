/*
 * Shows one stock's page: a header with code and name, a list built by CompanyAdapter that holds
 * the company info and K-line area plus the discussion articles, and a bottom toolbar for follow,
 * discuss and share. onCreate reads the code and name from the launching intent, then
 * updateArticleDate starts an article load and, through updateCompanyInfo, a company info load.
 * Each request finishes as a message that handlerFunction matches by its what code. Following or
 * unfollowing flips isInMyStock first, and the reply either keeps the change through
 * sendFavoriteResult or flips it back. Vertical drags anywhere on screen hide or show the toolbar,
 * which is also hidden while the share panel is open.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.ArticleAction;
import com.lorleren.action.CompanyInfoAction;
import com.lorleren.action.PublishAction;
import com.lorleren.action.StockAction;
import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.StockBean;
import com.lorleren.component.BlogAdapter;
import com.lorleren.component.CompanyAdapter;
import com.lorleren.component.ShareView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyMainActivity extends BlogActivity<CompanyAdapter>
		implements View.OnClickListener {
	private String TAG = CompanyMainActivity.class.getSimpleName();
	/**
	 * Intent extra keys read in onCreate; STOCKCODE must be present, since companyCode is compared
	 * with equals and shown without a null check.
	 */
	public static final String PAGRAM_STOCKCODE = "STOCKCODE";
	public static final String PAGRAM_STOCKNAME = "TOCKNAME";
	public static final String PAGRAM_ITEMPOSITION = "ITEMPOSITION";
	public static final String PAGRAM_KLINEMARKTIME = "KLINEMARKTIME";
	public static final String PAGRAM_KLINE_TYPE = "PAGRAM_KLINE_TYPE";
	/**
	 * Result extra keys filled in by sendFavoriteResult so the caller learns which row changed and
	 * its new follow state.
	 */
	public static final String BUNDLE_KEY_FAVORITE = "FAVORITE";
	public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	private String BUNDLE_KEY_SHARETYPE = "SHARETYPE";
	/**
	 * Request code for KLineActivity, matched in onActivityResult to pick up the chart type chosen
	 * there.
	 */
	public final int KLINE_REQUESTCODE = 3;
	private String companyCode;
	private String companyName;
	/**
	 * Position of the row that opened this page, or -1 when the intent carried none; -1 stops
	 * sendFavoriteResult from setting a result.
	 */
	private int itemPosition;
	private long kLineMarkTime;
	private int kLineType;
	private int SHARETYPE_COMPANY = 1;
	private LinearLayout ll_infoRefresh;
	private AnimationDrawable infoLoadingDrawable;
	private ViewTreeObserver.OnPreDrawListener infoPreDrawListener;
	/**
	 * False until the first updateCompanyInfo call, so the initial load keeps the refresh icon and
	 * only later refreshes swap in the spinner.
	 */
	private boolean infoLoadingEnable;
	private ImageView iv_infoLoading;
	private ImageView iv_infoRefresh;
	/**
	 * True when no company info request is outstanding; it starts true so the first
	 * updateCompanyInfo can run, and message 8 sets it back.
	 */
	private boolean getCompanyInfoDone;
	private LinearLayout ll_addStock;
	private TextView tv_addStock;
	/**
	 * Local follow state; onClick toggles it before the server replies and handlerFunction
	 * restores it if the reply reports failure.
	 */
	private boolean isInMyStock;
	private LinearLayout ll_toolsBar;
	private float mLastTouchY;
	/**
	 * Set while a toolbar slide runs, so hide or show requests arriving meanwhile are dropped
	 * instead of stacking animations.
	 */
	private boolean isChangingToolsBarStatus;
	//单位是pixel
	private static int TOUCH_SLOP = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 布局设置
		setContentView(R.layout.companymain);
		super.onCreate(savedInstanceState);
		getCompanyInfoDone = true;

		Intent intent = getIntent();
		companyCode = intent.getStringExtra(PAGRAM_STOCKCODE);
		companyName = intent.getStringExtra(PAGRAM_STOCKNAME);
		itemPosition = intent.getIntExtra(PAGRAM_ITEMPOSITION, -1);
		kLineMarkTime = intent.getLongExtra(PAGRAM_KLINEMARKTIME,
				-1);
		kLineType = intent.getIntExtra(PAGRAM_KLINE_TYPE,
				0);
		
		// Looks for this code in the stored followed list to pick the first button label; stops at
		// the first match.
		List<StockBean> stockList = application.getMyStock();
		for (StockBean sb:stockList) {
			if (companyCode.equals(sb.getCode())) {
				isInMyStock = true;
				break;
			}
		}

		// 工具栏初始化
		ll_toolsBar = (LinearLayout) findViewById(R.id.ll_toolsBar);
		LinearLayout ll_discuss = (LinearLayout) findViewById(R.id.ll_discuss);
		ll_discuss.setOnClickListener(this);
		LinearLayout ll_share = (LinearLayout) findViewById(R.id.ll_stockShare);
		ll_share.setOnClickListener(this);
		ll_addStock = (LinearLayout) findViewById(R.id.ll_addStock);
		tv_addStock = (TextView) findViewById(R.id.tv_addStock);
		if (isInMyStock) {
			tv_addStock.setText("取消关注");
		}else {
			tv_addStock.setText("添加关注");
		}
		ll_addStock.setOnClickListener(this);
		
		// 分享面板显示时隐藏工具栏，关闭时显示工具栏
		view_share.setOnStatusListener(new shareViewStatusListener() {
			public void onShow() {
				super.onShow();
				hiddenToolBar();
			}

			public void onDismiss() {
				super.onDismiss();
				showToolBar();
			}
		});

		TextView tv_companyName = (TextView) findViewById(R.id.tv_activityName);
		tv_companyName.setText(companyName);
		tv_companyName.setVisibility(View.VISIBLE);

		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		TextView tv_companyCode = (TextView) findViewById(R.id.tv_companyCode);
		tv_companyCode.setText("(" + companyCode + ")");
		tv_companyCode.setVisibility(View.VISIBLE);

		// 初始化刷新股票信息按钮
		ll_infoRefresh = (LinearLayout) findViewById(R.id.ll_refresh);
		ll_infoRefresh.setOnClickListener(this);

		iv_infoLoading = (ImageView) findViewById(R.id.iv_infoLoading);
		iv_infoRefresh = (ImageView) findViewById(R.id.iv_infoRefresh);
		infoLoadingDrawable = (AnimationDrawable) iv_infoLoading.getDrawable();
		// 设置刷新信息的动画
		infoPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				infoLoadingDrawable.start();
				return true;
			}
		};

		iv_infoLoading.getViewTreeObserver()
				.addOnPreDrawListener(infoPreDrawListener);
		// 置位
		infoLoadingEnable = false;

		// 拉取该股票的讨论
		updateArticleDate(0, true);
		MobclickAgent.onEvent(this, "Enter_Company_Space");
	}

	// 更新列表数据
	@Override
	public String updateArticleDate(int loadType, boolean isLoading) {
		// Returns ERROR and does nothing while either the newest-articles or the older-page load
		// is still marked running; both flags must be set back before another load can start.
		String result = ERROR;

		// 判断是否能够拉数据
		if (loadLastComplete && loadMoreComplete) {
			// The dialog is optional so silent reloads, such as the one after publishing, don't
			// block the screen.
			if (isLoading) {
				progressDialog.show();
			}

			// 更新公司信息
			if (loadType == 0) {
				// Case 0 below calls this again; that second call does nothing because
				// getCompanyInfoDone stays false until message 8 arrives.
				updateCompanyInfo();
			}

			// 装载拉取列表的参数
			Map<String, Object> pagram = new HashMap<String, Object>();

			// 根据获取方向拉取资料
			// 如果第一次，或者下拉时
			if (dataAfterRefresh == false) {
				// Before any refresh has produced data, a load-more request becomes a first load,
				// and loadMoreComplete is cleared too so no load-more can start beside it.
				loadType = 0;
				loadMoreComplete = false;
			}

			switch (loadType) {
			// Case 0 asks for the newest articles with ENDTIME 0 from articleStartTime; case 1
			// asks for older ones ending at articleEndTime.
			case 0:
				loadLastComplete = false;
				// 如果是第一次进来，拉取最新信息。
				pagram.put("SARTTIME",
						articleStartTime);
				pagram.put("ENDTIME", 0);
				// Reached when loadType was 1 but got forced to 0 above, so the company info still
				// refreshes on that first load.
				updateCompanyInfo();
				break;
			case 1:
				// 上拉时
				loadMoreComplete = false;
				pagram.put("ENDTIME", articleEndTime);
				pagram.put("SARTTIME", 0);
				break;
			}

			// 装载公司代码参数
			pagram.put("COMPANYCODE", companyCode);
			// 装载拉取条数的参数
			pagram.put("PAGRAM_LIMIT",
					10);
			// 新建拉取博文任务
			ArticleAction getArticle = new ArticleAction(getArticleTaskId(),
					handler);
			// 执行任务
			newTask(getArticle, pagram);

			// SUCCESS only means the request was queued; the articles come back later through
			// handler.
			result = SUCCESS;
		}
		return result;
	}

	/**
	 * Runs one company info request at a time: the flag and the disabled refresh button block
	 * repeats until the message 8 reply restores both. The action is built with 8, the same code
	 * handlerFunction uses for its reply.
	 */
	public void updateCompanyInfo() {
		if (getCompanyInfoDone) {
			getCompanyInfoDone = false;
			ll_infoRefresh.setClickable(false);
			if (infoLoadingEnable) {
				iv_infoRefresh.setVisibility(View.GONE);
				iv_infoLoading.setVisibility(View.VISIBLE);
			}
			infoLoadingEnable = true;
			adapter.refreshKLine();
			// 装载拉取列表的参数
			Map<String, Object> pagram = new HashMap<String, Object>();
			pagram.put("COMPANYCODE", companyCode);
            CompanyInfoAction getCompanyInfo = new CompanyInfoAction(
            		8, handler);
			newTask(getCompanyInfo, pagram);
		}
	}

	@Override
	public void onClick(View v) {
		Map<String, Object> addPagram;
		int actionType;
		switch (v.getId()) {
		// 点击“返回”按钮时
		case R.id.ll_back:
			v.setClickable(false);
			this.finish();
			break;
		//点击“关注”
		case R.id.ll_addStock:
			// The button stays disabled until the reply (message 2 or 17) re-enables it, so one
			// follow request runs at a time.
			v.setClickable(false);
			// Flipped before sending: true sends a follow request with code 2, false an unfollow
			// with code 17.
			isInMyStock = isInMyStock ? false:true;
			if (isInMyStock) {
				actionType = 2;
			}else {
				actionType = 17;
			}
			progressDialog.show();
			addPagram = new HashMap<String, Object>();
			addPagram.put("COMPANYCODE", companyCode);
			StockAction addAction = new StockAction(actionType, handler);
			newTask(addAction, addPagram);
			break;

		// 点击“讨论”按钮时
		// 跳转发表讨论界面
		case R.id.ll_discuss:
			MobclickAgent.onEvent(this, "Enter_Write_Article");
			Intent intent = new Intent(this, PublishActivity.class);
			intent.putExtra("PARAM_ACTIVITY_TITLE", "发表博文");
			// Wraps code and name in hashes, e.g. code 600000 and name ABC give "#600000:ABC#".
			String tag = "#" + companyCode + ":" + companyName + "#";
			intent.putExtra("TAG", tag);
			intent.putExtra("PARAM_MIN_COUNT", 4);
			intent.putExtra("PARAM_INSERT_BEFORE_TAG", false);
			// The text written there returns through onActivityResult with REQUEST_CODE_PUBLISH
			// and is posted from this page.
			startActivityForResult(intent, REQUEST_CODE_PUBLISH);
			break;

		// 点击刷新股票信息
		case R.id.ll_refresh:
			updateCompanyInfo();
			break;
		// 点击分享时
		case R.id.ll_stockShare:
			Bundle bundle = new Bundle();
			// Marks this as a company share so the SHARE message can tell it apart from other
			// share types.
			bundle.putInt(BUNDLE_KEY_SHARETYPE, SHARETYPE_COMPANY);
			view_share.show(bundle);
			break;
		}
	}

	// 处理本Activity使用的各种消息
	@Override
	public void handlerFunction(Message msg) {
		// 获取数据
		Bundle bundle = msg.getData();
		
		String addMsg;

		// Cases that return skip super.handlerFunction; cases that break still pass the message on
		// to it.
		switch (msg.what) {
		case 2:
			// State 2 counts as success and stores the follow; any other state undoes the flip
			// made in onClick. The toast shows the server's text either way.
			int addState = bundle.getInt("OPTMYSTOCKSTATE");
			addMsg = bundle.getString("OPTMYSTOCKMSG");
			if (addState == 2) {
				sendFavoriteResult(true);
			} else {
				isInMyStock = false;
			}
			Toast.makeText(this, addMsg, Toast.LENGTH_SHORT).show();
			progressDialog.dismiss();
			ll_addStock.setClickable(true);
			return;
			
		case 17:
			int delState = bundle.getInt("OPTMYSTOCKSTATE");
			// Unfollow shows local texts instead of a server message; on state 2 the stock leaves
			// the stored list, otherwise isInMyStock goes back to true.
			addMsg = "取消失败";
			if (delState == 2) {
				sendFavoriteResult(false);
				addMsg = "取消成功";
			} else {
				isInMyStock = true;
			}
			Toast.makeText(this, addMsg, Toast.LENGTH_SHORT).show();
			progressDialog.dismiss();
			ll_addStock.setClickable(true);
			return;
			
		// 拉取某个公司的信息时
		case 8:
			int state = bundle.getInt("STATE");
			String msgResult = bundle.getString("MSG");

			// On failure only the message is shown and the previous info stays; either way the
			// icon, click and getCompanyInfoDone are restored so another refresh can run.
			if (state != 2) {
				Toast.makeText(this, msgResult, Toast.LENGTH_SHORT).show();
			} else {
				int stockState = bundle
						.getInt("STOCKSTATE");
				int marketState = bundle
						.getInt("MARKETSTATE");
				StockBean sb = (StockBean) bundle
						.getSerializable("COMPANYINFO");
				adapter.setStockState(stockState);
				adapter.setMarketState(marketState);
				if (null != sb) {
					// Each fresh info bean gets the chart type from the launching intent before
					// the adapter redraws.
					sb.setkLineType(kLineType);
					adapter.setCompanyInfo(sb);
					adapter.notifyDataSetChanged();
				}
			}
			ll_infoRefresh.setClickable(true);
			iv_infoRefresh.setVisibility(View.VISIBLE);
			iv_infoLoading.setVisibility(View.GONE);
			getCompanyInfoDone = true;
			return;

		// 发表博文完成后，刷新列表
		case 12:
			progressDialog.dismiss();
			int publishBlogState = bundle
					.getInt("DOACTIONRESULT");
			// A successful publish reloads the newest articles without the dialog, so the new post
			// shows in the list.
			if (publishBlogState == 2) {
				MobclickAgent.onEvent(this, "Publish_Article_Success");
				updateArticleDate(0, false);
				Toast.makeText(this, "发表博文成功", Toast.LENGTH_SHORT).show();
			} else {
				MobclickAgent.onEvent(this, "Publish_Article_Fail");
				Toast.makeText(this, "发表博文失败", Toast.LENGTH_SHORT).show();
			}
			return;

		// 跳转至K线页面
		case CompanyAdapter.CLICKKLINE:
			// The chosen chart type goes to KLineActivity; the type picked there comes back
			// through onActivityResult.
			int type = bundle.getInt("KLINETYPE");
			Intent kLineIntent = new Intent(this, KLineActivity.class);
			kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYCODE, companyCode);
			kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYNAME, companyName);
			kLineIntent.putExtra(KLineActivity.PAGRAM_TYPE, type);
			startActivityForResult(kLineIntent, KLINE_REQUESTCODE);
			break;

		// 跳转至公司详情界面
		case CompanyAdapter.CLICKCOMPANYINFO:
			Intent detailIntent = new Intent(this, CompanyInfoDetail.class);
			StockBean companyInfo = adapter.getCompanyInfo();
			if(null != companyInfo){
				// Eight values go in a fixed order; when no company info has loaded yet the array
				// is left out and only name and code are sent.
				String[] detailParam = new String[8];
				detailParam[0] = String.valueOf(companyInfo.getJk());
				detailParam[1] = String.valueOf(companyInfo.getZs());
				detailParam[2] = String.valueOf(companyInfo.getH());
				detailParam[3] = String.valueOf(companyInfo.getL());
				detailParam[4] = companyInfo.getCjl();
				detailParam[5] = companyInfo.getCje();
				detailParam[6] = companyInfo.getMv();
				detailParam[7] = companyInfo.getPe();
				detailIntent.putExtra(CompanyInfoDetail.PARAM_VALUE, detailParam);
			}
			detailIntent.putExtra(CompanyInfoDetail.PARAM_COMPANYNAME, companyName);
			detailIntent.putExtra(CompanyInfoDetail.PARAM_COMPANYCODE, companyCode);
			startActivity(detailIntent);
			break;
		
		// 跳转到交易下单界面
		case CompanyAdapter.CLICKORDER:
			Intent orderIntent= new Intent(this,StockGameBuyActivity.class);
			orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, companyCode);
			orderIntent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, companyName);
			startActivity(orderIntent);
			break;

		// 统计阅读公司博文事件
		case BlogAdapter.CLICK_ARTICLEITEM:
			MobclickAgent.onEvent(this, "Read_Company_Article");
			break;
			
			// 点击分享后分享到各个平台
		case ShareView.SHARE:
			// Only company shares are handled here; with no info loaded yet the user gets a toast
			// and the message falls through to super, as other share types do.
			int shareType = bundle.getInt(BUNDLE_KEY_SHARETYPE);
			if (shareType == SHARETYPE_COMPANY) {
				if (adapter.getCompanyInfo() == null) {
					Toast.makeText(this, "无法获取公司股价信息",Toast.LENGTH_SHORT).show();
					break;
				}
				int shareID = bundle.getInt(ShareView.BUNDLE_KEY_SHAREID);
				// The share link carries the company code as a query parameter.
				String shareUrl = "http://www.stockshare.example/company_main.html"
						+ "?companycode=" + companyCode;
				view_share.sharePublish(shareID, null, adapter.getShareContent(), null,
						shareUrl);
				return;
			}
			break;	
			

		}

		super.handlerFunction(msg);
	}
	//从K线页或发表页返回
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only RESULT_OK results for the two known request codes are consumed here; everything
		// else goes to the superclass.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case KLINE_REQUESTCODE:
				// Defaults to -1 when KLineActivity sent no type; the adapter redraws with the
				// type chosen there.
				int type = data.getIntExtra(KLineActivity.BUNDLE_KEY_TYPE, -1);
				adapter.setKLineType(type);
				adapter.notifyDataSetChanged();
				return;
			case REQUEST_CODE_PUBLISH:
				// This dialog is dismissed by the message 12 reply; tags come from getPublishTag,
				// which has no hashes.
				progressDialog.show();
				Map<String, Object> param = new HashMap<String, Object>();
				String content = data.getStringExtra("BUNDLE_KEY_CONTENT");
				param.put("CONTENT", content);
				param.put("TAGS", getPublishTag());
				param.put("ITEMPOSITION", itemPosition);
				PublishAction publishAction = new PublishAction(
						12, handler);
				newTask(publishAction, param);
				return;

			default:
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Removes the pre-draw listener before dropping references, since it would otherwise keep
		// starting the drawable on every draw.
		iv_infoLoading.getViewTreeObserver().removeOnPreDrawListener(
				infoPreDrawListener);
		infoPreDrawListener = null;
		iv_infoLoading = null;
		infoLoadingDrawable = null;
		super.onDestroy();
	}

	@Override
	public String getPublishTag() {
		// Example: code 600000 and name ABC give "600000:ABC".
		return companyCode + ":" + companyName;
	}

	@Override
	public CompanyAdapter getArticleAdapter() {
		List<ArticleBean> initData = null;
        // Seeds the list with articles cached under the company code, so each stock reads its own
        // cache.
        initData = application.getDataFromDB(getArticleSaveKey(), ArticleBean.class);
		CompanyAdapter adapter = new CompanyAdapter(this, handler,
				lv_content, initData, kLineMarkTime);
		return adapter;
	}

	@Override
	public int getArticleTaskId() {
		return 36;
	}

	@Override
	public String getArticleSaveKey() {
		return companyCode;
	}
	
	//设置全屏幕滑动事件
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		// Sees every touch before child views and always passes it on, so scrolling still works.
		// With TOUCH_SLOP 10: down at y=300, move to 295 gives offset 5 and nothing happens; move
		// to 285 gives 15, the finger went up, so a visible toolbar hides and 285 becomes the new
		// reference.
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchY = y;
			break;
		case MotionEvent.ACTION_UP:
			mLastTouchY = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float offset = Math.abs(y - mLastTouchY);
			// The reference point moves only after a move past the slop, so slow drags still add
			// up to a change.
			if (!(offset <= TOUCH_SLOP)) {
				if (y - mLastTouchY < 0
						&& ll_toolsBar.getVisibility() == View.VISIBLE) {
					hiddenToolBar();
				} else if (y - mLastTouchY > 0
						&& ll_toolsBar.getVisibility() == View.GONE) {
					showToolBar();
				}
				mLastTouchY = y;
			}
			break;
		}
        return super.dispatchTouchEvent(event);
    }
	
	private void hiddenToolBar() {
		if (!isChangingToolsBarStatus) {
			isChangingToolsBarStatus = true;
			// Slides the bar down by its own height over 300 ms with a slight overshoot; it turns
			// GONE and the guard is released only when the animation ends.
			Animation animation_hiddenToolsBar = new TranslateAnimation(
					0, 0, 0, ll_toolsBar.getHeight());
			animation_hiddenToolsBar.setDuration(300);
			animation_hiddenToolsBar.setInterpolator(new OvershootInterpolator(0.6f));
			animation_hiddenToolsBar.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					ll_toolsBar.setVisibility(View.GONE);
					isChangingToolsBarStatus = false;
				}
			});
			ll_toolsBar.startAnimation(animation_hiddenToolsBar);
		}
	}
	
	private void showToolBar() {
		if (!isChangingToolsBarStatus) {
			isChangingToolsBarStatus = true;
			// Starts the bar one height below its place and slides it back up; the guard blocks a
			// hide until this ends.
			Animation animation_showToolsBar = new TranslateAnimation(
					0, 0, ll_toolsBar.getHeight(), 0);
			animation_showToolsBar.setDuration(300);
			animation_showToolsBar.setInterpolator(new OvershootInterpolator(0.6f));
			animation_showToolsBar.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					ll_toolsBar.setVisibility(View.VISIBLE);
					isChangingToolsBarStatus = false;
				}
			});
			ll_toolsBar.startAnimation(animation_showToolsBar);
		}
	}
	
	//股票关注操作，更新关注列表并设置返回结果和按钮文字
	public void sendFavoriteResult(boolean isFavorite) {
		// Removes the first entry with this code from the list getMyStock returns; breaking right
		// after remove keeps the for-each loop from going on over the changed list.
		if (!isFavorite) {
			//遍历存储的stocklist中是否有该股票
			List<StockBean> stockList = application.getMyStock();
			for (StockBean sb:stockList) {
				if (sb.getCode().equals(companyCode)) {
					//若有，remove该对象
					stockList.remove(sb);
					break;
				}
			}
		}else {
			// A new bean with only code and name goes to the front, so a newly followed stock
			// appears first.
			StockBean sb = new StockBean();
			sb.setCode(companyCode);
			sb.setName(companyName);
			List<StockBean> stockList = application.getMyStock();
			stockList.add(0, sb);
		}
		
		// A result is set only when the caller passed a row position.
		if (itemPosition != -1) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(BUNDLE_KEY_ITEMPOSITION, itemPosition);
			returnIntent.putExtra(BUNDLE_KEY_FAVORITE, isFavorite);
			setResult(RESULT_OK, returnIntent);
		}
		
		if (isFavorite) {
			tv_addStock.setText("取消关注");
		}else {
			tv_addStock.setText("添加关注");
		}
	}
}

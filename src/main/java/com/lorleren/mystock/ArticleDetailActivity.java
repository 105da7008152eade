/*
 * Shows one article with its comments and handles what the reader can do with it: comment, reply,
 * repost, recommend, favorite, share, report and delete. onCreate starts an ArticleAction task
 * with code 10 that loads the article and its first page of comments. Every task, dialog, menu and
 * the list adapter post back through the same handler, and handlerFunction dispatches on msg.what,
 * where each task's code is also the message code of its result. Publishing screens return to
 * onActivityResult, which starts PublishAction tasks whose results arrive as messages 13 to 15.
 * The adapter's ArticleBean and comment list are the shared state, and exit reports the final
 * article state to the caller.
 */
package com.lorleren.mystock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.ArticleAction;
import com.lorleren.action.PublishAction;
import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.CommentBean;
import com.lorleren.bean.User;
import com.lorleren.component.ArticleAdapter;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.BlogPopMenu;
import com.lorleren.component.CommentMenuAdapter;
import com.lorleren.component.CustomConfigureDialog;
import com.lorleren.component.CustomMenuListDialog;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshBase.OnRefreshListener;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.ShareView;
import com.lorleren.component.ShareView.onStatusListener;
import com.lorleren.tools.Constant;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes background results and child-view events through handlerFunction and button taps through
 * onClick; both paths can start new tasks with newTask.
 */
public class ArticleDetailActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Log tag, also returned by getTag.
	 */
	public static String TAG = "ArticleDetailActivity";
	
	//request packing and return bundle key word
	public static String PAGRAM_AUID = "uid";
	/**
	 * Intent extra names read in onCreate; callers must put their values under exactly these keys.
	 */
	public static String PAGRAM_UUID = "uuid";
	public static String PAGRAM_ITEMPOSITION = "itemPosition";
	public static String PAGRAM_GOTOCOMMENT = "GOTOCOMMENT";
	public static String PAGRAM_PUBLISHTAG = "PUBLISHTAG";
	public static String PAGRAM_ISCHANCE = "PAGRAM_ISCHANCE";
	/**
	 * Extra names of the result Intent built in exit.
	 */
	public static String BUNDLE_KEY_ARTICLE_POSITION = "BUNDLE_KEY_ARTICLE_POSITION";
	public static String BUNDLE_KEY_COMMENT_COUNT = "BUNDLE_KEY_COMMENT_COUNT";
	public static String BUNDLE_KEY_RESULT_TYPE = "BUNDLE_KEY_RESULT_TYPE";
	public static String BUNDLE_KEY_IS_FAVORITE = "BUNDLE_KEY_IS_FAVORITE";
	
	/**
	 * Values of resultType. It stays 0 until the article loads, and exit maps 0 to a cancelled
	 * result.
	 */
	public final static int RESULT_TYPE_UPDATE = 1;
	public final static int RESULT_TYPE_DEL_ARTICLE = 2;
	
	/**
	 * Results for these two request codes only reset the adapter's click state. The publishing
	 * screens use the literal codes 5, 6 and 10 instead.
	 */
	private final int requestCode_openWeb = 1,requestCode_openImage = 2;

	/**
	 * isRecomment turns true after a successful recommend, and from then on the recommend button
	 * is not made clickable again.
	 */
	private boolean isRecomment,isGoToComment,isChance;
	private long auid;
	private String uuid,publishTag;
	private int articlePosition;

	//component define
	private LinearLayout ll_commentBar,ll_recomment;
	private ListView lv_content;
	private PullToRefreshListView pv_content;
	private List<User> vpMembers;
	private ArticleAdapter aAdapter;
	/**
	 * Static, so every instance of this activity shares one value. It is false only between a
	 * refresh request and its reply, the reverse of lastCommentPending.
	 */
	public static boolean loadLastCommentComplete;
	/**
	 * False only while a load-more request from updateArticleComment(1) is waiting for its message
	 * 6.
	 */
	private boolean loadMoreCommentComplete;
	/**
	 * True only while a refresh request from updateArticleComment(0) is waiting for its message 6.
	 */
	private boolean lastCommentPending;
	private ImageView iv_refreshComment,iv_loadingComment;
	private TextView tv_commentCount;

	private CustomMenuListDialog commentMenuDialog;
	private CommentMenuAdapter commentMenuAdapter;

	private CustomProgressDialog progressDialog;

	private ShareView sharePanel;
	private BlogPopMenu blogMenu;
	
	private View view_mask;

	private CustomConfigureDialog delConfigureDialog;
	/**
	 * One of these flags is stored in the bundle given to the delete confirmation dialog, so case
	 * 70 can tell a comment deletion from an article deletion.
	 */
	private String CONFIGURE_FLAG_COMMENT = "CONFIGURE_FLAG_COMMENT",
			CONFIGURE_FLAG_ARTICLE = "CONFIGURE_FLAG_ARTICLE";
	private String BUNDLE_KEY_CONFIGURE_FLAG = "BUNDLE_KEY_CONFIGURE_FLAG";
	/**
	 * Set to RESULT_TYPE_UPDATE when the content loads and to RESULT_TYPE_DEL_ARTICLE after a
	 * deletion; exit turns it into the result code.
	 */
	private int resultType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_main);
		
		Intent intent = getIntent();
		// Missing extras default to -1 for auid and articlePosition and to false for both flags.
		auid = intent.getLongExtra(PAGRAM_AUID, -1);
		uuid = intent.getStringExtra(PAGRAM_UUID);
		articlePosition = intent.getIntExtra(PAGRAM_ITEMPOSITION, -1);
		isGoToComment = intent.getBooleanExtra(PAGRAM_GOTOCOMMENT, false);
		publishTag = intent.getStringExtra(PAGRAM_PUBLISHTAG);
		isChance = intent.getBooleanExtra(PAGRAM_ISCHANCE, false);
		
		// Both flags start as true, meaning no comment request is pending; case 6 ignores comments
		// that arrive while no request is pending.
		loadMoreCommentComplete = true;
		loadLastCommentComplete = true;

		// navigation componnent
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		LinearLayout ll_brocast = (LinearLayout) findViewById(R.id.ll_brocast);
		ll_brocast.setOnClickListener(this);
		LinearLayout ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
		ll_comment.setOnClickListener(this);
		ll_recomment = (LinearLayout) findViewById(R.id.ll_recommend);
		ll_recomment.setOnClickListener(this);
		LinearLayout ll_share = (LinearLayout) findViewById(R.id.ll_share);
		ll_share.setOnClickListener(this);
		LinearLayout ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_menu.setOnClickListener(this);
		// The dialog gets the shared handler; a confirmed deletion is handled under message 70.
		delConfigureDialog = new CustomConfigureDialog(this, true, handler);

		view_mask = findViewById(R.id.view_mask);
		view_mask.setOnClickListener(this);
		
		// Both overlays show view_mask through their listeners while they are open. Tapping the
		// mask closes whichever overlay is showing.
		sharePanel = (ShareView) findViewById(R.id.sharePanel);
		sharePanel.init(this, handler, R.layout.share_blog_main);
		sharePanel.setEnabled(true);
		sharePanel.setOnStatusListener(new onStatusListener() {
			@Override
			public void onShow() {
				view_mask.setVisibility(View.VISIBLE);
			}
			@Override
			public void onDismiss() {
				view_mask.setVisibility(View.GONE);
			}
		});
		
		blogMenu = (BlogPopMenu) findViewById(R.id.blogPopMenu);
		blogMenu.init(this, handler, R.layout.blog_menu);
		blogMenu.setEnabled(true);
		blogMenu.setOnStatusListener(new BlogPopMenu.onStatusListener() {
			
			@Override
			public void onShow(ViewGroup v) {
				view_mask.setVisibility(View.VISIBLE);
				
				// These defaults stay in place when no article has loaded yet, because
				// getArticleBean then returns null and the NullPointerException is caught.
				boolean isFavorite = false;
				long articleUid = 0;
				try {
					ArticleBean article = aAdapter.getArticleBean();
					isFavorite = article.isFavorite();
					articleUid = article.getUid();
				} catch (NullPointerException e) {
					Log.e(TAG, "can not get article");
				}
				
				String text = "";
				// The favorite label shows the action the tap will take, which is the opposite of
				// the current state.
				if(isFavorite) {
					text = "取消收藏";
				} else {
					text = "收藏";
				}
				TextView tv_favorite = (TextView) v.findViewById(R.id.tv_favorite);
				tv_favorite.setText(text);
				
				StockApplication application = (StockApplication) getApplication();
				User loginUser = application.getLoginUser();
				
				// Needs a logged-in user. Delete shows only when the reader wrote the article, and
				// report shows otherwise. If no article has loaded, articleUid is 0, so delete
				// stays hidden.
				long myUid = loginUser.getUid();
				if(myUid == articleUid) {
					v.findViewById(R.id.ll_del).setVisibility(View.VISIBLE);
					v.findViewById(R.id.tv_delSparator).setVisibility(View.VISIBLE);
					
					v.findViewById(R.id.ll_report).setVisibility(View.GONE);
					v.findViewById(R.id.tv_favoriteSparator).setVisibility(View.GONE);
					
				} else {
					v.findViewById(R.id.ll_del).setVisibility(View.GONE);
					v.findViewById(R.id.tv_delSparator).setVisibility(View.GONE);
					
					v.findViewById(R.id.ll_report).setVisibility(View.VISIBLE);
					v.findViewById(R.id.tv_favoriteSparator).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onDismiss() {
				view_mask.setVisibility(View.GONE);
			}
		});
		
		commentMenuDialog = new CustomMenuListDialog(this);
		ListView lv_articleMenu = commentMenuDialog.getMenuList();
		commentMenuAdapter = new CommentMenuAdapter(this,handler);
		lv_articleMenu.setAdapter(commentMenuAdapter);

		pv_content = (PullToRefreshListView) findViewById(R.id.pv_content);
		// Pulling starts disabled. Case 10 enables pull-up only when the first page comes back
		// full.
		pv_content.setPullLoadEnabled(false);
		pv_content.setPullRefreshEnabled(false);
		lv_content = pv_content.getRefreshableView();
		
		ll_commentBar = (LinearLayout) findViewById(R.id.ll_toTop);
		iv_refreshComment = (ImageView) ll_commentBar.findViewById(R.id.iv_refreshComment);
		iv_loadingComment = (ImageView) ll_commentBar.findViewById(R.id.iv_refreshLoading);
		tv_commentCount = (TextView) ll_commentBar.findViewById(R.id.tv_commentCount);
		LinearLayout ll_refreshComment = (LinearLayout) ll_commentBar.findViewById(R.id.ll_refreshComment);
		ll_refreshComment.setOnClickListener(this);
		
		aAdapter = new ArticleAdapter(this, handler, lv_content);
		lv_content.setAdapter(aAdapter);
		lv_content.setDividerHeight(0);

		pv_content.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}

			// Pull-up loads older comments.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// While an older-comments request or a refresh is pending, further pull-ups send nothing.
				if (loadMoreCommentComplete && !lastCommentPending) {
					// updateArticleComment only returns ERROR for event types other than 0 or 1,
					// so this call always sends a request.
					String optResult = updateArticleComment(1);
					if (optResult == ERROR) {
						pv_content.onPullDownRefreshComplete();
					}
				} else if (loadMoreCommentComplete) {
					pv_content.onPullUpRefreshComplete();
				}
			}
		});

		isRecomment = false;
		
		// Stays visible until message 20 on success, or until case 10 reports a failure.
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候..");
		progressDialog.show();
		// One request fetches the article and its first 10 comments; the reply comes back as
		// message 10.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("UUID", uuid);
		param.put("AUID", auid);
		param.put("PAGRAM_LIMIT", 10);

		ArticleAction initArticleContent = new ArticleAction(
				10, handler);
		newTask(initArticleContent, param);
	}

	@SuppressLint("NewApi")
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 1: // open comment menu
			// The menu adapter gets the comment's uid and bundle before the dialog opens. Message
			// 1 is the only one that leaves this dialog open at the end of the method.
			long commentUid = bundle.getLong("BUNDLE_KEY_COMMENT_UID");
			commentMenuAdapter.updateData(commentUid, bundle);
			commentMenuDialog.show();
			break;
		case 2: // article favorite
			articleFavorite();
			break;
		case 3: // refresh comment
			updateArticleComment(0);
			break;
		case 4: // open image
			String imageSrc = bundle.getString("IMAGESRC");
			Intent imageReviewIntent = new Intent(this, ImageUploadActivity.class);
			imageReviewIntent.putExtra(ImageUploadActivity.PARAM_KEY_IMAGE_SRC, imageSrc);
			startActivityForResult(imageReviewIntent, requestCode_openImage);
			// Clears the adapter's click state. Image viewing clears it again when the viewer
			// returns.
			aAdapter.updateClickState(0);
			break;

		case 5: // open user
			long uid = bundle.getLong("BUNDLE_KEY_UID");
			Intent userIntent = new Intent(this, StockGameUserInfoActivity.class);
			userIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, uid);
			startActivity(userIntent);
			break;
		case 6:// recive message for comment return data
			// On failure only a toast is shown, but the pending flags below are still reset, so a
			// new request can go out.
			int commentState = bundle.getInt("STATE");
			if (commentState != 2) {
				String commentMsg = bundle.getString("MSG");
				Toast.makeText(this, commentMsg, Toast.LENGTH_SHORT).show();
			} else {
				int commentCount = bundle.getInt("BUNDLE_KEY_COMMENTCOUNT");
				tv_commentCount.setText(String.valueOf(commentCount));
				// Keeps the bean's count in step with the bar, because exit and case 7 read it
				// from the bean.
				aAdapter.getArticleBean().setCc(commentCount);
				
				@SuppressWarnings("unchecked")
				List<CommentBean> comments = (List<CommentBean>) bundle.getSerializable("BUNDLE_KEY_COMMENTS");
				int commentLimit = bundle.getInt("BUNDLE_KEY_LIMIT");
				// A short page means there are no older comments. For example, with a limit of 10
				// and 4 comments back, pull-up is turned off, but only when this reply is for a
				// load-more.
				if (commentLimit > comments.size()) {
					if (!loadMoreCommentComplete)
						pv_content.setPullLoadEnabled(false);
				}
				// Where the comments go depends on which request is pending: a refresh inserts at
				// index 0 and a load more appends. If neither request is pending, the comments are
				// dropped.
				if (!comments.isEmpty()) {
					if (lastCommentPending){
						aAdapter.addCommentData(0, comments);
					}
					else if (!loadMoreCommentComplete)	{
						int lastCommentIndex = aAdapter.getCommentData().size();
						aAdapter.addCommentData(lastCommentIndex, comments);
						aAdapter.notifyDataSetChanged();
					}						
				}
			}

			// Clears the refresh state and swaps the loading icon back to the refresh icon,
			// whether or not the request succeeded.
			if (lastCommentPending) {
				lastCommentPending = false;
				loadLastCommentComplete = true;
				iv_refreshComment.setVisibility(View.VISIBLE);
				iv_loadingComment.setVisibility(View.GONE);
				aAdapter.notifyDataSetChanged();
			}

			// Clears the load-more state and closes the pull-up indicator.
			if (!loadMoreCommentComplete) {
				loadMoreCommentComplete = true;
				pv_content.onPullUpRefreshComplete();
			}
			break;
		case 7:// del comment
			// Closes the progress dialog for a comment deletion started in case 70.
			progressDialog.dismiss();
			int delState = bundle.getInt("STATE");
			String delMsg = bundle.getString("MSG");
			if (delState == 2) {
				delMsg = "删除文章评论成功";
				int itemPosition = bundle.getInt("ITEMPOSITION");
				// ITEMPOSITION is the position sent with the request in case 70. The row is
				// removed by index and the comment count goes down by one. The label changes only
				// while the bar is visible; case 18 reads the count from the bean when the bar is
				// shown.
				aAdapter.getCommentData().remove(itemPosition);
				int commentCount = aAdapter.getArticleBean().getCc() - 1;
				aAdapter.getArticleBean().setCc(commentCount);
				if(ll_commentBar.getVisibility() == View.VISIBLE)
					tv_commentCount.setText(String.valueOf(commentCount));
				aAdapter.notifyDataSetChanged();
			}
			Toast.makeText(this, delMsg, Toast.LENGTH_SHORT).show();
			break;
		case 8:// open related article
			// Opens the article this one references, using the bean's r-prefixed uid and uuid,
			// with list position 0.
			ArticleBean urlArticle = aAdapter.getArticleBean();
			Intent urlArticleIntent = new Intent(this, ArticleDetailActivity.class);
			urlArticleIntent.putExtra(PAGRAM_AUID, urlArticle.getrUid());
			urlArticleIntent.putExtra(PAGRAM_UUID, urlArticle.getrUuid());
			urlArticleIntent.putExtra(PAGRAM_ITEMPOSITION, 0);
			startActivity(urlArticleIntent);
			break;
		case 9: // url click
			int urlType = bundle.getInt("BUNDLE_KEY_URL_TYPE");
			String topicName = bundle.getString("BUNDLE_KEY_URL_PARAM_TOPIC_NAME");
			// URL types 4 and 7 open a topic, 0 opens a company page, 6 and -1 open two kinds of
			// user page, and any other type opens the content in a web page.
			// FLAG_ACTIVITY_CLEAR_TOP reuses a topic or company page that is already in the task
			// and closes the activities above it.
			switch (urlType) {
			case 4: //open topic activity
			case 7:
				Intent topicIntent = new Intent(this, TopicDetailActivity.class);
				topicIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, topicName);
				topicIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(topicIntent);
				break;
			case 0: //open companyinfo activity
				String stockCode = bundle.getString("BUNDLE_KEY_URL_PARAM_COMPANYCODE");
				String stockName = bundle.getString("BUNDLE_KEY_URL_PARAM_COMPANYNAME");
				
				Intent companyIntent = new Intent(this, CompanyMainActivity.class);
				companyIntent.putExtra("STOCKCODE", stockCode);
				companyIntent.putExtra("TOCKNAME", stockName);
				companyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(companyIntent);
				break;
			case 6:
				long stockGameUid = bundle.getLong("BUNDLE_KEY_URL_PARAM_UID");
				Intent stockGameUserIntent = new Intent(this, StockGameUserInfoActivity.class);
				stockGameUserIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, stockGameUid);
				startActivity(stockGameUserIntent);
				break;
			case -1: //open the user info of an @ mention
				long atUid = bundle.getLong("BUNDLE_KEY_URL_PARAM_UID");
				Intent atIntent = new Intent(this, UserInfoActivity.class);
				atIntent.putExtra("UID", atUid);
				startActivity(atIntent);
				break;
			default:
				String content = bundle.getString("BUNDLE_KEYL_CONTENT");
				Intent urlIntent = new Intent(this, WebPageActivity.class);
				urlIntent.putExtra(WebPageActivity.PAGRAM_URL, content);
				startActivityForResult(urlIntent, requestCode_openWeb);
				break;
			}	
			// Runs for every URL type, including the web page, whose return resets the state again
			// in onActivityResult.
			aAdapter.updateClickState(0);
			break;
		case 10:// get article content handler
			int getContentState = bundle.getInt("STATE");
			String getContentMsg = bundle.getString("MSG");
			// On failure the progress dialog closes here. On success it stays open until message
			// 20.
			if (getContentState != 2) {
				progressDialog.dismiss();
				Toast.makeText(this, getContentMsg, Toast.LENGTH_SHORT).show();
			} else {

				ArticleBean article = (ArticleBean) bundle.getSerializable("GETARTICLECONTENT");
				aAdapter.setArticleBean(article);
				//begin to recive comment list
				@SuppressWarnings("unchecked")
				List<CommentBean> comment = (List<CommentBean>) bundle.getSerializable("BUNDLE_KEY_COMMENTS");
				// The first page goes in at index 0. Later pages are added by case 6: refreshed
				// ones at 0, older ones at the end.
				aAdapter.addCommentData(0, comment);
				
				int commentLimit = bundle.getInt("BUNDLE_KEY_LIMIT");
				// A full page suggests more comments exist. For example, 10 comments with a limit
				// of 10 enables pull-up, while 9 does not.
				if (comment.size() == commentLimit)// have more data
					pv_content.setPullLoadEnabled(true);

				// From here on, exit returns RESULT_OK with the comment count and favorite state.
				resultType = RESULT_TYPE_UPDATE;
				aAdapter.notifyDataSetChanged();
				// Kept so the comment and reply screens can receive the same member list.
				vpMembers = (List<User>) bundle.getSerializable("BUNDLE_KEY_VP_MEMBER");
			}
			break;
		case 20: // article content loaded
			progressDialog.dismiss();
			if(isGoToComment) {
				// Jumps to list row 1 when the caller asked to open at the comments.
				lv_content.setSelection(1);
			}
			break;
		case 11: //action for recommend the article handler
			progressDialog.dismiss();
			int recommentState = bundle.getInt("DOACTIONRESULT");
			// onClick disabled the button before sending, so it is re-enabled below only if the
			// recommend failed.
			if (recommentState == 2) {
				isRecomment = true;
				TextView tv_recommend = (TextView) ll_recomment.findViewById(R.id.tv_recommendText);
				tv_recommend.setText( "已赞");
				Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "点赞失败", Toast.LENGTH_SHORT).show();
			}

			if (!isRecomment)
				ll_recomment.setClickable(true);

			break;
		case 15://comment success and return the data handler
		// Results of the tasks started in onActivityResult: 15 for a repost, 13 for a comment and
		// 14 for a reply.
		case 13:
		case 14:
			progressDialog.dismiss();
			int publishState = bundle.getInt("DOACTIONRESULT");
			if (publishState == 2) {
				
				// A successful repost raises the bean's repost count locally. Comments and replies
				// log an analytics event instead. Every success then refreshes the comments.
				if(15 == msg.what)
					aAdapter.getArticleBean().setBc(aAdapter.getArticleBean().getBc() + 1);
				else 
					MobclickAgent.onEvent(this, "Publish_Article");

				updateArticleComment(0);
				Toast.makeText(this, "发表成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "发表失败", Toast.LENGTH_SHORT).show();
			}

			break;
		case 16://the handler for change the article favorite state
			progressDialog.dismiss();
			String favoriteMsg = bundle.getString("MSG");
			// FAVORITETYPE is the new state sent back by the task, and it replaces the bean's
			// value.
			boolean isFavorite = bundle.getBoolean("FAVORITETYPE");
			aAdapter.getArticleBean().setFavorite(isFavorite);
			aAdapter.notifyDataSetChanged();
			Toast.makeText(this, favoriteMsg, Toast.LENGTH_SHORT).show();
			break;
		case 18: // show refresh comment bar
			ll_commentBar.setVisibility(View.VISIBLE);
			// The count comes from the bean, which cases 6 and 7 keep current.
			tv_commentCount.setText(String.valueOf(aAdapter.getArticleBean().getCc()));
			break;
		case 19: // hide refresh comment bar
			ll_commentBar.setVisibility(View.GONE);
			break;
		case 21: // open companyinfo
			String kLineCode = bundle.getString("BUNDLE_KEY_STOCK_CODE");
			String kLineName = bundle.getString("BUNDLE_KEY_STOCK_NAME");
			// Same target as URL type 0 in case 9, but it also passes the chart type and does not
			// clear the back stack.
			int kLineType = bundle.getInt("BUNDLE_KEY_KLINE_TYPE");
			
			Intent companyIntent = new Intent(this, CompanyMainActivity.class);
			companyIntent.putExtra("STOCKCODE", kLineCode);
			companyIntent.putExtra("TOCKNAME", kLineName);
			companyIntent.putExtra("KLINEMARKTIME", kLineType);
			startActivity(companyIntent);
			break;
		/** setting copy to clipborder **/
		case 53:
			int copyIndex = bundle.getInt("BUNDLE_KEY_ITEMPOSITION");
			// The comment is looked up by the position in the bundle, and its text is trimmed
			// before copying.
			String copyContent = String.valueOf(aAdapter.getCommentData().get(copyIndex).getContent());
			int sdk = Constant.sdkVersion;
			// API level 11 brought android.content.ClipboardManager; older versions only have the
			// deprecated android.text class.
			if(sdk >= 11 ) {
				android.content.ClipboardManager cmb = 
						(android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(copyContent.trim());
			} else {
				android.text.ClipboardManager cmb = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(copyContent.trim());
			}
			Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
			break;
		/** setting copy to clipborder end **/
			
		/**setting report**/
		case 50: {
			String reportCuuid = bundle.getString("BUNDLE_KEY_COMMENTITEMCUUID");
			
			Intent reportIntent = new Intent(this, ReportActivity.class);
			// Report type 2 is for a comment, identified by its cuuid. Article reports use type 1
			// in case 88.
			reportIntent.putExtra(ReportActivity.PAGRAM_TYPE, 2);
			reportIntent.putExtra(ReportActivity.PAGRAM_UUID, reportCuuid);
			startActivity(reportIntent);
			break;
		}
		/**setting report end**/
		case 52: // reply comment
			Intent replyIntent = new Intent(this, PublishActivity.class);
			replyIntent.putExtra("PARAM_ACTIVITY_TITLE", "回复评论");
			// The comment's bundle is passed on. The reply result must bring
			// BUNDLE_KEY_ITEMPOSITION back, because onActivityResult uses it for request code 10.
			replyIntent.putExtras(bundle);
			if(vpMembers != null && !vpMembers.isEmpty())
				replyIntent.putExtra("PARAM_VP_MEMBERS", (Serializable) vpMembers);
						
			startActivityForResult(replyIntent, 10);
			break;
			
		case 25: // delete article result
			// On success exit runs, but if the share panel or menu is still open, that first exit
			// call only closes it.
			progressDialog.hide();
			int articleDelState = bundle.getInt("STATE");
			if(articleDelState == 2) {
				resultType = RESULT_TYPE_DEL_ARTICLE;
				exit();
			} else {
				String articleDelMsg = bundle.getString("MSG");
				Toast.makeText(this, articleDelMsg, Toast.LENGTH_SHORT).show();
			}
			break;
		case 55: // ask before deleting a comment
			// The flag is added to the comment's own bundle, so case 70 also gets the comment's
			// cuuid and position.
			bundle.putString(BUNDLE_KEY_CONFIGURE_FLAG, CONFIGURE_FLAG_COMMENT);
			delConfigureDialog.setMessage("是否删除该评论?");
			delConfigureDialog.setPositiveText("确定");
			delConfigureDialog.setNegetiveText("取消");
			delConfigureDialog.show(bundle);	
			break;
		case ShareView.SHARE: // share the article
			if(aAdapter.getArticleBean() == null) {
				Toast.makeText(this, "无法获取分享内容", Toast.LENGTH_SHORT).show();
				break;
			}
			ArticleBean shareArticle = aAdapter.getArticleBean();
			int shareID = bundle.getInt(ShareView.BUNDLE_KEY_SHAREID);
			// The shared link is built from the intent's auid and uuid, not from the loaded bean.
			String shareUrl = "http://www.stockblog.example/article-info.html?uid=" + auid + "&uuid=" + uuid;
			sharePanel.sharePublish(shareID, getShareTitle(shareArticle), getShareContent(shareArticle),
					getShareImage(shareArticle), shareUrl);
			break;
		case 70: // delete confirmed
			String configureFlag = bundle.getString(BUNDLE_KEY_CONFIGURE_FLAG);
			// A comment deletion sends its position so that case 7 can remove the matching row. An
			// article deletion shows the progress dialog first, and case 25 hides it.
			if(CONFIGURE_FLAG_COMMENT.equals(configureFlag)) {
				String delCuuid = bundle.getString("BUNDLE_KEY_COMMENTITEMCUUID");
				int delPosition = bundle.getInt("BUNDLE_KEY_ITEMPOSITION");
				Map<String, Object> param = new HashMap<String, Object>();
				param.put("UUID", uuid);
				param.put("PAGRAM_CUUID", delCuuid);
				param.put("ItemPOSITION", delPosition);

				ArticleAction delComment = new ArticleAction(
						7, handler);
				newTask(delComment, param);
			} else if(CONFIGURE_FLAG_ARTICLE.equals(configureFlag)){
				progressDialog.show();
				Map<String, Object> delParam = new HashMap<String, Object>();
				delParam.put("UUID", uuid);
				
				ArticleAction delAction = new ArticleAction(
						25, handler);
				newTask(delAction, delParam);
			}
			break;
		
		case 88: // blog menu click
			int menuIndex = bundle.getInt("BUNDLE_KEY_MENU_INDEX");
			// Menu index 0 deletes, 1 toggles favorite and 2 reports. A break inside this switch
			// leaves only the inner switch.
			switch (menuIndex) {
			case 0 : // delete
				if(aAdapter.getArticleBean() == null) {
					Toast.makeText(this, "获取文章失败,请重新加载文章", Toast.LENGTH_SHORT).show();
					break;
				}
				
				bundle.putString(BUNDLE_KEY_CONFIGURE_FLAG, CONFIGURE_FLAG_ARTICLE);
				delConfigureDialog.setMessage("是否删除该博文?");
				delConfigureDialog.setPositiveText("确定");
				delConfigureDialog.setNegetiveText("取消");
				delConfigureDialog.show(bundle);	
				break;
				
			case 1: // favorite
				articleFavorite();
				break;
				
			case 2: // report
				String reportUuid;
				try {
					reportUuid = aAdapter.getArticleBean().getUuid();
				} catch (NullPointerException e) {
					Log.e(TAG, "can not get article uuid");
					Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
					break;
				}
				
				Intent reportIntent = new Intent(this, ReportActivity.class);
				reportIntent.putExtra(ReportActivity.PAGRAM_UUID, reportUuid);
				reportIntent.putExtra(ReportActivity.PAGRAM_TYPE, 1);
				startActivity(reportIntent);
				break;
			}
			break;
		default:
			break;
		}
		
		// Any message other than 1 closes the comment menu, so choosing one of its items also
		// closes it.
		if(commentMenuDialog != null 
				&& msg.what != 1)
			commentMenuDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// navigation componnent
		case R.id.ll_back:
			this.exit();
			break;
		case R.id.ll_menu:
			// The share panel closes first, so only one overlay is open at a time.
			if(sharePanel.isShow())
				sharePanel.dismiss();
			if(blogMenu.isShow)
				blogMenu.dismiss();
			else 
				blogMenu.show();
			break;
		case R.id.iv_favorite:
			articleFavorite();
			break;
		case R.id.ll_brocast:
			// Reposting, commenting and recommending all need a loaded article; onActivityResult
			// also relies on this check.
			if(aAdapter.getArticleBean() == null) {
				Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent broadcastIntent = new Intent(this, PublishActivity.class);
			broadcastIntent.putExtra("PARAM_ALLOW_EMPTY", true);
			broadcastIntent.putExtra("PARAM_ACTIVITY_TITLE", "转发博文");
			try {
				ArticleBean broadcastArticle = aAdapter.getArticleBean();
				// When the article is itself a repost, the editor is prefilled with "//@nick :"
				// and the summary turned into plain text from HTML. If anything fails here, the
				// editor still opens, just without the prefilled text.
				if(broadcastArticle.getrType() != -1) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("//@").append(broadcastArticle.getNick()).append(" :").append(Html.fromHtml(broadcastArticle.getSummary()));
					broadcastIntent.putExtra("TAG", buffer.toString());
				}
			} catch(Exception e) {
				Log.e(TAG, "broadcast error:get article info error");
			}
			
			startActivityForResult(broadcastIntent, 5);
			break;
		case R.id.ll_comment:
			if(aAdapter.getArticleBean() == null) {
				Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent commentIntent = new Intent(this, PublishActivity.class);
			commentIntent.putExtra("PARAM_ACTIVITY_TITLE", "评论");
			if(vpMembers != null && !vpMembers.isEmpty())
				commentIntent.putExtra("PARAM_VP_MEMBERS", (Serializable) vpMembers);
			startActivityForResult(commentIntent, 6);
			break;
		case R.id.ll_recommend:
			if(aAdapter.getArticleBean() == null) {
				Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
				break;
			}
			progressDialog.dismiss();

			// Blocks a second tap until message 11 arrives. Case 11 makes the button clickable
			// again only on failure.
			ll_recomment.setClickable(false);

			Map<String, Object> pagram = new HashMap<String, Object>();
			pagram.put("PUUID", uuid);
			PublishAction recommentAction = new PublishAction(11, handler);
			newTask(recommentAction, pagram);

			break;
		case R.id.ll_share:
			if(blogMenu.isShow)
				blogMenu.dismiss();
			sharePanel.show();
			break;
		case R.id.ll_refreshComment:
			// Goes through the handler as message 3 instead of calling updateArticleComment
			// directly, so the refresh runs on the handler after any messages already queued.
			handler.sendEmptyMessage(3);
			break;
		case R.id.view_mask:
			if(sharePanel.isShow())
				sharePanel.dismiss();
			if(blogMenu.isShow)
				blogMenu.dismiss();
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This is an else-if chain, so at most one of the dialog, the share panel or the menu is
		// dismissed. The three fields are set to null only when none of them is showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		} else if(sharePanel != null && sharePanel.isShow()) {
			sharePanel.dismiss();
		} else if(blogMenu != null && blogMenu.isShow()) {
			blogMenu.dismiss();
		}else {
			progressDialog = null;
			sharePanel = null;
			blogMenu = null;
		}
	}
	
	//article favorite
	public void articleFavorite() {
		boolean isFavorite;
		try {
			isFavorite = aAdapter.getArticleBean().isFavorite();
		} catch (NullPointerException e) {
			Toast.makeText(this, "请重新加载文章", Toast.LENGTH_SHORT).show();
			return;
		}
		
		progressDialog.show();
		Map<String, Object> favorite_pagram = new HashMap<String, Object>();
		favorite_pagram.put("ISFAVORITE", isFavorite);
		favorite_pagram.put("UUID", uuid);
		favorite_pagram.put("ItemPOSITION", articlePosition);

		ArticleAction articleAction = new ArticleAction(
				16, handler);
		newTask(articleAction, favorite_pagram);
	}

	/**
	 * Event type 0 fetches newer comments and 1 fetches older ones. Both send 10 as the limit, the
	 * same limit case 6 compares against. Any other value sends nothing and returns ERROR. For
	 * example, with comment times [500, 300, 100], a refresh sends start 500 and end 0, and a
	 * load-more sends start 0 and end 100.
	 */
	public String updateArticleComment(int eventType) {
		String dealResult = null;
		if (0 <= eventType && eventType <= 1) {

			Map<String, Object> pagram = new HashMap<String, Object>();
			pagram.put("UUID", uuid);
			long eTime;
			long sTime;
			int lastCommentIndex;
			switch (eventType) {
			case 0:// refresh comment
				// Marks the refresh as pending before the request goes out, so pull-up stays
				// blocked and case 6 puts the reply at index 0.
				loadLastCommentComplete = false;
				lastCommentPending = true;
				aAdapter.notifyDataSetChanged();
				
				iv_refreshComment.setVisibility(View.GONE);
				iv_loadingComment.setVisibility(View.VISIBLE);

				// With no comments, -1 is sent as the start time.
				sTime = -1;
				if (!aAdapter.getCommentData().isEmpty())
					sTime = aAdapter.getCommentData().get(0).getTime();
				
				pagram.put("SARTTIME", sTime); 
				pagram.put("ENDTIME", 0);
				break;
			case 1:// load more
				loadMoreCommentComplete = false;

				// With an empty list, a load-more sends -1 and 0, the same values as a refresh on
				// an empty list.
				sTime = -1;
				eTime = 0;
				if (!aAdapter.getCommentData().isEmpty()) {
					lastCommentIndex = aAdapter.getCommentData().size() - 1;
					sTime = 0;
					eTime = aAdapter.getCommentData().get(lastCommentIndex).getTime();
				}
				pagram.put("SARTTIME", sTime); 
				pagram.put("ENDTIME", eTime);
				break;
			}

			pagram.put("PAGRAM_LIMIT", 10);
			ArticleAction getComment = new ArticleAction(
					6, handler);
			newTask(getComment, pagram);
			dealResult = SUCCESS;
		} else {
			dealResult = ERROR;
		}

		return dealResult;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The web page clears the click state only when it returns RESULTCODE_CLOSE. The image
		// viewer always clears it.
		case requestCode_openWeb: //close url page
			if(resultCode == WebPageActivity.RESULTCODE_CLOSE)
				aAdapter.updateClickState(0);
			break;
		case requestCode_openImage:
			aAdapter.updateClickState(0);
			break;
		default:
			// The publishing screens count only when they return RESULT_OK; cancelling sends
			// nothing.
			if(resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case 5: // broadcast
				case 6: // comment
				case 10: // reply
					progressDialog.show();
					Map<String, Object> param = new HashMap<String, Object>();

					String text = data.getStringExtra("BUNDLE_KEY_CONTENT");
					int taskId = -1;

					// The bean is not null here, because onClick checks for the article before it
					// opens the comment or repost screen.
					ArticleBean article = aAdapter.getArticleBean();
					switch (requestCode) {
					case 5:
						taskId = 15;
						
						param.put("CONTENT", text);
						param.put("AUID", article.getUid());
						param.put("PUUID", article.getUuid());
						if(article.getrType() != -1)
							param.put("REUUID", article.getrUuid());
						break;

					case 6:
						taskId = 13;
						
						param.put("PUUID", article.getUuid());
						param.put("CONTENT", text);
						// If the screen returned no publisher uid, StockApplication.uid is used.
						param.put("PAGRAM_UID", data.getLongExtra("BUNDLE_KEY_PUBLISH_UID", StockApplication.uid ) );
						break;

					case 10:
						taskId = 14;
						
						int commentPosition = data.getExtras().getInt( "BUNDLE_KEY_ITEMPOSITION");
						param.put("CONTENT", text);
						param.put("PUUID", article.getUuid());
						// Which comment gets the reply is found through the position the reply
						// screen returned.
						param.put("CUUID", aAdapter.getCommentData().get(commentPosition).getCuuid());
						param.put("PAGRAM_UID", data.getLongExtra("BUNDLE_KEY_PUBLISH_UID", StockApplication.uid ) );
						break;
					}

					if (!TextUtils.isEmpty(publishTag)) {
						param.put("TAGS", publishTag);
					}

					param.put("PAGRAM_ISCHANCE", isChance);
					// taskId picks which handler case, 13, 14 or 15, will get the result.
					PublishAction publishAction = new PublishAction(taskId, handler);
					newTask(publishAction, param);

					break;
				}
			}
		}
	}
	
	@Override
	public void exit() {
		if(sharePanel.isShow())
			sharePanel.dismiss();
		else if(blogMenu.isShow)
			blogMenu.dismiss();
		else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(BUNDLE_KEY_RESULT_TYPE, resultType);
			resultIntent.putExtra(BUNDLE_KEY_ARTICLE_POSITION, articlePosition);
			
			// -1 equals Activity.RESULT_OK and 0 equals RESULT_CANCELED, so the result is
			// cancelled only when the article never loaded.
			int resultCode = -1;
			switch (resultType) {
			case RESULT_TYPE_DEL_ARTICLE:
				resultCode = -1;
				break;
			case RESULT_TYPE_UPDATE:
				resultCode = -1;
				ArticleBean article = aAdapter.getArticleBean();
				// Only an updated article brings back its comment count and favorite state. A
				// deleted one brings back just the result type and position.
				resultIntent.putExtra(BUNDLE_KEY_COMMENT_COUNT, article.getCc());
				resultIntent.putExtra(BUNDLE_KEY_IS_FAVORITE, article.isFavorite());
				break;
			default:
				resultCode = 0;
			}
			setResult(resultCode, resultIntent);
			super.exit();
		} 
	}
	
	/**
	 * The title of a repost with no title of its own falls back to the referenced article's title.
	 * The result can still be null or empty.
	 */
	public String getShareTitle(ArticleBean article) {
		String title = article.getTitle();
		if(title == null || "".equals(title)) {
			if(article.getrType() != -1) {
				title = article.getrTitle();
			}
		}
		return title;
	}

	public String getShareContent(ArticleBean article) {
		// The share text is the summary followed by a fixed suffix and Constant.appName.
		String context = article.getSummary() + " 分享自"
				+ Constant.appName;

		return context;
	}
	
	public String getShareImage(ArticleBean article) {
		// Same fallback as the title: the referenced article's image is used when this article has
		// none and is a repost.
		String url = article.getUimg();
		if(url == null || "".equals(url)) {
			if(article.getrType() != -1) {
				url = article.getrUimg();
			}
		}
		
		return url;
	}

	@Override
	public String getTag() {
		return TAG;
	}

}

/*
 * Backs an article detail list: row 0 shows the article header and its HTML body in a WebView, row
 * 1 is a separator with the comment count and a refresh control, and later rows hold the comments
 * or a single no-comment row. setArticleBean rewrites the HTML and clears the load flag, so at
 * first the list has one row; when the WebView's onPageFinished fires, the flag is set and the
 * separator and comment rows appear. View clicks, links in the HTML, images hit by a tap inside
 * the page and K-line events are each packed into a Bundle and sent to the handler given to the
 * constructor. clickState is shared by the touch listener, the WebViewClient and the JavaScript
 * bridge; once a link or image click sets it, further ones are ignored until updateClickState
 * resets it.
 */
package com.lorleren.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.CommentBean;
import com.lorleren.mystock.ArticleDetailActivity;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.Constant;
import com.lorleren.tools.MessageTools;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.TimeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleAdapter extends BaseAdapter implements View.OnClickListener, View.OnTouchListener {

	private String TAG = "ArticleAdapter";
	/**
	 * Used both as the name the JavaScript bridge is registered under and as the window property
	 * the injected tap script calls, so the two must stay the same.
	 */
	private String jsFunctionName = "imageOnClickListener";
	private LayoutInflater mInflater;
	private Handler handler;
	private Context mContext;
	private List<CommentBean> commentData;
	private ArticleBean articleBean;
	/**
	 * False from setArticleBean until the WebView reports the page finished; while false, getCount
	 * exposes only the header row.
	 */
	private boolean loadArticleContentComplete;

	private static final int ViewType_articleInfo = 0;
	private static final int ViewType_articleSeparator = 1;
	private static final int ViewType_Comment = 2;

	/**
	 * Message codes placed in the messages sent to the handler; the receiver switches on them.
	 */
	public static final int ARTICLECOMMENTITEMCLICK = 1;
	public static final int ARTICLEFAVORITECLICK = 2;
	public static final int ARTICLECOMMENTREFRESH = 3;
	public static final int ARTICLECONTENTIMAGECLICk = 4;
	public static final int USERCLICk = 5;
	public static final int SUBARTICLECLICK = 8;
	public static final int CLICK_URL = 9;
	public static final int SHOWCOMMENTTOPBAR = 18;
	public static final int HIDDENCOMMENTTOPBAR = 19;
	public static final int ON_PAGE_FINISH = 20;
	public static final int CLICK_KLINE = 21;

	/**
	 * Values of clickState: NONE accepts new taps and links, the other two record which kind of
	 * click is waiting to be handled.
	 */
	public static final int CLICKSTATE_NONE = 0;
	public static final int CLICKSTATE_CLICKIMAGE = 1;
	public static final int CLICKSTATE_CLICKURL = 2;

	/**
	 * Keys for the Bundles attached to the handler messages; the receiver must read them with
	 * these same constants.
	 */
	public static final String BUNDLE_KEY_COMMENTITEMPUUID = "BUNDLE_KEY_COMMENTITEMPUUID";
	public static final String BUNDLE_KEY_COMMENTITEMCUUID = "BUNDLE_KEY_COMMENTITEMCUUID";
	public static final String BUNDLE_KEY_COMMENTITEMISFAVORITE = "BUNDLE_KEY_COMMENTITEMISFAVORITE";
	public static final String BUNDLE_KEY_ARTICLELOADING_SUCCESS = "BUNDEL_KEY_LOADING_SUCCESS";
	public static final String BUNDLE_KEY_COMMENT_UID = "BUNDLE_KEY_COMMENT_UID";
	public static final String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static final String BUNDLE_KEY_UID = "BUNDLE_KEY_UID";
	public static final String BUNDLE_KEY_URL_TYPE = "BUNDLE_KEY_URL_TYPE";
	public static final String BUNDLE_KEY_URL_CONTENT = "BUNDLE_KEYL_CONTENT";
	public static final String BUNDLE_KEY_URL_PARAM_UID = "BUNDLE_KEY_URL_PARAM_UID";
	public static final String BUNDLE_KEY_URL_PARAM_COMPANYCODE = "BUNDLE_KEY_URL_PARAM_COMPANYCODE";
	public static final String BUNDLE_KEY_URL_PARAM_COMPANYNAME = "BUNDLE_KEY_URL_PARAM_COMPANYNAME";
	public static final String BUNDLE_KEY_URL_PARAM_TOPIC_NAME = "BUNDLE_KEY_URL_PARAM_TOPIC_NAME";
	public static final String BUNDLE_KEY_URL_PARAM_TYPE = "BUNDLE_KEY_URL_PARAM_TYPE";
	public static final String BUNDLE_KEY_IMAGESRC = "IMAGESRC";
	public static final String BUNDLE_KEY_STOCK_CODE = "BUNDLE_KEY_STOCK_CODE";
	public static final String BUNDLE_KEY_STOCK_NAME = "BUNDLE_KEY_STOCK_NAME";
	public static final String BUNDLE_KEY_KLINE_TYPE = "BUNDLE_KEY_KLINE_TYPE";

	private JsInterface jsInterface;

	private WebViewClient webViewClient;

	/**
	 * Set to a non-NONE value by a link or image click and only reset through updateClickState.
	 */
	private int clickState;
	/**
	 * Finger position at ACTION_DOWN in density-independent units, compared with the ACTION_UP
	 * position in onTouch.
	 */
	float x;
	float y;

	private AnimationDrawable commentRefreshDrawable;
	private ViewTreeObserver.OnPreDrawListener commentRefreshListener;
	private KLineListener kLineListener;
	private ListView lv_content;
	private Activity activity;

	public ArticleAdapter(Activity context, Handler handler, ListView lv_content) {
		this.handler = handler;
		this.activity = context;
		this.lv_content = lv_content;
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		commentData = new ArrayList<CommentBean>();
		// One client and one bridge are shared by every header WebView the adapter inflates, and
		// both post to the same handler.
		webViewClient = new URLClient(this.handler);
		jsInterface = new JsInterface(this.handler);
		clickState = 0;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getCount() {
		// Row count: 0 without an article, 1 while the HTML loads, then header plus separator plus
		// either every comment or one no-comment row; for example 5 comments give 7 rows and none
		// give 3.
		int count;
		if (null == articleBean) {
			count = 0;
		} else {
			count = 1;
			if (loadArticleContentComplete) {
				count++;
				if (!commentData.isEmpty()) {
					count = commentData.size() + 2;
				} else {
					count++;
				}
			}
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		Object item;

		// Positions 0 and 1 map to the article; with no comments, position 2 is the no-comment row
		// and also maps to the article.
		if (position < 2 || commentData.isEmpty()) {
			item = articleBean;
		} else {
			item = commentData.get(position - 2);
		}

		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int type;
		if (0 == position) {
			type = ViewType_articleInfo;
		} else if (1 == position) {
			type = ViewType_articleSeparator;
		} else {
			type = ViewType_Comment;
		}

		return type;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder vh;

		// A recycled convertView already has its ViewHolder as a tag; reuse works because the list
		// only passes views of the same item view type.
		if (null == convertView) {
			vh = new ViewHolder();

			switch (getItemViewType(position)) {
			case ViewType_articleInfo:

				view = mInflater.inflate(R.layout.article_item, null);
				vh.ll_articleInfo = (LinearLayout) view.findViewById(R.id.ll_articleInfo);
				vh.iv_authPic = (ImageView) view.findViewById(R.id.iv_userPic);
				vh.tv_authNick = (TextView) view.findViewById(R.id.tv_authNick);
				vh.tv_articleTime = (TextView) view.findViewById(R.id.tv_articleTime);
				vh.iv_favorite = (ImageView) view.findViewById(R.id.iv_favorite);
				vh.ll_favorite = (LinearLayout) view.findViewById(R.id.ll_favorite);
				vh.tv_articleTitle = (XRTextView) view.findViewById(R.id.tv_articleTitle);
				vh.wv_articleContent = (WebView) view.findViewById(R.id.wv_articleContent);
				// JavaScript must be on for the injected tap script and the bridge, and
				// SINGLE_COLUMN fits the HTML to the screen width.
				WebSettings webSettings = vh.wv_articleContent.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				vh.wv_articleContent.addJavascriptInterface(jsInterface, jsFunctionName);
				vh.wv_articleContent.setOnTouchListener(this);
				vh.wv_articleContent.setWebViewClient(webViewClient);

				vh.ll_reArticleLayout = (LinearLayout) view.findViewById(R.id.ll_reArticleLayout);
				vh.tv_reArticleNick = (TextView) view.findViewById(R.id.tv_reArticleNick);
				vh.ll_reArticleTip = (LinearLayout) view.findViewById(R.id.ll_reArticleTip);

				vh.ll_reArticleNormalLayout = (LinearLayout) view.findViewById(R.id.ll_reArticleNormalLayout);
				vh.tv_reArticleContent = (XRTextView) view.findViewById(R.id.tv_reArticleContent);
				vh.iv_reArticleContentImage = (ImageView) view.findViewById(R.id.iv_reArticleContentImage);
				vh.tv_reArticleShowMore = (TextView) view.findViewById(R.id.tv_reArticleShowMore);

				vh.ll_reArticleURLLayout = (LinearLayout) view.findViewById(R.id.ll_reArticleURLLayout);
				vh.ll_reArticleURLImage = (LinearLayout) view.findViewById(R.id.ll_reArticleURLImage);
				vh.iv_reArticleURLImage = (ImageView) view.findViewById(R.id.iv_reArticleURLImage);
				vh.iv_reArticleURLLogo = (ImageView) view.findViewById(R.id.iv_reArticleURLLogo);
				vh.tv_reArticleURLTitle = (TextView) view.findViewById(R.id.tv_reArticleURLTitle);
				vh.tv_reArticleURLSummary = (TextView) view.findViewById(R.id.tv_reArticleURLSummary);

				vh.kv_chanceKLine = (KLineLayout) view.findViewById(R.id.kv_chanceKLine);
				// One KLineListener is shared by every inflated header row.
				if (null == kLineListener) {
					kLineListener = new KLineListener();
				}
				vh.kv_chanceKLine.setOnClickListener(kLineListener);
				vh.kv_chanceKLine.setOnChangeListener(kLineListener);

				vh.ll_reArticleLayout.setOnClickListener(this);
				vh.iv_reArticleContentImage.setOnClickListener(this);
				vh.tv_reArticleContent.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
				break;

			case ViewType_articleSeparator:
				view = mInflater.inflate(R.layout.article_separator, null);
				vh.tv_commentCount = (TextView) view.findViewById(R.id.tv_commentCount);
				vh.ll_refreshComment = (LinearLayout) view.findViewById(R.id.ll_refreshComment);
				vh.iv_refreshComment = (ImageView) view.findViewById(R.id.iv_refreshComment);
				vh.iv_refreshLoading = (ImageView) view.findViewById(R.id.iv_refreshLoading);
				// The spinner's AnimationDrawable is started from a pre-draw listener, so it runs
				// on each draw pass of the view tree; returning true lets the draw go ahead.
				commentRefreshDrawable = (AnimationDrawable) vh.iv_refreshLoading.getDrawable();
				commentRefreshListener = new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						commentRefreshDrawable.start();
						return true;
					}
				};
				vh.iv_refreshLoading.getViewTreeObserver().addOnPreDrawListener(commentRefreshListener);
				vh.ll_refreshComment.setOnClickListener(this);
				break;

			case ViewType_Comment:
				view = mInflater.inflate(R.layout.article_comment_item, null);
				vh.ll_commentDetail = (ViewGroup) view.findViewById(R.id.ll_commentDetail);
				vh.iv_commentUserPic = (ImageView) view.findViewById(R.id.iv_userPic);
				vh.tv_commentNick = (TextView) view.findViewById(R.id.tv_nick);
				vh.tv_commentTime = (TextView) view.findViewById(R.id.tv_time);
				vh.tv_commentContent = (XRTextView) view.findViewById(R.id.tv_commentContent);
				vh.iv_commentBottomGap = (ImageView) view.findViewById(R.id.iv_commentBottomGap);
				vh.tv_noCommentTip = (TextView) view.findViewById(R.id.tv_noCommentTip);
				vh.tv_commentNick.setOnClickListener(this);
				vh.tv_commentContent.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
				vh.tv_commentContent.setOnClickListener(this);
				break;
			}

			view.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		switch (getItemViewType(position)) {
		case ViewType_articleInfo:
			if (null == articleBean) {
				break;
			}
			// First bind after setArticleBean: only the HTML is loaded and the rest of the header
			// is left as inflated. onPageFinished later flips the flag and rebinds.
			if (!loadArticleContentComplete) {
				vh.wv_articleContent.loadDataWithBaseURL(null, articleBean.getContent(), "text/html", "utf-8", null);
				break;
			}
			vh.ll_articleInfo.setVisibility(View.VISIBLE);
			vh.tv_authNick.setText(articleBean.getNick());
			vh.tv_authNick.setOnClickListener(this);
			// The uid tag is read back in onClick to say which user was tapped.
			vh.tv_authNick.setTag(R.id.itemValue, articleBean.getUid());
			vh.tv_articleTime.setText(TimeUtils.getInstance().dateFormat(articleBean.getTime()));
			if (articleBean.isFavorite()) {
				vh.iv_favorite.setImageResource(R.drawable.ic_favorite_highlighted);
			} else {
				vh.iv_favorite.setImageResource(R.drawable.ic_favorite);
			}
			vh.ll_favorite.setOnClickListener(this);

			getBitmapFromCache(vh.iv_authPic, articleBean.getFaceUrl(), Constant.ImageType.USERPIC);
			vh.iv_authPic.setTag(R.id.itemValue, articleBean.getUid());
			vh.iv_authPic.setOnClickListener(this);

			// The title line is shown only when the article type is 2.
			if (articleBean.getType() == 2) {
				vh.tv_articleTitle.setXRText(articleBean.getTitle());
				vh.tv_articleTitle.setVisibility(View.VISIBLE);
			} else {
				vh.tv_articleTitle.setVisibility(View.GONE);
			}

			// The repost block is filled only when rType is not -1 and the row view is visible;
			// types 3, 2, 0 and 1 each pick a different layout.
			if (articleBean.getrType() != -1 && view.getVisibility() == View.VISIBLE) {
				vh.ll_reArticleLayout.setVisibility(View.VISIBLE);
				switch (articleBean.getrType()) {
				// Type 3 hides the nick, tip and URL card and shows a fixed text in the normal
				// layout.
				case 3:
					vh.tv_reArticleNick.setVisibility(View.GONE);
					vh.ll_reArticleTip.setVisibility(View.GONE);
					vh.ll_reArticleURLLayout.setVisibility(View.GONE);
					vh.ll_reArticleNormalLayout.setVisibility(View.VISIBLE);

					vh.iv_reArticleContentImage.setVisibility(View.GONE);
					vh.tv_reArticleShowMore.setVisibility(View.GONE);
					vh.tv_reArticleContent.setXRText("原帖已被删除");
					break;
				// Type 2 shows a link card; with no image URL the logo is shown in place of the
				// image.
				case 2:
					vh.tv_reArticleNick.setText(articleBean.getrNick());
					vh.tv_reArticleNick.setVisibility(View.VISIBLE);
					vh.ll_reArticleTip.setVisibility(View.VISIBLE);
					vh.ll_reArticleNormalLayout.setVisibility(View.GONE);
					vh.ll_reArticleURLLayout.setVisibility(View.VISIBLE);
					if (TextUtils.isEmpty(articleBean.getrUimg())) {
						vh.ll_reArticleURLImage.setVisibility(View.GONE);
						vh.iv_reArticleURLLogo.setVisibility(View.VISIBLE);
					} else {
						vh.ll_reArticleURLImage.setVisibility(View.VISIBLE);
						vh.iv_reArticleURLLogo.setVisibility(View.GONE);
						getBitmapFromCache(vh.iv_reArticleURLImage, articleBean.getrUimg(), Constant.ImageType.rURLPIC);
					}
					vh.tv_reArticleURLTitle.setText(Html.fromHtml(articleBean.getrTitle()));
					vh.tv_reArticleURLSummary.setText(Html.fromHtml(articleBean.getrSummary()));
					vh.ll_reArticleURLLayout.setOnClickListener(this);
					break;
				// Types 0 and 1 show the nick, the summary and an optional image; only type 1 also
				// shows the show-more label.
				case 0:
				case 1:
					vh.tv_reArticleNick.setText(articleBean.getrNick());
					vh.tv_reArticleNick.setVisibility(View.VISIBLE);
					vh.ll_reArticleTip.setVisibility(View.GONE);
					vh.ll_reArticleNormalLayout.setVisibility(View.VISIBLE);
					vh.tv_reArticleContent.setXRText(articleBean.getrSummary());

					if (TextUtils.isEmpty(articleBean.getrUimg())) {
						vh.iv_reArticleContentImage.setVisibility(View.GONE);
					} else {
						vh.iv_reArticleContentImage.setVisibility(View.VISIBLE);
						getBitmapFromCache(vh.iv_reArticleContentImage, articleBean.getrUimg(), Constant.ImageType.rCONTENTPIC);
					}
					if (articleBean.getrType() == 1) {
						vh.tv_reArticleShowMore.setVisibility(View.VISIBLE);
					} else {
						vh.tv_reArticleShowMore.setVisibility(View.GONE);
					}
					vh.ll_reArticleURLLayout.setVisibility(View.GONE);
					break;
				}
			}
			// Only chance type 2 shows the K-line, bound to the article's stock code and its
			// stored K-line type.
			if (articleBean.getChanceType() == 2) {
				vh.kv_chanceKLine.setVisibility(View.VISIBLE);
				vh.kv_chanceKLine.changeCompanyCode(articleBean.getStockCode(), articleBean.getKlinetype());
			}
			break;

		case ViewType_articleSeparator:
			// The spinner or the refresh button is chosen by a static flag on
			// ArticleDetailActivity, and the refresh row is clickable only when loading is done.
			vh.tv_commentCount.setText(String.valueOf(articleBean.getCc()));
			if (ArticleDetailActivity.loadLastCommentComplete) {
				vh.iv_refreshLoading.setVisibility(View.GONE);
				vh.iv_refreshComment.setVisibility(View.VISIBLE);
				vh.ll_refreshComment.setClickable(true);
			} else {
				vh.iv_refreshLoading.setVisibility(View.VISIBLE);
				vh.iv_refreshComment.setVisibility(View.GONE);
				vh.ll_refreshComment.setClickable(false);
			}
			break;

		case ViewType_Comment:
			// With no comments this row becomes the no-comment tip, so the layout must keep both
			// parts.
			if (null == commentData || commentData.isEmpty()) {
				vh.tv_noCommentTip.setVisibility(View.VISIBLE);
				vh.ll_commentDetail.setVisibility(View.GONE);
				vh.iv_commentBottomGap.setVisibility(View.VISIBLE);
			} else {
				// Comment rows start at list position 2, so position 2 maps to commentData index
				// 0.
				int itemPosition = position - 2;

				CommentBean c = commentData.get(itemPosition);
				vh.tv_commentNick.setText(c.getNick());
				vh.tv_commentNick.setTag(R.id.itemValue, c.getUid());
				getBitmapFromCache(vh.iv_commentUserPic, c.getFaceUrl(), Constant.ImageType.USERPIC);
				vh.iv_commentUserPic.setTag(R.id.itemPositionTag, itemPosition);
				vh.iv_commentUserPic.setTag(R.id.itemValue, c.getUid());
				vh.iv_commentUserPic.setOnClickListener(this);
				vh.tv_commentTime.setText(c.getP2n());

				// Comments not yet formatted are run through formatContent with the activity on
				// each bind.
				if (c.isFormatContent()) {
					vh.tv_commentContent.setXRText(c.getContent());
				} else {
					vh.tv_commentContent.setXRText(c.formatContent(activity));
				}
				// The bottom gap is shown only under the last comment.
				if (itemPosition == commentData.size() - 1) {
					vh.iv_commentBottomGap.setVisibility(View.VISIBLE);
				} else {
					vh.iv_commentBottomGap.setVisibility(View.GONE);
				}

				vh.tv_noCommentTip.setVisibility(View.GONE);
				vh.ll_commentDetail.setVisibility(View.VISIBLE);
				// The list position, not the comment index, is stored; onClick subtracts 2 again.
				vh.ll_commentDetail.setTag(R.id.itemPositionTag, position);
				vh.ll_commentDetail.setOnClickListener(this);
			}
			break;
		}

		return view;
	}

	/**
	 * time格式的转换
	 */
	public String dealTime(String time, String now) {
		// Both arguments are millisecond timestamps in decimal strings; they are cut to whole
		// seconds before being compared.
		long lnow = Long.parseLong(now) / 1000;
		long ldate = Long.parseLong(time) / 1000;
		String s;

		// Under a minute gives the seconds count with a suffix, under an hour the whole minutes;
		// for example a gap of 90,000 ms is 90 seconds and yields 1 with the minutes suffix.
		if ((lnow - ldate) < 60) {
			s = lnow - ldate + "秒前";
		} else if ((lnow - ldate) < 3600) {
			s = (lnow - ldate) / 60 + "分钟前";
		} else {
			// Older times are printed as month and day plus hour and zero-padded minute; MONTH
			// counts from 0, hence the +1, so March 7 at 9:05 gives 3, 7 and 9:05.
			Calendar cal = Calendar.getInstance();
			Date date = new Date(Long.parseLong(time));
			cal.setTime(date);

			s = cal.get(Calendar.MONTH) + 1 + "月" + cal.get(Calendar.DATE) + "日    " + cal.get(Calendar.HOUR_OF_DAY)
					+ ":" + String.format("%02d", cal.get(Calendar.MINUTE));

		}
		return s;
	}

	public ArticleBean getArticleBean() {
		return articleBean;
	}

	public void setArticleBean(ArticleBean article) {
		// Rewrites the article in place before storing it: the title is HTML-decoded to plain
		// text, images get a width cap, bracket tags become emotion images, and the summary is
		// decoded for repost types 0 and 1.
		String content = article.getContent();
		if (!TextUtils.isEmpty(article.getTitle())) {
			String title = article.getTitle();
			article.setTitle(String.valueOf(Html.fromHtml(title)));
		}

		// Matches each img tag that has a quoted src; the [^>]+ after img ensures at least one
		// character follows the tag name.
		Pattern imagePattern = Pattern
				.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
		Matcher imageMatcher = imagePattern.matcher(content);

		while (imageMatcher.find()) {
			StringBuffer buf = new StringBuffer(imageMatcher.group());
			// The insert point is just past "img" and the character after it; for "<img
			// src='a.png'>" indexOf gives 1, so the style goes in at 5, right before src.
			int styleIndex = imageMatcher.group().indexOf("img") + 4;
			buf.insert(styleIndex, "style=\"max-width:100%;\" ");
			// String.replace changes every identical tag at once; the matcher keeps scanning the
			// earlier string, so later matches are still found.
			content = content.replace(imageMatcher.group(), buf.toString());
		}

		StockApplication application = (StockApplication) activity.getApplicationContext();
		// A bracketed run of non-space characters, such as a tag in square brackets, is looked up
		// in the application's emotion table.
		Pattern emotionPattern = Pattern.compile("\\[(\\S+?)\\]");
		Matcher emotionMathcer = emotionPattern.matcher(content);
		while (emotionMathcer.find()) {
			String src = application.getEmotionSrcByTag(emotionMathcer.group());
			// Unknown tags return an empty source and are left as written; known ones become a
			// 22px image loaded from the app's drawable resources.
			if (!TextUtils.isEmpty(src)) {
				content = content.replace(
						emotionMathcer.group(),
						"<img src=file:///android_res/drawable/" + src + ".png width='22px' height='22px' />");
			}
		}

		article.setContent(content);

		int rType = article.getrType();
		if (rType == 0 || rType == 1) {
			String rSummary = String.valueOf(Html.fromHtml(article.getrSummary()));
			article.setrSummary(rSummary);
		}
		articleBean = article;
		// Clearing the flag makes getCount drop back to one row and getView reload the HTML for
		// the new article.
		loadArticleContentComplete = false;
	}

	public List<CommentBean> getCommentData() {
		return commentData;
	}

	public void addCommentData(int position, List<CommentBean> commentData) {
		// Null or empty lists are ignored. The adapter is not notified here, so the list only
		// shows the new comments after notifyDataSetChanged.
		if (!(null == commentData || commentData.isEmpty())) {
			this.commentData.addAll(position, commentData);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_commentDetail:
			// The tag holds the list position set in getView; minus 2 gives the index into
			// commentData.
			int positionInCommentData = (Integer) v.getTag(R.id.itemPositionTag) - 2;
			CommentBean commentBean = commentData.get(positionInCommentData);
			Bundle commentBundle = new Bundle();
			commentBundle.putString(BUNDLE_KEY_COMMENTITEMPUUID, articleBean.getUuid());
			commentBundle.putString(BUNDLE_KEY_COMMENTITEMCUUID, commentBean.getCuuid());
			commentBundle.putLong(BUNDLE_KEY_COMMENT_UID, commentBean.getUid());
			commentBundle.putInt(BUNDLE_KEY_ITEMPOSITION, positionInCommentData);
			MessageTools.getInstance().sendMessage(handler, commentBundle, ARTICLECOMMENTITEMCLICK);
			break;

		case R.id.ll_favorite:
			// The favorite control stays disabled until setFavorite re-enables it once the toggle
			// result comes back.
			v.setClickable(false);
			Bundle bundle = new Bundle();
			bundle.putBoolean(BUNDLE_KEY_COMMENTITEMISFAVORITE, articleBean.isFavorite());
			bundle.putLong(BUNDLE_KEY_UID, articleBean.getUid());
			bundle.putString(BUNDLE_KEY_COMMENTITEMPUUID, articleBean.getUuid());
			MessageTools.getInstance().sendMessage(handler, bundle, ARTICLEFAVORITECLICK);
			break;

		case R.id.ll_refreshComment:
			handler.sendEmptyMessage(ARTICLECOMMENTREFRESH);
			break;

		case R.id.iv_reArticleContentImage:
			Bundle rUimgBundle = new Bundle();
			rUimgBundle.putString(BUNDLE_KEY_IMAGESRC, articleBean.getrUimg());
			MessageTools.getInstance().sendMessage(handler, rUimgBundle, ARTICLECONTENTIMAGECLICk);
			break;

		case R.id.iv_userPic:
		case R.id.tv_authNick:
		case R.id.tv_nick:
			// Header and comment user views share this case; only views whose uid tag was set in
			// getView send a message.
			if (null != v.getTag(R.id.itemValue)) {
				long uid = (Long) v.getTag(R.id.itemValue);
				Bundle userPicBundle = new Bundle();
				userPicBundle.putLong(BUNDLE_KEY_UID, uid);
				MessageTools.getInstance().sendMessage(handler, userPicBundle, USERCLICk);
			}
			break;

		case R.id.ll_reArticleLayout:
		case R.id.ll_reArticleURLLayout:
			handler.sendEmptyMessage(SUBARTICLECLICK);
			break;
		}
	}

	public void setFavorite(boolean isf) {
		if (null != articleBean) {
			articleBean.setFavorite(isf);
			// Finds the first ll_favorite under the ListView, which is the header row's favorite
			// control when that row is on screen; if it is scrolled away, nothing is re-enabled.
			View favoriteView = lv_content.findViewById(R.id.ll_favorite);
			if (null != favoriteView) {
				favoriteView.setClickable(true);
			}
		}
	}

	public void getBitmapFromCache(ImageView iv, String url, Constant.ImageType type) {
		// The placeholder is also used as the error image. For content and link images an empty
		// URL hides the view and skips loading, while user pictures always go through Picasso.
		int placeHolderResId = -1;
		switch (type) {
		case USERPIC:
			placeHolderResId = R.drawable.ic_noface;
			break;

		case CONTENTPIC:
		case rCONTENTPIC:
		case URLPIC:
		case rURLPIC:
			if (TextUtils.isEmpty(url)) {
				iv.setVisibility(View.GONE);
				return;
			} else {
				iv.setVisibility(View.VISIBLE);
			}
			placeHolderResId = R.drawable.ic_nosources;
			break;
		}

		Picasso.with(mContext).load(url).placeholder(placeHolderResId).error(placeHolderResId).into(iv);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Taps are ignored while a link or image click is pending. Returning false always lets the
		// WebView handle the touch as usual.
		if (clickState == CLICKSTATE_NONE) {
			DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
			// Dividing by density turns screen pixels into density-independent units, which are
			// the coordinates passed to the page script.
			float currentX = event.getX() / displayMetrics.density;
			float currentY = event.getY() / displayMetrics.density;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x = currentX;
				y = currentY;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				float dx = Math.abs(currentX - x);
				float dy = Math.abs(currentY - y);
				// a tap that barely moved counts as a click on the content
				if (dx < 10.0 / displayMetrics.density && dy < 10.0 / displayMetrics.density) {
					WebView webView = (WebView) v;
					clickImage(webView, currentX, currentY);
				}
			}
		}
		return false;
	}

	/**
	 * Injects a script that finds the element under the tap and, if it has a src, calls the
	 * bridge's onClick with it; JsInterface then sets clickState and posts the image message.
	 */
	private void clickImage(WebView view, float currentX, float currentY) {
		Log.e(TAG, "load image Click js");
		String clickImageUrl = "javascript:(function(){var  obj=document.elementFromPoint(" + currentX
				+ ","
				+ currentY
				+ ");"
				+ "if(obj.src!=null){ "
				+ "window."
				+ jsFunctionName
				+ ".onClick(obj.src);}"
				+ "})()";
		view.loadUrl(clickImageUrl);
	}

	private class URLClient extends WebViewClient {

		private Handler handler;

		public URLClient(Handler handler) {
			this.handler = handler;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Empty URLs get the default handling; any other URL is stopped and handled by the
			// app, so the WebView never navigates away.
			if (TextUtils.isEmpty(url)) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			view.stopLoading();
			// Only the first link click while idle is reported; clickState then blocks more until
			// updateClickState resets it.
			if (clickState == CLICKSTATE_NONE) {
				clickState = CLICKSTATE_CLICKURL;
				// -1000 stays as the type when there is no ut parameter or it is not a number.
				int type = -1000;
				Bundle bundle = new Bundle();
				int paramStartIndex = url.indexOf("?");
				// A '?' as the last character is skipped, since splitting would then give no
				// second part to index.
				if (paramStartIndex > -1 && paramStartIndex != url.length() - 1) {
					String PARAM_UT = "ut=";
					String PARAM_STOCKCODE = "companycode=";
					String PARAM_STOCKNAME = "companyname=";
					String PARAM_TOPICNAME = "t=";
					String PARAM_OUID = "ouid=";
					String PARAM_UID = "uid=";
					// Parameters are matched by prefix in a fixed order; for example
					// "x?ut=3&companycode=600000" yields type 3 and the code 600000. Both ouid and
					// uid fill the same key, so whichever comes later wins.
					String[] params = url.split("\\?")[1].split("\\&");
					for (String param : params) {
						if (param.indexOf(PARAM_UT) == 0) {
							try {
								type = Integer.parseInt(param.substring(PARAM_UT.length()));
							} catch (NumberFormatException e) {
								Log.e(TAG, "invalid type param");
							}
						} else if (param.indexOf(PARAM_STOCKCODE) == 0) {
							bundle.putString(BUNDLE_KEY_URL_PARAM_COMPANYCODE,
									param.substring(PARAM_STOCKCODE.length()));
						} else if (param.indexOf(PARAM_STOCKNAME) == 0) {
							String companyName = param.substring(PARAM_STOCKNAME.length());
							// Company and topic names are passed through StringUtil.unescape
							// before being stored.
							companyName = StringUtil.getInstance().unescape(companyName);
							bundle.putString(BUNDLE_KEY_URL_PARAM_COMPANYNAME, companyName);
						} else if (param.indexOf(PARAM_TOPICNAME) == 0) {
							String topicName = param.substring(PARAM_TOPICNAME.length());
							topicName = StringUtil.getInstance().unescape(topicName);
							bundle.putString(BUNDLE_KEY_URL_PARAM_TOPIC_NAME, topicName);
						} else if (param.indexOf(PARAM_OUID) == 0) {
							try {
								bundle.putLong(BUNDLE_KEY_URL_PARAM_UID,
										Long.parseLong(param.substring(PARAM_OUID.length())));
							} catch (NumberFormatException e) {
								Log.e(TAG, "invalid uid param");
							}
						} else if (param.indexOf(PARAM_UID) == 0) {
							try {
								bundle.putLong(BUNDLE_KEY_URL_PARAM_UID,
										Long.parseLong(param.substring(PARAM_UID.length())));
							} catch (NumberFormatException e) {
								Log.e(TAG, "invalid uid param");
							}
						}
					}
				}
				bundle.putInt(BUNDLE_KEY_URL_TYPE, type);
				bundle.putString(BUNDLE_KEY_URL_CONTENT, url);
				MessageTools.getInstance().sendMessage(handler, bundle, CLICK_URL);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Page load ends the loading phase: getCount grows and the list rebinds, so the header
			// fields and comment rows are drawn now.
			loadArticleContentComplete = true;
			notifyDataSetChanged();
			handler.sendEmptyMessage(ON_PAGE_FINISH);
		}
	}

	class JsInterface {
		private Handler handler;

		public JsInterface(Handler handler) {
			this.handler = handler;
		}

		/**
		 * Called from the page script on a binder thread, not the main thread, so it only sets the
		 * state and posts to the handler.
		 */
		@JavascriptInterface
		public void onClick(String url) {
			Log.e(TAG, "Click Image");
			clickState = CLICKSTATE_CLICKIMAGE;
			Bundle bundle = new Bundle();
			bundle.putString(BUNDLE_KEY_IMAGESRC, url);
			MessageTools.getInstance().sendMessage(handler, bundle, ARTICLECONTENTIMAGECLICk);
		}
	}

	/**
	 * Holds the views of whichever of the three row layouts was inflated; fields for the other
	 * layouts stay null.
	 */
	private class ViewHolder {
		LinearLayout ll_articleInfo;
		ImageView iv_authPic;
		TextView tv_authNick;
		TextView tv_articleTime;
		ImageView iv_favorite;
		LinearLayout ll_favorite;
		XRTextView tv_articleTitle;
		WebView wv_articleContent;

		KLineLayout kv_chanceKLine;

		LinearLayout ll_reArticleLayout;
		TextView tv_reArticleNick;
		LinearLayout ll_reArticleTip;
		LinearLayout ll_reArticleNormalLayout;
		XRTextView tv_reArticleContent;
		ImageView iv_reArticleContentImage;
		TextView tv_reArticleShowMore;

		LinearLayout ll_reArticleURLLayout;
		LinearLayout ll_reArticleURLImage;
		ImageView iv_reArticleURLImage;
		ImageView iv_reArticleURLLogo;
		TextView tv_reArticleURLTitle;
		TextView tv_reArticleURLSummary;

		TextView tv_commentCount;
		LinearLayout ll_refreshComment;
		ImageView iv_refreshComment;
		ImageView iv_refreshLoading;

		ViewGroup ll_commentDetail;
		ImageView iv_commentUserPic;
		TextView tv_commentNick;
		TextView tv_commentTime;
		XRTextView tv_commentContent;
		ImageView iv_commentBottomGap;
		TextView tv_noCommentTip;
	}

	/**
	 * Forwards K-line clicks with the article's stock code, name and chosen type, and stores type
	 * changes on the article so later binds reuse them.
	 */
	private class KLineListener implements KLineLayout.onClickListener, KLineLayout.onChangeListener {

		@Override
		public void clickKLine(View v, int type) {
			Bundle bundle = new Bundle();
			bundle.putString(BUNDLE_KEY_STOCK_CODE, articleBean.getStockCode());
			bundle.putString(BUNDLE_KEY_STOCK_NAME, articleBean.getStockName());
			bundle.putInt(BUNDLE_KEY_KLINE_TYPE, type);
			MessageTools.getInstance().sendMessage(handler, bundle, CLICK_KLINE);
		}

		@Override
		public void changeKLineType(View v, int type) {
			articleBean.setKlinetype(type);
		}

	}

	/**
	 * The only way to return clickState to NONE once a link or image click has set it.
	 */
	public void updateClickState(int clickState) {
		this.clickState = clickState;
	}
}

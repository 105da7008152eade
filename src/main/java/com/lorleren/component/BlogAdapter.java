/*
 * Feeds a ListView with article rows built from ArticleBean data, reusing each inflated row
 * through a view holder and filling it according to the article type, any referenced article and
 * any chart attached to it. Each row's clickable views share one click handler. That handler works
 * out the action from the view id and the row index or user id stored in the view's tags, then
 * posts a Bundle with one of the CLICK_ codes to the supplied Handler. A slide-out tool bar is
 * tracked through toolsBarIndex, which is opened and closed by setToolsBarVisibility and closed
 * again when the list starts scrolling. New pages of data are merged in at either end by
 * addArticle.
 */
package com.lorleren.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.bean.ArticleBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;
import com.lorleren.tools.MessageTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BlogAdapter extends BaseAdapter implements View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Owned by the adapter: the constructor copies into a new list, and addArticle and the chart
	 * listener change it in place.
	 */
	protected List<ArticleBean> articleList;
	protected Context mContext;
	public LayoutInflater mInflater;
	/**
	 * Receives every click message this adapter posts through MessageTools.
	 */
	protected Handler handler;
	/**
	 * Used only to find the on-screen row views when the tool bar is shown or hidden.
	 */
	protected ListView lv_articleList;
	/**
	 * Data index of the row whose tool bar is open, or -1 when none is open.
	 */
	public int toolsBarIndex;
	private boolean hasTopGap;
	/**
	 * A single instance serves the chart of every row and finds its row through the chart view's
	 * position tag.
	 */
	private KLineListener kLineListener;
	
	/**
	 * Message codes posted to the handler; the receiver uses them to tell actions apart.
	 */
	public static final int CLICK_ARTICLEITEM = 120;// 点击文章条目
	public static final int CLICK_ARTICLEUSER = 121;// 点击文章头像或文章用户
	public static final int CLICK_ARTICLEIMAGE = 122;// 点击文章图片
	public static final int CLICK_SUBARTICLEITEM = 123;// 点击文章评论
	public static final int CLICK_COMMNET = 124;// 点击文章评论
	public static final int CLICK_RECOMMEND = 125;// 点击文章推荐
	public static final int CLICK_TOOL_FAVORITE = 126;// 点击工具栏收藏
	public static final int CLICK_TOOL_BROADCAST = 127;// 点击工具栏广播
	public static final int CLICK_TOOL_SHARE = 128;// 点击工具栏分享
	public static final int CLICK_FOCUS_TOPIC = 129;// 聚焦选择主题
	public static final int CLICK_K_LINE = 130;// 点击关注K线
	
	/**
	 * Bundle keys that go with the messages above; ISFAVORITE maps to a string that differs from
	 * its field name, so receivers must read it through the constant.
	 */
	public static String BUNDLE_KEY_ARTICLE_UID = "BUNDLE_KEY_ARTICLE_UID";
	public static String BUNDLE_KEY_ARTICLE_UUID = "BUNDLE_KEY_ARTICLE_UUID";
	public static String BUNDLE_KEY_ARTICLE_POSITION = "BUNDLE_KEY_ARTICLE_POSITION";
	public static String BUNDLE_KEY_ARTICLE_RUUID = "BUNDLE_KEY_ARTICLE_RUUID";
	public static String BUNDLE_KEY_ARTICLE_ISFAVORITE = "BUNDLE_KEY_ISFAVORITE";
	public static String BUNDLE_KEY_IMAGE_SRC = "BUNDLE_KEY_IMAGE_SRC";
	public static String BUNDLE_KEY_GOTOCOMMENT = "BUNDLE_KEY_GOTOCOMMENT";
	public static String BUNDLE_KEY_STOCK_CODE = "BUNDLE_KEY_STOCK_CODE";
	public static String BUNDLE_KEY_STOCK_NAME = "BUNDLE_KEY_STOCK_NAME";
	public static String BUNDLE_KEY_CHANCE_TIME = "BUNDLE_KEY_CHANCE_TIME";
	
	
	public BlogAdapter(Context mContext, Handler handler, 
			ListView lv_articleList, List<ArticleBean> initData, boolean hasTopGap) {
		// Any non-empty initData is copied into a fresh list, so later changes to the caller's
		// list do not reach the adapter.
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.kLineListener = new KLineListener();
		
		this.mContext = mContext;
		this.handler = handler;
		this.lv_articleList = lv_articleList;
		this.hasTopGap = hasTopGap;
		// Starts with no tool bar open.
		toolsBarIndex = -1;
		articleList = new ArrayList<ArticleBean>();
		if (initData != null && !initData.isEmpty()) {
			articleList.addAll(initData);
		}
	} 

	public int getCount() {
		return articleList.size();
	}

	public Object getItem(int position) {
		// Returns null for a position past the end instead of throwing.
		return position < articleList.size() ? articleList.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * position和文章数据集合的位置转化（由于存在空条目）
	 */
	public int position2ArticleIndex(int position) {
		// The mapping is currently the identity, so row position and data index are the same
		// number.
		return position;
	}

	/**
	 * Inflates and wires a row only when no recycled view is given; a recycled row gets its holder
	 * back from the tag. In both cases every data-dependent view is then rebound, because a
	 * recycled row still shows the previous article.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleViewHolder vh = null;
		if (convertView == null) {
			vh = new ArticleViewHolder();
			convertView = mInflater.inflate(R.layout.commentitem, null);
			vh.tv_topGap = (TextView) convertView.findViewById(R.id.tv_topGap);
			vh.tv_emptyTip = (TextView) convertView
					.findViewById(R.id.tv_emptyTip);
			// 个人头像个体
			vh.ll_articleItem = (LinearLayout) convertView
					.findViewById(R.id.ll_articleItem);
			vh.iv_articleUserPic = (ImageView) convertView
					.findViewById(R.id.iv_userPic);
			vh.tv_articleNick = (TextView) convertView
					.findViewById(R.id.tv_nick);

			// 推荐评论条目
			vh.ll_recommend = (LinearLayout) convertView
					.findViewById(R.id.ll_recommend);
			vh.tv_recommendCount = (TextView) convertView
					.findViewById(R.id.tv_recommendCount);

			// 普通评论条目
			vh.ll_normalArticle = (LinearLayout) convertView
					.findViewById(R.id.ll_normalArticle);
			vh.ll_summary = (LinearLayout) convertView
					.findViewById(R.id.ll_summary);
			vh.tv_summary = (XRTextView) convertView
					.findViewById(R.id.tv_summary);
			vh.iv_articleImage = (ImageView) convertView
					.findViewById(R.id.iv_articleImage);

			// 文章评论条目
			vh.ll_titleArticle = (LinearLayout) convertView
					.findViewById(R.id.ll_titleArticle);
			vh.tv_titleArticle_title = (TextView) convertView
					.findViewById(R.id.tv_titleArticle_title);
			vh.tv_titleArticle_summary = (XRTextView) convertView
					.findViewById(R.id.tv_titleArticle_summary);
			vh.iv_titleArticle_image = (ImageView) convertView
					.findViewById(R.id.iv_titleArticle_image);
			
			// 机会的K线图
			vh.ll_kLine = (RelativeLayout) convertView.findViewById(R.id.ll_chanceKLine);
			vh.kv_kLine = (KLineLayout) convertView.findViewById(R.id.kv_chanceKLine);
	
			// 引用文章的条目
			vh.ll_subArticle = (LinearLayout) convertView
					.findViewById(R.id.ll_subArticle);
			vh.tv_subArticle_nick = (TextView) convertView
					.findViewById(R.id.tv_subArticleNick);

			vh.ll_subArticle_normalContent = (LinearLayout) convertView
					.findViewById(R.id.ll_subNormalContent);
			vh.ll_subArticle_summary = (LinearLayout) convertView
					.findViewById(R.id.ll_subArticle_summary);
			vh.tv_subArticle_summary = (XRTextView) convertView
					.findViewById(R.id.tv_subArticle_summary);
			vh.iv_subArticle_image = (ImageView) convertView
					.findViewById(R.id.iv_subArticle_image);
			vh.ll_subArticle_titleArticle = (LinearLayout) convertView
					.findViewById(R.id.ll_subTitleArticle);
			vh.tv_subArticle_titleArticle_title = (TextView) convertView
					.findViewById(R.id.tv_subTilteArticle_title);
			vh.tv_subArticle_titleArticle_summary = (XRTextView) convertView
					.findViewById(R.id.tv_subTitleArtilce_summary);
			vh.iv_subArticle_titleArticle_image = (ImageView) convertView
					.findViewById(R.id.iv_subTitleArticle_image);
			// 工具条
			vh.ll_tool = (LinearLayout) convertView.findViewById(R.id.ll_tool);
			vh.tv_tool_favorite = (TextView) convertView
					.findViewById(R.id.tv_tool_favorite);
			vh.ll_tool_brocast = (LinearLayout) convertView
					.findViewById(R.id.ll_tool_brocast);
			vh.ll_tool_comment = (LinearLayout) convertView
					.findViewById(R.id.ll_tool_comment);
			vh.ll_tool_share = (LinearLayout) convertView
					.findViewById(R.id.ll_tool_share);

			// 评论和转发条目
			vh.ll_comment = (LinearLayout) convertView
					.findViewById(R.id.ll_comment);
			vh.tv_commentCount = (TextView) convertView
					.findViewById(R.id.tv_commentCount);
			vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			vh.ll_toolsBar = (LinearLayout) convertView
					.findViewById(R.id.ll_toolsBar);
			vh.tv_articleGap = (TextView) convertView
					.findViewById(R.id.tv_articleGap);

			// Lets links inside the summary text receive taps; set once, when the row is inflated.
			vh.tv_summary.setMovementMethod(XRTextView.LocalLinkMovementMethod
					.getInstance());
			vh.tv_subArticle_summary
					.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());

			// The adapter itself listens on every clickable child, and onClick tells them apart by
			// view id. Per-row data reaches it only through the tags set further down.
			vh.iv_articleUserPic.setOnClickListener(this);
			vh.tv_articleNick.setOnClickListener(this);
			vh.ll_summary.setOnClickListener(this);
			vh.iv_articleImage.setOnClickListener(this);
			vh.ll_recommend.setOnClickListener(this);
			vh.ll_titleArticle.setOnClickListener(this);
			vh.tv_subArticle_nick.setOnClickListener(this);
			vh.iv_subArticle_image.setOnClickListener(this);
			vh.ll_subArticle_summary.setOnClickListener(this);
			vh.ll_subArticle_titleArticle.setOnClickListener(this);
			vh.ll_comment.setOnClickListener(this);
			vh.ll_tool.setOnClickListener(this);
			vh.tv_tool_favorite.setOnClickListener(this);
			vh.ll_tool_brocast.setOnClickListener(this);
			vh.ll_tool_comment.setOnClickListener(this);
			vh.ll_tool_share.setOnClickListener(this);
			vh.kv_kLine.setOnChangeListener(this.kLineListener);
			vh.kv_kLine.setOnClickListener(this.kLineListener);
			
			// Stores the holder so later calls to getView can skip the findViewById lookups.
			convertView.setTag(vh);
		}else {
			vh = (ArticleViewHolder) convertView.getTag();
		}

		if (articleList.isEmpty()) {
			// 显示空条目，隐藏数据条目
			vh.tv_emptyTip.setVisibility(View.VISIBLE);
			vh.ll_articleItem.setVisibility(View.GONE);
			vh.tv_articleGap.setVisibility(View.GONE);
		}else {
			int index = position2ArticleIndex(position);
			// Only the first article gets the top gap, and only when the adapter was built with
			// hasTopGap.
			if (index == 0 && hasTopGap) {
				vh.tv_topGap.setVisibility(View.VISIBLE);
			}else {
				vh.tv_topGap.setVisibility(View.GONE);
			}
			
			vh.tv_emptyTip.setVisibility(View.GONE);
			vh.ll_articleItem.setVisibility(View.VISIBLE);
			vh.tv_articleGap.setVisibility(View.VISIBLE);
			
			ArticleBean article = articleList.get(index);
			
			// 设置用户头像和昵称和推荐数
			getBitmapFromCache(vh.iv_articleUserPic, article.getFaceUrl(), Constant.ImageType.USERPIC);
			vh.tv_articleNick.setText(article.getNick());
			vh.tv_recommendCount.setText(article.getStrRc());
			
			// 设置文章内容
			switch (article.getType()) {
				// Types 0 and 1 use the plain summary-and-image layout, and type 2 uses the layout
				// with a title. Any other type leaves both layouts as they were.
				case 0:// 评论
				case 1:// 引用
					vh.ll_normalArticle.setVisibility(View.VISIBLE);
					vh.ll_titleArticle.setVisibility(View.GONE);
					
					// 普通转发
					vh.tv_summary.setXRText(article.getSummary());
					vh.ll_titleArticle.setVisibility(View.GONE);
					// An empty image URL makes getBitmapFromCache hide the image view. The URL is
					// kept as a tag only when present, for the image-click message.
					getBitmapFromCache(vh.iv_articleImage, article.getUimg(), Constant.ImageType.CONTENTPIC);
					if (!TextUtils.isEmpty(article.getUimg())) {
						vh.iv_articleImage.setTag(R.id.itemValue, article.getUimg());
					}
					// The position tag lets onClick find the article behind a tapped summary.
					vh.ll_summary.setTag(R.id.itemPositionTag, index);
					
					break;
				case 2:// 文章
					vh.ll_normalArticle.setVisibility(View.GONE);
					vh.ll_titleArticle.setVisibility(View.VISIBLE);
					
					// 文章转发
					vh.tv_titleArticle_title.setText(article.getTitle());
					getBitmapFromCache(vh.iv_titleArticle_image, article.getUimg(), Constant.ImageType.CONTENTPIC);
					vh.tv_titleArticle_summary.setXRText(article.getSummary());
					break;
				default:
					break;
			}
			
			// 机会K线图
			if (article.getChanceType() == 2) {
				// Only chance type 2 shows the chart. It loads the stored stock code and chart
				// type, marks the article time, and tags the row index for KLineListener.
				vh.ll_kLine.setVisibility(View.VISIBLE);
				vh.kv_kLine.changeCompanyCode(article.getStockCode(), article.getKlinetype());
				vh.kv_kLine.setMarkPointTime(article.getTime());
				vh.kv_kLine.setTag(R.id.itemPositionTag, index);
			}else {
				vh.ll_kLine.setVisibility(View.GONE);
			}
			
			// 设置引用文章的操作
			if (article.getrType() > -1) {
				// A referenced-article type of -1 or below means there is no referenced item, so
				// the whole block is hidden.
				vh.ll_subArticle.setVisibility(View.VISIBLE);
				vh.tv_subArticle_nick.setVisibility(View.VISIBLE);
				vh.tv_subArticle_nick.setText(article.getrNick());
				vh.tv_subArticle_nick.setTag(R.id.itemValue, article.getrUid());
				// Types 0, 1 and 3 show the plain referenced content. Type 3 hides the nickname
				// and shows a fixed deleted-post notice in place of the summary. Type 2 shows the
				// titled layout and makes the nickname visible again, since a recycled type 3 row
				// may have hidden it.
				switch (article.getrType()) {
					case 0:// 评论
					case 1:// 引用
					case 3:// 原帖已删除
						vh.ll_subArticle_normalContent.setVisibility(View.VISIBLE);
						vh.ll_subArticle_titleArticle.setVisibility(View.GONE);
						if (article.getrType() == 3) {
							vh.tv_subArticle_nick.setVisibility(View.GONE);
							vh.tv_subArticle_summary.setXRText("原帖已删除");
						}else {
							vh.tv_subArticle_summary.setXRText(article.getrSummary());
						}
						getBitmapFromCache(vh.iv_subArticle_image, article.getrUimg(), Constant.ImageType.rCONTENTPIC);
						if (!TextUtils.isEmpty(article.getrUimg())) {
							vh.iv_subArticle_image.setTag(R.id.itemValue, article.getrUimg());
						}
						// onClick reads this index and then takes the referenced uuid and uid from
						// the article.
						vh.ll_subArticle_summary.setTag(R.id.itemPositionTag,
								index);
						break;
					case 2:// 引用文章
						vh.ll_subArticle_normalContent.setVisibility(View.GONE);
						vh.tv_subArticle_nick.setVisibility(View.VISIBLE);
						vh.ll_subArticle_titleArticle.setVisibility(View.VISIBLE);
						vh.tv_subArticle_titleArticle_title.setText(article.getrTitle());
						vh.tv_subArticle_titleArticle_summary.setXRText(article.getrSummary());
						getBitmapFromCache(vh.iv_subArticle_titleArticle_image, article.getrUimg(), Constant.ImageType.rCONTENTPIC);
						vh.ll_subArticle_titleArticle.setTag(R.id.itemPositionTag,
								index);
						break;
					default:
						break;
				}
			}else {
				vh.ll_subArticle.setVisibility(View.GONE);
			}

			// 设置评论数和转发数
			vh.tv_commentCount.setText(String.valueOf(article.getCc()));
			// The comment count shown here decides in onClick whether tapping the comment area
			// opens comment entry or the article.
			vh.tv_time.setText(article.getP2n());

			// 设置tag
			vh.ll_articleItem.setTag(R.id.itemPositionTag, index);
			// The avatar and nickname carry the user id directly, while the other views carry the
			// data index into articleList.
			vh.iv_articleUserPic.setTag(R.id.itemValue, article.getUid());
			vh.tv_articleNick.setTag(R.id.itemValue, article.getUid());
			vh.ll_recommend.setTag(R.id.itemPositionTag, index);
			vh.tv_summary.setTag(R.id.itemPositionTag, index);
			vh.ll_titleArticle.setTag(R.id.itemPositionTag, index);
			vh.ll_comment.setTag(R.id.itemPositionTag, index);
			// Uses the row position rather than the index; the two are equal while
			// position2ArticleIndex is the identity, and setToolsBarVisibility converts it to a
			// child view.
			vh.ll_tool.setTag(R.id.itemPositionTag, position);
			vh.tv_tool_favorite.setTag(R.id.itemPositionTag, index);
			vh.ll_tool_brocast.setTag(R.id.itemPositionTag, index);
			vh.ll_tool_comment.setTag(R.id.itemPositionTag, index);
			vh.ll_tool_share.setTag(R.id.itemPositionTag, index);
		}

		return convertView;
	}

	/**
	 * Dispatches on the clicked view's id and reads the tags that getView set, so every tag a case
	 * casts must be set for that view in getView.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_userPic:
			case R.id.tv_nick:
			case R.id.tv_subArticleNick:{
				// The user id is taken from the avatar, the nickname or the referenced article's
				// nickname tag.
				long userUid = (Long) v.getTag(R.id.itemValue);
				Bundle articleBundle = new Bundle();
				articleBundle.putLong(BUNDLE_KEY_ARTICLE_UID, userUid);
				MessageTools.getInstance().sendMessage(handler, articleBundle,
						CLICK_ARTICLEUSER);
			}
				break;
			case R.id.ll_summary:
			case R.id.ll_titleArticle:
			case R.id.ll_subArticle_summary:
			case R.id.ll_subTitleArticle:
				// All four content areas send CLICK_ARTICLEITEM. The ids of the main article are
				// used for the first two, and the ids of the referenced one for the referenced
				// summary and titled block.
				int articlePosition = (Integer) v.getTag(R.id.itemPositionTag);
				Bundle articleBundle = new Bundle();
				articleBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION,
						articlePosition);
				String uuid = null;
				long uid;
				if(v.getId() == R.id.ll_summary || v.getId() ==  R.id.ll_titleArticle) {
					uuid = articleList.get(articlePosition).getUuid();
					uid = articleList.get(articlePosition).getUid();
				}else {
					uuid = articleList.get(articlePosition).getrUuid();
					uid = articleList.get(articlePosition).getrUid();
				}
				articleBundle.putString(BUNDLE_KEY_ARTICLE_UUID, uuid);
				articleBundle.putLong(BUNDLE_KEY_ARTICLE_UID, uid);
				MessageTools.getInstance().sendMessage(handler, articleBundle,
						CLICK_ARTICLEITEM);
				break;
			case R.id.iv_articleImage:
			case R.id.iv_subArticle_image:{
				// Sends nothing when the image has no stored URL, or when its string is empty.
				if(v.getTag(R.id.itemValue) != null) {
					String imageSrc = String.valueOf(v.getTag(R.id.itemValue));
					if (!TextUtils.isEmpty(imageSrc)) {
						Bundle bundle = new Bundle();
						bundle.putString(BUNDLE_KEY_IMAGE_SRC, imageSrc);
						MessageTools.getInstance().sendMessage(handler,
								bundle, CLICK_ARTICLEIMAGE);
					}
				}
			}
				break;
			case R.id.ll_comment:{
				// With zero comments this opens comment entry directly (CLICK_COMMNET). Otherwise
				// it sends CLICK_ARTICLEITEM with GOTOCOMMENT set, so the receiver can open the
				// article at its comments.
				Integer commentIndex = (Integer) v.getTag(R.id.itemPositionTag);
				Bundle commentBundle = new Bundle();
				commentBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION,
						commentIndex);
				ArticleBean commentBean = articleList.get(commentIndex);
				if(commentBean.getCc() == 0) {// 直接跳转到评论录入界面
					MessageTools.getInstance().sendMessage(handler, commentBundle,
							CLICK_COMMNET);
				}else {// 跳到文章详情
					commentBundle.putLong(BUNDLE_KEY_ARTICLE_UID, commentBean.getUid());
					commentBundle.putString(BUNDLE_KEY_ARTICLE_UUID, commentBean.getUuid());
					commentBundle.putBoolean(BUNDLE_KEY_GOTOCOMMENT, true);
					MessageTools.getInstance().sendMessage(handler, commentBundle,
							CLICK_ARTICLEITEM);
				}
				
			}
				break;
			case R.id.ll_recommend:{
				// Sends the article uuid and index as a recommendation action.
				int recommendIndex = (Integer) v.getTag(R.id.itemPositionTag);
				Bundle recommendBundle = new Bundle();
				recommendBundle.putString(BUNDLE_KEY_ARTICLE_UUID, 
						articleList.get(recommendIndex).getUuid());
				recommendBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION,
						recommendIndex);
				MessageTools.getInstance().sendMessage(handler, recommendBundle,
						CLICK_RECOMMEND);
			}
				break;
			case R.id.ll_tool:{
				// 显示工具条
				Integer toolPosition = (Integer) v.getTag(R.id.itemPositionTag);
				// Toggles the tapped row's tool bar, and also closes any other bar that is open.
				setToolsBarVisibility(toolPosition, true);
				break;
			}
			case R.id.tv_tool_favorite:{
				// Sends the current favourite state so the receiver can toggle it.
				Integer favoriteIndex = (Integer) v.getTag(R.id.itemPositionTag);
				Bundle favoriteBundle = new Bundle();
				favoriteBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION, favoriteIndex);
				favoriteBundle.putString(BUNDLE_KEY_ARTICLE_UUID, articleList.get(favoriteIndex).getUuid());
				favoriteBundle.putBoolean(BUNDLE_KEY_ARTICLE_ISFAVORITE, articleList.get(favoriteIndex).isFavorite());
				MessageTools.getInstance().sendMessage(handler, favoriteBundle, CLICK_TOOL_FAVORITE);
				// Each tool-bar action closes the open bar afterwards. Since that bar is visible,
				// the toggle in setToolsBarVisibility hides it and resets toolsBarIndex.
				setToolsBarVisibility(toolsBarIndex, false);
			}
				break;
			case R.id.ll_tool_brocast:{
				Integer broadcastIndex = (Integer) v
						.getTag(R.id.itemPositionTag);
				Bundle broadcastBundle = new Bundle();
				broadcastBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION,
						broadcastIndex);
				MessageTools.getInstance().sendMessage(handler, broadcastBundle,
						CLICK_TOOL_BROADCAST);
				setToolsBarVisibility(toolsBarIndex, false);
			}
				break;
			case R.id.ll_tool_comment:
				Integer toolCommentPosition = (Integer) v.getTag(R.id.itemPositionTag);
				Bundle toolCommentBundle = new Bundle();
				toolCommentBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION,
						toolCommentPosition);
				MessageTools.getInstance().sendMessage(handler, toolCommentBundle,
						CLICK_COMMNET);
				setToolsBarVisibility(toolsBarIndex, false);
				break;
			case R.id.ll_tool_share:{
				Integer shareIndex = (Integer) v
						.getTag(R.id.itemPositionTag);
				Bundle shareBundle = new Bundle();
				shareBundle.putInt(BUNDLE_KEY_ARTICLE_POSITION, shareIndex);
				MessageTools.getInstance().sendMessage(handler, shareBundle,
						CLICK_TOOL_SHARE);
				setToolsBarVisibility(toolsBarIndex, false);
			}
				break;
		}
		// Every clicked view is left clickable after handling.
		v.setClickable(true);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Closes an open tool bar, without animation, as soon as the list starts moving. The bar's
		// row may scroll away and be recycled for other data.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && toolsBarIndex != -1) {
			setToolsBarVisibility(toolsBarIndex, false);
		}
	}

	/**
	 * Only scroll state changes matter here; scroll positions are ignored.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 通过Picasso加载图片，url为空时隐藏图片或显示默认头像
	 */
	public void getBitmapFromCache(final ImageView iv, String url, Constant.ImageType type) {
		// Content images of any kind use the no-sources placeholder, and user pictures use the
		// no-face image for both the placeholder and the error case.
		int holderResId = -1;
		switch (type) {
			case CONTENTPIC:
			case rCONTENTPIC:
			case URLPIC:
			case rURLPIC:{
				// A content image with no URL is hidden instead of loaded. It is made visible
				// again once a later bind has a URL.
				if(TextUtils.isEmpty(url)) {
					iv.setVisibility(View.GONE);
					return;
				}
				iv.setVisibility(View.VISIBLE);
				holderResId = R.drawable.ic_nosources;
			}
				break;
			case USERPIC:
			case rUSERPIC:{
				if(TextUtils.isEmpty(url)) {
					// Cancelling first keeps an earlier request on a recycled view from replacing
					// the default face after it is set.
					Picasso.with(mContext).cancelRequest(iv);
					iv.setImageResource(R.drawable.ic_noface);
					return;
				}
				holderResId = R.drawable.ic_noface;
			}
				break;
		}
		// Picasso loads asynchronously into the view, showing the placeholder until the load
		// finishes and the same drawable if it fails.
		Picasso.with(mContext).load(url)
				.placeholder(holderResId).error(holderResId).into(iv);
	}
	
	/**
	 * 给adapter加上数据
	 * 
	 * @param fType
	 *            0:向前 1:向后
	 * @param articleList
	 */
	public void addArticle(int fType, List<ArticleBean> articleList) {
		// Changes the caller's list in place, first by filtering and then by trimming one
		// overlapping item, before adding it. The method does not notify the ListView, so callers
		// must call notifyDataSetChanged afterwards.
		if (articleList != null && !articleList.isEmpty()) {
			for (int i = 0; i < articleList.size(); i++) {
				ArticleBean article = articleList.get(i);
				// Drops items with no uuid, a uid of 0, or an empty nick or summary.
				if (TextUtils.isEmpty(article.getUuid()) || article.getUid() == 0 
						|| TextUtils.isEmpty(article.getNick()) 
						|| TextUtils.isEmpty(article.getSummary())) {
					articleList.remove(article);
					// Steps back after a removal so the item that moved into slot i is checked
					// too. For example, removing slot 1 of [A,B,C] puts C at 1, and i-- makes the
					// loop check it.
					i--;
				}
			}
			
			// Only a single overlap at the join is removed. For example, with local [A,B] and a
			// prepended page [X,A], the incoming A is dropped and the result is [X,A,B].
			if (fType == 0) {// 向前，新数据在前面
				if (!this.articleList.isEmpty() && !articleList.isEmpty()) {// 本地有数据
					{
						// Assumes the local first item has a uuid; items arriving through
						// addArticle always do, because of the filter above.
						String localUuid = this.articleList.get(0).getUuid();
						String dataUuid = articleList.get(articleList.size() - 1)
								.getUuid();
						if (localUuid.equals(dataUuid)) {
							articleList.remove(articleList.size() - 1);
						}
					}
				}
				this.articleList.addAll(0, articleList);
			} else {// 向后，新数据在后面
				// For an append, the incoming first item is compared with the local last one.
				// Local [A,B] plus [B,C] gives [A,B,C].
				if (!this.articleList.isEmpty() && !articleList.isEmpty()) {
					{
						String localUuid = this.articleList.get(
								this.articleList.size() - 1).getUuid();
						String dataUuid = articleList.get(0).getUuid();
						if (localUuid.equals(dataUuid)) {
							articleList.remove(0);
						}
					}
				}
				this.articleList.addAll(this.articleList.size(), articleList);
			}
		}
		
	}
	
	
	/**
	 * @param selectedIndex 工具条的索引，永远都是相对于数据集合
	 * @param hasAnimation 隐藏时是否播放动画
	 */
	public void setToolsBarVisibility(int selectedIndex,
			boolean hasAnimation) {
		if(selectedIndex != -1) {
			// Turns a data index into a child of the ListView by subtracting the first visible
			// position. For example, index 7 with first visible 5 gives child 2. Off-screen rows
			// return null, and nothing changes.
			ViewGroup listItem = (ViewGroup) lv_articleList.getChildAt(selectedIndex - 
					lv_articleList.getFirstVisiblePosition());
			if(listItem != null) {
				View toolsBar = listItem.findViewById(R.id.ll_toolsBar);
				// The call toggles: a hidden bar is shown, and a visible one is hidden.
				boolean showToolBar = toolsBar.getVisibility() == View.VISIBLE? false : true;
	
				if (showToolBar) {
					// Closes the previously open bar only while its index is not above the first
					// visible position; a row scrolled off the top is skipped.
					if (toolsBarIndex != -1) {
						// 隐藏之前显示的工具条
						if(toolsBarIndex - lv_articleList.getFirstVisiblePosition() >= 0) {
							ViewGroup preListItem = (ViewGroup) lv_articleList
									.getChildAt(toolsBarIndex - lv_articleList
											.getFirstVisiblePosition());
							View preToolsBar = preListItem
									.findViewById(R.id.ll_toolsBar);
							preToolsBar.setVisibility(View.GONE);
						}
					}
					// 当前条目显示工具条
					toolsBar.setVisibility(View.VISIBLE);
					toolsBar.setAnimation(AnimationUtils.loadAnimation(
							mContext, R.anim.topic_detail_toolbar_push_in));
					// Records which row now has the open bar, for the scroll listener and the tool
					// actions.
					toolsBarIndex = selectedIndex;
				} else {
					// 取消显示工具条
					if(hasAnimation) {
						// The push-out animation plays only when hasAnimation is true.
						toolsBar.setVisibility(View.GONE);
						toolsBar.setAnimation(AnimationUtils.loadAnimation(
								mContext, R.anim.topic_detail_toolbar_push_out));
					}else {
						toolsBar.setVisibility(View.GONE);
					}
					// Resets to -1 so scrolling does not try to close a bar that is already
					// closed.
					toolsBarIndex = -1;
				}
			}
		}
	}

	public List<ArticleBean> getArticleList() {
		// Returns the adapter's own list, so changes made through it affect what the rows show.
		return articleList;
	}

	/**
	 * Handles the charts of all rows and finds the article through the row index tag set in
	 * getView; it does nothing when that tag is missing.
	 */
	private class KLineListener implements KLineLayout.onChangeListener, KLineLayout.onClickListener{

		@Override
		public void clickKLine(View view, int type) {
			// Posts the stock code, name and chance time so the receiver can open the full chart.
			if(view.getTag(R.id.itemPositionTag) != null) {
				int index = (Integer) view.getTag(R.id.itemPositionTag);
				ArticleBean article = articleList.get(index);
				Bundle bundle = new Bundle();
				bundle.putString(BUNDLE_KEY_STOCK_CODE, article.getStockCode());
				bundle.putString(BUNDLE_KEY_STOCK_NAME, article.getStockName());
				bundle.putLong(BUNDLE_KEY_CHANCE_TIME, article.getTime());
				MessageTools.getInstance().sendMessage(handler, bundle, CLICK_K_LINE);
			}
		}

		@Override
		public void changeKLineType(View view, int type) {
			if(view.getTag(R.id.itemPositionTag) != null) {
				int index = (Integer) view.getTag(R.id.itemPositionTag);
				// Stores the chosen chart type on the article, so the next bind of this row calls
				// changeCompanyCode with the same type.
				articleList.get(index).setKlinetype(type);
			}
		}
		
	}

}

/*
 * Binds a list of ChanceBean records to the rows of a ListView. Each row is inflated once, its
 * child views are cached in a ViewHolder, and they are refilled for each position: a K-line and
 * price block for types 1 and 2, a summary and picture for type 3, plus nick, topic, counts and up
 * to three comments. Clickable views carry their row position, or a user id, as view tags. onClick
 * and KLineListener read those tags back, look the bean up in data, pack a Bundle and pass it with
 * a CLICK_ code to the constructor's handler. toolsBarIndex remembers which row's tool bar is
 * open, so another tap or a scroll can close it. setData adds pages, and an idle scroll posts
 * ITEM_REFRESH.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.Resources;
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

import com.lorleren.bean.ChanceBean;
import com.lorleren.bean.CommentBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;
import com.lorleren.tools.MessageTools;
import com.lorleren.tools.TimeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 主页中机会点列表适配器
 * 
 */
public class ChanceAdapter extends BaseAdapter implements
		View.OnClickListener, AbsListView.OnScrollListener {

	private Context mContext;
	/**
	 * The adapter's own list, filled by copying in the constructor and grown by setData. getData
	 * hands out this same reference, so changes made through it show up in getView.
	 */
	private List<ChanceBean> data;
	/**
	 * Read only by setToolsBarVisibility, to map an adapter position to the row view currently on
	 * screen.
	 */
	private ListView lv_content;
	private LayoutInflater mInflater;
	private TimeUtils timeUtils;
	/**
	 * Loaded once in the constructor and applied together to the price, change and change-rate
	 * texts of a row.
	 */
	private int raseColor;
	private int fallColor;
	private int noPriceColor;
	/**
	 * One listener shared by every row's KLineLayout; it finds its row through the itemPositionTag
	 * set in getView.
	 */
	private KLineListener kLineListener;
	private Handler handler;
	/**
	 * Reassigned with the same three ids each time a new row is inflated; used to wrap each
	 * comment slot in a CommentUI.
	 */
	private int[] commentLayoutResId;
	/**
	 * Last state passed to onScrollStateChanged, returned by getScrollState.
	 */
	private int scrollState;
	/**
	 * Adapter position of the row whose ll_toolsBar is open, or -1 when none is open.
	 * setToolsBarVisibility keeps it in step with the screen.
	 */
	public int toolsBarIndex;
	
	/**
	 * Bundle keys shared with whoever handles the handler's messages; that side must read values
	 * back with these same strings.
	 */
	public static String BUNDLE_KEY_STOCK_CODE = "BUNDLE_KEY_STOCK_CODE";
	public static String BUNDLE_KEY_STOCK_NAME = "BUNDLE_KEY_STOCK_NAME";
	public static String BUNDLE_KEY_KLINE_TYPE = "BUNDLE_KEY_KLINE_TYPE";
	public static String BUNDLE_KEY_CHANCE_TIME = "BUNDLE_KEY_CHANCE_TIME";
	public static String BUNDLE_KEY_CHANCE_UUID = "BUNDLE_KEY_CHANCE_UUID";
	public static String BUNDLE_KEY_CHANCE_UID = "BUNDLE_KEY_CHANCE_UID";
	public static String BUNDLE_KEY_CHANCE_IMAGE_URL = "BUNDLE_KEY_CHANCE_IMAGE_URL";
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static String BUNDLE_KEY_CHANCE_TAG = "BUNDLE_KEY_CHANCE_TAG";
	public static String BUNDLE_KEY_GOTOCOMMENT = "BUNDLE_KEY_GOTOCOMMENT"; // 是否直接跳转到评论列表

	/**
	 * Keys filled only by the comment-slot branch of onClick, together with CLICK_COMMENT_MENU.
	 */
	public static String BUNDLE_KEY_COMMENT_CUUID = "BUNDLE_KEY_COMMENT_CUUID";
	public static String BUNDLE_KEY_COMMENT_AUUID = "BUNDLE_KEY_COMMENT_AUUID";
	public static String BUNDLE_KEY_COMMENT_UID = "BUNDLE_KEY_COMMENT_UID";
	
	/**
	 * Message codes passed to MessageTools with each Bundle. The receiver tells clicks apart by
	 * them, so all of them, ITEM_REFRESH included, are distinct values.
	 */
	public static final int CLICK_CHANCE = 32;
	public static final int CLICK_K_LINE = 33;
	public static final int CLICK_BROCAST = 34;
	public static final int CLICK_COMMENT = 35;
	public static final int CLICK_COMMENT_MENU = 36;
	public static final int CLICK_CHANCEMENU = 37;
	public static final int CLICK_TOPIC = 38;
	public static final int CLICK_NICK = 39;
	
	public static final int ITEM_REFRESH = 62;
	
	// 有新数据加入列表，需要更新界面
	public boolean dataAfterRefresh;
	
	public static final int CLICK_SHARE = 61;
	
	public static final int CLICK_IMAGE = 59;

	/**
	 * Copies initData into a new list, so later setData calls never touch the caller's list; a
	 * null or empty initData leaves data empty. toolsBarIndex starts at -1, meaning no tool bar is
	 * open.
	 */
	public ChanceAdapter(Context context, ListView lv_content,
			List<ChanceBean> initData, Handler h) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		timeUtils = TimeUtils.getInstance();
		kLineListener = new KLineListener();
		handler = h;
		mContext = context;
		data = new ArrayList<ChanceBean>();
		if (initData == null || initData.isEmpty()) {

		} else {
			data.addAll(initData);
		}
		this.lv_content = lv_content;
		Resources resource = context.getResources();
		raseColor = resource.getColor(R.color.chanceItem_rase);
		fallColor = resource.getColor(R.color.chanceItem_fall);
		noPriceColor = resource.getColor(R.color.chanceItem_noPrice);
		toolsBarIndex = -1;
	}

	@Override
	public int getCount() {
		// An empty list gives 0; otherwise the row count equals the number of beans.
		return data.isEmpty() ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null instead of throwing; a negative position still reaches
		// data.get.
		return position >= data.size() ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift when setData prepends beans.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		// Listeners are wired only when a row is first inflated; a reused row keeps them and only
		// gets new data and tags.
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = mInflater.inflate(R.layout.chance_item, null);
			vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			vh.ll_chanceMenu = (LinearLayout) convertView
					.findViewById(R.id.ll_chanceMenu);
			vh.ll_chanceContent = (LinearLayout) convertView
					.findViewById(R.id.ll_chanceContent);
			vh.tv_title = (XRTextView) convertView.findViewById(R.id.tv_chanceTitle);
			vh.tv_blogSummary = (XRTextView) convertView
					.findViewById(R.id.tv_blogSummary);
			vh.tv_chanceSummary = (XRTextView) convertView
					.findViewById(R.id.tv_chanceSummary);
			vh.iv_chanceImage = (ImageView) convertView
					.findViewById(R.id.iv_chanceImage);
			vh.ll_kLine = (RelativeLayout) convertView
					.findViewById(R.id.ll_chanceKLine);
			vh.kv_kLine = (KLineLayout) convertView
					.findViewById(R.id.kv_chanceKLine);
			vh.tv_stockName = (TextView) convertView
					.findViewById(R.id.tv_stockName);
			vh.tv_stockCode = (TextView) convertView
					.findViewById(R.id.tv_stockCode);
			vh.tv_currentPrice = (TextView) convertView
					.findViewById(R.id.tv_currentPrice);
			vh.tv_stockZde = (TextView) convertView
					.findViewById(R.id.tv_stockZde);
			vh.tv_stockZdf = (TextView) convertView
					.findViewById(R.id.tv_stockZdf);
			vh.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			vh.ll_topic = (ViewGroup) convertView.findViewById(R.id.ll_topic);
			vh.tv_topic = (TextView) convertView.findViewById(R.id.tv_topic);
			vh.tv_equityCount = (TextView) convertView
					.findViewById(R.id.tv_equityCount);
			vh.tv_commentCount = (TextView) convertView
					.findViewById(R.id.tv_commentCount);
			vh.ll_tool = (LinearLayout) convertView.findViewById(R.id.ll_tool);
			vh.ll_tool_brocast = (LinearLayout) convertView.findViewById(R.id.ll_tool_brocast);
			vh.ll_tool_comment = (LinearLayout) convertView.findViewById(R.id.ll_tool_comment);
			vh.ll_tool_share = (LinearLayout) convertView.findViewById(R.id.ll_tool_share);
			vh.ll_comment = (LinearLayout) convertView
					.findViewById(R.id.ll_comments);
			vh.ll_moreComments = (LinearLayout) convertView
					.findViewById(R.id.ll_moreComments);
			commentLayoutResId = new int[] { R.id.ll_firstComment,
					R.id.ll_secondComment, R.id.ll_thirdComment };
			// Exactly three comment slots per row; a bean's comments beyond the third are never
			// shown.
			vh.ll_comments = new CommentUI[3];
			for (int i = 0; i < commentLayoutResId.length; i++) {
				RelativeLayout commentLayout = (RelativeLayout) convertView
						.findViewById(commentLayoutResId[i]);
				vh.ll_comments[i] = new CommentUI(commentLayout);
			}
			// set some listener
			vh.ll_chanceMenu.setOnClickListener(this);
			vh.ll_chanceContent.setOnClickListener(this);
			vh.iv_chanceImage.setOnClickListener(this);
			// Lets links inside the summaries respond to taps.
			vh.tv_chanceSummary.setMovementMethod(XRTextView.LocalLinkMovementMethod
					.getInstance());
			vh.tv_blogSummary.setMovementMethod(XRTextView.LocalLinkMovementMethod
					.getInstance());
			vh.kv_kLine.setOnChangeListener(kLineListener);
			vh.kv_kLine.setOnClickListener(kLineListener);
			vh.tv_nick.setOnClickListener(this);
			vh.tv_topic.setOnClickListener(this);
			vh.ll_tool.setOnClickListener(this);
			vh.ll_tool_brocast.setOnClickListener(this);
			vh.ll_tool_comment.setOnClickListener(this);
			vh.ll_tool_share.setOnClickListener(this);
			vh.ll_moreComments.setOnClickListener(this);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Guards the data.get below; with no beans the row is returned without being bound.
		if (!data.isEmpty()) {

			ChanceBean chance = data.get(position);
			String strTime = null;
			// 如果是当天，则取消日期
			long currentTime = TimeUtils.getInstance().getServerCurrentTime();
			// A time on the server's current day shows as "今天" plus the minute format; any other
			// day shows the date format.
			if (timeUtils.isSameDay(currentTime, chance.getTime())) {
				strTime = "今天" + timeUtils.minFormat(chance.getTime());
			} else {
				strTime = timeUtils.dateFormat(chance.getTime());
			}
			vh.tv_time.setText(strTime);
			// The content area and the more-comments link carry the position, and onClick uses it
			// to pick the bean.
			vh.ll_chanceContent.setTag(R.id.itemPositionTag, position);
			// An empty title hides the view, so no blank line is left in the row.
			if(TextUtils.isEmpty(chance.getTitle())){
				vh.tv_title.setVisibility(View.GONE);
			}else{
				vh.tv_title.setVisibility(View.VISIBLE);
				vh.tv_title.setXRText(chance.getTitle());
			}
			// Picks which block is shown. Types 1 and 2 share the stock layout, and type 3 shows
			// the blog summary and an optional picture.
			switch (chance.getChanceType()) {
			case 1: // 做多机会点
			case 2: // 模拟持仓
			{
				vh.ll_chanceMenu.setVisibility(View.VISIBLE);
				vh.ll_chanceMenu.setTag(R.id.itemPositionTag, position);
				vh.tv_chanceSummary.setXRText(chance.getSummary());
				vh.tv_chanceSummary.setVisibility(View.VISIBLE);
				vh.tv_blogSummary.setVisibility(View.GONE);
				vh.iv_chanceImage.setVisibility(View.GONE);
				vh.ll_kLine.setVisibility(View.VISIBLE);
				// Passes the bean's stored K-line type, so a row keeps the style chosen earlier
				// through changeKLineType when it is rebound.
				vh.kv_kLine.changeCompanyCode(chance.getStockcode(),
						chance.getkLineType());
				vh.kv_kLine.setTag(R.id.itemPositionTag, position);
				vh.kv_kLine.setMarkPointTime(chance.getTime());
				vh.tv_stockName.setText(chance.getStockname());
				if (!TextUtils.isEmpty(chance.getStockcode())) {
					// The code is cut at the first dot, e.g. "600000.SH" shows as "600000". An
					// empty code leaves the previous text in place.
					int codeEndIndex = chance.getStockcode().indexOf(".");
					// 代码无后缀时显示完整代码
					vh.tv_stockCode.setText(codeEndIndex >= 0 ? chance.getStockcode().substring(0,
							codeEndIndex) : chance.getStockcode());
				}
				// set the color of current price, fluctuations and growth
				// rate
				int stockColor = noPriceColor;
				// Color is chosen only when stockState is 0; otherwise the texts keep
				// noPriceColor. A change text that fails to parse counts as 0, e.g. "--" gives
				// noPriceColor, "1.20" gives raseColor and "-0.35" gives fallColor.
				if (chance.getStockState() == 0) {
					float dValue = 0;
					try {
						dValue = Float.parseFloat(chance.getZde());
					} catch (NumberFormatException e) {
					}
					if (dValue > 0) {
						stockColor = raseColor;
					} else if (dValue == 0) {
						stockColor = noPriceColor;
					} else if (dValue < 0) {
						stockColor = fallColor;
					}
				}
				vh.tv_currentPrice.setText(chance.getC());
				vh.tv_currentPrice.setTextColor(stockColor);
				vh.tv_stockZde.setText(chance.getZde());
				vh.tv_stockZde.setTextColor(stockColor);
				vh.tv_stockZdf.setText(chance.getZdf());
				vh.tv_stockZdf.setTextColor(stockColor);
				// Only type 2 shows a share count, and a count of 0 shows the cleared-position
				// text instead of a number.
				if (chance.getChanceType() == 2) {
					vh.tv_equityCount.setVisibility(View.VISIBLE);
					if (chance.getEquityCount() == 0) {
						vh.tv_equityCount.setText("已经清仓");
					} else {
						vh.tv_equityCount.setText("模拟持仓:"
								+ String.valueOf(chance.getEquityCount()) + "股");
					}
				} else {
					vh.tv_equityCount.setVisibility(View.GONE);
				}
				break;
			}
			// Blog rows hide the menu, the K-line and the share count. The picture shows only when
			// the bean has an image URL.
			case 3: {// 博客动态
				vh.tv_chanceSummary.setVisibility(View.GONE);
				vh.tv_blogSummary.setVisibility(View.VISIBLE);
				vh.tv_blogSummary.setXRText(chance.getSummary());
				if (TextUtils.isEmpty(chance.getImageUrl())) {
					vh.iv_chanceImage.setVisibility(View.GONE);
				} else {
					vh.iv_chanceImage.setVisibility(View.VISIBLE);
					getBitmapFromCache(vh.iv_chanceImage, chance.getImageUrl(),
							Constant.ImageType.CONTENTPIC);
				}
				vh.ll_chanceMenu.setVisibility(View.GONE);
				vh.ll_kLine.setVisibility(View.GONE);
				vh.tv_equityCount.setVisibility(View.GONE);
				break;
			}
			// Other chance types change none of the type-specific views.
			default:
				break;

			}
			// Set for every type, so a tap on the picture can find its bean.
			vh.iv_chanceImage.setTag(R.id.itemPositionTag, position);
			vh.tv_nick.setText(chance.getNick());
			// Stores the uid as a long; onClick reads it back with a Long cast.
			vh.tv_nick.setTag(R.id.itemValue, chance.getUid());
			String topic = chance.getTopic();
			if (!TextUtils.isEmpty(topic)) {
				vh.ll_topic.setVisibility(View.VISIBLE);
				// For topicFrom 1 the text after the first colon is used, e.g. "src:news" becomes
				// "#news#".
				if (chance.getTopicFrom() == 1) {
					// 取冒号后的话题名
					topic = topic.split(":")[1];
				}
				vh.tv_topic.setText("#" + topic + "#");
				vh.tv_topic.setTag(R.id.itemPositionTag, position);
			} else {
				// INVISIBLE rather than GONE, so the row keeps the topic's space.
				vh.ll_topic.setVisibility(View.INVISIBLE);
			}
			vh.tv_commentCount
					.setText(String.valueOf(chance.getCommentCount()));
			// The tool-bar entries share the row position, so each action in onClick can find its
			// bean.
			vh.ll_tool.setTag(R.id.itemPositionTag, position);
			vh.ll_tool_comment.setTag(R.id.itemPositionTag, position);
			vh.ll_tool_brocast.setTag(R.id.itemPositionTag, position);
			vh.ll_tool_share.setTag(R.id.itemPositionTag, position);
			// A null or empty comment list hides both the comment block and the more-comments
			// link.
			if (chance.getComments() == null
					|| chance.getComments().size() == 0) {
				vh.ll_comment.setVisibility(View.GONE);
				vh.ll_moreComments.setVisibility(View.GONE);
			} else {
				vh.ll_comment.setVisibility(View.VISIBLE);
				// Fills one slot per comment and hides the rest, e.g. two comments fill slots 0
				// and 1 and hide slot 2.
				for (int i = 0; i < vh.ll_comments.length; i++) {
					if (i < chance.getComments().size()) {
						vh.ll_comments[i].setData(chance.getComments().get(i),
								position);
					} else {
						vh.ll_comments[i].getLl_commentItem().setVisibility(
								View.GONE);
					}
				}
				// Uses the bean's comment count, not the size of the list, to decide whether the
				// more-comments link is shown.
				if (chance.getCommentCount() >= 3) {
					vh.ll_moreComments.setVisibility(View.VISIBLE);
					vh.ll_moreComments.setTag(R.id.itemPositionTag, position);
				} else {
					vh.ll_moreComments.setVisibility(View.GONE);
				}
			}

		}
		return convertView;
	}

	/**
	 * Caches the child views of one inflated row, stored as the row's tag, so findViewById runs
	 * only once per row.
	 */
	private class ViewHolder {
		private LinearLayout ll_chanceMenu;
		private LinearLayout ll_chanceContent;
		private XRTextView tv_title;
		private XRTextView tv_chanceSummary;
		private XRTextView tv_blogSummary;
		private ImageView iv_chanceImage;
		private RelativeLayout ll_kLine;
		private TextView tv_stockName;
		private TextView tv_stockCode;
		private TextView tv_currentPrice;
		private TextView tv_stockZde;
		private TextView tv_stockZdf;
		private TextView tv_time;
		private KLineLayout kv_kLine;
		private TextView tv_nick;
		private ViewGroup ll_topic;
		private TextView tv_topic;
		private TextView tv_equityCount;
		private TextView tv_commentCount;
		private LinearLayout ll_tool;
		private LinearLayout ll_tool_brocast;
		private LinearLayout ll_tool_comment;
		private LinearLayout ll_tool_share;
		private LinearLayout ll_comment;
		private LinearLayout ll_moreComments;
		private CommentUI[] ll_comments;
	}

	@Override
	public void onClick(View v) {
		int itempPosition;
		switch (v.getId()) {
		// Both a row's nick and a comment's nick send the uid stored under itemValue with
		// CLICK_NICK.
		case R.id.tv_nick:
		case R.id.tv_chanceNick: {
			long nickUid = (Long) v.getTag(R.id.itemValue);
			Bundle nickBundle = new Bundle();
			nickBundle.putLong(BUNDLE_KEY_CHANCE_UID, nickUid);
			MessageTools.getInstance().sendMessage(handler, nickBundle,
					CLICK_NICK);
			break;
		}
		case R.id.ll_chanceMenu: {
			itempPosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle addBundle = new Bundle();
			addBundle.putInt(BUNDLE_KEY_ITEMPOSITION, itempPosition);
			MessageTools.getInstance().sendMessage(handler, addBundle,
					CLICK_CHANCEMENU);
			break;
		}
		// The content area and the more-comments link send the same CLICK_CHANCE message; only
		// BUNDLE_KEY_GOTOCOMMENT tells them apart.
		case R.id.ll_chanceContent:
		case R.id.ll_moreComments:
			if (v.getTag(R.id.itemPositionTag) != null) {
				itempPosition = (Integer) v.getTag(R.id.itemPositionTag);
				ChanceBean chanceItem = data.get(itempPosition);
				Bundle chanceBundle = new Bundle();
				chanceBundle.putInt(BUNDLE_KEY_ITEMPOSITION, itempPosition);
				if (v.getId() == R.id.ll_chanceContent) {
					chanceBundle.putBoolean(BUNDLE_KEY_GOTOCOMMENT, false);
				} else {
					chanceBundle.putBoolean(BUNDLE_KEY_GOTOCOMMENT, true);
				}
				chanceBundle.putString(BUNDLE_KEY_CHANCE_UUID,
						chanceItem.getUuid());
				chanceBundle.putLong(BUNDLE_KEY_CHANCE_UID, chanceItem.getUid());
				// Blog rows (type 3) get no stock tag, since they bind no stock code or name.
				if (chanceItem.getChanceType() != 3) {
					chanceBundle.putString(
							BUNDLE_KEY_CHANCE_TAG,
							chanceItem.getStockcode() + ":"
									+ chanceItem.getStockname());
				}
				MessageTools.getInstance().sendMessage(handler, chanceBundle,
						CLICK_CHANCE);
			}
			break;
		case R.id.iv_chanceImage: {
			itempPosition = (Integer) v.getTag(R.id.itemPositionTag);
			String chanceImageUrl = data.get(itempPosition).getImageUrl();
			Bundle chanceImageBundle = new Bundle();
			chanceImageBundle.putString(BUNDLE_KEY_CHANCE_IMAGE_URL, chanceImageUrl);
			MessageTools.getInstance().sendMessage(handler, chanceImageBundle, CLICK_IMAGE);
			break;
		}
		case R.id.tv_topic: {
			itempPosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle topicBundle = new Bundle();
			topicBundle.putInt(BUNDLE_KEY_ITEMPOSITION, itempPosition);
			MessageTools.getInstance().sendMessage(handler, topicBundle,
					CLICK_TOPIC);
			break;
		}
		// Toggles this row's tool bar with animation and closes any other bar that is open.
		case R.id.ll_tool: {
			Integer clickPosition = (Integer) v.getTag(R.id.itemPositionTag);
			setToolsBarVisibility(clickPosition, true);
			break;
		}
		case R.id.ll_tool_brocast: {
			itempPosition = (Integer) v.getTag(R.id.itemPositionTag);
			ChanceBean broadcastBean = data.get(itempPosition);
			Bundle broadcastBundle = new Bundle();
			broadcastBundle.putLong(BUNDLE_KEY_CHANCE_UID,
					broadcastBean.getUid());
			broadcastBundle.putString(BUNDLE_KEY_CHANCE_UUID,
					broadcastBean.getUuid());
			broadcastBundle.putString(BUNDLE_KEY_CHANCE_TAG,
					broadcastBean.getStockcode() + ":"
							+ broadcastBean.getStockname());
			MessageTools.getInstance().sendMessage(handler, broadcastBundle,
					CLICK_BROCAST);
			// Closes the open bar without the push-out animation once the action has been sent.
			setToolsBarVisibility(toolsBarIndex, false);
			break;
		}
		case R.id.ll_tool_comment: {
			if (v.getTag(R.id.itemPositionTag) != null) {
				itempPosition = (Integer) v.getTag(R.id.itemPositionTag);
				ChanceBean chanceBean = data.get(itempPosition);
				Bundle recommendBundle = new Bundle();
				recommendBundle.putString(BUNDLE_KEY_CHANCE_UUID,
						chanceBean.getUuid());
				recommendBundle.putString(BUNDLE_KEY_CHANCE_TAG,
						chanceBean.getStockcode() + ":"
								+ chanceBean.getStockname());
				MessageTools.getInstance().sendMessage(handler,
						recommendBundle, CLICK_COMMENT);
				setToolsBarVisibility(toolsBarIndex, false);
			}
			break;
		}
		case R.id.ll_tool_share: {
			Integer clickPosition = (Integer) v.getTag(R.id.itemPositionTag);
			Bundle shareBundle = new Bundle();
			shareBundle.putInt(BUNDLE_KEY_ITEMPOSITION, clickPosition);
			MessageTools.getInstance().sendMessage(handler, shareBundle, CLICK_SHARE);
			setToolsBarVisibility(toolsBarIndex, false);
			break;
		}
		// Maps the tapped comment slot to its index in the bean's comment list: 0, 1 or 2.
		case R.id.ll_firstComment:
		case R.id.ll_secondComment:
		case R.id.ll_thirdComment: {
			int position = 0;
			switch (v.getId()) {
			case R.id.ll_firstComment:
				position = 0;
				break;
			case R.id.ll_secondComment:
				position = 1;
				break;
			case R.id.ll_thirdComment:
				position = 2;
				break;
			}
			// This tag is set by CommentUI.setData when the slot is bound.
			int itemPosition = (Integer) v.getTag(R.id.itemPositionTag);
			ChanceBean chance = data.get(itemPosition);
			CommentBean comment = chance.getComments().get(position);
			Bundle menuBundle = new Bundle();
			menuBundle.putString(BUNDLE_KEY_COMMENT_CUUID, comment.getCuuid());
			menuBundle.putLong(BUNDLE_KEY_COMMENT_UID, comment.getUid());
			menuBundle.putString(BUNDLE_KEY_COMMENT_AUUID, chance.getUuid());
			menuBundle.putInt(BUNDLE_KEY_ITEMPOSITION, itemPosition);
			if (chance.getChanceType() != 3) {
				menuBundle.putString(BUNDLE_KEY_CHANCE_TAG,
						chance.getStockcode() + ":" + chance.getStockname());
			}
			MessageTools.getInstance().sendMessage(handler, menuBundle,
					CLICK_COMMENT_MENU);
			break;
		}
		// A tap on a comment's avatar is sent the same way as a tap on its nick, with CLICK_NICK.
		case R.id.ll_chanceCommentPic: {
			long userId = (Long) v.getTag(R.id.itemValue);
			Bundle userBundle = new Bundle();
			userBundle.putLong(BUNDLE_KEY_CHANCE_UID, userId);
			MessageTools.getInstance().sendMessage(handler, userBundle,
					CLICK_NICK);
			break;
		}
		}
	}

	public List<ChanceBean> getData() {
		return data;
	}

	/**
	 * fType 0 puts the new beans before the current ones, and any other value appends them. A null
	 * or empty list changes nothing and leaves dataAfterRefresh as it was. The ListView sees the
	 * change only after notifyDataSetChanged, which this method does not call. Prepending also
	 * shifts the positions stored in tags and toolsBarIndex until the rows are rebound.
	 */
	public void setData(int fType, List<ChanceBean> chanceList) {
		if (chanceList == null || chanceList.isEmpty()) {

		} else {
			if (fType == 0) {
				data.addAll(0, chanceList);
			} else {
				data.addAll(chanceList);
			}
			// Set here and never cleared anywhere in this class.
			dataAfterRefresh = true;
		}
	}

	/**
	 * @Description: 使用图片缓存工具类来设置图片
	 * @param iv
	 * @param pic
	 * @param type
	 */
	public void getBitmapFromCache(ImageView iv, String pic, Constant.ImageType type) {
		// Picks a placeholder by image type and loads pic with Picasso, using the same drawable
		// for loading and for errors. An empty content picture hides the view and loads nothing;
		// user pictures always go through Picasso.
		int placeholderId = -1;
		switch (type) {
		case USERPIC: {
			placeholderId = R.drawable.ic_noface;
			break;
		}
		case CONTENTPIC: {
			if(TextUtils.isEmpty(pic)){
				iv.setVisibility(View.GONE);
				return;
			}else{
				placeholderId = R.drawable.ic_nosources;
			}
			break;
		}
		}
		Picasso.with(mContext).load(pic).placeholder(placeholderId)
				.error(placeholderId).into(iv);
	}

	/**
	 * Handles events from every row's KLineLayout. Each reads the row position from the view's tag
	 * and ignores events from a view with no tag.
	 */
	private class KLineListener implements KLineLayout.onChangeListener,
			KLineLayout.onClickListener {

		@Override
		public void clickKLine(View v, int kLineStyle) {
			if (v.getTag(R.id.itemPositionTag) != null) {
				int p = (Integer) v.getTag(R.id.itemPositionTag);
				ChanceBean item = data.get(p);
				Bundle b = new Bundle();
				b.putString(BUNDLE_KEY_STOCK_CODE, item.getStockcode());
				b.putString(BUNDLE_KEY_STOCK_NAME, item.getStockname());
				b.putLong(BUNDLE_KEY_CHANCE_TIME, item.getTime());
				b.putInt(BUNDLE_KEY_KLINE_TYPE, item.getkLineType());
				MessageTools.getInstance().sendMessage(handler, b, CLICK_K_LINE);
			}

		}

		@Override
		public void changeKLineType(View v, int kLineStyle) {
			if (v.getTag(R.id.itemPositionTag) != null) {
				int p = (Integer) v.getTag(R.id.itemPositionTag);
				data.get(p).setkLineType(kLineStyle);
			}
		}

	}

	/**
	 * Wraps one of the three comment slots of a row. Its click listeners are the adapter itself,
	 * wired once when the slot is built.
	 */
	private class CommentUI {
		private LinearLayout ll_userPic;
		private RelativeLayout ll_commentItem;
		private ImageView iv_userPic;
		private TextView tv_nick;
		private XRTextView xrtv_content;
		private TextView tv_time;

		public CommentUI(RelativeLayout v) {
			ll_commentItem = v;
			ll_userPic = (LinearLayout) v
					.findViewById(R.id.ll_chanceCommentPic);
			iv_userPic = (ImageView) v.findViewById(R.id.iv_chanceCommentPic);
			tv_nick = (TextView) v.findViewById(R.id.tv_chanceNick);
			xrtv_content = (XRTextView) v
					.findViewById(R.id.tv_chanceCommentContent);
			tv_time = (TextView) v.findViewById(R.id.tv_chanceCommentTime);
			ll_commentItem.setOnClickListener(ChanceAdapter.this);
			ll_userPic.setOnClickListener(ChanceAdapter.this);
			tv_nick.setOnClickListener(ChanceAdapter.this);
			xrtv_content
					.setMovementMethod(XRTextView.LocalLinkMovementMethod.getInstance());
		}

		/**
		 * Makes the slot visible again, since getView may have hidden it for a bean with fewer
		 * comments. Then it stores the row position and the commenter's uid for onClick.
		 */
		public void setData(CommentBean c, int position) {
			ll_commentItem.setVisibility(View.VISIBLE);
			ll_commentItem.setTag(R.id.itemPositionTag, position);
			ll_userPic.setTag(R.id.itemValue, c.getUid());
			tv_nick.setTag(R.id.itemValue, c.getUid());
			tv_nick.setText(c.getNick());
			getBitmapFromCache(iv_userPic, c.getFaceUrl(),
					Constant.ImageType.USERPIC);
			// Content already formatted is shown as is; otherwise the output of formatContent is
			// shown.
			if (c.isFormatContent()) {
				xrtv_content.setXRText(c.getContent());
			} else {
				xrtv_content.setXRText(c.formatContent(mContext));
			}
			tv_time.setText(c.getP2n());
		}

		public RelativeLayout getLl_commentItem() {
			return ll_commentItem;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && !data.isEmpty()) {
			handler.sendEmptyMessage(ITEM_REFRESH);
		} else if (scrollState != SCROLL_STATE_IDLE && toolsBarIndex != -1) {
			setToolsBarVisibility(toolsBarIndex, false);
		}
		this.scrollState = scrollState;
	}

	/**
	 * Toggles the ll_toolsBar of the row at position. The adapter position is turned into a child
	 * index by subtracting the first visible position, e.g. position 12 with first visible 10
	 * gives child 2. A row that is off screen is left alone and toolsBarIndex stays unchanged.
	 * Opening hides the previously open bar when it is still at or below the top of the list and
	 * records the new position; closing resets the index to -1. The animation flag only affects
	 * closing.
	 */
	public void setToolsBarVisibility(int position, boolean animation) {
		if (position == -1) {
		} else {
			ViewGroup viewGroup = (ViewGroup) lv_content.getChildAt(position
					- lv_content.getFirstVisiblePosition());
			if (viewGroup != null) {
				View toolBar = viewGroup.findViewById(R.id.ll_toolsBar);
				boolean isOpenToolBar = false;
				// The bar's current visibility alone decides whether this call opens or closes it.
				if (toolBar.getVisibility() == View.VISIBLE) {
				} else {
					isOpenToolBar = true;
				}
				if (isOpenToolBar) {
					if (toolsBarIndex == -1
							|| (toolsBarIndex - lv_content
									.getFirstVisiblePosition() < 0)) {

					} else {
						ViewGroup preViewGroup = (ViewGroup) lv_content
								.getChildAt(toolsBarIndex
										- lv_content.getFirstVisiblePosition());
						View preToolBar = preViewGroup
								.findViewById(R.id.ll_toolsBar);
						preToolBar.setVisibility(View.GONE);
					}
					toolBar.setVisibility(View.VISIBLE);
					toolBar.setAnimation(AnimationUtils.loadAnimation(mContext,
							R.anim.topic_detail_toolbar_push_in));
					toolsBarIndex = position;
				} else {
					if (animation) {
						toolBar.setVisibility(View.GONE);
						toolBar.setAnimation(AnimationUtils.loadAnimation(
								mContext, R.anim.topic_detail_toolbar_push_out));
					} else {
						toolBar.setVisibility(View.GONE);
					}
					toolsBarIndex = -1;
				}
			}
		}
	}

	/**
	 * Returns the last state seen by onScrollStateChanged, or 0 before any change.
	 */
	public int getScrollState() {
		return scrollState;
	}
}

/*
 * Extends BlogAdapter with two fixed header rows above the article list of one topic: position 0
 * shows the topic's info and subscribe control, position 1 a two-tab switch, and positions from 2
 * on are article rows drawn by the superclass. Header rows are built here with their own
 * ViewHolder, while row count, item lookup and article-index mapping are shifted by two so the
 * inherited list code lines up. Callers set the topic with setTopicDetail and set loadDataComplete
 * once articles arrive; until then only the two headers are counted. Taps on the subscribe control
 * or a tab become empty messages to the Handler, and every click is also passed on to the
 * superclass.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.TopicBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;

import java.util.List;

/**
 * 
 * 话题详情列表的Adapter
 * 
 */
public class TopicDetailAdapter extends BlogAdapter {

	private TopicBean topicDetail;
	private boolean loadDataComplete;

	/**
	 * Selected tab, 0 or 1, copied from the tags on the two tab views; drawn by the tab row and
	 * returned by getItem(1).
	 */
	public int mTopicSelectionIndex = 0; // 话题TAB的选择
	public final static int CHANCE_ARTICLESELECTION = 2; // 话题TAB的选择
	/**
	 * Both codes are sent as empty messages: CLICK_FOCUS_TOPIC from the subscribe control,
	 * CHANCE_ARTICLESELECTION after a tab change.
	 */
	public final static int CLICK_FOCUS_TOPIC = 1; // 订阅操作
	private Handler handler;

	/**
	 * Resolved once in the constructor as color values, not resource ids, since they go straight
	 * to setTextColor.
	 */
	private int topicTabSelctedColor, topicTabUnselectdColor; // 不同标签的颜色

	/**
	 * Row types follow fixed positions; getViewTypeCount must stay equal to their number, 3, so
	 * the ListView hands each recycled view only to rows of the same type.
	 */
	private static final int VIEWTYPE_INFO = 0; // 话题详情
	private static final int VIEWTYPE_SELECTIONTAB = 1; // 话题TAB的处理
	private static final int VIEWTYPE_TOPICITEM = 2; // 话题文章

	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static String BUNDLE_KEY_USERUID = "BUNDLE_KEY_USERUID";
	public static String BUNDLE_KEY_ARTICLEUUID = "BUNDLE_KEY_ARTICLEUUID";
	public static String BUNDLE_KEY_IMAGEURL = "BUNDLE_KEY_IMAGEURL";
	public static String BUNDLE_KEY_ISFAVORITE = "BUNDLE_KEY_ISFAVORITE";
	public static String BUNDLE_KEY_COMMENTCOUNT = "BUNDLE_KEY_COMMENTCOUNT";
	public static String BUNDLE_KEY_STOCK_CODE = "BUNDLE_KEY_STOCK_CODE";
	public static String BUNDLE_KEY_STOCK_NAME = "BUNDLE_KEY_STOCK_NAME";
	public static String BUNDLE_KEY_CHANCE_TIME = "BUNDLE_KEY_CHANCE_TIME";

	/**
	 * Holds header views only: the info row fills the topic fields and the tab row the tab fields,
	 * leaving the others null.
	 */
	private class ViewHolder {
		ImageView iv_topicPic;
		LinearLayout ll_emptyTip, ll_focus;
		TextView tv_topicName, tv_topicDesc, tv_focusState, tv_focusCount,
		tv_topicHost, tv_topicLast, tv_topicMaster,tv_topicHostUnderline,
		tv_topicBrowsCount, tv_topicArticleCount, tv_topicLastUnderline;
		RelativeLayout rl_topicHost, rl_topicLast;
	}

	/**
	 * The handler is kept here as well as in BlogAdapter because the header clicks send their
	 * messages from this class.
	 */
	public TopicDetailAdapter(Context context,
			Handler handler, ListView lv_articleList,
			List<ArticleBean> initData, boolean hasTopGap) {
		super(context, handler, lv_articleList, initData, hasTopGap);
		this.handler = handler;
		Resources res = context.getResources();
		topicTabSelctedColor = res
				.getColor(R.color.topic_detail_tab_selected);
		topicTabUnselectdColor = res
				.getColor(R.color.topic_detail_tab_unselected);
	}

	/**
	 * Type depends on position alone: 0 is the info row, 1 the tabs, anything from 2 up an
	 * article.
	 */
	@Override
	public int getItemViewType(int position) {
		int currentItemViewType;
		switch (position) {
		case 0:
			currentItemViewType = VIEWTYPE_INFO;
			break;
		case 1:
			currentItemViewType = VIEWTYPE_SELECTIONTAB;
			break;
		default:
			currentItemViewType = VIEWTYPE_TOPICITEM;
			break;
		}
		return currentItemViewType;
	}

	/**
	 * Maps list positions to article indexes past the two headers: position 2 is article 0,
	 * position 6 is article 4.
	 */
	@Override
	public int position2ArticleIndex(int position) {
		return position - 2;
	}

	/**
	 * Same offset as position2ArticleIndex, used by getItem.
	 */
	private int getArticleIndexByPosition(int position) {
		return position - 2;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getCount() {
		// The two header rows are always counted. Example: loaded with 5 articles gives 7 rows;
		// loaded with none gives 3, the extra row at position 2 being of article type and so drawn
		// by the superclass; not yet loaded gives 2.
		int result = 2;

		if (loadDataComplete) {
			if (articleList.isEmpty()) {
				// 分类tab + 分类数据加载完毕且无结果
				result = result + 1;
			} else {
				{
					// 分类tab + 分类数据加载完毕且有结果
					result = result + articleList.size();
				}
			}
		}

		return result;
	}

	@Override
	public Object getItem(int position) {
		// Position 1 returns the selected tab index boxed as an Integer rather than a bean.
		Object result = null;
		switch (position) {
		case 0:
			result = topicDetail;
			break;
		case 1:
			result = mTopicSelectionIndex;
			break;
		default:
			result = articleList.get(getArticleIndexByPosition(position));
			break;
		}

		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rView = null;

		int iType = getItemViewType(position);
		// Article-type rows, including the extra row counted for an empty loaded list, go to
		// BlogAdapter.getView with the unshifted position.
		if (iType == VIEWTYPE_TOPICITEM) {
			rView = super.getView(position, convertView, parent);
		} else {
			ViewHolder vh = null;

			// A fresh header row inflates the layout for its type and wires its listeners once; a
			// recycled convertView has the same type and carries its holder as tag.
			if (convertView == null) {
				vh = new ViewHolder();

				switch (iType) {
				case VIEWTYPE_INFO:
					convertView = mInflater.inflate(R.layout.topic_detail_info,
							null);
					vh.tv_topicName = (TextView) convertView
							.findViewById(R.id.tv_topicName);
					vh.iv_topicPic = (ImageView) convertView
							.findViewById(R.id.iv_topicPic);
					vh.ll_focus = (LinearLayout) convertView
							.findViewById(R.id.ll_focus);
					vh.tv_focusState = (TextView) convertView
							.findViewById(R.id.tv_focusState);
					vh.tv_focusCount = (TextView) convertView
							.findViewById(R.id.tv_focusCount);
					vh.tv_topicDesc = (TextView) convertView
							.findViewById(R.id.tv_topicDesc);
					vh.tv_topicMaster = (TextView) convertView
							.findViewById(R.id.tv_topicMaster);
					vh.tv_topicBrowsCount = (TextView) convertView
							.findViewById(R.id.tv_topicBrowsCount);
					vh.tv_topicArticleCount = (TextView) convertView
							.findViewById(R.id.tv_topicArticleCount);

					vh.ll_focus.setOnClickListener(this);
					break;
				case VIEWTYPE_SELECTIONTAB:
					convertView = mInflater.inflate(R.layout.topic_detail_tab,
							null);

					vh.rl_topicHost = (RelativeLayout) convertView
							.findViewById(R.id.rl_topicHost);
					vh.tv_topicHost = (TextView) convertView
							.findViewById(R.id.tv_topicHost);
					vh.tv_topicHostUnderline = (TextView) convertView
							.findViewById(R.id.tv_topicHostUnderline);
					vh.rl_topicLast = (RelativeLayout) convertView
							.findViewById(R.id.rl_topicLast);
					vh.tv_topicLast = (TextView) convertView
							.findViewById(R.id.tv_topicLast);
					vh.tv_topicLastUnderline = (TextView) convertView
							.findViewById(R.id.tv_topicLastUnderline);

					// These tags are the values onClick copies into mTopicSelectionIndex, so they
					// must match the 0 and 1 checks in the tab binding below.
					vh.rl_topicHost.setTag(R.id.itemValue, 0);
					vh.rl_topicLast.setTag(R.id.itemValue, 1);

					vh.rl_topicHost.setOnClickListener(this);
					vh.rl_topicLast.setOnClickListener(this);

					break;
				default:
					break;
				}

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			switch (iType) {
			case VIEWTYPE_INFO:
				// Without a topic the info row is left as inflated or as the recycled view last
				// showed it.
				if (topicDetail != null) {
					// An empty logo url shows the no-face image directly; otherwise the inherited
					// loader fetches it as a USERPIC image.
					if (TextUtils.isEmpty(topicDetail.getLogoUrl())) {
						vh.iv_topicPic.setImageResource(R.drawable.ic_noface);
					} else {
						getBitmapFromCache(vh.iv_topicPic,
								topicDetail.getLogoUrl(), Constant.ImageType.USERPIC);
					}
					vh.tv_topicName.setText(topicDetail.getName());
					vh.tv_topicDesc.setText(topicDetail.getDesc());
					vh.tv_topicMaster.setText(topicDetail.getMasterName());
					vh.tv_topicBrowsCount.setText(topicDetail.getBrowseCount());
					vh.tv_topicArticleCount.setText(topicDetail
							.getArticleCount());
					// A focus state other than -1, 1 or 0 matches no case and leaves visibility
					// and text as the recycled row had them.
					switch (topicDetail.getFocusState()) {
					case -1:
						// 可订阅
						vh.ll_focus.setVisibility(View.VISIBLE);
						vh.tv_focusCount.setVisibility(View.VISIBLE);
						vh.ll_focus
								.setBackgroundResource(R.color.topic_detail_focus);
						vh.tv_focusState.setText("订阅");
						vh.tv_focusCount.setText(topicDetail.getStrFocusCount());
						break;
					case 1:
						// 已经订阅
						vh.ll_focus.setVisibility(View.VISIBLE);
						vh.tv_focusCount.setVisibility(View.VISIBLE);
						vh.ll_focus
								.setBackgroundResource(R.color.topic_detail_unFocus);
						vh.tv_focusState.setText("已订阅");
						vh.tv_focusCount.setText(topicDetail.getStrFocusCount());
						break;
					case 0:
						// 主持人
						vh.ll_focus.setVisibility(View.GONE);
						vh.tv_focusCount.setVisibility(View.GONE);
						break;
					}
				}
				break;
			case VIEWTYPE_SELECTIONTAB:
				// The active tab is colored, underlined and made non-clickable, so only the other
				// tab can fire a change; an index other than 0 or 1 changes nothing.
				if (mTopicSelectionIndex == 0) {
					vh.tv_topicHost.setTextColor(topicTabSelctedColor);
					vh.tv_topicHostUnderline.setVisibility(View.VISIBLE);
					vh.tv_topicLast.setTextColor(topicTabUnselectdColor);
					vh.tv_topicLastUnderline.setVisibility(View.GONE);
					vh.rl_topicHost.setClickable(false);
					vh.rl_topicLast.setClickable(true);
				} else if (mTopicSelectionIndex == 1) {
					vh.tv_topicLast.setTextColor(topicTabSelctedColor);
					vh.tv_topicLastUnderline.setVisibility(View.VISIBLE);
					vh.tv_topicHost.setTextColor(topicTabUnselectdColor);
					vh.tv_topicHostUnderline.setVisibility(View.GONE);
					vh.rl_topicHost.setClickable(true);
					vh.rl_topicLast.setClickable(false);
				}
				break;
			default:
				break;
			}

			rView = convertView;
		}

		return rView;
	}

	/**
	 * @Description: 获取话题详情
	 */
	public TopicBean getTopicDetail() {
		return topicDetail;
	}

	/**
	 * @Description: 设置话题详情
	 */
	public void setTopicDetail(TopicBean topicDetail) {
		// Does not redraw; the caller calls notifyDataSetChanged to refresh the info row.
		this.topicDetail = topicDetail;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_focus:
			handler.sendEmptyMessage(CLICK_FOCUS_TOPIC);
			break;
		case R.id.rl_topicHost:
		case R.id.rl_topicLast:
			// The redraw runs first so the tab row shows the new selection, then the handler is
			// told the selection changed.
			mTopicSelectionIndex = (Integer) v.getTag(R.id.itemValue);
			notifyDataSetChanged();
			handler.sendEmptyMessage(CHANCE_ARTICLESELECTION);
			break;
		default:
			break;
		}
		// Every click, including the header ones handled above, is also passed to
		// BlogAdapter.onClick.
		super.onClick(v);
	}

	/**
	 * @Description: 数据加载是否完毕
	 */
	public boolean isLoadDataComplete() {
		return loadDataComplete;
	}

	/**
	 * @Description: 设置数据加载完毕的标记
	 */
	public void setLoadDataComplete(boolean loadDataComplete) {
		// Until this is true getCount reports only the two header rows; the adapter is not redrawn
		// here.
		this.loadDataComplete = loadDataComplete;
	}
}

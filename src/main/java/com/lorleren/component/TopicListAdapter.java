package com.lorleren.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleren.bean.TopicBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;
import com.lorleren.tools.TimeUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Topic list: each row shows the topic (logo, name, time) above its latest article (title,
 * summary). A click on the topic part sends CLICK_TOPIC, a click on the article part sends
 * CLICK_ARTICLE, both with the row index under BUNDLE_KEY_ITEMPOSITION.
 */
public class TopicListAdapter extends BaseAdapter implements View.OnClickListener {

	private static final int CLICK_ARTICLE = 71;
	private static final int CLICK_TOPIC = 72;
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";

	private Context mContext;
	private LayoutInflater mInflater;
	private Handler handler;
	private List<TopicBean> data;
	/** False while the rows come from the local cache, true once server data was set. */
	private boolean refreshData;

	public TopicListAdapter(Context context, List<TopicBean> initData, Handler handler) {
		this.mContext = context;
		this.handler = handler;
		mInflater = LayoutInflater.from(context);
		data = new ArrayList<TopicBean>();
		if (initData != null) {
			data.addAll(initData);
		}
		refreshData = false;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public TopicBean getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.topic_list_item, parent, false);
			vh = new ViewHolder();
			vh.ll_topic = convertView.findViewById(R.id.ll_topicListTopic);
			vh.iv_logo = (ImageView) convertView.findViewById(R.id.iv_topicListLogo);
			vh.tv_name = (TextView) convertView.findViewById(R.id.tv_topicListName);
			vh.tv_time = (TextView) convertView.findViewById(R.id.tv_topicListTime);
			vh.ll_article = convertView.findViewById(R.id.ll_topicListArticle);
			vh.tv_title = (TextView) convertView.findViewById(R.id.tv_topicListTitle);
			vh.tv_summary = (TextView) convertView.findViewById(R.id.tv_topicListSummary);
			vh.ll_topic.setOnClickListener(this);
			vh.ll_article.setOnClickListener(this);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		TopicBean topic = data.get(position);
		String logoUrl = topic.getLogoUrl();
		if (TextUtils.isEmpty(logoUrl)) {
			Picasso.with(mContext).cancelRequest(vh.iv_logo);
			vh.iv_logo.setImageDrawable(null);
		} else {
			Picasso.with(mContext).load(logoUrl).into(vh.iv_logo);
		}
		vh.tv_name.setText(topic.getName());
		vh.tv_time.setText(formatTime(topic.getTime()));

		String title = topic.getTitle();
		vh.tv_title.setText(title);
		vh.tv_title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		String summary = topic.getSummary();
		vh.tv_summary.setText(summary);
		vh.tv_summary.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);

		// Recycled rows: the position tags must be rewritten on every bind.
		vh.ll_topic.setTag(Integer.valueOf(position));
		vh.ll_article.setTag(Integer.valueOf(position));
		return convertView;
	}

	private String formatTime(long time) {
		if (time <= 0) {
			return "";
		}
		TimeUtils timeUtils = TimeUtils.getInstance();
		if (timeUtils.isSameDay(timeUtils.getServerCurrentTime(), time)) {
			return "今天" + timeUtils.minFormat(time);
		}
		return timeUtils.dateFormat(time);
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_ITEMPOSITION, position);
		int what = v.getId() == R.id.ll_topicListArticle ? CLICK_ARTICLE : CLICK_TOPIC;
		MessageTools.getInstance().sendMessage(handler, bundle, what);
	}

	/** The live list, not a copy. */
	public List<TopicBean> getData() {
		return data;
	}

	/**
	 * fType 0 puts newer topics in front, any other value appends older ones. Null or empty input
	 * changes nothing. The caller calls notifyDataSetChanged.
	 */
	public void setData(int fType, List<TopicBean> inputData) {
		if (inputData == null || inputData.isEmpty()) {
			return;
		}
		if (fType == 0) {
			data.addAll(0, inputData);
		} else {
			data.addAll(inputData);
		}
		refreshData = true;
	}

	public boolean isRefreshData() {
		return refreshData;
	}

	public void setRefreshData(boolean refreshData) {
		this.refreshData = refreshData;
	}

	private static class ViewHolder {
		View ll_topic;
		ImageView iv_logo;
		TextView tv_name;
		TextView tv_time;
		View ll_article;
		TextView tv_title;
		TextView tv_summary;
	}
}

/*
 * Backs a list of topic rows, each showing a topic's name, logo and description, plus a
 * subscribe/cancel button whose visibility and label depend on the topic's focus state. Rows are
 * recycled through a view holder, and each clickable area carries its row position as a tag, so
 * the one onClick can look the topic up in the shared data list. Clicks are not acted on here:
 * they go to the supplied Handler through MessageTools as CLICK_TOPIC or CLICK_SUBSCRIBETOPIC,
 * with a Bundle keyed by the public BUNDLE_KEY constants. setData only changes the list and makes
 * no notify call itself.
 */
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.bean.TopicBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 机会的话题模块显示
 *
 */
public class ChanceTopicAdapter extends BaseAdapter implements View.OnClickListener {

    // 热点话题内容点击
    public static final int CLICK_TOPIC = 1;
    /**
     * Message code sent when a row's subscribe/cancel button is clicked; its Bundle carries only
     * the row position, not the topic name.
     */
    public static final int CLICK_SUBSCRIBETOPIC = 2;

    /******************************** 针对不同的点击，传不同的数据 *************************************************************/

    public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
    /**
     * Bundle key for the topic name, which only the CLICK_TOPIC message carries.
     */
    public static String BUNDLE_KEY_TOPIC_NAME = "BUNDLE_KEY_TOPIC_NAME";

    /****************************************************************************************************************************/

    private LayoutInflater mInflater;
    private Handler handler;
    private Context mContext;

    /**
     * Topics in display order. Both getView and onClick index into it with the position tag, so a
     * click is only valid while the list still holds the position that was bound.
     */
    private List<TopicBean> data;

    private int mTouchIndex;

    public ChanceTopicAdapter(Context context, Handler handler) {
        this.handler = handler;
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data = new ArrayList<TopicBean>();
        mTouchIndex = 0;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int postion) {
        return null;
    }

    @Override
    public long getItemId(int postion) {
        return postion;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.chance_topic_item, null);
            vh.ll_chanceTopic = (LinearLayout) convertView.findViewById(R.id.ll_chanceTopic);
            vh.iv_topicPic = (ImageView) convertView.findViewById(R.id.iv_topicPic);
            vh.tv_topicName = (TextView) convertView.findViewById(R.id.tv_topicName);
            vh.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            vh.ll_subscribe = (LinearLayout) convertView.findViewById(R.id.ll_subscribe);
            vh.tv_subscribe = (TextView) convertView.findViewById(R.id.tv_subscribe);
            // Listeners are attached once, when the row is created. The same adapter handles every
            // row and tells rows apart by the position tag set at bind time.
            vh.ll_chanceTopic.setOnClickListener(this);
            vh.ll_subscribe.setOnClickListener(this);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Returns the row unbound when there is no data, so data.get below is never reached on an
        // empty list.
        if (data.isEmpty())
            return convertView;

        TopicBean topicItem = data.get(position);

        vh.tv_topicName.setText(topicItem.getName());
        getBitmap(vh.iv_topicPic, topicItem.getLogoUrl());
        vh.tv_desc.setText(topicItem.getDesc());

        // Focus state picks the button: -1 shows 订阅 with the focusable background, 1 shows 取消 with
        // the unfocusable background, and 0 hides the button. Any other value leaves whatever a
        // recycled row last showed.
        switch (topicItem.getFocusState()) {
            case -1:
                vh.ll_subscribe.setVisibility(View.VISIBLE);
                vh.tv_subscribe.setText("订阅");
                vh.ll_subscribe.setBackgroundResource(R.drawable.chance_topic_btn_focusable);
                break;
            case 0:
                vh.ll_subscribe.setVisibility(View.GONE);
                break;
            case 1:
                vh.ll_subscribe.setVisibility(View.VISIBLE);
                vh.tv_subscribe.setText("取消");
                vh.ll_subscribe.setBackgroundResource(R.drawable.chance_topic_btn_unfocusable);
                break;
        }

        // 设置点击的tag
        vh.ll_chanceTopic.setTag(R.id.itemPositionTag, position);
        // Both tags are set again on every bind because a recycled view still holds the position
        // of the row it showed before.
        vh.ll_subscribe.setTag(R.id.itemPositionTag, position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        int clickPosition;
        Bundle bundle;
        switch (v.getId()) {
            case R.id.ll_chanceTopic:
                // Position comes from the tag set in getView; the topic name is read from data at
                // click time and sent with it.
                clickPosition = (Integer) v.getTag(R.id.itemPositionTag);

                bundle = new Bundle();
                bundle.putInt(BUNDLE_KEY_ITEMPOSITION, clickPosition);
                bundle.putString(BUNDLE_KEY_TOPIC_NAME, data.get(clickPosition).getName());
                MessageTools.getInstance().sendMessage(handler, bundle, CLICK_TOPIC);
                break;
            case R.id.ll_subscribe:
                clickPosition = (Integer) v.getTag(R.id.itemPositionTag);

                bundle = new Bundle();
                bundle.putInt(BUNDLE_KEY_ITEMPOSITION, clickPosition);
                MessageTools.getInstance().sendMessage(handler, bundle, CLICK_SUBSCRIBETOPIC);
                break;
        }
    }

    public List<TopicBean> getData() {
        return data;
    }

    /**
     * fType 0 replaces the contents (a refresh), and any other value appends: 10 topics followed
     * by setData(1, five more) gives 15. Null or empty input is ignored in both modes, so a
     * refresh that returns nothing keeps the old list.
     */
    public void setData(int fType, List<TopicBean> inputData) {
        if (inputData == null || inputData.isEmpty())
            return;

        // 刷新话题的操作;
        if (fType == 0) {
            data.clear();
            data.addAll(0, inputData);
        } else {
            data.addAll(inputData);
        }
    }

    /**
     * For an empty URL, it first cancels any pending Picasso load into this recycled ImageView, so
     * a stale request cannot later replace the ic_noface default. Otherwise it loads the URL with
     * ic_noface as both placeholder and error image.
     */
    private void getBitmap(final ImageView iv, final String imgSrc) {

        if (TextUtils.isEmpty(imgSrc)) {
            Picasso.with(mContext).cancelRequest(iv);
            iv.setImageResource(R.drawable.ic_noface);
        } else {
            Picasso.with(mContext).load(imgSrc).placeholder(R.drawable.ic_noface).error(R.drawable.ic_noface).into(iv);
        }
    }

    public int getmTouchIndex() {
        return mTouchIndex;
    }

    public void setmTouchIndex(int mTouchIndex) {
        this.mTouchIndex = mTouchIndex;
    }

    private class ViewHolder {
        LinearLayout ll_chanceTopic;
        LinearLayout ll_subscribe;
        ImageView iv_topicPic;
        TextView tv_topicName;
        TextView tv_desc;
        TextView tv_subscribe;
    }
}

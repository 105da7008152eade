/*
 * Loads paged topic lists for one of two tabs, lets the user subscribe or unsubscribe a topic, and
 * opens a topic's detail screen. Requests go out as TopicAction tasks started by newTask. Their
 * replies come back to handlerFunction with msg.what set to the task id: 66 or 67 for list pages,
 * 56 for subscription changes. The adapter's touch index holds the selected tab. It is read both
 * when a request is built and when its reply arrives, so replies for a tab no longer shown are
 * dropped. Two completion flags allow one list request at a time and tell a reply whether it
 * answers a refresh or a load-more.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.TopicAction;
import com.lorleren.bean.TopicBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.ChanceTopicAdapter;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChanceTopicActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Each child is a tab group whose first child is the label and second the underline, as
	 * TabOnClickListener reads them.
	 */
	private LinearLayout ll_topicTab;
	private int topicTabSelectedColor;
	private int topicTabUnselectedColor;
	private PullToRefreshListView pv_content;
	private ListView lv_content;
	private CustomProgressDialog progressDialog;
    /**
     * True when no load-more request awaits its reply; cleared in loadChanceTopic, set again by a
     * matching 66/67 reply or a tab switch.
     */
    private boolean loadMoreTopicComplete;
    /**
     * Same as the flag above, but for refresh requests (index 0 not sent by a pull-up).
     */
    private boolean loadLastTopicComplete;
    /**
     * True only while a pull-up calls loadChanceTopic, so an index of 0 is still sent as a
     * load-more.
     */
    private boolean pullUpLoading;
    private ChanceTopicAdapter adapter;
    
    /**
     * Passed to startActivityForResult when a topic is opened and matched again in
     * onActivityResult.
     */
    private final int REQCODE_TOPICDETAIL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chance_topic_main);

		// Both flags must start true, or the first loadChanceTopic call would return ERROR and
		// send nothing.
		loadMoreTopicComplete = true;
        loadLastTopicComplete = true;
        
		Resources res = getResources();
		topicTabSelectedColor = res.getColor(R.color.topic_detail_tab_selected);
		topicTabUnselectedColor = res
				.getColor(R.color.topic_detail_tab_unselected);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		TabOnClickListener tabClickListener = new TabOnClickListener();
		// The label array has two entries, so the tab layout may hold at most two children; each
		// child is tagged with its index for TabOnClickListener.
		String[] tabText = { "我的订阅", "推荐订阅" };
		ll_topicTab = (LinearLayout) findViewById(R.id.ll_topicTab);
		for (int i = 0; i < ll_topicTab.getChildCount(); i++) {
			ViewGroup itemLayout = (ViewGroup) ll_topicTab.getChildAt(i);
			itemLayout.setOnClickListener(tabClickListener);
			itemLayout.setTag(R.id.itemValue, Integer.valueOf(i));
			TextView tv = (TextView) itemLayout.getChildAt(0);
			tv.setText(tabText[i]);
		}

		pv_content = (PullToRefreshListView) findViewById(R.id.pv_content);
		pv_content.setPullLoadEnabled(true);
        pv_content.setPullRefreshEnabled(true);
		pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// A refresh is refused while any list request is pending; the pull indicator is
            	// then closed at once instead of waiting for a reply in handlerFunction.
            	String result = loadChanceTopic(0, false);
            	if(result == ERROR){
            		pv_content.onPullDownRefreshComplete();
            	}
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// The next page's offset depends on the tab: tab 0 uses the row count, so 20 rows
            	// give index 20; tab 1 counts only rows with focus state -1, so 10 rows with 3 at
            	// -1 give index 3.
            	int index = 0;
            	if(adapter.getmTouchIndex() == 0){
            		index = adapter.getData().size();
            	}else{
            		List<TopicBean> topicList = adapter.getData();
                    for (TopicBean topic : topicList) {
                        if (topic.getFocusState() == -1) {
                        	index ++;
                        }
                    }
            	}
            	pullUpLoading = true;
            	String result = loadChanceTopic(index, false);
            	pullUpLoading = false;
            	if(result == ERROR){
            		pv_content.onPullUpRefreshComplete();
            	}
            }
        });
		lv_content = pv_content.getRefreshableView();
		lv_content.setDividerHeight(0);
		
		// The adapter gets the handler so row taps arrive here as message 1 and subscribe taps as
		// message 2.
		adapter = new ChanceTopicAdapter(this, handler);
		lv_content.setAdapter(adapter);
		
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍后...");
		
		// The first load shows the progress dialog and, with index 0, runs as a refresh.
		loadChanceTopic(0, true);
		MobclickAgent.onEvent(this, "My_Sbc_List_Appear");
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
			// Row tap: logs an event for the current tab, then opens the detail screen with the
			// topic name and row position, which onActivityResult later gets back.
			case 1:{
				if (adapter.getmTouchIndex() == 0) {
					MobclickAgent.onEvent(this, "My_Sbc_List_Enter_Topic");
                } else {
                	MobclickAgent.onEvent(this, "Rec_Sbc_List_Enter_Topic");
                }
				Intent topicIntent = new Intent(this,
                        TopicDetailActivity.class);
                topicIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, bundle
                        .getString(ChanceTopicAdapter.BUNDLE_KEY_TOPIC_NAME));
                topicIntent.putExtra(TopicDetailActivity.PARAM_ITEMPOSITION, bundle
                        .getInt(ChanceTopicAdapter.BUNDLE_KEY_ITEMPOSITION));
                startActivityForResult(topicIntent, REQCODE_TOPICDETAIL);
                break;
			}
			// Subscribe tap: sends the row's current focus state, name and position; the reply
			// returns as message 56 with the position and new state.
			case 2:{
				if(adapter.getmTouchIndex() == 1) {
                    MobclickAgent.onEvent(this, "Rec_Sbc_List_Focus_Action");
                }
				int subscribePosition = bundle
                        .getInt(ChanceTopicAdapter.BUNDLE_KEY_ITEMPOSITION);
				TopicBean subscribeData = adapter.getData()
                        .get(subscribePosition);
                int focusState = subscribeData.getFocusState();
                
                progressDialog.show();
                Map<String, Object> subscribeParam = new HashMap<String, Object>();
                subscribeParam.put(TopicAction.PARAM_FOCUS, focusState);
                subscribeParam.put(TopicAction.PARAM_IDENTIFY,
                        subscribeData.getName());
                subscribeParam.put(TopicAction.PARAM_ITEM_POSITION,
                        subscribePosition);
                TopicAction subscribeAction = new TopicAction(
                        56, handler);
                newTask(subscribeAction, subscribeParam);
				break;
			}
			case 56:{
				progressDialog.dismiss();
                int focusTopicState = bundle.getInt(TopicAction.BUNDLE_KEY_STATE);
                String foucusMsg;
                // State 2 is the only success case; any other state shows the reply's own message
                // and leaves the list untouched.
                if (focusTopicState != 2) {
                    foucusMsg = bundle.getString(TopicAction.BUNDLE_KEY_MSG);
                    
                } else {
                    int focusPosition = bundle
                            .getInt(TopicAction.BUNDLE_KEY_ITEMPOSITION);
                    int focusState = bundle.getInt(TopicAction.BUNDLE_KEY_FOCUS);
                    // On tab 0 a row whose new state is -1 is removed; on tab 1 the row stays and
                    // takes the new state.
                    if (adapter.getmTouchIndex() == 0) {
                        if (focusState == -1) {
                            adapter.getData().remove(focusPosition);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        adapter.getData().get(focusPosition)
                                .setFocusState(focusState);
                        adapter.notifyDataSetChanged();
                    }
                    
                    //关注成功后给出提示.
                    if (focusState == 1) {
                        foucusMsg = "订阅成功";
                    } else {
                        foucusMsg = "取消订阅成功";
                    }
                    //发送广播，通知MainActivity当前页面有更新，机会页面是最新信息，刷新机会页面数据
                    Intent refreshChanceArticleIntent = new Intent(MainActivity.BROCASTACTION_REFRESHCHANCE);
                    sendBroadcast(refreshChanceArticleIntent);
                }
                Toast.makeText(this, foucusMsg, Toast.LENGTH_SHORT).show();
                break;
			}
			case 66:
			case 67:{
				int chanceTabIndex = bundle
                        .getInt(TopicAction.BUNDlE_KEY_TAB_INDEX);
                // A reply for a tab that is no longer selected is ignored entirely, leaving the
                // dialog and flags as the tab switch set them.
                if (chanceTabIndex == adapter.getmTouchIndex()) {
                    progressDialog.dismiss();
                    int chanceState = bundle.getInt(TopicAction.BUNDLE_KEY_STATE);
                    if (chanceState != 2) {
                        String chanceMsg = bundle
                                .getString(TopicAction.BUNDLE_KEY_MSG);
                        Toast.makeText(this, chanceMsg, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        @SuppressWarnings("unchecked")
                        List<TopicBean> topicData = (List<TopicBean>) bundle
                                .getSerializable(TopicAction.BUNDLE_KEY_DATA);
                        int limit = bundle.getInt(TopicAction.BUNDLE_KEY_LIMIT);

                        // The flag that is still false tells the reply's kind: a refresh passes 0
                        // to setData, a load-more passes 1.
                        if (!loadLastTopicComplete) {
                            // A short page means nothing more to load: with limit 10 and 7
                            // items returned, pull-load is turned off; a full page turns it on.
                            pv_content.setPullLoadEnabled(limit <= topicData.size());
                            adapter.setData(0, topicData);
                            adapter.notifyDataSetChanged();
                        }
                        if (!loadMoreTopicComplete) {
                            // Load-more can only turn pull-load off on a short page; it never
                            // turns it back on.
                            if (limit > topicData.size()) {
                                pv_content.setPullLoadEnabled(false);
                            }
                            adapter.setData(1, topicData);
                            adapter.notifyDataSetChanged();
                        }

                    }

                    // The flags are reset and the indicators closed even after a failed reply, so
                    // the next pull can send again.
                    if (!loadMoreTopicComplete) {
                        loadMoreTopicComplete = true;

                        pv_content.onPullUpRefreshComplete();
                    }
                    if (!loadLastTopicComplete) {
                        loadLastTopicComplete = true;

                        pv_content.onPullDownRefreshComplete();
                    }
                }
				break;
			}
		}

	}

	/**
	 * Starts a page request for the selected tab and returns SUCCESS. It returns ERROR without
	 * sending when a refresh or load-more still awaits its reply. The loadding argument only
	 * decides whether the progress dialog shows.
	 */
	private String loadChanceTopic(int index, boolean loadding) {
		String result = SUCCESS;
		if (loadMoreTopicComplete == true
                && loadLastTopicComplete == true) {
            int taskId;
            if (loadding) {
                progressDialog.show();
            }
            // index 0 means refresh unless sent by a pull-up, otherwise load more
            if (index == 0 && !pullUpLoading) {
                loadLastTopicComplete = false;
            } else {
                loadMoreTopicComplete = false;
            }
            // The task id comes back as msg.what, and the tab index parameter comes back for the
            // stale-reply check in handlerFunction.
            if (adapter.getmTouchIndex() == 0) {
                taskId = 66;
            } else {
            	taskId = 67;
            }
            Map<String, Object> chanageParam = new HashMap<String, Object>();
            // The reply reports this limit back; a page shorter than it disables pull-load.
            chanageParam.put(TopicAction.PARAM_LIMIT, 10);
            chanageParam.put(TopicAction.PARAM_INDEX, index);
            chanageParam.put(TopicAction.PARAM_TAB_INDEX, adapter.getmTouchIndex());
            TopicAction chanageAction = new TopicAction(taskId,
                    handler);
            newTask(chanageAction, chanageParam);
            
            result = SUCCESS;
        }else{
        	result = ERROR;
        }
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the detail screen is handled; a missing position reads as -1 and
		// changes nothing.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQCODE_TOPICDETAIL:
				int topicPosition = data.getIntExtra(
						TopicDetailActivity.INTENT_KEY_ITEMPOSITION, -1);
				if (topicPosition != -1) {
					int focusState = data.getIntExtra(
							TopicDetailActivity.INTENT_KEY_FOCUS, 0);
					// Mirrors message 56: tab 0 drops a row whose state became -1, tab 1 updates
					// the row's state, and tab 0 with any other state keeps its rows.
					if (adapter.getmTouchIndex() == 0 && focusState == -1) {
						adapter.getData().remove(topicPosition);
					} else {
						if (adapter.getmTouchIndex() != 0) {
							adapter.getData().get(topicPosition)
									.setFocusState(focusState);
						}
					}
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Switches tabs using the index each tab view was tagged with in onCreate.
	 */
	private class TabOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int topicSelectedIndex = ((Integer) v.getTag(R.id.itemValue))
					.intValue();
			// Tapping the tab that is already selected does nothing.
			if (topicSelectedIndex != adapter.getmTouchIndex()) {
				if (topicSelectedIndex == 1) {
					MobclickAgent.onEvent(ChanceTopicActivity.this, "Rec_Sbc_List_Appear");
                }
				ViewGroup selectedItem = (ViewGroup) ll_topicTab
						.getChildAt(topicSelectedIndex);
				TextView tv_selected = (TextView) selectedItem.getChildAt(0);
				tv_selected.setTextColor(topicTabSelectedColor);
				View selectedUnderline = selectedItem.getChildAt(1);
				selectedUnderline.setVisibility(View.VISIBLE);

				// The touch index still names the old tab here, so its styling is cleared before
				// setmTouchIndex runs below.
				ViewGroup preSelectedItem = (ViewGroup) ll_topicTab
						.getChildAt(adapter.getmTouchIndex());
				TextView tv_preSelected = (TextView) preSelectedItem
						.getChildAt(0);
				tv_preSelected.setTextColor(topicTabUnselectedColor);
				View preSelectedUnderline = preSelectedItem.getChildAt(1);
				preSelectedUnderline.setVisibility(View.GONE);

				// Resetting the flags keeps a reply still pending for the old tab from blocking
				// this tab's load; that reply is later dropped by the tab check in
				// handlerFunction.
				loadLastTopicComplete = true;
                loadMoreTopicComplete = true;
                // Set before loadChanceTopic so its task id and tab index describe the new tab.
                adapter.setmTouchIndex(topicSelectedIndex);
				pv_content.onPullDownRefreshComplete();
				pv_content.onPullUpRefreshComplete();
				pv_content.setPullLoadEnabled(true);
				// Clearing the rows also makes the next pull-up on tab 0 start from index 0.
				adapter.getData().clear();
				adapter.notifyDataSetChanged();

				loadChanceTopic(0, true);
			}
		}

	}

}

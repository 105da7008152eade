/*
 * Shows one topic, named by the PARAM_TOPICNAME extra, as a detail header above a paged article
 * list. The list is driven by state inherited from BlogActivity: adapter, pv_content,
 * progressDialog and the load flags. updateArticleDate starts an ArticleAction and, while no
 * detail is loaded, a TopicAction too. handlerFunction takes their replies (36 and 55), subscribe
 * toggles (1 leading to 56), tab switches (2) and publish results (12). loadLastComplete and
 * loadMoreComplete act as a gate: a new request starts only when both are true, and the article
 * reply sets both back to true. exit returns the final focus state and the list position to the
 * caller.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorleren.action.ArticleAction;
import com.lorleren.action.PublishAction;
import com.lorleren.action.TopicAction;
import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.TopicBean;
import com.lorleren.component.TopicDetailAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicDetailActivity extends BlogActivity<TopicDetailAdapter> implements View.OnClickListener {
    public static String PARAM_TOPICNAME = "PARAM_TOPICNAME";
    public static String PARAM_ITEMPOSITION = "PARAM_ITEMPOSITION";
    /**
     * This is the caller's list position. It is -1 when no position was passed, and exit() returns
     * it unchanged.
     */
    private int itemPosition;

    public static String INTENT_KEY_FOCUS = "INTENT_KEY_FOCUS";
    public static String INTENT_KEY_ITEMPOSITION = "INTENT_KEY_ITEMPOSITION";

    private final int REQUESTCODE_PUBLISH = 7;

    private String topicName;
    /**
     * This flag is set by a tab switch and cleared after the next article reply. It decides
     * whether a failed load flips the tab back.
     */
    private boolean isChanceTab;
    /**
     * The pending article request is kept here so that a tab switch can cancel it.
     */
    private ArticleAction articleTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the superclass's setup runs with this layout
        // already in place.
        setContentView(R.layout.topic_detail_main);
        super.onCreate(savedInstanceState);

        LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_back.setOnClickListener(this);

        LinearLayout ll_write = (LinearLayout) findViewById(R.id.ll_write);
        ll_write.setOnClickListener(this);

        Intent intent = getIntent();
        topicName = intent.getStringExtra(PARAM_TOPICNAME);

        itemPosition = intent.getIntExtra(PARAM_ITEMPOSITION, -1);

        MobclickAgent.onEvent(this, "Topic_Detail_Enter");

        // The first page is fetched as a refresh with the progress dialog showing. Because no
        // detail is loaded yet, this also requests the topic detail.
        updateArticleDate(0, true);
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {

        // 1: subscribe / unsubscribe the topic
        case 1: {
            int focustState;
            try {
                // Before message 55 has delivered a detail, getTopicDetail() can be null. The
                // resulting exception is caught, a toast is shown, and no request is sent.
                focustState = adapter.getTopicDetail().getFocusState();
            } catch (Exception e) {
                Toast.makeText(this, "操作失败，请重新加载话题详情页", Toast.LENGTH_SHORT).show();
                break;
            }
            progressDialog.show();
            Map<String, Object> focusParam = new HashMap<String, Object>();
            focusParam.put(TopicAction.PARAM_IDENTIFY, topicName);
            // The current focus state is sent with the topic name. The state after the change
            // comes back in message 56 under BUNDLE_KEY_FOCUS.
            focusParam.put(TopicAction.PARAM_FOCUS, focustState);
            TopicAction focusAction = new TopicAction(56, handler);
            newTask(focusAction, focusParam);
        }
            break;
        // 2: tab selection changed
        case 2: {
            isChanceTab = true;
            // Resetting dataAfterRefresh makes the next refresh start again from start time -1 and
            // replace the list instead of adding to it.
            dataAfterRefresh = false;
            pv_content.setPullLoadEnabled(true);
            // A request of the old tab still pending is dropped, so its reply is never taken for
            // this tab's first page.
            if (articleTask != null) {
                articleTask.cancel(false);
            }
            // Both flags are forced to true even when a request was pending, so the gate in
            // updateArticleDate lets the new tab's first page through.
            loadLastComplete = true;
            loadMoreComplete = true;
            pv_content.onPullDownRefreshComplete();
            pv_content.onPullUpRefreshComplete();
            updateArticleDate(0, true);
        }
            break;
        // 55: topic detail loaded
        case 55: {
            progressDialog.dismiss();
            int topicDetailState = bundle.getInt(TopicAction.BUNDLE_KEY_STATE);
            if (topicDetailState == 2) {
                TopicBean topicDetail = (TopicBean) bundle.getSerializable(TopicAction.BUNDLE_KEY_DATA);
                adapter.setTopicDetail(topicDetail);
                adapter.notifyDataSetChanged();
            } else {
                // BUNDLE_KEY_TOPICISEXIT tells a topic that does not exist apart from a failed
                // request. Only the failed request shows a toast.
                boolean isExist = bundle.getBoolean(TopicAction.BUNDLE_KEY_TOPICISEXIT);
                if (!isExist) {
                    TopicBean emptyTopic = new TopicBean();
                    emptyTopic.setName("该话题不存在");
                    // The placeholder gets focus state -1. If the user leaves now, exit() returns
                    // RESULT_OK with focus -1.
                    emptyTopic.setFocusState(-1);
                    adapter.setTopicDetail(emptyTopic);
                    adapter.notifyDataSetChanged();
                } else {
                    String detailErrorMsg = bundle.getString(TopicAction.BUNDLE_KEY_MSG);
                    Toast.makeText(this, detailErrorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
            break;
        // 56: focus state changed
        case 56: {
            progressDialog.hide();
            String focusMsg = null;
            int focusTopicState = bundle.getInt(TopicAction.BUNDLE_KEY_STATE);
            if (focusTopicState != 2) {
                focusMsg = bundle.getString(TopicAction.BUNDLE_KEY_MSG);
            } else {
                int focusState = bundle.getInt(TopicAction.BUNDLE_KEY_FOCUS);
                TopicBean topicInfo = adapter.getTopicDetail();
                // The detail object is updated in place with the state from the reply, and the
                // header is redrawn from it.
                topicInfo.setFocusState(focusState);
                adapter.notifyDataSetChanged();

                if (focusState == 1) {
                    focusMsg = "订阅成功";
                } else if (focusState == -1) {
                    focusMsg = "取消订阅成功";
                }
                // A successful subscribe or unsubscribe is followed by this broadcast, so
                // MainActivity's refresh-chance receiver can reload.
                Intent refreshChanceArticleIntent = new Intent(MainActivity.BROCASTACTION_REFRESHCHANCE);
                sendBroadcast(refreshChanceArticleIntent);
            }
            Toast.makeText(this, focusMsg, Toast.LENGTH_SHORT).show();
        }
            break;
        // 36: article list loaded
        case 36: {
            adapter.setLoadDataComplete(true);
            int articleState = bundle.getInt("STATE");
            if (articleState == 2) {
                @SuppressWarnings("unchecked")
                List<ArticleBean> articleList = (List<ArticleBean>) bundle.getSerializable("DATA");
                int limit = bundle.getInt("BUNDLE_KEY_LIMIT");
                // Example: the limit is 10 and 7 articles come back, so pull-up loading is turned
                // off. This is skipped for a refresh made after data already exists
                // (dataAfterRefresh true and loadMoreComplete true), because such a reply holds
                // only newer articles.
                if (limit > articleList.size() && (!dataAfterRefresh || !loadMoreComplete)) {
                    pv_content.setPullLoadEnabled(false);
                }
                // When the first refresh after a tab switch returns nothing, the old tab's
                // articles are cleared so they are not shown under the new tab.
                if (articleList.isEmpty() && !loadLastComplete && !dataAfterRefresh) {
                    ((TopicDetailAdapter) adapter).getArticleList().clear();
                    adapter.notifyDataSetChanged();
                }
                if (!articleList.isEmpty()) {
                    if (!loadLastComplete) {
                        if (!dataAfterRefresh) {
                            // On the first non-empty refresh, ENDTIME is recorded as the bound for
                            // loading older pages, and the list is cleared before the new articles
                            // are inserted.
                            articleEndTime = bundle.getLong("ENDTIME");

                            ((TopicDetailAdapter) adapter).getArticleList().clear();
                            dataAfterRefresh = true;
                        }
                        // STARTTIME is stored so that the next refresh asks only for articles
                        // newer than this reply.
                        articleStartTime = bundle.getLong("STARTTIME");

                        ((TopicDetailAdapter) adapter).addArticle(0, articleList);
                        adapter.notifyDataSetChanged();
                    }

                    if (!loadMoreComplete && !articleList.isEmpty()) {
                        // A load-more reply moves ENDTIME further back and appends its articles
                        // after the last current item.
                        articleEndTime = bundle.getLong("ENDTIME");
                        int lastIndex = ((TopicDetailAdapter) adapter).getArticleList().size();
                        ((TopicDetailAdapter) adapter).addArticle(lastIndex, articleList);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                Toast.makeText(this, "获取话题讨论失败", Toast.LENGTH_SHORT).show();
                if (isChanceTab) {
                    // The tab index flips between 0 and 1. A failed load after a tab switch
                    // therefore puts the selection back on the previous tab.
                    if (((TopicDetailAdapter) adapter).mTopicSelectionIndex == 1) {
                        ((TopicDetailAdapter) adapter).mTopicSelectionIndex = 0;
                    } else {
                        ((TopicDetailAdapter) adapter).mTopicSelectionIndex = 1;
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            // This cleanup runs for both success and failure. It reopens the gate and ends any
            // pull animation that is still running.
            isChanceTab = false;
            progressDialog.dismiss();
            if (!loadLastComplete) {
                loadLastComplete = true;
                pv_content.onPullDownRefreshComplete();
            }
            if (!loadMoreComplete) {
                loadMoreComplete = true;
                pv_content.onPullUpRefreshComplete();
            }
            // This case returns here, so message 36, like 12, is not passed on to the superclass
            // handler.
            return;
        }
        // 12: article published
        case 12: {
            progressDialog.dismiss();
            int publishBlogState = bundle.getInt("DOACTIONRESULT");
            if (publishBlogState == 2) {
                MobclickAgent.onEvent(this, "Publish_Article_Success");
                // The list is refreshed without the progress dialog so the new post appears. If a
                // load is still pending, the gate makes this call return ERROR and nothing is
                // fetched.
                updateArticleDate(0, false);
                Toast.makeText(this, "发表博文成功", Toast.LENGTH_SHORT).show();
            } else {
                MobclickAgent.onEvent(this, "Publish_Article_Fail");
                Toast.makeText(this, "发表博文失败", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        default:
            break;
        }
        super.handlerFunction(msg);
    }

    @Override
    public String updateArticleDate(int isForceLoad, boolean isLoading) {

        long startTime;
        String result = SUCCESS;
        // While either flag is false a request is pending, so the call does nothing and returns
        // ERROR.
        if (loadLastComplete && loadMoreComplete) {
            if (isLoading) {
                progressDialog.show();
                adapter.setLoadDataComplete(false);
            }
            Map<String, Object> param = new HashMap<String, Object>();
            switch (isForceLoad) {
            // 1: load more (older articles)
            case 1: {
                loadMoreComplete = false;
                // A load-more request sends SARTTIME 0 and relies on ENDTIME below to ask for
                // older articles.
                param.put("SARTTIME", 0);
            }
                break;
            // 0: refresh (newest articles)
            case 0: {
                loadLastComplete = false;
                if (!dataAfterRefresh) {
                    // Before any refresh has returned data, -1 is sent. After that,
                    // articleStartTime is sent, so only newer articles are asked for.
                    startTime = -1;
                    param.put("SARTTIME", startTime);
                } else {
                    startTime = articleStartTime;
                    param.put("SARTTIME", startTime);
                }
                // The topic detail is requested together with each refresh until message 55 has
                // stored one.
                if (adapter.getTopicDetail() == null) {
                    Map<String, Object> infoParam = new HashMap<String, Object>();
                    infoParam.put(TopicAction.PARAM_IDENTIFY, topicName);
                    TopicAction getTopicInfo = new TopicAction(55, handler);
                    newTask(getTopicInfo, infoParam);
                }
            }
                break;
            default:
                break;
            }
            // The current tab index goes into ISESSENCE, so the request follows the tab chosen in
            // the header.
            param.put("ISESSENCE", ((TopicDetailAdapter) adapter).mTopicSelectionIndex);
            param.put("COMPANYCODE", topicName);
            param.put("ENDTIME", articleEndTime);

            param.put("PAGRAM_LIMIT", 10);
            // A new task replaces articleTask on every call. A later tab switch therefore cancels
            // only the most recent request.
            articleTask = new ArticleAction(getArticleTaskId(), handler);
            newTask(articleTask, param);
        } else {
            result = ERROR;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_back: {
            exit();
        }
            break;
        case R.id.ll_write: {
            MobclickAgent.onEvent(this, "Enter_Write_Article");
            Intent publishIntent = new Intent(this, PublishActivity.class);
            publishIntent.putExtra("PARAM_ACTIVITY_TITLE", "发表讨论");
            // The topic name is wrapped in '#' characters and sent as the publish tag.
            publishIntent.putExtra("TAG", "#" + getPublishTag() + "#");
            publishIntent.putExtra("PARAM_MIN_COUNT", 4);
            publishIntent.putExtra("PARAM_INSERT_BEFORE_TAG", false);
            startActivityForResult(publishIntent, REQUESTCODE_PUBLISH);
        }
            break;
        default:
            break;
        }
    }

    @Override
    public void exit() {
        // If no detail was ever loaded, the caller gets RESULT_CANCELED and no extras.
        if (adapter.getTopicDetail() == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(INTENT_KEY_FOCUS, adapter.getTopicDetail().getFocusState());
            resultIntent.putExtra(INTENT_KEY_ITEMPOSITION, itemPosition);

            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    public TopicDetailAdapter getArticleAdapter() {
        // Each call builds a new adapter bound to this activity's handler and lv_content.
        return new TopicDetailAdapter(this, handler, lv_content, null, false);
    }

    @Override
    public int getArticleTaskId() {
        return 36;
    }

    @Override
    public String getArticleSaveKey() {
        // null is returned, so this screen has no save key for its article list.
        return null;
    }

    @Override
    public String getPublishTag() {
        return topicName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUESTCODE_PUBLISH: {
                progressDialog.show();
                // The text returned by the publish screen is posted with the topic name as its
                // tag. The reply arrives as message 12.
                String content = data.getStringExtra("BUNDLE_KEY_CONTENT");
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("CONTENT", content);
                param.put("TAGS", topicName);
                PublishAction publishAction = new PublishAction(12, handler);
                newTask(publishAction, param);
            }
                break;
            default:
                break;
            }
        }
    }

}

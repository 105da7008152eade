/*
 * Runs a pull-to-refresh list of blog articles and handles every action a row can trigger.
 * onCreate wires the list, the adapter and the share panel. Pull gestures call updateArticleDate,
 * which starts an ArticleAction task, and its result comes back through handlerFunction, where it
 * is merged into the adapter. Paging is driven by the loadLastComplete/loadMoreComplete flags and
 * the start/end time stamps. Row buttons also reach handlerFunction as message codes and either
 * open activities or start PublishAction/ArticleAction tasks, and onActivityResult turns
 * PublishActivity results into comment or repost tasks. The adapter factory, task id and cache key
 * come from methods not defined here.
 */
package com.lorleren.mystock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lorleren.action.ArticleAction;
import com.lorleren.action.PublishAction;
import com.lorleren.bean.ArticleBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.BlogActivityImp;
import com.lorleren.component.BlogAdapter;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.ShareView;
import com.lorleren.tools.Constant;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic over the adapter type so subclasses can supply their own BlogAdapter while reusing the
 * paging, share and publish flow.
 */
public abstract class BlogActivity<T extends BlogAdapter> extends BaseActivity implements BlogActivityImp<T> {
    public PullToRefreshListView pv_content;
    public ListView lv_content;
    public T adapter;
    public CustomProgressDialog progressDialog;
    public ShareView view_share;
    /**
     * Tag stamped into the bundle when the share panel opens (code 128); the ShareView.SHARE
     * branch publishes only when the returned bundle carries this value.
     */
    private int SHARETYPE_BLOGARTICLE = 2;
    public String BUNDLE_KEY_SHARETYPE = "SHARETYPE";
    /**
     * False until the first non-empty page arrives. While false, every request is forced to a
     * pull-down and that first page replaces the list. onDestroy also writes the cache only when
     * this is true.
     */
    public boolean dataAfterRefresh;
    /**
     * -1 means no page received yet. articleStartTime is the newest stamp, sent on pull-down;
     * articleEndTime is the oldest stamp, sent on pull-up.
     */
    public long articleStartTime, articleEndTime;
    /**
     * True means idle and false means a request of that kind is in flight; updateArticleDate
     * refuses to start while either is false, and handlerFunction resets both.
     */
    protected boolean loadLastComplete, loadMoreComplete;
    private View view_mask;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide which
     * task to start.
     */
    public static final int REQUEST_CODE_BROADCAST = 5, REQUEST_CODE_COMMENT = 6, REQUEST_CODE_PUBLISH = 7,
            REQUEST_CODE_ARTICLE_DETAIL = 8, REQUEST_CODE_REPLY_COMMENT = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both start idle so the first updateArticleDate call is accepted.
        loadLastComplete = true;
        loadMoreComplete = true;
        dataAfterRefresh = false;
        articleStartTime = -1;
        articleEndTime = -1;

        pv_content = (PullToRefreshListView) findViewById(R.id.pv_content);
        pv_content.setPullRefreshEnabled(true);
        pv_content.setPullLoadEnabled(true);
        lv_content = pv_content.getRefreshableView();
        adapter = getArticleAdapter();
        lv_content.setAdapter(adapter);
        lv_content.setOnScrollListener(adapter);
        // Divider height is set to zero right after, so rows are drawn without a visible divider
        // line.
        lv_content.setDivider(new ColorDrawable(0xeeeeee));
        lv_content.setDividerHeight(0);
        lv_content.setCacheColorHint(Color.TRANSPARENT);
        pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // ERROR means another request is still running; the refresh header is closed at
                // once, otherwise it would keep spinning with no result coming for it.
                String optResult = updateArticleDate(0, false);
                if(optResult == ERROR)
                    pv_content.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Type 1 asks for older articles; before the first refresh updateArticleDate turns
                // it into a pull-down anyway.
                String optResult = updateArticleDate(1, false);
                if(optResult == ERROR)
                    pv_content.onPullUpRefreshComplete();
            }
        });
        view_share = (ShareView) findViewById(R.id.sharePanel);
        view_mask = findViewById(R.id.view_mask);
        view_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dimmed mask closes the share panel; the status listener below then
                // hides the mask.
                if(view_share.isShow())
                    view_share.dismiss();
            }
        });
        // The share panel posts ShareView.SHARE messages through the same handler, so they arrive
        // in handlerFunction.
        view_share.init(this, handler, R.layout.share_blog_main);
        view_share.setEnabled(true);
        view_share.setOnStatusListener(new shareViewStatusListener());
        progressDialog = new CustomProgressDialog(this, true);
        progressDialog.setMessage("请稍候..");
    }

    /**
     * Keeps the mask visibility in step with the share panel so the mask covers the list only
     * while the panel is open.
     */
    public class shareViewStatusListener implements ShareView.onStatusListener {
        @Override
        public void onShow() {
            view_mask.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDismiss() {
            view_mask.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the adapter's open row tool bar so it is not left showing when the user returns.
        adapter.setToolsBarVisibility(adapter.toolsBarIndex, false);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cached list is replaced only after fresh data arrived. The old rows under the
        // subclass key are deleted, then at most Constant.ARTICLECACHE_MAXCOUNT articles are
        // saved.
        if(dataAfterRefresh) {
            application.delDataOnDB(ArticleBean.class, getArticleSaveKey());
            application.saveData2DB(adapter.getArticleList(), Constant.ARTICLECACHE_MAXCOUNT);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        // Result of the article list request started by updateArticleDate; every other code falls
        // to the switch below.
        if(msg.what == getArticleTaskId()){
            progressDialog.dismiss();
            final int requestState = bundle.getInt("STATE");
            final String requestMsg = bundle.getString("MSG");
            switch(requestState){
            // State 2 is success; any other state only shows the message from the result, then the
            // flags are still reset below.
            case 2:
                List<ArticleBean> articleList = (ArrayList<ArticleBean>) bundle.getSerializable("DATA");
                int articleLimit = bundle.getInt("BUNDLE_KEY_LIMIT");
                // Fewer rows than the limit means no older data. For example, a limit of 10 with 7
                // rows returned disables pull-up, but only on the first load or after a pull-up.
                // The else binds to the inner if, so a short pull-down after the first load keeps
                // pull-up enabled.
                if(articleList.size() < articleLimit)//当数据集返回不足limit条的时候就关闭上拉刷新功能
                    if(!loadLastComplete && !dataAfterRefresh)
                        pv_content.setPullLoadEnabled(false);
                    else if(!loadMoreComplete)
                        pv_content.setPullLoadEnabled(false);
                // An empty page leaves the list and both time stamps unchanged.
                if(!articleList.isEmpty())
                    if(!loadLastComplete) {
                        // The first load clears both flags, so this branch runs once. It clears
                        // any cached rows, keeps the oldest stamp for paging, and marks the list
                        // as refreshed. The else-if below is skipped, so the page is not added
                        // twice.
                        if(!dataAfterRefresh) {//如果是下拉刷新，那么记录他的结束的时间戳
                            articleEndTime = bundle.getLong("ENDTIME");
                            adapter.getArticleList().clear();
                            dataAfterRefresh = true;
                        }
                        // Every pull-down moves the newest stamp forward and inserts the page at
                        // the top, using addArticle type 0.
                        articleStartTime = bundle.getLong("STARTTIME");
                        adapter.addArticle(0, articleList);
                        adapter.notifyDataSetChanged();
                    } else if(!loadMoreComplete) {//如果是上拉加载，只记录结束时间戳就好了
                        // A pull-up adds the page at the end, using type 1, and moves only the
                        // oldest stamp back; the newest stamp is left alone.
                        articleEndTime = bundle.getLong("ENDTIME");
                        adapter.addArticle(1, articleList);
                        adapter.notifyDataSetChanged();
                    }
                break;
            default:
                Toast.makeText(this, requestMsg, Toast.LENGTH_SHORT).show();
                break;
            }
            // Both checks run because the first load clears both flags; each finished kind gets
            // its header or footer closed so the next request is accepted.
            if(!loadLastComplete){
                loadLastComplete = true;
                pv_content.onPullDownRefreshComplete();
            }
            if(!loadMoreComplete) {
                loadMoreComplete = true;
                pv_content.onPullUpRefreshComplete();
            }
        } else {
            switch(msg.what) {
            // Result of the PublishAction started by code 125. ITEMPOSITION is the row index sent
            // with the request, and state 2 increments that row's rc count.
            case 11: {//点赞结果
                progressDialog.dismiss();
                int recommentState = bundle.getInt("DOACTIONRESULT");
                if(recommentState == 2) {
                    int recommengPosition = bundle.getInt("ITEMPOSITION");
                    adapter.getArticleList().get(recommengPosition).setRc(adapter.getArticleList().get(recommengPosition).getRc() + 1);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this, "点赞失败", Toast.LENGTH_SHORT).show();
                break;
            }
            // Result of the comment task started in onActivityResult. On success the row's cc
            // count goes up by one and a silent pull-down is requested; if a load is already
            // running it returns ERROR and is simply skipped.
            case 13: {//评论结果
                progressDialog.dismiss();
                int commentState = bundle.getInt("DOACTIONRESULT");
                if(commentState == 2) {
                    MobclickAgent.onEvent(this, "Publish_Article");
                    int commentPosition = bundle.getInt("ITEMPOSITION");
                    adapter.getArticleList().get(commentPosition).setCc(adapter.getArticleList().get(commentPosition).getCc() + 1);
                    adapter.notifyDataSetChanged();
                    updateArticleDate(0, false);
                    Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
                break;
            }
            // A successful repost counts as both a repost and a comment, so bc and cc each go up
            // by one before the silent refresh.
            case 15: {//转发结果
                progressDialog.dismiss();
                int broadcastState = bundle.getInt("DOACTIONRESULT");
                String broadcastMsg;
                if(broadcastState == 2) {
                    int broadcastPosition = bundle.getInt("ITEMPOSITION");
                    adapter.getArticleList().get(broadcastPosition).setBc(adapter.getArticleList().get(broadcastPosition).getBc() + 1);
                    adapter.getArticleList().get(broadcastPosition).setCc(adapter.getArticleList().get(broadcastPosition).getCc() + 1);
                    adapter.notifyDataSetChanged();
                    updateArticleDate(0, false);
                    broadcastMsg = "转发博文成功";
                } else
                    broadcastMsg = "转发博文失败";
                Toast.makeText(this, broadcastMsg, Toast.LENGTH_SHORT).show();
                break;
            }
            // Result of the favourite task from code 126. The flag from the result is written to
            // the row whatever the outcome, and the server message is shown as is.
            case 16: {//收藏结果
                progressDialog.dismiss();
                final String favoriteMsg = bundle.getString("MSG");
                boolean isFavorite = bundle.getBoolean("FAVORITETYPE");
                int favoriteItemPosition = bundle.getInt("ITEMPOSITION");
                adapter.getArticleList().get(favoriteItemPosition).setFavorite(isFavorite);
                Toast.makeText(this, favoriteMsg, Toast.LENGTH_SHORT).show();
                break;
            }
            // Sent by the share panel once a target is picked. The link is built from the
            // article's uid and uuid, and title, text and image come from the overridable getters
            // below.
            case ShareView.SHARE: {//分享到所选平台
                if(view_share != null) {
                    int shareType = bundle.getInt(BUNDLE_KEY_SHARETYPE);
                    if(SHARETYPE_BLOGARTICLE == shareType) {
                        int shareId = bundle.getInt(ShareView.BUNDLE_KEY_SHAREID);
                        int sharePosition = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                        ArticleBean shareArticle = adapter.getArticleList().get(sharePosition);
                        String shareUrl = "http://www.stockblog.example/article-info.html?uid=" + shareArticle.getUid()
                                + "&uuid=" + shareArticle.getUuid();
                        view_share.sharePublish(shareId, getShareTitle(shareArticle), getShareContent(shareArticle),
                                getShareImage(shareArticle), shareUrl);
                    }
                }
                break;
            }
            // Like button. Task id 11 routes the result back to case 11, and the row position
            // travels in the parameters so that case can update the right row.
            case 125: {//点赞按钮
                progressDialog.show();
                MobclickAgent.onEvent(this, "Up_Article");
                String recommendUuid = bundle.getString(BlogAdapter.BUNDLE_KEY_ARTICLE_UUID);
                int recommendPosition = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                Map<String, Object> recommendParam = new HashMap<String, Object>();
                recommendParam.put("PUUID", recommendUuid);
                recommendParam.put("ITEMPOSITION", recommendPosition);
                PublishAction recommendAction = new PublishAction(11, handler);
                newTask(recommendAction, recommendParam);
                break;
            }
            // Repost button: opens PublishActivity and allows empty text. The adapter bundle is
            // forwarded, so the row position comes back in the result.
            case 127: {//转发博文
                Intent broadcastIntent = new Intent(this, PublishActivity.class);
                broadcastIntent.putExtra("PARAM_ACTIVITY_TITLE", "转发博文");
                broadcastIntent.putExtra("PARAM_ALLOW_EMPTY", true);
                broadcastIntent.putExtras(bundle);
                try {
                    int broadcastPosition = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                    ArticleBean broadcastArticle = adapter.getArticleList().get(broadcastPosition);
                    // For an article that is itself a repost, the text is prefilled as "//@nick
                    // :summary". If the lookup throws, the activity still opens without prefill.
                    if(broadcastArticle.getrType() != -1) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("//@").append(broadcastArticle.getNick()).
                               append(" :").append(broadcastArticle.getSummary());
                        broadcastIntent.putExtra("TAG", buffer.toString());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "broadcast button:get article info error");
                }
                startActivityForResult(broadcastIntent, REQUEST_CODE_BROADCAST);
                break;
            }
            // Opens the article detail; its result reports a new comment count or a deletion,
            // handled in onActivityResult.
            case 120://文章内容点击
                long itemUid = bundle.getLong(BlogAdapter.BUNDLE_KEY_ARTICLE_UID);
                String itemUuid = bundle.getString(BlogAdapter.BUNDLE_KEY_ARTICLE_UUID);
                int itemPosition = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                Intent articleDetail = new Intent(this, ArticleDetailActivity.class);
                articleDetail.putExtra(ArticleDetailActivity.PAGRAM_AUID, itemUid);
                articleDetail.putExtra(ArticleDetailActivity.PAGRAM_UUID, itemUuid);
                articleDetail.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION, itemPosition);
                articleDetail.putExtra(ArticleDetailActivity.PAGRAM_GOTOCOMMENT, bundle.getBoolean(BlogAdapter.BUNDLE_KEY_GOTOCOMMENT));
                if(!TextUtils.isEmpty(getPublishTag())) {//子类提供发表标签时一并传递
                    articleDetail.putExtra(ArticleDetailActivity.PAGRAM_PUBLISHTAG, getPublishTag());
                }
                startActivityForResult(articleDetail, REQUEST_CODE_ARTICLE_DETAIL);
                break;
            // Share button: stamps the share type into the adapter bundle before showing the
            // panel, so the later SHARE message can be matched.
            case 128://分享按钮
                if(view_share != null) {
                    bundle.putInt(BUNDLE_KEY_SHARETYPE, SHARETYPE_BLOGARTICLE);
                    view_share.show(bundle);
                }
                break;
            // Comment button: the forwarded bundle carries the row position back to
            // onActivityResult.
            case 124: {//评论按钮
                Intent commentIntent = new Intent(this, PublishActivity.class);
                commentIntent.putExtra("PARAM_ACTIVITY_TITLE", "评论");
                commentIntent.putExtras(bundle);
                startActivityForResult(commentIntent, REQUEST_CODE_COMMENT);
                break;
            }
            case 122: {//图片点击
                final String imageSrc = bundle.getString(BlogAdapter.BUNDLE_KEY_IMAGE_SRC);
                Intent imageReviewIntent = new Intent(this, ImageUploadActivity.class);
                imageReviewIntent.putExtra(ImageUploadActivity.PARAM_KEY_IMAGE_SRC, imageSrc);
                startActivity(imageReviewIntent);
                break;
            }
            case 121: {//头像点击
                long userUid = bundle.getLong(BlogAdapter.BUNDLE_KEY_ARTICLE_UID);
                Intent userIntent = new Intent(this, StockGameUserInfoActivity.class);
                userIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, userUid);
                startActivity(userIntent);
                break;
            }
            case 126: {//收藏按钮
                boolean isFavorate = bundle.getBoolean(BlogAdapter.BUNDLE_KEY_ARTICLE_ISFAVORITE);
                // An article already marked as favourite only shows a notice; no task is started.
                if(isFavorate)
                    Toast.makeText(this, "该文章已经收藏", Toast.LENGTH_SHORT).show();
                else {
                    progressDialog.show();
                    int favoriteItem = bundle.getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                    String favoriteUuid = bundle.getString(BlogAdapter.BUNDLE_KEY_ARTICLE_UUID);
                    Map<String, Object> favoriteParam = new HashMap<String, Object>();
                    favoriteParam.put("UUID", favoriteUuid);
                    favoriteParam.put("ItemPOSITION", favoriteItem);
                    favoriteParam.put("ISFAVORITE", isFavorate);
                    // Task id 16 routes the result to case 16.
                    ArticleAction articleFavorite = new ArticleAction(16, handler);
                    newTask(articleFavorite, favoriteParam);
                }
                break;
            }
            // Opens the stock page for the stock tagged in the article, passing its code, name and
            // a time stamp.
            case 130: {//跳转到个股页面
                String chanceCode = bundle.getString(BlogAdapter.BUNDLE_KEY_STOCK_CODE);
                String chanceName = bundle.getString(BlogAdapter.BUNDLE_KEY_STOCK_NAME);
                long chanceTime = bundle.getLong(BlogAdapter.BUNDLE_KEY_CHANCE_TIME);
                Intent chanceCompanyIntent = new Intent(this, CompanyMainActivity.class);
                chanceCompanyIntent.putExtra("KLINEMARKTIME", chanceTime);
                chanceCompanyIntent.putExtra("STOCKCODE", chanceCode);
                chanceCompanyIntent.putExtra("TOCKNAME", chanceName);
                startActivity(chanceCompanyIntent);
                break;
            }
            }
        }
    }

    /**
     * type 0 fetches newer articles (pull-down) and type 1 fetches older ones (pull-up); isLoading
     * also shows the progress dialog. Returns SUCCESS when a task was started and ERROR when one
     * is already running.
     */
    public String updateArticleDate(final int type, boolean isLoading) {
        if(loadLastComplete && loadMoreComplete) {//下拉刷新只能同时进行一个实例
            if(isLoading)
                progressDialog.show();
            final Map<String, Object> pagram = new HashMap<String, Object>();
            int queryType = type;
            // Before the first refresh any request becomes a pull-down, and loadMoreComplete is
            // also cleared so handlerFunction treats the result as the first load.
            if(!dataAfterRefresh) {
                queryType = 0;
                loadMoreComplete = false;
            }
            switch(queryType) {
            case 0:
                loadLastComplete = false;
                // A pull-down sends the newest stamp with ENDTIME 0; a pull-up sends the oldest
                // stamp with start 0. The first request sends -1, meaning no stamp yet.
                pagram.put("SARTTIME", articleStartTime);
                pagram.put("ENDTIME", 0);
                break;
            case 1:
                loadMoreComplete = false;
                pagram.put("ENDTIME", articleEndTime);
                pagram.put("SARTTIME", 0);
                break;
            }
            // Page size of 10; the short-page check in handlerFunction reads the limit back from
            // the result bundle.
            pagram.put("PAGRAM_LIMIT", 10);
            ArticleAction getArticle = new ArticleAction(getArticleTaskId(), handler);
            newTask(getArticle, pagram);
            return SUCCESS;
        } else
            return ERROR;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so the row counts are left unchanged.
        if(resultCode == Activity.RESULT_OK)
            switch(requestCode) {
            case BlogActivity.REQUEST_CODE_COMMENT:
            case BlogActivity.REQUEST_CODE_BROADCAST: {
                progressDialog.show();
                int taskId = -1;
                Map<String, Object> param = new HashMap<String, Object>();
                String content = data.getStringExtra("BUNDLE_KEY_CONTENT");
                // The position comes from the adapter bundle that was forwarded into the
                // PublishActivity intent, so that activity must return it in its result extras.
                int position = data.getExtras().getInt(BlogAdapter.BUNDLE_KEY_ARTICLE_POSITION);
                ArticleBean article = adapter.getArticleList().get(position);
                if(BlogActivity.REQUEST_CODE_BROADCAST == requestCode) {//转发
                    taskId = 15;
                    param.put("CONTENT", content);
                    param.put("AUID", article.getUid());
                    param.put("PUUID", article.getUuid());
                    // For a repost of a repost, the original article's uuid is sent as well.
                    if(article.getrType() != -1)
                        param.put("REUUID", article.getrUuid());
                    if(!TextUtils.isEmpty(getPublishTag()))//子类提供发表标签时一并传递
                        param.put("TAGS", getPublishTag());
                } else if(BlogActivity.REQUEST_CODE_COMMENT == requestCode) {//评论
                    taskId = 13;
                    param.put("PUUID", article.getUuid());
                    param.put("CONTENT", content);
                }
                if(!TextUtils.isEmpty(getPublishTag()))//子类提供发表标签时一并传递
                    param.put("TAGS", getPublishTag());
                param.put("ITEMPOSITION", position);
                // taskId is 15 for a repost or 13 for a comment, matching the result cases in
                // handlerFunction.
                PublishAction publishAction = new PublishAction(taskId, handler);
                newTask(publishAction, param);
                break;
            }
            case BlogActivity.REQUEST_CODE_ARTICLE_DETAIL: {
                // Defaults to -1 when the detail returns no position.
                int articlePosition = data.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_ARTICLE_POSITION, -1);
                int articleResultType = data.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_RESULT_TYPE, 0);
                switch(articleResultType) {
                // Type 1 replaces the row's comment count with the count reported by the detail
                // screen.
                case 1: {//评论数变化
                    int commentCount = data.getIntExtra(ArticleDetailActivity.BUNDLE_KEY_COMMENT_COUNT, 0);
                    ArticleBean articleBean = adapter.getArticleList().get(articlePosition);
                    articleBean.setCc(commentCount);
                    adapter.notifyDataSetChanged();
                    break;
                }
                // Type 2 means the article was deleted there, so its row is removed from the list.
                case 2: {//文章已删除
                    adapter.getArticleList().remove(articlePosition);
                    adapter.notifyDataSetChanged();
                    break;
                }
                }
                break;
            }
            }
    }

    /**
     * 获取文章分享标题，标题为空且为转发文章时采用原文标题
     * @param article ArticleBean
     * @return title
     */
    public String getShareTitle(ArticleBean article) {
        String title = article.getTitle();
        // For example, an empty title on a repost yields the original article's title, while an
        // empty title on an original article stays empty.
        if((title == null || "".equals(title)) && article.getrType() != -1)
            title = article.getrTitle();
        return title;
    }

    /**
     * 获取文章分享时的内容---纯文字版
     * @param article ArticleBean
     * @return content
     */
    public String getShareContent(ArticleBean article) {
        // Plain-text share content: the summary followed by " 分享自" and the app name.
        return article.getSummary() + " 分享自" + Constant.appName;
    }

    /**
     * 获取准备分享的图片
     * @param article ArticleBean
     * @return String
     */
    public String getShareImage(ArticleBean article) {
        String url = article.getUimg();
        // Same fallback as the title: a repost without its own image uses the original article's
        // image.
        if((url == null || "".equals(url)) && article.getrType() != -1)
            url = article.getrUimg();
        return url;
    }

    /**
     * The default null means no tag. Callers check with TextUtils.isEmpty, so subclasses override
     * this only to attach TAGS to detail, repost and comment requests.
     */
    public String getPublishTag() {
        return null;
    }
}

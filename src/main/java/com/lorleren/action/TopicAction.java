/*
 * Runs topic-related HTTP requests and turns their JSON replies into Android Bundles. The
 * inherited taskID picks both the request that httpExcute posts and the parser that result2Bundle
 * runs, so result2Bundle expects the string httpExcute returned for the same taskID. Inputs come
 * from the inherited taskParam map under the PARAM_* keys. Every parser reads the reply's "state"
 * field, where 2 means success, and fills a Bundle under the BUNDLE_KEY_* keys. Several parsers
 * copy taskParam values into that Bundle so the receiver can tell which request it belongs to.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.bean.TopicBean;
import com.lorleren.services.HttpService;
import com.lorleren.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicAction extends Task {

    /**
     * Keys into taskParam. httpExcute reads them to build the form fields, and some parsers read
     * them again to copy request context into the result.
     */
    public static String PARAM_TYPE = "PARAM_TYPE";
    public static String PARAM_FTYPE = "PARAM_FTYPE";
    public static String PARAM_SORTBY = "PARAM_SORTBY";
    public static String PARAM_IDENTIFY = "PARAM_IDENTIFY";
    public static String PARAM_FOCUS = "PARAM_FOCUS";
    public static String PARAM_LIMIT = "PARAM_LIMIT";
    public static String PARAM_INDEX = "PARAM_INDEX";
    public static String PARAM_TAB_INDEX = "PARAM_TAB_INDEX";
    public static String PARAM_ITEM_POSITION = "PARAM_ITEM_POSITION";
    public static String PARAM_TOPIC = "PARAM_TOPIC";
    public static String PARAM_CACHE_KEY = "PARAM_CACHE_KEY";

    /**
     * Keys of the returned Bundles. The receiver must read with the same constants;
     * BUNDlE_KEY_TAB_INDEX still holds the text "BUNDLE_KEY_TAB_INDEX".
     */
    public static String BUNDLE_KEY_FOCUS = "BUNDLE_KEY_FOCUS";
    public static String BUNDLE_KEY_STATE = "BUNDLE_KEY_STATE";
    public static String BUNDLE_KEY_MSG = "BUNDLE_KEY_MSG";
    public static String BUNDLE_KEY_DATA = "BUNDLE_KEY_DATA";
    public static String BUNDLE_KEY_TOPICISEXIT = "BUNDLE_KEY_TOPICISEXIT";
    public static String BUNDLE_KEY_STARTTAG = "BUNDLE_KEY_STARTTAG";
    public static String BUNDLE_KEY_ENDTAG = "BUNDLE_KEY_ENDTAG";
    public static String BUNDLE_KEY_LIMIT = "BUNDLE_KEY_LIMIT";
    public static String BUNDlE_KEY_TAB_INDEX = "BUNDLE_KEY_TAB_INDEX";
    public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
    public static String BUNDLE_KEY_HASNEXT = "BUNDLE_KEY_HASNEXT";
    public static String BUNDLE_KEY_TOPIC_TYPE = "BUNDLE_KEY_TOPIC_TYPE";
    public static String BUNDLE_KEY_TOPIC_NAME = "BUNDLE_KEY_TOPIC_NAME";
    public static String BUNDLE_KEY_UID = "BUNDLE_KEY_UID";


    private String TAG = "TopicAction";


    /**
     * The taskID passed here selects both the endpoint in httpExcute and the parser in
     * result2Bundle.
     */
    public TopicAction(int taskID, Handler handler) {
        super(taskID, handler);
    }


    /**
     * 解析获取话题列表结果
     */
    private Bundle getTopicList(String result) {
        // Defaults describe failure. An empty result returns state 1, an empty list, both tags 0
        // and hasNext true.
        int state = 1;
        String msg = "获取失败";
        long startTag = 0;
        long endTag = 0;
        boolean hasNext = true;
        List<TopicBean> topicList = new ArrayList<>();
        if (!TextUtils.isEmpty(result)) {
            JsonParser jsonParser = new JsonParser();
            try {
                JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
                state = jsonObject.get("state").getAsInt();
                String cacheKey = null;
                // The cache key is stamped on each parsed topic, so callers can tell which cached
                // list an item came from.
                if (taskParam.get(PARAM_CACHE_KEY) != null) {
                    cacheKey = String.valueOf(taskParam.get(PARAM_CACHE_KEY));
                }
                // Only state 2 fills the list and paging fields; any other state is passed through
                // with an empty list.
                if (state == 2) {
                    startTag = jsonObject.get("start").getAsLong();
                    endTag = jsonObject.get("end").getAsLong();
                    hasNext = jsonObject.get("hasNext").getAsBoolean();
                    JsonArray dataArray = jsonObject.get("data").getAsJsonArray();
                    for (int i = 0; i < dataArray.size(); i++) {
                        TopicBean topic = new TopicBean();
                        JsonObject itemObject = dataArray.get(i).getAsJsonObject();
                        // The fields li, ut, lt, uuid and uid are required. A missing one throws
                        // and is caught below, but topics already added stay in the list. For
                        // example, if item 3 lacks "uid", items 1 and 2 are returned with state 1.
                        topic.setLogoUrl(itemObject.get("li").getAsString());
                        topic.setName(itemObject.get("ut").getAsString());
                        topic.setTime(itemObject.get("lt").getAsLong());
                        topic.setUuid(itemObject.get("uuid").getAsString());
                        topic.setUid(itemObject.get("uid").getAsLong());
                        // The title is left unset when "tt" is absent, JSON null or the text
                        // "null". Otherwise Html.fromHtml drops the markup and String.valueOf
                        // keeps only the plain text.
                        if (itemObject.get("tt") != null && !itemObject.get("tt").isJsonNull()) {
                            String tt = itemObject.get("tt").getAsString();
                            if (!"null".equalsIgnoreCase(tt)) {
                                Spanned title = Html.fromHtml(tt);
                                topic.setTitle(String.valueOf(title));
                            }
                        }
                        // The summary follows the same optional, HTML-to-text rule as the title.
                        if (itemObject.get("sy") != null && !itemObject.get("sy").isJsonNull()) {
                            String sy = itemObject.get("sy").getAsString();
                            if (!"null".equalsIgnoreCase(sy)) {
                                Spanned summary = Html.fromHtml(itemObject.get("sy").getAsString());
                                topic.setSummary(String.valueOf(summary));
                            }
                        }
                        if (!TextUtils.isEmpty(cacheKey)) {
                            topic.setKey(cacheKey);
                        }
                        topicList.add(topic);
                    }
                }
            } catch (Exception e) {
                // Any parse or type error turns the result into a failure, whatever state the
                // server sent.
                state = 1;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_STATE, state);
        bundle.putString(BUNDLE_KEY_MSG, msg);
        // The cast holds because ArrayList implements Serializable.
        bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) topicList);
        bundle.putLong(BUNDLE_KEY_STARTTAG, startTag);
        bundle.putLong(BUNDLE_KEY_ENDTAG, endTag);
        bundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
        return bundle;
    }

    /**
     * 解析获取话题详情结果
     */
    private Bundle getTopicDetail(String result) {
        // Unlike the list parser, the default state here is 0, so an empty result returns state 0
        // with no data entry.
        int state = 0;
        String msg = "获取话题信息失败";
        TopicBean topicDetail = null;
        boolean isExist = true;
        if (!TextUtils.isEmpty(result)) {
            JsonParser jsonParser = new JsonParser();
            try {
                JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();

                state = jsonObject.get("state").getAsInt();
                // Only state 1 with msg "notExist" clears isExist; other state-1 replies keep it
                // true. If "msg" is missing on state 1, the lookup throws and the catch applies.
                if (state == 1 && "notExist".equals(jsonObject.get("msg").getAsString())) {
                    isExist = false;
                } else if (state == 2) {
                    topicDetail = new TopicBean();
                    // In object "t", li and ld are optional and ud is required.
                    JsonObject t = jsonObject.get("t").getAsJsonObject();
                    if (t.get("li") != null && !t.get("li").isJsonNull()) {
                        topicDetail.setLogoUrl(t.get("li").getAsString());
                    }
                    if (t.get("ld") != null && !t.get("ld").isJsonNull()) {
                        topicDetail.setDesc(String.valueOf(Html.fromHtml(t.get("ld").getAsString())));
                    }
                    topicDetail.setName(t.get("ud").getAsString());
                    int focusState = 0;
                    // Focus is three-valued: 1 when "if" is true, -1 when false, and 0 when it is
                    // absent or null. In httpExcute, a focus value of 0 sends no request.
                    if (jsonObject.get("if") != null && !jsonObject.get("if").isJsonNull()) {
                        if (jsonObject.get("if").getAsBoolean()) {
                            focusState = 1;
                        } else {
                            focusState = -1;
                        }
                    }
                    topicDetail.setFocusState(focusState);
                    // Counts of 1000 or more are shortened with one decimal: 1234 gives 1.234f,
                    // which prints as "1.2k", while 999 stays "999". String.format uses the
                    // default locale, so the decimal separator can differ.
                    long browseCount = jsonObject.get("rn").getAsLong();
                    if(browseCount >= 1000){
                        topicDetail.setBrowseCount(String.format("%.1f", browseCount / 1000f) + "k");
                    }else {
                        topicDetail.setBrowseCount(String.valueOf(browseCount));
                    }
                    long articleCount = jsonObject.get("dn").getAsLong();
                    if(articleCount >= 1000){
                        topicDetail.setArticleCount(String.format("%.1f", articleCount / 1000f) + "k");
                    }else {
                        topicDetail.setArticleCount(String.valueOf(articleCount));
                    }
                    long focusCount = jsonObject.get("fn").getAsLong();
                    topicDetail.setFocusCount(focusCount);
                    // A missing or null "user" shows a placeholder host name instead of failing.
                    if (jsonObject.get("user") != null && !jsonObject.get("user").isJsonNull()) {
                        topicDetail.setMasterName(jsonObject.get("user").getAsJsonObject().get("nm").getAsString());
                    } else {
                        topicDetail.setMasterName("暂无主持人");
                    }
                }
            } catch (Exception e) {
                // If the error happens after topicDetail was created, the half-filled bean is
                // still put in the Bundle below, next to state 1.
                Log.e(TAG, "get topic detail error:" + e.getMessage());
                state = 1;
                msg = "获取话题信息失败";
            }

        }

        Bundle bundle = new Bundle();
        // The data entry is written only when a detail was built, so receivers must handle its
        // absence.
        if (topicDetail != null) {
            bundle.putSerializable(BUNDLE_KEY_DATA, topicDetail);
        }
        bundle.putString(BUNDLE_KEY_MSG, msg);
        bundle.putInt(BUNDLE_KEY_STATE, state);
        bundle.putBoolean(BUNDLE_KEY_TOPICISEXIT, isExist);
        return bundle;
    }

    private Bundle focusTopic(String result) {
        int state = 0;
        String msg = null;
        // PARAM_FOCUS must be an Integer holding the focus state before the toggle. It is unboxed
        // outside the try, so a missing value throws here.
        int focusState = (Integer) taskParam.get(PARAM_FOCUS);
        if (!TextUtils.isEmpty(result)) {
            JsonParser jsonParser = new JsonParser();
            try {
                JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();

                state = jsonObject.get("state").getAsInt();
                // On failure the server's message is shown. On success the state flips: 1 becomes
                // -1 with the unfollow message, and -1 or 0 becomes 1 with the follow message.
                if (state != 2) {
                    msg = jsonObject.get("msg").getAsString();
                } else {
                    if (focusState == 1) {
                        msg = "取消关注话题成功";
                        focusState = -1;
                    } else {
                        msg = "关注话题成功";
                        focusState = 1;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "foucsToic error:" + e.getMessage());
                Log.e(TAG, "taskParam:" + taskParam.toString());
                state = 1;
                msg = "操作失败";
            }

        }
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_STATE, state);
        bundle.putString(BUNDLE_KEY_MSG, msg);
        bundle.putInt(BUNDLE_KEY_FOCUS, focusState);
        // The list position is echoed back so the receiver can update that row.
        if (taskParam.get(PARAM_ITEM_POSITION) != null) {
            bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer) taskParam.get(PARAM_ITEM_POSITION));
        }
        return bundle;
    }


    /**
     * 解析我的机会/发现我的机会话题数据
     */
    public Bundle parserChanceTopic(String result) {
        // Defaults describe failure: an empty result returns state 1 with an empty list.
        int state = 1;
        String msg = "获取数据失败";
        List<TopicBean> data = new ArrayList<TopicBean>();
        if (!TextUtils.isEmpty(result)) {
            JsonParser jsonParser = new JsonParser();
            try {
                JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
                state = jsonObject.get("state").getAsInt();
                if (state == 2) {
                    int focusState = -1;
                    // Replies carry no focus flag, so it comes from the task. Task 66
                    // (myTopicList) marks every topic as followed (1), and task 67
                    // (recommendTopicList) marks every one as not followed (-1).
                    if (taskID == 66) {
                        focusState = 1;
                    } else if (taskID == 67) {
                        focusState = -1;
                    }
                    msg = "获取数据成功";
                    JsonArray list = jsonObject.get("list").getAsJsonArray();
                    for (int i = 0; i < list.size(); i++) {
                        JsonObject itemObject = list.get(i).getAsJsonObject();
                        TopicBean topic = new TopicBean();
                        // "identify" is required; "lead" and "img" are optional.
                        topic.setName(itemObject.get("identify").getAsString());
                        if (itemObject.get("lead") != null && !itemObject.get("lead").isJsonNull()) {
                            topic.setDesc(itemObject.get("lead").getAsString());
                        }
                        if (itemObject.get("img") != null && !itemObject.get("img").isJsonNull()) {
                            topic.setLogoUrl(itemObject.get("img").getAsString());
                        }
                        topic.setFocusState(focusState);
                        data.add(topic);
                    }
                } else {
                    msg = "获取数据失败";
                }
            } catch (Exception e) {
                Log.e(TAG, "parser my chance topic error:" + e.getMessage());
                Log.e(TAG, "post param:" + taskParam.toString());
                state = 1;
                msg = "获取数据失败";
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_STATE, state);
        bundle.putString(BUNDLE_KEY_MSG, msg);
        bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) data);
        // Tab index and limit are unboxed outside the try, so both must be set as Integer, or this
        // throws even after a successful parse.
        bundle.putInt(BUNDlE_KEY_TAB_INDEX, (Integer) taskParam.get(PARAM_TAB_INDEX));
        bundle.putInt(BUNDLE_KEY_LIMIT, (Integer) taskParam.get(PARAM_LIMIT));
        return bundle;
    }

    @Override
    public String httpExcute() {
        String httpResult = null;
        // Values go through String.valueOf, so a missing required param is sent as the text
        // "null".
        Map<String, String> posttaskParam = new HashMap<String, String>();
        switch (taskID) {
            case 54:
                // type, ftype and limit are always sent, and sortby only when present.
                posttaskParam.put("type", String.valueOf(taskParam.get(PARAM_TYPE)));
                posttaskParam.put("ftype", String.valueOf(taskParam.get(PARAM_FTYPE)));
                if (taskParam.get(PARAM_SORTBY) != null) {
                    posttaskParam.put("sortby", String.valueOf(taskParam.get(PARAM_SORTBY)));
                }
                posttaskParam.put("limit", String.valueOf(taskParam.get(PARAM_LIMIT)));
                httpResult = HttpService.getInstance().doPost("https://www.topic-service.example/topic/mobile/index", posttaskParam);
                break;
            case 55:
                posttaskParam.put("identify", String.valueOf(taskParam.get(PARAM_IDENTIFY)));
                httpResult = HttpService.getInstance().doPost("https://www.topic-service.example/topic/mobile/showDetail", posttaskParam);
                break;
            case 56:
                posttaskParam.put("identify", String.valueOf(taskParam.get(PARAM_IDENTIFY)));
                // status carries the requested new state, the inverse of the current one. Focus 0
                // returns null without posting. Any other value posts without a "status" field.
                int status = (Integer) taskParam.get(PARAM_FOCUS);
                switch (status) {
                    case 1://已关注则取消关注
                        posttaskParam.put("status", String.valueOf(-1));
                        break;
                    case -1://未关注则关注
                        posttaskParam.put("status", String.valueOf(1));
                        break;
                    case 0:
                        return httpResult;
                }
                httpResult = HttpService.getInstance().doPost("https://www.topic-service.example/topic/mobile/isfocus", posttaskParam);
                break;
            // Tasks 66 and 67 send the same limit and optional index and differ only in the
            // endpoint URL.
            case 67:
            case 66:
                posttaskParam.put("limit", String.valueOf(taskParam.get(PARAM_LIMIT)));
                if (taskParam.get(PARAM_INDEX) != null) {
                    posttaskParam.put("index", String.valueOf(taskParam.get(PARAM_INDEX)));
                }
                String chanceTopicUrl = null;
                if (taskID == 66) {
                    chanceTopicUrl = "https://www.topic-service.example/topic/mobile/myTopicList";
                } else {
                    chanceTopicUrl = "https://www.topic-service.example/topic/mobile/recommendTopicList";
                }
                httpResult = HttpService.getInstance().doPost(chanceTopicUrl, posttaskParam);
                break;
            case 81:
                // Task 81 uses its own map and sends only "t", the topic taken from PARAM_TOPIC.
                Map<String, String> posttaskParam1 = new HashMap<String, String>();
                posttaskParam1.put("t", String.valueOf(taskParam.get(PARAM_TOPIC)));
                httpResult = HttpService.getInstance().doPost("https://www.topic-service.example/mobile/topic/type", posttaskParam1);
                break;
        }

        // A taskID with no case returns null without any request.
        return httpResult;
    }

    private Bundle getTopicType(String result) {
        int state = 0;
        String msg = "获取高亮类型失败";
        // Type and uid stay -1 when the reply fails or lacks them.
        int topicType = -1;
        long uid = -1;
        if (!TextUtils.isEmpty(result)) {
            JsonParser jsonParser = new JsonParser();
            try {
                JsonObject obj = jsonParser.parse(result).getAsJsonObject();
                state = obj.get("state").getAsInt();
                if (state == 2) {
                    msg = "获取高亮类型成功";
                    topicType = obj.get("type").getAsInt();
                    // uid is read only for type 6. For every other type the Bundle carries -1.
                    if (topicType == 6) {
                        uid = obj.get("uid").getAsLong();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getTopicType error:" + e.getMessage());
                state = 1;
                msg = "获取高亮类型失败";
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_STATE, state);
        bundle.putString(BUNDLE_KEY_MSG, msg);
        bundle.putInt(BUNDLE_KEY_TOPIC_TYPE, topicType);
        bundle.putLong(BUNDLE_KEY_UID, uid);
        // The queried topic name is echoed so the receiver can match the result to its request.
        if (taskParam.get(PARAM_TOPIC) != null) {
            bundle.putString(BUNDLE_KEY_TOPIC_NAME, String.valueOf(taskParam.get(PARAM_TOPIC)));
        }
        return bundle;
    }

    @Override
    public Bundle result2Bundle(String result) {
        // A taskID with no parser leaves the result null, so callers must check before reading it.
        Bundle bundle = null;
        switch (taskID) {
            case 54:
                bundle = getTopicList(result);
                break;
            case 55:
                bundle = getTopicDetail(result);
                break;
            case 56:
                bundle = focusTopic(result);
                break;
            case 66:
            case 67:
                bundle = parserChanceTopic(result);
                break;
            case 81:
                bundle = getTopicType(result);
                break;

        }
        return bundle;
    }
}

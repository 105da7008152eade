/*
 * Fetches stock-chance data by HTTP POST for task 51 and turns the JSON reply into an Android
 * Bundle. httpExcute reads opt from taskParam to pick the request: opt 1 loads chances, opt 2
 * loads per-tab counts, and opt 3 refreshes the chances named by comma-separated uuids.
 * result2Bundle later reads the same opt to choose the matching parser. Each parser starts from
 * state 1, treats a server state of 2 as success, and falls back to state 1 on any parse
 * exception. Comment arrays in both the list reply and the refresh reply go through one shared
 * comment parser.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.bean.ChanceBean;
import com.lorleren.bean.CommentBean;
import com.lorleren.services.HttpService;
import com.lorleren.tools.Constant;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.Task;
import com.lorleren.tools.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both overridden methods branch on the inherited taskID and taskParam, and only taskID 51 is
 * handled; any other ID gives a null result and a null bundle.
 */
public class ChanceAction extends Task {

	/**
	 * Log tag used by every error log in the parsers.
	 */
	private String TAG = "ChanceAction";
	/**
	 * Keys into the inherited taskParam map. httpExcute turns them into POST fields, and the
	 * parsers read PARAM_OPT, PARAM_TYPE, PARAM_FTYPE and PARAM_UUID again when building the
	 * bundle.
	 */
	public static final String PARAM_TIME = "PARAM_TIME";
	public static final String PARAM_FTYPE = "PARAM_FTYPE";
	public static final String PARAM_LIMIT = "PARAM_LIMIT";
	public static final String PARAM_SIZE_TIME = "PARAM_SIZE_TIME";
	public static final String PARAM_TYPE = "PARAM_TYPE";
	public static final String PARAM_UUID = "PARAM_UUID";
	public static final String PARAM_OPT = "PARAM_OPT";

	/**
	 * Keys of the Bundle built by result2Bundle. STATE is 2 on success and 1 on failure, and DATA
	 * holds the parsed list.
	 */
	public static final String BUNDLE_KEY_TYPE = "BUNDLE_KEY_TYPE";
	public static final String BUNDLE_KEY_STATE = "BUNDLE_KEY_STATE";
	public static final String BUNDLE_KEY_MSG = "BUNDLE_KEY_MSG";
	public static final String BUNDLE_KEY_DATA = "BUNDLE_KEY_DATA";
	public static final String BUNDLE_KEY_FTYPE = "BUNDLE_KEY_FTYPE";
	public static final String BUNDLE_KEY_OPT = "BUNDLE_KEY_OPT";
	public static final String BUNDLE_KEY_CHANCE_TAB_SIZE = "BUNDLE_KEY_CHANCE_TAB_SIZE";

	public static final String BUNDLE_KEY_HASNEXT = "BUNDLE_KEY_HASNEXT";
	public static final String BUNDLE_KEY_LASTUPDATETIME = "BUNDLE_KEY_LASTUPDATETIME";
	public static final String BUNDLE_KEY_HISTORYTIME = "BUNDLE_KEY_HISTORYTIME";
	public static final String BUNDLE_KEY_MENU = "BUNDLE_KEY_MENU";

	public static final String BUNDLE_KEY_COUNTTIME = "BUNDLE_KEY_COUNTTIME";
	public static final String BUNDLE_KEY_COUNTLIST = "BUNDLE_KEY_COUNTLIST";
	
	public static final String BUNDLE_KEY_LIMIT = "BUNDLE_KEY_LIMIT";
	
	public static final String BUNDLE_KEY_CHANCECONTENT = "BUNDLE_KEY_CHANCECONTENT";
	
	public static final String BUNDLE_KEY_POS = "BUNDLE_KEY_POS";
	

	/**
	 * @描述 构造函数
	 * @param taskID
	 * @param handler
	 */

	public ChanceAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	/**
	 * @描述 执行http请求
	 * 
	 */
	@Override
	public String httpExcute() {
		// Stays null, and no request is sent, when taskID is not 51, when PARAM_OPT is missing, or
		// when a non-count request has no PARAM_TYPE.
		String result = null;

		Map<String, String> postParam = new HashMap<String, String>();
		switch (taskID) {
		case 51:
			if (taskParam.get(PARAM_OPT) == null) {
				break;
			}
			// PARAM_OPT must be stored as an Integer, or this cast throws.
			int opt = (Integer) taskParam.get(PARAM_OPT);

			// opt: 1 获取机会, 2 获取数量, 3 刷新
			switch (opt) {
			case 3:
				postParam.put("uuids", String.valueOf(taskParam.get(PARAM_UUID)));
				break;
			case 1:
				postParam.put("limit", String.valueOf(taskParam.get(PARAM_LIMIT)));
				postParam.put("sizeTime", String.valueOf(taskParam.get(PARAM_SIZE_TIME)));
				// ftype and time are posted together, and only when PARAM_TIME is set.
				if(taskParam.get(PARAM_TIME)!=null){
					postParam.put("ftype", String.valueOf(taskParam.get(PARAM_FTYPE)));
					postParam.put("time", String.valueOf(taskParam.get(PARAM_TIME)));
				}
				break;
			// Falls through to default, which only breaks.
			case 2:
				postParam.put("time", String.valueOf(taskParam.get(PARAM_TIME)));
			default:
				break;
			}
			// opt is posted for every request that gets this far, alongside the fields chosen
			// above.
			postParam.put("opt", String.valueOf(taskParam.get(PARAM_OPT)));
			StringBuffer sb = new StringBuffer("http://www.stocks.example");
			if(opt == 2){
				sb.append("/mobile/stock/getChanceCount");
			}else {
				if (taskParam.get(PARAM_TYPE) == null) {
					// This break leaves the outer taskID switch, not the opt switch above, so
					// result stays null and no POST is made.
					break;
				}
				int type = (Integer) taskParam.get(PARAM_TYPE);
				
				switch (type) {
				case 0:
					sb.append("/mobile/stock/getSquareIndexChances");
					break;
				case 1:
					sb.append("/mobile/stock/getNewIndexChances");
					break;
				// A type other than 0 or 1 leaves the bare host as the URL, and the POST is still
				// sent.
				default:
					break;
				}
			}
			
			result = HttpService.getInstance().doPost(sb.toString(),
					postParam);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * @描述 http返回结果解析
	 * @param result
	 * @return
	 */
	@Override
	public Bundle result2Bundle(String result) {
		Bundle bundle = null;
		switch (taskID) {
		case 51:
			// PARAM_OPT must be a non-null Integer here, because it is unboxed directly.
			int opt = (Integer) taskParam.get(PARAM_OPT);

			switch (opt) {
			case 3:
				bundle = refreshChance(result);
				break;
			case 1:
				bundle = getChance(result);
				break;
			case 2:
				bundle = getChanceCount(result);
				break;
			default:
				break;
			}
			// These puts rely on opt being 1, 2 or 3, the only values that give a non-null bundle.
			// The opt value and, when present, the type are copied so the bundle records which
			// request produced it.
			bundle.putInt(BUNDLE_KEY_OPT, opt);
			if(taskParam.get(PARAM_TYPE)!=null){
				bundle.putInt(BUNDLE_KEY_TYPE, (Integer)taskParam.get(PARAM_TYPE));
			}
			break;
		default:
			break;
		}
		return bundle;
	}

	private Bundle getChance(String result) {
		int state = 1;
		String msg = "获取机会失败 ";
		Bundle bundle = null;
		// An empty reply returns only state 1 and the message, without DATA or the paging keys.
		if (TextUtils.isEmpty(result)) {
			bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_STATE, state);
			bundle.putString(BUNDLE_KEY_MSG, msg);
			return bundle;
		}
		// Defaults kept when the reply is not a success or has no el list: hasNext true, both
		// times -1, and a tab size of 0.
		boolean hasNext = true;
		long lastUpdateTime = -1;
		long historyTime = -1;
		int tabSize = 0;

		List<ChanceBean> data = new ArrayList<ChanceBean>();
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = null;

		try {
			jsonObject = parser.parse(result).getAsJsonObject();
			state = jsonObject.get("state").getAsInt();
			msg = jsonObject.get("msg").getAsString();

			if (state == 2) {
				if (jsonObject.get("el") != null
						&& !jsonObject.get("el").isJsonNull()) {
					long currentSystemTime = TimeUtils.getInstance().getServerCurrentTime();
					
					lastUpdateTime = jsonObject.get("stime").getAsLong();
					historyTime = jsonObject.get("etime").getAsLong();
					hasNext = jsonObject.get("hasNext").getAsBoolean();
					JsonArray chanceList = jsonObject.get("el")
							.getAsJsonArray();
					for (int i = 0; i < chanceList.size(); i++) {
						JsonObject item = chanceList.get(i).getAsJsonObject();
						// Rows lacking uuid, uid or nick are skipped, so they are left out instead
						// of failing the whole list.
						if (item.get("uuid") == null
								|| item.get("uuid").isJsonNull()
								|| item.get("uid") == null
								|| item.get("uid").isJsonNull()
								|| item.get("nick") == null
								|| item.get("nick").isJsonNull()) {
							continue;
						}

						ChanceBean cb = new ChanceBean();
						// the cache key of its list, under which MainActivity reads the cached rows back
						cb.setKey((Integer) taskParam.get(PARAM_TYPE) == 0 ? Constant.CACHE_KEY_SQUARE_CHANCE : Constant.CACHE_KEY_MY_CHANCE);
						cb.setUid(item.get("uid").getAsLong());
						cb.setUuid(item.get("uuid").getAsString());
						if (item.get("title") != null
								&& !item.get("title").isJsonNull()) {
							String title = item.get("title").getAsString();
							cb.setTitle(String.valueOf(Html.fromHtml(title)));
						}
						// summary, time, comment_counts, topic, sgType and the comment object are
						// read without null checks, so a row lacking any of them fails the whole
						// reply to state 1.
						String summary = item.get("summary").getAsString();
						cb.setSummary(String.valueOf(Html.fromHtml(summary)));

						cb.setTime(item.get("time").getAsLong());
						cb.setNick(item.get("nick").getAsString());
						if (item.get("img") != null
								&& !item.get("img").isJsonNull()) {
							cb.setImageUrl(item.get("img").getAsString());
						}
						// K线类型: 当天为0, 否则按kType取1/2/3
						if (TimeUtils.getInstance().isSameDay(cb.getTime(), currentSystemTime)) {
							cb.setkLineType(0);
						} else {
							String kType = item.get("kType").getAsString();
							if ("f".equals(kType)) {
								cb.setkLineType(1);
							} else if ("d".equals(kType)) {
								cb.setkLineType(1);
							} else if ("w".equals(kType)) {
								cb.setkLineType(2);
							} else if ("m".equals(kType)) {
								cb.setkLineType(3);
							}
						}
						cb.setCommentCount(item.get("comment_counts")
								.getAsInt());

						if(item.get("from")!=null&&!item.get("from").isJsonNull()){
							cb.setTopicFrom(item.get("from").getAsInt());
						}

						cb.setTopic(item.get("topic").getAsString());

						int sgType = item.get("sgType").getAsInt();
						cb.setChanceType(sgType);

						// Only sgType 1 and 2 carry stock fields, and only sgType 2 also reads
						// equityCount.
						if (sgType == 1
								|| sgType == 2) {
							cb.setStockcode(item.get("stockcode").getAsString());
							cb.setStockname(item.get("stockname").getAsString());

							int sgState = item.get("state").getAsInt();
							cb.setStockState(sgState);
							// State 0 shows the live c, zde and zdf. Any other state shows a text
							// in c (停牌 for 1, 退市 for 2, -- otherwise) and -- for both zde and zdf.
							if (sgState == 0) {
								cb.setC(item.get("c").getAsString());
								cb.setZde(item.get("zde").getAsString());
								cb.setZdf(item.get("zdf").getAsString());
							} else {
								String c = "--";
								if (sgState == 1) {
									c = "停牌";
								} else if (sgState == 2) {
									c = "退市";
								}
								cb.setC(c);
								cb.setZde("--");
								cb.setZdf("--");
							}
							if (sgType == 2) {
								cb.setEquityCount(item.get("equityCount")
										.getAsLong());
							}
						}
						// 解析评论list
						JsonElement commentArray = item.get("comment")
								.getAsJsonObject().get("cmtList");
						// The comment object itself must exist, or the chained call above throws
						// and the reply falls to state 1; only cmtList inside it may be absent.
						if (commentArray != null) {
							JsonArray commentShorts = commentArray
									.getAsJsonArray();
							cb.setComments(paserComment(commentShorts));
						}

						data.add(cb);
					}
				}
			
				// tabSize is read whenever state is 2, even when el is null.
				if(jsonObject.get("tabSize")!=null && !jsonObject.get("tabSize").isJsonNull()){
					tabSize = jsonObject.get("tabSize").getAsInt();
				}
			}

		} catch (Exception e) {
			// On failure, state and msg revert, but data keeps any rows added before the
			// exception, and the paging values keep whatever was already parsed.
			Log.e(TAG, "getChance error:" + e.getMessage());
			Log.e(TAG, "param:" + taskParam.toString());
			state = 1;
			msg = "获取机会失败";
		}

		bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) data);
		bundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
		bundle.putLong(BUNDLE_KEY_LASTUPDATETIME, lastUpdateTime);
		bundle.putLong(BUNDLE_KEY_HISTORYTIME, historyTime);
		// PARAM_FTYPE is unboxed unconditionally, so it must be set even when PARAM_TIME is not.
		bundle.putInt(BUNDLE_KEY_FTYPE, (Integer)taskParam.get(PARAM_FTYPE));
		bundle.putInt(BUNDLE_KEY_CHANCE_TAB_SIZE, tabSize);
		
		return bundle;
	}

	private Bundle getChanceCount(String result) {
		int state = 1;
		Bundle bundle = null;
		if (TextUtils.isEmpty(result)) {
			bundle = new Bundle();
			bundle.putInt(BUNDLE_KEY_STATE, state);
			return bundle;
		}
		// Stays null unless state is 2 and size parses, so DATA may be null.
		List<Integer> sizeArray = null;
		JsonParser parser = new JsonParser();
		JsonObject jsonObject = null;
		try {
			jsonObject = parser.parse(result).getAsJsonObject();
			state = jsonObject.get("state").getAsInt();

			if (state == 2) {

				JsonArray ja = jsonObject.get("size").getAsJsonArray();
				sizeArray = new ArrayList<Integer>();
				// Copies size in reverse order: a reply size of [3,5,7] yields [7,5,3].
				for(int i=ja.size()-1;i>=0;i--){
					sizeArray.add(ja.get(i).getAsInt());
				}
			}

		} catch (Exception e) {
			state = 1;
			Log.e(TAG, "get chance count error:" + e.getMessage());
			Log.e(TAG, "param:" + taskParam.toString());
		}
		bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) sizeArray);
		return bundle;
	}

	private Bundle refreshChance(String result) {
		int state = 1;
		// Unlike the list parser, an empty reply here still puts a non-null, empty DATA list.
		List<ChanceBean> chanceList = new ArrayList<ChanceBean>();
		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			JsonObject jsonObject = null;
			try {
				jsonObject = parser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				if (state == 2) {
					String uuids = String.valueOf(taskParam.get(PARAM_UUID));
					// Each requested uuid names a member of the reply object: for "a,b" the loop
					// reads jsonObject.get("a") and then get("b"). A uuid absent from the reply
					// makes get return null, the next call throws, and the catch sets state 1
					// while keeping the beans already added.
					String[] array = uuids.split(",");
					
					for(String uuid:array){
						JsonObject item = jsonObject.get(uuid).getAsJsonObject();
						// Refreshed beans carry only the uuid, prices, comment count and comments.
						// No key, title or stock name is set.
						ChanceBean cb = new ChanceBean();
						cb.setUuid(uuid);
						int sgState = item.get("state").getAsInt();
						
						cb.setCommentCount(item.get("comment_counts").getAsInt());
						if (sgState == 0) {
							cb.setC(item.get("c").getAsString());
							cb.setZde(item.get("zde").getAsString());
							cb.setZdf(item.get("zdf").getAsString());
						} else {
							String c = "--";
							if (sgState == 1) {
								c = "停牌";
							} else if (sgState == 2) {
								c = "退市";
							}
							cb.setC(c);
							cb.setZde("--");
							cb.setZdf("--");
						}

						// 解析评论list
						if (item.get("cmtList") != null) {
							JsonArray commentShorts = item.get("cmtList")
									.getAsJsonArray();
							cb.setComments(paserComment(commentShorts));
						}
						chanceList.add(cb);
					}
					
				}
			} catch (Exception e) {
				state = 1;
				Log.e(TAG, "refresh chance error:" + e.getMessage());
				Log.e(TAG, "post param:" + taskParam.toString());
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) chanceList);
		return bundle;
	}

	private List<CommentBean> paserComment(JsonArray commentShorts) {
		List<CommentBean> commentList = new ArrayList<CommentBean>();
		// Null or empty input gives an empty list, never null.
		if (commentShorts == null || commentShorts.size() == 0) {
			return commentList;
		}
		for (JsonElement commentElement : commentShorts) {
			JsonObject json = commentElement.getAsJsonObject();
			CommentBean bean = new CommentBean();
			bean.setUid(json.get("uid").getAsInt());

			// faceUrl is set only when it is present and non-empty; otherwise the bean keeps its
			// default.
			if (json.get("faceUrl") != null && !json.get("faceUrl").isJsonNull()) {
				if(!TextUtils.isEmpty(json.get("faceUrl").getAsString())){
					bean.setFaceUrl(json.get("faceUrl").getAsString());
				}
			}
			bean.setNick(json.get("nick").getAsString());
			bean.setCuuid(json.get("cuuid").getAsString());
			bean.setTime(json.get("time").getAsLong());
			// The comment text is passed through removeATag and then rendered with Html.fromHtml
			// into a spannable builder, so the reply can be appended after it.
			String strContent = StringUtil.getInstance().removeATag(json.get("cmtContent").getAsString());
			SpannableStringBuilder contentBuilder = new SpannableStringBuilder(
					Html.fromHtml(strContent));
			
			if (json.get("at") != null && !json.get("at").isJsonNull()) {
				if(!TextUtils.isEmpty(json.get("at").getAsString())){
					String at = json.get("at").getAsString();
					String atArray[] = at.split(":");
					// setAt receives the content length before anything is appended, which is the
					// offset where the "||" begins. For content "hi" and at "a:b", setAt gets 2
					// and the content becomes "hi||b:" followed by the rendered rcomment, or by
					// nothing when rcomment is absent. An at value without a colon throws at
					// atArray[1], and that exception ends in the calling parser's catch.
					bean.setAt(at,contentBuilder.length());
					String rComment = "";
					if(json.get("rcomment")!=null&&!json.get("rcomment").isJsonNull()){
						String strRContent = StringUtil.getInstance().removeATag(json.get("rcomment").getAsString());
						rComment =String.valueOf(Html.fromHtml(strRContent));
					}
					contentBuilder.append("||").append(atArray[1]).append(":").append(rComment);
				}
			}

			bean.setContent(contentBuilder);

			commentList.add(bean);

		}
		return commentList;
	}
}

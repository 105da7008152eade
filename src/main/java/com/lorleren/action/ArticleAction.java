/*
 * Builds and sends one of several form POST requests about articles, comments, favorites, reports
 * and new-article counts, chosen by taskID, and turns the JSON reply into a Bundle. httpExcute
 * reads the caller's values from taskParam under the PAGRAM_* keys, posts them through the
 * HttpService singleton and returns the raw reply string. result2Bundle switches on the same
 * taskID and hands that string to one private parser. Each parser starts from a failure state and
 * message, overwrites them from the reply's "state" and "msg" fields, treats state 2 as success,
 * and falls back to its defaults when parsing throws. Results are stored under the BUNDLE_KEY_*
 * keys.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.CommentBean;
import com.lorleren.bean.User;
import com.lorleren.mystock.StockApplication;
import com.lorleren.services.HttpService;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.Task;
import com.lorleren.tools.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves one request kind, fixed by the taskID given to the constructor; taskID and
 * taskParam are used here but not declared, so they come from Task.
 */
public class ArticleAction extends Task {
	private String TAG = "ArticleAction";

	/**
	 * Passes the task id and the Handler straight to Task; nothing else is set up here.
	 */
	public ArticleAction(int taskID, Handler mHandler) {
		super(taskID, mHandler);
	}

	// 文章列表请求所带的用户id
	public static final String PAGRAM_AUID = "AUID";
	// 文章列表调用获取用户信息的标签
	public static final String PAGRAM_FETCHUSER = "FETCHUSER";
	// 文章列表当前最新时间
	public static final String PAGRAM_STARTTIME = "SARTTIME";
	// 翻页标签 页码TAG
	public static final String PAGRAM_ENDTIME = "ENDTIME";
	// 每次获取的数量
	public static final String PAGRAM_LIMIT = "PAGRAM_LIMIT";
	// 文章UUID
	public static final String PAGRAM_UUID = "UUID";
	// 评论的TAG
	public static final String PAGRAM_CUUID = "PAGRAM_CUUID";
	// 位置
	public static final String PAGRAM_ITEMPOSITION = "ItemPOSITION";
	// 指定的股市
	public static final String PAGRAM_COMPANYCODE = "COMPANYCODE";
	// 是否是精华
	public static final String PAGRAM_ISESSENCE = "ISESSENCE";
	// 收藏状态
	public static final String PAGRAM_ISFAVORITE = "ISFAVORITE";
	// 举报类型
	public static final String PAGRAM_REPORTTYPE = "REPORTTYPE";
	// 举报的内容
	public static final String PAGRAM_REPORTCONTENT = "REPORTCONTENT";
	// 举报的原因
	public static final String PAGRAM_REPORTREASON = "REPORTREASON";

	/**
	 * The BUNDLE_KEY_* values only need to be unique among themselves, because they are keys in
	 * the result Bundle and not in taskParam. BUNDLE_KEY_DATA holds a List<ArticleBean> for the
	 * list tasks but an int count for the update check, so readers must know which task produced
	 * the Bundle.
	 */
	public static final String BUNDLE_KEY_USERINFO = "USERINFO";
	// 服务器请求的标记
	public static final String BUNDLE_KEY_STATE = "STATE";
	// 错误信息标记
	public static final String BUNDLE_KEY_MSG = "MSG";
	// 服务器返回的页码TAG
	public static final String BUNDLE_KEY_STARTTIME = "STARTTIME";
	// 服务器提交的翻页标签 页码
	public static final String BUNDLE_KEY_ENDTIME = "ENDTIME";
	// 请求数据Bundle
	public static final String BUNDLE_KEY_DATA = "DATA";
	// 获取文章内容
	public static final String BUNDLE_KEY_GETARTICLECONENT = "GETARTICLECONTENT";
	// 获取文章评论
	public static final String BUNDLE_KEY_COMMENTS = "BUNDLE_KEY_COMMENTS";
	// 每次获取的数量
	public static final String BUNDLE_KEY_LIMIT = "BUNDLE_KEY_LIMIT";
	// 获取评论的总数量
	public static final String BUNDLE_KEY_COMMENTCOUNT = "BUNDLE_KEY_COMMENTCOUNT";
	// 收藏状态
	public static final String BUNDLE_KEY_FAVORITETYPE = "FAVORITETYPE";
	// 收藏、删除后的位置
	public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	// 会员列表
	public static final String BUNDLE_KEY_VP_MEMBER = "BUNDLE_KEY_VP_MEMBER";

	/**
	 * Every value goes through String.valueOf, so a parameter missing from taskParam is sent as
	 * the text "null" instead of being left out. An unknown taskID sends nothing and returns null.
	 */
	@Override
	public String httpExcute() {
		// A new map is built on each call, so no form fields carry over from an earlier request.
		Map<String, String> map = new HashMap<String, String>();
		String path;
		// Stays null unless one of the cases below posts a request.
		String data = null;
		switch (taskID) {
		case 27:// 获取用户文章
			// fetchUser is sent as given here, but getUserArticle later casts it to Integer, so
			// callers must store an Integer under PAGRAM_FETCHUSER.
			map.put("uid", String.valueOf(taskParam.get(PAGRAM_AUID)));
			map.put("fetchUser",
					String.valueOf(taskParam.get(PAGRAM_FETCHUSER)));
			map.put("startTime",
					String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			map.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			map.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			path = "http://www.stockapp.example/mobile/user/articles";
			data = HttpService.getInstance().doPost(path, map);
			break;

		case 6:// 获取文章评论
			map.put("startTime",
					String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			map.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			map.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			map.put("uuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			path = "http://www.stockapp.example/mobile/microblog/getCommentByArticle";
			data = HttpService.getInstance().doPost(path, map);
			break;
		case 7:// 删除评论
			map.put("auuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			map.put("cuuid", String.valueOf(taskParam.get(PAGRAM_CUUID)));
			// The user id for a delete comes from the static StockApplication.uid and not from
			// taskParam, so deletion always acts for the current app user.
			map.put("uid", String.valueOf(StockApplication.uid));

			path = "http://www.stockapp.example/mobile/microblog/delComment";
			data = HttpService.getInstance().doPost(path, map);
			break;
		case 10:// 获取文章和评论
			map.put("uid", String.valueOf(taskParam.get(PAGRAM_AUID)));
			map.put("uuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			// This request always asks with startTime "-1" and endTime "0" and ignores any times
			// in taskParam; only the limit comes from the caller.
			map.put("startTime", "-1");
			map.put("endTime", "0");
			map.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			path = "http://www.stockapp.example/mobile/microblog/getArticleAndComments";
			data = HttpService.getInstance().doPost(path, map);
			break;
		case 25:// 删除文章
			map.put("auuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			map.put("uid", String.valueOf(StockApplication.uid));
			path = "http://www.stockapp.example/mobile/microblog/delArticle";
			data = HttpService.getInstance().doPost(path, map);
			break;
		case 26:// 获取关注页文章
			map.put("startTime",
					String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			map.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			map.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			path = "http://www.stockapp.example/mobile/microblog/getFollowPageArticle";
			data = HttpService.getInstance().doPost(path, map);
			break;
		case 16:// 改变收藏状态
			String path2 = "http://www.stockapp.example";
			// PAGRAM_ISFAVORITE holds the current state before the change, and unboxing it throws
			// if it is absent. For example, false leads to the favorite path and true leads to
			// unfavorite.
			boolean isFavorite = (Boolean) taskParam.get(PAGRAM_ISFAVORITE);
			map.put("uid", String.valueOf(StockApplication.uid));
			map.put("uuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			if(!isFavorite){
				// Only the favorite request carries this url field, built from a leading tab
				// character, a fixed page name and the article uuid.
				map.put("url", "\tarticle-info.html?uuid="+taskParam.get(PAGRAM_UUID));
				// 收藏
				path = path2 + "/mobile/microblog/favorite";
			}else{
				path = path2 + "/mobile/microblog/unfavorite";
			}
			data = HttpService.getInstance().doPost(path, map);
			break;
		case 29:// 我的收藏
			map.put("startTime",
					String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			map.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			map.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			path = "http://www.stockapp.example/mobile/microblog/getMyFavorite";
			data = HttpService.getInstance().doPost(path, map);
			break;
		case 47:// 检测文章区是否有更新
			map.put("uid", String.valueOf(StockApplication.uid));
			// This request uses the lower-case field name "endtime", unlike the "endTime" used by
			// the list requests.
			map.put("endtime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			path = "http://www.stockapp.example/mobile/microblog/getNewsArticleCount";
			data = HttpService.getInstance().doPost(path, map);
			break;
		case 36:// 获取指定股市文章
			map.put("companycode",
					String.valueOf(taskParam.get(PAGRAM_COMPANYCODE)));
			map.put("startTime",
					String.valueOf(taskParam.get(PAGRAM_STARTTIME)));
			map.put("endTime", String.valueOf(taskParam.get(PAGRAM_ENDTIME)));
			map.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			// The "jh" field is sent only when PAGRAM_ISESSENCE is set; the other fields in this
			// case are always sent, as "null" when missing.
			if (taskParam.get(PAGRAM_ISESSENCE) != null) {
				map.put("jh", String.valueOf(taskParam.get(PAGRAM_ISESSENCE)));
			}
			path = "http://www.stockapp.example/mobile/microblog/getArticleListByCompany";
			data = HttpService.getInstance().doPost(path, map);
			break;

		case 37: // 举报
			// The report type, content and reason are passed through unchanged; reportArticle only
			// reads back state and msg.
			map.put("uuid", String.valueOf(taskParam.get(PAGRAM_UUID)));
			map.put("type", String.valueOf(taskParam.get(PAGRAM_REPORTTYPE)));
			map.put("content",
					String.valueOf(taskParam.get(PAGRAM_REPORTCONTENT)));
			map.put("reason",
					String.valueOf(taskParam.get(PAGRAM_REPORTREASON)));
			path = "http://www.stockapp.example/mobile/report/insert";
			data = HttpService.getInstance().doPost(path, map);
			break;
		default:
			break;
		}
		return data;
	}

	/**
	 * Tasks 26, 29 and 36 share getNormalArticleList because their replies have the same list
	 * shape. An unknown taskID returns a null Bundle rather than an empty one.
	 */
	@Override
	public Bundle result2Bundle(String result) {
		Bundle bundle = null;

		switch (taskID) {
		case 27:// 获取用户文章
			bundle = getUserArticle(result);
			break;
		case 6:// 获取文章评论
			bundle = getArticleComment(result);
			break;
		case 7:// 删除评论
			bundle = delectArticleComment(result);
			break;
		case 10:// 获取文章内容和评论
			bundle = getArticleContentAndComment(result);
			break;
		case 25:// 删除文章
			bundle = delecteArticle(result);
			break;
		case 26:// 获取关注页文章
			bundle = getNormalArticleList(result);
			break;
		case 16:// 修改收藏状态
			bundle = chanageFavoriteState(result);
			break;
		case 29:// 我的收藏
			bundle = getNormalArticleList(result);
			break;
		case 47:// 检测文章区是否有更新
			bundle = checkZoneUpdate(result);
			break;
		case 36:// 获取指定股市文章列表
			bundle = getNormalArticleList(result);
			break;

		case 37:// 举报文章
			bundle = reportArticle(result);
			break;
		default:
			break;
		}

		return bundle;
	}

	/**
	 * 获取文章内容和文章评论
	 * 
	 * @param result
	 * @return
	 */
	private Bundle getArticleContentAndComment(String result) {
		// The defaults (state 0 and an empty ArticleBean rather than null) are what the caller
		// receives when the reply is empty or cannot be parsed.
		Bundle bundle = new Bundle();
		String msg = "获取文章内容失败";
		int state = 0;
		ArticleBean bean = new ArticleBean();
		List<User> vpMembers = new ArrayList<User>();
		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();

			try {
				JsonObject jsonObject = parser.parse(result).getAsJsonObject();
				// A missing "state" or "msg" key makes get() return null, and the call throws into
				// the catch below.
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
				if (state == 2) {
					JsonObject elementJsonObject = jsonObject.get("data")
							.getAsJsonObject();
					Gson gson = new Gson();
					// Gson maps the whole "data" object onto ArticleBean, unlike the list parser,
					// which copies each field by hand.
					bean = gson.fromJson(elementJsonObject, ArticleBean.class);

					// 如果是对股市的观点，则需要设置类型,是当日还是昨日的线
					if (bean.getChanceType() == 2) {
						// 设置是当天还是昨日的数据
						if (TimeUtils
								.getInstance()
								.isSameDay(
										TimeUtils.getInstance()
												.getServerCurrentTime(),
										bean.getTime())) {
							bean.setKlinetype(0);
						} else {
							bean.setKlinetype(1);
						}
					}
					// 是否有会员
					boolean isVP;
					// Only an "isVp" of exactly 1 counts as having members; any other number skips
					// the "vpMembers" array.
					if (jsonObject.get("isVp").getAsInt() == 1) {
						isVP = true;
					} else {
						isVP = false;
					}
					if (isVP) {
						// 获取所有会员
						JsonArray vpMemberArray = jsonObject.get("vpMembers")
								.getAsJsonArray();
						// Each member must have "uid" and "nick"; a missing one throws and marks
						// the whole reply as failed.
						for (JsonElement element : vpMemberArray) {
							JsonObject object = element.getAsJsonObject();
							User user = new User();
							user.setUid(object.get("uid").getAsLong());
							user.setNick(object.get("nick").getAsString());
							vpMembers.add(user);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "getArticleContent error:" + e.getMessage());

				Log.e("TAG", "param:" + taskParam.toString());
				// The bean may already hold parsed data at this point and is still put into the
				// Bundle, but the member list is not, because state is no longer 2.
				state = 0;
				msg = "获取文章失败";
			}
		}

		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_GETARTICLECONENT, bean);
		// 如果请求数据失败，则不解析评论
		if (state == 2) {
			// The same reply is parsed again for comments, and putAll overwrites STATE and MSG
			// with the comment parser's values. So a reply whose article parses but whose "cm"
			// array is malformed ends with state 1. This step also adds the comment count, the
			// comment list and LIMIT, and the LIMIT cast needs PAGRAM_LIMIT to be an Integer.
			bundle.putAll(getArticleComment(result));

			bundle.putSerializable(BUNDLE_KEY_VP_MEMBER,
					(Serializable) vpMembers);
		}
		return bundle;
	}

	/**
	 * 收藏和取消收藏
	 * 
	 * @param result
	 * @return
	 */
	private Bundle chanageFavoriteState(String result) {
		// isFavorite starts as the state before the request, and the failure message is chosen
		// from it. For example, true gives "取消收藏失败".
		boolean isFavorite = (Boolean) taskParam.get(PAGRAM_ISFAVORITE);

		String msg;
		int state;
		if (isFavorite) {
			msg = "取消收藏失败";
		} else {
			msg = "收藏失败";
		}
		// State 1 is the failure default here; it is kept when the reply is empty.
		state = 1;

		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsonObject = parser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
				// 判断是否请求成功，成功则重新修改状态msg
				if (state == 2) {
					// Only on success is the flag flipped, so FAVORITETYPE reports the new state.
					// For example, with false before and state 2 returned, the result is true with
					// "收藏成功"; with any other state it stays false and the server's msg is kept.
					isFavorite = !isFavorite;
					if (isFavorite) {
						msg = "收藏成功";
					} else {
						msg = "取消收藏成功";
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "getArticleContent error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
				state = 1;
				// Nothing after the flip can throw, so isFavorite still holds the state before the
				// request when this runs.
				if (isFavorite) {
					msg = "取消收藏失败";
				} else {
					msg = "收藏失败";
				}
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putBoolean(BUNDLE_KEY_FAVORITETYPE, isFavorite);
		// The list position is echoed back only if the caller supplied one, so the caller can
		// update that row.
		if (taskParam.get(PAGRAM_ITEMPOSITION) != null) {
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION,
					(Integer) ((Integer) taskParam.get(PAGRAM_ITEMPOSITION)));
		}
		return bundle;
	}

	/**
	 * 删除文章
	 * 
	 * @param result
	 * @return
	 */
	private Bundle delecteArticle(String result) {
		// Only the state is returned, with no message. It defaults to 1 for an empty reply or a
		// parse failure.
		int state = 1;
		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsonObject = parser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
			} catch (Exception e) {
				Log.e(TAG, "del article error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
				state = 1;
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		// The caller's row position is returned unchanged so the deleted item can be found again.
		if (taskParam.get(PAGRAM_ITEMPOSITION) != null) {
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION,
					(Integer) taskParam.get(PAGRAM_ITEMPOSITION));
		}
		return bundle;
	}

	/**
	 * 获取文章列表
	 * 
	 * @param result
	 * @return
	 */
	private Bundle getNormalArticleList(String result) {
		// -1 for both times marks "no paging bounds"; they keep that value on failure and when the
		// data array is empty.
		String msg = "获取文章失败";
		long STime = -1;
		long ETime = -1;
		List<ArticleBean> data = new ArrayList<ArticleBean>();
		int state = 1;
		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();

			try {
				JsonObject jsonObject = parser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
				if (state == 2) {
					JsonArray jsonArray = jsonObject.getAsJsonArray("data");
					if (jsonArray != null && jsonArray.size() > 0) {
						// "stime" and "etime" are read from the top level of the reply and only
						// when the array has items, so a missing key on an empty page does not
						// cause a failure.
						STime = jsonObject.get("stime").getAsLong();
						ETime = jsonObject.get("etime").getAsLong();
						// paserJson2ArticleList returns an empty list if any item fails, so a
						// Bundle can have state 2 and real times but no data.
						data = paserJson2ArticleList(jsonArray);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "getArticleContent error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
				state = 1;
				msg = "获取文章失败";

			}
		}
		Bundle bundle = new Bundle();

		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putLong(BUNDLE_KEY_STARTTIME, STime);
		bundle.putLong(BUNDLE_KEY_ENDTIME, ETime);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) data);
		// This cast is outside the try block, so a missing or non-Integer PAGRAM_LIMIT throws out
		// of the method instead of turning into a failure Bundle.
		bundle.putInt(BUNDLE_KEY_LIMIT,
				(Integer) taskParam.get(PAGRAM_LIMIT));
		return bundle;
	}

	/**
	 * 解析出文章列表
	 * 
	 * @param jsonArray
	 * @return
	 */
	private List<ArticleBean> paserJson2ArticleList(JsonArray jsonArray) {
		// Fields guarded by isJsonEmpty are optional. Summary, type, rc, cc, bc, time, chanceType
		// and rType are read directly, so if any of them is missing in one item, the whole list is
		// thrown away.
		List<ArticleBean> data = new ArrayList<ArticleBean>();
		if (jsonArray != null && jsonArray.size() > 0) {
			try {
				for (JsonElement element : jsonArray) {
					JsonObject jsonObject2 = element.getAsJsonObject();
					ArticleBean articleBean = new ArticleBean();
					if (!isJsonEmpty(jsonObject2.get("uid"))) {
						articleBean.setUid(jsonObject2.get("uid").getAsLong());
					}
					if (!isJsonEmpty(jsonObject2.get("uuid"))) {
						articleBean.setUuid(jsonObject2.get("uuid")
								.getAsString());
					}
					if (!isJsonEmpty(jsonObject2.get("title"))) {
						// Escaped brackets are turned back into "<" and ">" first, so that
						// Html.fromHtml can read the real tags and the title keeps only plain
						// text.
						String title = unescapeAngleBrackets(jsonObject2.get("title")
								.getAsString());
						articleBean.setTitle(String.valueOf(Html
								.fromHtml(title)));
					}
					// Unlike the title, the summary has no isJsonEmpty guard. A missing "summary"
					// key throws, while an empty one becomes "" through unescapeAngleBrackets.
					String summary = unescapeAngleBrackets(jsonObject2.get("summary")
							.getAsString());
					articleBean
							.setSummary(String.valueOf(Html.fromHtml(summary)));
					articleBean.setType(jsonObject2.get("type").getAsInt());
					if (!isJsonEmpty(jsonObject2.get("uimg"))) {
						articleBean.setUimg(jsonObject2.get("uimg")
								.getAsString());
					}
					articleBean.setRc(jsonObject2.get("rc").getAsInt());
					articleBean.setCc(jsonObject2.get("cc").getAsInt());
					articleBean.setBc(jsonObject2.get("bc").getAsInt());
					articleBean.setTime(jsonObject2.get("time").getAsLong());
					if (!isJsonEmpty(jsonObject2.get("faceUrl"))) {
						articleBean.setFaceUrl(jsonObject2.get("faceUrl")
								.getAsString());
					}
					if (!isJsonEmpty(jsonObject2.get("nick"))) {
						articleBean.setNick(jsonObject2.get("nick").getAsString());
					}

					// 获取其他类型
					int chanceType = jsonObject2.get("chanceType").getAsInt();
					articleBean.setChanceType(chanceType);
					// Stock fields and the chart type are read only for chanceType 2; other
					// articles keep the bean's default values.
					if (chanceType == 2) {
						if (!isJsonEmpty(jsonObject2.get("stockCode"))) {
							articleBean.setStockCode(jsonObject2.get(
									"stockCode").getAsString());
						}
						if (!isJsonEmpty(jsonObject2.get("stockName"))) {
							articleBean.setStockName(jsonObject2.get(
									"stockName").getAsString());
						}
						// 获取k线类型
						String kLineType = null;
						if (!isJsonEmpty(jsonObject2.get("kLineType"))) {
							kLineType = jsonObject2.get("kLineType")
									.getAsString();
						}
						// An empty kLineType or "f" falls back to the date rule (0 for the same
						// server day, otherwise 1), "d" gives 1, "w" gives 2 and "m" gives 3. Any
						// other letter leaves klinetype unset; for example, "x" keeps the bean's
						// default.
						if (TextUtils.isEmpty(kLineType)
								|| "f".equals(kLineType)) {
							// 当天为0，否则为1
							if (TimeUtils.getInstance().isSameDay(
									articleBean.getTime(),
									TimeUtils.getInstance()
											.getServerCurrentTime())) {
								articleBean
										.setKlinetype(0);
							} else {
								articleBean
										.setKlinetype(1);
							}
						} else if ("d".equals(kLineType)) {
							articleBean
									.setKlinetype(1);
						} else if ("w".equals(kLineType)) {
							articleBean
									.setKlinetype(2);
						} else if ("m".equals(kLineType)) {
							articleBean
									.setKlinetype(3);
						}
					}

					// 获取rType
					int rType = jsonObject2.get("rType").getAsInt();

					articleBean.setrType(rType);

					// Only rType 0, 1 or 2 reads the referenced article's fields. For those,
					// rSummary, rNick, rUid and rUuid must be present or the whole list fails.
					if (rType > -1 && rType < 3) {
						if (!isJsonEmpty(jsonObject2.get("rTitle"))) {
							articleBean.setrTitle(jsonObject2.get("rTitle")
									.getAsString());
						}
						String rSummary = unescapeAngleBrackets(jsonObject2.get(
								"rSummary").getAsString());
						articleBean.setrSummary(String.valueOf(Html
								.fromHtml(rSummary)));
						if (!isJsonEmpty(jsonObject2.get("rUimg"))) {
							articleBean.setrUimg(jsonObject2.get("rUimg")
									.getAsString());
						}
						articleBean
								.setrNick(jsonObject2.get("rNick").getAsString());
						articleBean.setrUid(jsonObject2.get("rUid")
								.getAsLong());
						articleBean.setrUuid(jsonObject2.get("rUuid")
								.getAsString());
					}
					data.add(articleBean);
				}
			} catch (Exception e) {
				Log.e(TAG, "解析文章失败");
				// Items added before the failing one are removed, so the result is all items or
				// none.
				data.clear();
			}
		}
		return data;
	}

	/**
	 * 获取用户的文章
	 * 
	 * @param result
	 * @return
	 */
	private Bundle getUserArticle(String result) {
		// fetchUser is cast outside the try block, so PAGRAM_FETCHUSER must hold an Integer even
		// when the reply is empty.
		User user = new User();
		String msg = "获取失败";
		int state = 1;
		int fetchUser = (Integer) taskParam.get(PAGRAM_FETCHUSER);
		long STime = -1;
		long ETime = -1;
		List<ArticleBean> article = new ArrayList<ArticleBean>();

		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsonObject = parser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
				if (state == 2) {
					JsonObject data = jsonObject.get("data").getAsJsonObject();
					// 需要获取用户信息
					if (fetchUser == 1) {

						// When the server reports fetchSuccess false, the User stays empty but the
						// articles are still parsed.
						if (data.get("fetchSuccess").getAsBoolean()) {
							user.setUserName(data.get("nick").getAsString());
							user.setFollowCount(data.get("fc").getAsInt());
							user.setBefollowCount(data.get("bfc").getAsInt());
							user.setArticleCount(data.get("ac").getAsInt());

							int focus = data.get("status").getAsInt();
							// A status of -1 means not followed; any other value, including 0,
							// counts as followed.
							if (focus == -1) {
								user.setIsFocus(false);
							} else {
								user.setIsFocus(true);
							}
							String userPic;
							JsonElement faceImgUrl = data.get("faceImg");

							// A JSON null "faceImg" gets a URL built from the requested user id,
							// which must be stored as a Long. A missing "faceImg" key leaves
							// faceImgUrl null, the next call throws, and the whole result fails.
							if (faceImgUrl.isJsonNull()) {
								long uid = (Long) taskParam.get(PAGRAM_AUID);
								userPic = "http://img.stockapp.example/imagecenter/face/" + uid
										+ ".jpg";

							} else {
								userPic = faceImgUrl.getAsString();
							}
							user.setUserPicSrc(userPic);

							int sex = data.get("sex").getAsInt();
							// A sex value of 0 is stored as setGender(true); every other value is
							// stored as false.
							if (sex == 0) {
								user.setGender(true);
							} else {
								user.setGender(false);
							}

						}
					}
					// Articles come from "data", but "stime" and "etime" are read from the
					// top-level object, and only when at least one article was parsed.
					article = paserJson2ArticleList(data.get("articles")
							.getAsJsonArray());
					if (!article.isEmpty()) {
						STime = jsonObject.get("stime").getAsLong();
						ETime = jsonObject.get("etime").getAsLong();
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "get user artilce error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
				state = 1;
				msg = "获取失败";
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_USERINFO, user);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) article);
		bundle.putLong(BUNDLE_KEY_STARTTIME, STime);
		bundle.putLong(BUNDLE_KEY_ENDTIME, ETime);
		bundle.putInt(BUNDLE_KEY_LIMIT,
				(Integer) taskParam.get(PAGRAM_LIMIT));
		return bundle;
	}

	/**
	 * 举报
	 * 
	 * @param result
	 * @return
	 */
	private Bundle reportArticle(String result) {
		// State defaults to 0 for an empty reply but becomes 1 when parsing throws; the message is
		// the same in both cases.
		String msg = "举报失败,请重试";
		int state = 0;
		if (!TextUtils.isEmpty(result)) {

			try {
				JsonParser parser = new JsonParser();
				JsonObject jsonObject = parser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
			} catch (Exception e) {
				Log.e(TAG, "reprot error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
				state = 1;
				msg = "举报失败,请重试";
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		return bundle;
	}

	/**
	 * 检测文章区是否有更新
	 * 
	 * @param result
	 * @return
	 */
	private Bundle checkZoneUpdate(String result) {
		// The count stays 0 unless "newCount" is read. If "state" is read but "newCount" is
		// missing, the catch resets state to 1 and the count stays 0.
		int state = 1;
		int count = 0;

		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsonObject = parser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();

				count = jsonObject.get("newCount").getAsInt();
			} catch (Exception e) {
				Log.e(TAG, "get new article count for stock zones error:"
						+ e.getMessage());
				state = 1;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putInt(BUNDLE_KEY_DATA, count);
		return bundle;

	}

	/**
	 * 获取文章评论
	 * 
	 * @param result
	 */
	private Bundle getArticleComment(String result) {
		// The defaults are state 0 for an empty reply and state 1 when parsing throws. This method
		// is also used by getArticleContentAndComment, whose STATE and MSG it overwrites.
		int state;
		String msg;
		state = 0;
		msg = "获取评论失败";
		int cc = 0;
		List<CommentBean> articleComment = new ArrayList<CommentBean>();
		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
			JsonObject jsonObject = parser.parse(result).getAsJsonObject();
			state = jsonObject.get("state").getAsInt();
			msg = jsonObject.get("msg").getAsString();
			if (state == 2) {
					// "cc" and "cm" are optional, so a successful reply without them gives a count
					// of 0 and an empty list.
					if (!isJsonEmpty(jsonObject.get("cc"))) {
						cc = jsonObject.get("cc").getAsInt();
					}

					if (!isJsonEmpty(jsonObject.get("cm"))) {
						JsonArray array = jsonObject.get("cm").getAsJsonArray();
						for (int i = 0; i < array.size(); i++) {
							JsonObject object = array.get(i).getAsJsonObject();
							CommentBean comment = new CommentBean();
							// uid, time, cuuid, nick and content are required in each comment;
							// faceUrl may be missing or null.
							comment.setUid(object.get("uid").getAsLong());
							comment.setTime(object.get("time").getAsLong());
							comment.setCuuid(object.get("cuuid").getAsString());
							if (object.get("faceUrl") != null) {
								if (!object.get("faceUrl").isJsonNull()) {
									comment.setFaceUrl(object.get("faceUrl")
											.getAsString());
								}
							}
							comment.setNick(object.get("nick").getAsString());
							// 获取评论的内容
							String strContent = StringUtil.getInstance()
									.removeATag(
											object.get("content").getAsString());
							SpannableStringBuilder content = new SpannableStringBuilder(
									strContent);
							// 设置At
							if (object.get("at") != null) {
								if ((!object.get("at").isJsonNull() && !TextUtils
										.isEmpty(object.get("at").getAsString()))) {
									String at = object.get("at").getAsString();
									String[] atArry = at.split(":");

									// setAt receives the length of the content before the quoted
									// part is appended, which is the offset where that part
									// starts. For example, with content "hi", at "x:Bob" and
									// rcontent "ok", the text becomes "hi||Bob:ok" and the offset
									// is 2.
									comment.setAt(at, content.length());

									String strRContent = StringUtil
											.getInstance()
											.removeATag(
													object.get("rcontent")
															.getAsString());

									// atArry[1] assumes "at" contains a ":". Without one, an index
									// exception is caught and the whole comment result fails.
									content.append("||").append(atArry[1])
											.append(":").append(strRContent);
								}
							}
							comment.setContent(content);
							articleComment.add(comment);
						}
					}
				}
			} catch (Exception e) {
				state = 1;
				msg = "获取评论异常";
				Log.e(TAG, "get article comment error:" + e.getMessage());
				Log.e(TAG, "param:" + taskParam.toString());
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_COMMENTCOUNT, cc);
		bundle.putSerializable(BUNDLE_KEY_COMMENTS,
				(Serializable) articleComment);
		// Like the list parsers, this cast runs outside the try block and needs an Integer under
		// PAGRAM_LIMIT.
		bundle.putInt(BUNDLE_KEY_LIMIT,
				(Integer) taskParam.get(PAGRAM_LIMIT));
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);

		return bundle;
	}

	/**
	 * 删除文章评论
	 * 
	 * @param result
	 * @return
	 */
	private Bundle delectArticleComment(String result) {
		int state = 0;
		String msg = "删除评论失败";

		// Only null is skipped here, so an empty string still goes to the parser, and any failure
		// there falls back to state 0 and the default message.
		if (result != null) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject jsonObject = parser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
			} catch (Exception e) {
				Log.e(TAG, "delArticleComment error:" + e.getMessage());
				Log.e(TAG, "param :" + taskParam.toString());
				state = 0;
				msg = "删除评论失败";
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);

		// The row position is returned only if the caller supplied one.
		if (taskParam.get(PAGRAM_ITEMPOSITION) != null) {
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION,
					(Integer) taskParam.get(PAGRAM_ITEMPOSITION));
		}

		return bundle;
	}

	/**
	 * The semicolon forms are replaced first so that no ";" is left behind. For example,
	 * "&lt;b&gt;" becomes "<b>" and "&ltb" becomes "<b". Null or empty input returns "", so
	 * callers never receive null.
	 */
	private String unescapeAngleBrackets(String str) {
		if (TextUtils.isEmpty(str)) {
			return "";
		} else {
			return str.replace("&lt;", "<").replace("&gt;", ">")
					.replace("&lt", "<").replace("&gt", ">");
		}
	}

	/**
	 * Null, JSON null, an empty array and a value whose string form is empty all count as empty.
	 * For example, "" and [] are empty, while "0" is not.
	 */
	private boolean isJsonEmpty(JsonElement element) {
		boolean isEmpty = false;
		if (element == null || element.isJsonNull()) {
			isEmpty = true;
		} else if (element.isJsonArray()) {
			if (element.getAsJsonArray().size() == 0) {
				isEmpty = true;
			}
		} else if (TextUtils.isEmpty(element.getAsString())) {
			isEmpty = true;
		}
		return isEmpty;
	}
}

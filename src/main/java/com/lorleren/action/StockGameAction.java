/*
 * Runs the stock contest network tasks for an Android client. For the current task ID, httpExcute
 * builds form fields from taskParam, calls HttpService with a GET or a POST, and returns the raw
 * response text. result2Bundle takes that text and switches on the same ID to pick one parser.
 * Each parser reads the JSON with Gson and packs state, message and beans into a Bundle under the
 * BUNDLE_KEY_* names. Every parser falls back to state 1 when parsing throws and keeps its
 * starting state when the text is null or empty. Article lists are cleaned by parserSummaryHtml,
 * clearImageTag and unescapeAngleBrackets before they are returned.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.StockGameBean;
import com.lorleren.bean.StockGameDelegationBean;
import com.lorleren.bean.StockGamePositionBean;
import com.lorleren.bean.StockGameRankBean;
import com.lorleren.bean.StockGameTransactionBean;
import com.lorleren.bean.StockGameUserBean;
import com.lorleren.bean.StockInfoBean;
import com.lorleren.services.HttpService;
import com.lorleren.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The taskID passed up to Task drives two parallel switches, one in httpExcute and one in
 * result2Bundle. A new task therefore needs a case with the same number in both.
 */
public class StockGameAction extends Task {
	// 股票大赛传输参数
	public static String PARAM_PAGESIZE = "PARAM_PAGEZISE";
	public static String PARAM_PAGENO = "PARAM_PAGENO";
	public static String PARAM_CODE = "PARAM_CODE";
	public static String PARAM_ID = "PARAM_ID";
	public static String PARAM_BARGAINTYPE = "PARAM_BARGAINTYPE";
	public static String PARAM_TRANSACTIONCOUNT = "PARAM_TRANSACTIONCOUNT";
	public static String PARAM_TRANSACTIONTYPE = "PARAM_TRANSACTIONTYPE";
	public static String PARAM_DELEGATETIME = "PARAM_DELEGATETIME";
	public static String PARAM_DELEGATEPRICE = "PARAM_DELEGATEPRICE";
	public static String PARAM_ITEMPOSITION = "PARAM_ITEMPOSITION";
	public static String PARAM_TRANSACTION_REASON = "PARAM_TRANSACTION_REASON";
	public static String PARAM_TYPE = "PARAM_TYPE";
	public static String PARAM_UID = "PARAM_UID";
	public static String PARAM_GET_TRANSACTION_LIMIT = "PARAM_GET_TRANSACTION_LIMIT";
	public static String PARAM_GET_POSITION_LIMIT = "PARAM_GET_POSITION_LIMIT";
	public static String PARAM_GET_ARTICLE_LIMIT = "PARAM_GET_ARTICLE_LIMIT";
	public static String PARAM_TRANSACTION_DESC = "PARAM_USER_DESC";

	// 股票大赛服务器返回参数
	public static String BUNDLE_KEY_STATE = "BUNDLE_KEY_STATE";
	public static String BUNDLE_KEY_MSG = "BUNDLE_KEY_MSG";
	public static String BUNDLE_KEY_DATA = "BUNDLE_KEY_DATA";
	public static String BUNDLE_KEY_HASNEXT = "BUNDLE_KEY_HASNEXT";
	public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
	public static String BUNDLE_KEY_TYPE = "BUNDLE_KEY_TYPE";
	public static String BUNDLE_KEY_TRASACTIONDATA = "BUNDLE_KEY_TRASACTIONDATA";
	public static String BUNDLE_KEY_POSITIONDATA = "BUNDLE_KEY_POSITIONDATA";
	public static String BUNDLE_KEY_USERINFO = "BUNDLE_KEY_USERINFO";
	public static String BUNDLE_KEY_ARTICLEDATA = "BUNDLE_KEY_ARTICLEDATA";
	public static String BUNDLE_KEY_ENDTIME = "BUNDLE_KEY_ENDTIME";
	public static String BUNDLE_KEY_STARTTIME = "BUNDLE_KEY_STARTTIME";
	public static String BUNDLE_KEY_TRANSACTIONDESC = "BUNDLE_KEY_TRANSACTIONDESC";

	private String TAG = "StockGameAction";
	/**
	 * Matches one whole img element whose src value is quoted with single or double quotes.
	 * clearImageTag uses only the full match, never the captured src group.
	 */
	private String img_regex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";

	public StockGameAction(int taskID, Handler mHandler) {
		super(taskID, mHandler);
	}

	@Override
	public String httpExcute() {
		// Stays null for any task ID without a case, because the switch has no default branch.
		String httpResult = null;
		Map<String, String> postParam = null;
		switch (taskID) {
		// 获取个人账户信息
		case 69:
			// The account request sends no parameters at all.
			httpResult = HttpService.getInstance().doGet("http://www.stock-contest.example/mobile/stockgame/accountInfo");
			break;
		// 获取去持仓信息
		case 70:
			// When taskParam is null, postParam stays null and is handed to doPost as is. Each of
			// the three fields is sent only if its key is present.
			if (taskParam != null) {
				postParam = new HashMap<String, String>();
				if (taskParam.get(PARAM_PAGESIZE) != null) {
					postParam.put("pageSize", String.valueOf(taskParam.get(PARAM_PAGESIZE)));
				}
				if (taskParam.get(PARAM_PAGENO) != null) {
					postParam.put("pageNo", String.valueOf(taskParam.get(PARAM_PAGENO)));
				}
				if (taskParam.get(PARAM_UID) != null) {
					postParam.put("uid", String.valueOf(taskParam.get(PARAM_UID)));
				}
			}
			httpResult = HttpService.getInstance().doPost("http://www.stock-contest.example/mobile/stockgame/equity", postParam);
			break;
		// 获取委托单
		case 71:
			if (taskParam != null) {
				postParam = new HashMap<String, String>();
				// Unlike cases 70 and 72, these page fields are not checked first. String.valueOf
				// turns a missing value into the text null, which is then sent.
				postParam.put("pageSize", String.valueOf(taskParam.get(PARAM_PAGESIZE)));
				postParam.put("pageNo", String.valueOf(taskParam.get(PARAM_PAGENO)));
			}
			httpResult = HttpService.getInstance().doPost("http://www.stock-contest.example/mobile/delegation/list", postParam);
			break;
		// 获取交易历史
		case 72:
			if (taskParam != null) {
				postParam = new HashMap<String, String>();
				if (taskParam.get(PARAM_PAGESIZE) != null) {
					postParam.put("pageSize", String.valueOf(taskParam.get(PARAM_PAGESIZE)));
				}
				if (taskParam.get(PARAM_PAGENO) != null) {
					postParam.put("pageNo", String.valueOf(taskParam.get(PARAM_PAGENO)));
				}
				if (taskParam.get(PARAM_UID) != null) {
					postParam.put("uid", String.valueOf(taskParam.get(PARAM_UID)));
				}
			}
			httpResult = HttpService.getInstance().doPost("http://www.stock-contest.example/mobile/transaction/list", postParam);
			break;
		// 获取股票信息
		case 74:
			Map<String, String> stockParam = new HashMap<String, String>();
			// taskParam is dereferenced here without a check, so this case and every case after it
			// need a non-null taskParam.
			stockParam.put("stockcode", String.valueOf(taskParam.get(PARAM_CODE)));
			stockParam.put("bargainType", String.valueOf(taskParam.get(PARAM_BARGAINTYPE)));
			httpResult = HttpService.getInstance().doPost("http://www.stock-contest.example/mobile/stock/info", stockParam);
			break;
		// 进行交易操作
		case 75:
			Map<String, String> transactionParam = new HashMap<String, String>();
			// The cast unboxes the value, so PARAM_TRANSACTIONTYPE must hold an Integer. A null
			// value throws here and nothing is sent.
			int type = (Integer) taskParam.get(PARAM_TRANSACTIONTYPE);
			transactionParam.put("type", String.valueOf(type));
			transactionParam.put("stockcode", String.valueOf(taskParam.get(PARAM_CODE)));
			transactionParam.put("count", String.valueOf(taskParam.get(PARAM_TRANSACTIONCOUNT)));
			transactionParam.put("bargainType", String.valueOf(taskParam.get(PARAM_BARGAINTYPE)));
			// The reason field is optional and is sent only when the key is present.
			if (taskParam.get(PARAM_TRANSACTION_REASON) != null) {
				transactionParam.put("reason", String.valueOf(taskParam.get(PARAM_TRANSACTION_REASON)));
			}
			// Only type 1 adds the two extra fields. For any other type they are left out even if
			// taskParam holds them.
			if (type == 1) {
				// 委托交易需附带委托时间和委托价格
				transactionParam.put("delegateTime", String.valueOf(taskParam.get(PARAM_DELEGATETIME)));
				transactionParam.put("delegationprice", String.valueOf(taskParam.get(PARAM_DELEGATEPRICE)));
			}
			httpResult = HttpService.getInstance().doPost("http://www.stock-contest.example/mobile/delegate/stock", transactionParam);
			break;
		// 取消委托
		case 76:
			Map<String, String> cancelParam = new HashMap<String, String>();
			cancelParam.put("stockcode", String.valueOf(taskParam.get(PARAM_CODE)));
			cancelParam.put("id", String.valueOf(taskParam.get(PARAM_ID)));
			httpResult = HttpService.getInstance().doPost("http://www.stock-contest.example/mobile/cancel/delegate", cancelParam);
			break;
		// 获取排行榜数据
		case 77:
			Map<String, String> rankParam = new HashMap<String, String>();
			rankParam.put("type", String.valueOf(taskParam.get(PARAM_TYPE)));
			rankParam.put("pageNo", String.valueOf(taskParam.get(PARAM_PAGENO)));
			// The page size field is named PageSize here, with a capital P, while the list
			// requests use pageSize.
			rankParam.put("PageSize", String.valueOf(taskParam.get(PARAM_PAGESIZE)));
			httpResult = HttpService.getInstance().doPost("http://www.stock-contest.example/mobile/stockgame/site/rank", rankParam);
			break;
		// 获取个人信息
		case 79:
			Map<String, String> doParam = new HashMap<String, String>();
			// The user id is sent as ouid, and the three limits are sent as eqLimit, stLimit and
			// cmLimit.
			doParam.put("ouid", String.valueOf(taskParam.get(PARAM_UID)));
			doParam.put("eqLimit", String.valueOf(taskParam.get(PARAM_GET_POSITION_LIMIT)));
			doParam.put("stLimit", String.valueOf(taskParam.get(PARAM_GET_TRANSACTION_LIMIT)));
			doParam.put("cmLimit", String.valueOf(taskParam.get(PARAM_GET_ARTICLE_LIMIT)));
			httpResult = HttpService.getInstance().doPost("http://www.stock-contest.example/mobile/stockgame/syncUserInfo", doParam);
			break;
		// 修改个人简介
		case 80:
			Map<String, String> upParams = new HashMap<String, String>();
			// editUserDesc echoes this same key back, so the caller gets the text it sent, not a
			// value read from the reply.
			upParams.put("desc", String.valueOf(taskParam.get(PARAM_TRANSACTION_DESC)));
			httpResult = HttpService.getInstance().doPost("http://www.stock-contest.example/mobile/sr/edit", upParams);
			break;
		}
		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String httpResult) {
		Bundle resultBundle = null;
		// Uses the same IDs as httpExcute. An unknown ID returns null rather than an empty Bundle.
		switch (taskID) {
		case 69:
			resultBundle = getAccount(httpResult);
			break;
		case 70:
			resultBundle = getPosition(httpResult);
			break;
		case 71:
			resultBundle = getDelegation(httpResult);
			break;
		case 72:
			resultBundle = getTransaction(httpResult);
			break;
		case 74:
			resultBundle = getStockInfo(httpResult);
			break;
		case 75:
			resultBundle = doTransaction(httpResult);
			break;
		case 76:
			resultBundle = cancelTransaction(httpResult);
			break;
		case 77:
			resultBundle = getRankData(httpResult);
			break;
		case 79:
			resultBundle = getUserinfo(httpResult);
			break;
		case 80:
			resultBundle = editUserDesc(httpResult);
			break;
		default:
			break;
		}
		return resultBundle;
	}

	/**
	 * 获取个人账户信息
	 */
	private Bundle getAccount(String httpResult) {
		// State 0 and this message survive only when the response is null or empty. Otherwise they
		// are replaced by the parsed values or by the catch.
		int state = 0;
		String msg = "获取失败";
		StockGameBean bean = null;
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				// JsonObject.get returns null for a missing member. An absent state, msg or field
				// therefore throws a NullPointerException, which the catch turns into state 1.
				state = rootObj.get("state").getAsInt();
				msg = rootObj.get("msg").getAsString();
				if (state == 2) {
					bean = new StockGameBean();
					// JSON names map to bean fields as follows: currentMarketVal to stockValue,
					// balance to availValue, revenueratio to yieldRate and profit to gain.
					bean.setRank(rootObj.get("rank").getAsLong());
					bean.setStockValue(rootObj.get("currentMarketVal").getAsFloat());
					bean.setAvailValue(rootObj.get("balance").getAsFloat());
					bean.setYieldRate(rootObj.get("revenueratio").getAsFloat());
					bean.setGain(rootObj.get("profit").getAsFloat());
				}
			} catch (Exception e) {
				Log.e(TAG, "get Account error:" + e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle resultBundle = new Bundle();
		// The data slot is always written and holds null unless state was 2 and every field
		// parsed.
		resultBundle.putSerializable(BUNDLE_KEY_DATA, bean);
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		resultBundle.putString(BUNDLE_KEY_MSG, msg);
		return resultBundle;
	}

	/**
	 * 获取持仓信息
	 */
	private Bundle getPosition(String httpResult) {
		int state = 0;
		String msg = "获取失败";
		// hasNext starts true. An empty response, a non-2 state, or a throw before hasNext is read
		// all still report that more pages exist.
		boolean hasNext = true;
		List<StockGamePositionBean> data = null;
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
				msg = rootObj.get("msg").getAsString();
				if (state == 2) {
					// The list is created before the items are read. If one item throws, the items
					// already added are still returned next to state 1.
					data = new ArrayList<StockGamePositionBean>();
					hasNext = rootObj.get("hasNext").getAsBoolean();
					JsonArray array = rootObj.get("data").getAsJsonArray();
					for (JsonElement element : array) {
						JsonObject itemObj = element.getAsJsonObject();
						StockGamePositionBean bean = new StockGamePositionBean();
						// The ratio is scaled by 100 before it is stored, so 0.125 becomes 12.5.
						bean.setProfitRatio(itemObj.get("profitRatio").getAsFloat() * 100);
						bean.setBargainMoney(itemObj.get("bargainMoney").getAsFloat());
						bean.setStockName(itemObj.get("stockName").getAsString());
						bean.setStockCode(itemObj.get("stockCode").getAsString());
						bean.setStockType(itemObj.get("stockType").getAsInt());
						bean.setCostprice(itemObj.get("costprice").getAsFloat());
						bean.setProfitMoney(itemObj.get("profitMoney").getAsFloat());
						bean.setState(itemObj.get("state").getAsInt());
						bean.setVendibilitycount(itemObj.get("vendibilitycount").getAsLong());
						bean.setNowPrice(itemObj.get("nowPrice").getAsFloat());
						bean.setEquitycount(itemObj.get("equitycount").getAsLong());
						data.add(bean);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "getPosition error:" + e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		resultBundle.putString(BUNDLE_KEY_MSG, msg);
		resultBundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
		// BUNDLE_KEY_DATA is left out entirely when no list was built, so readers must handle a
		// missing key.
		if (data != null) {
			resultBundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) data);
		}
		return resultBundle;
	}

	/**
	 * 获取委托单
	 */
	private Bundle getDelegation(String httpResult) {
		// This parser starts at state 1, not 0, so an empty response already reads as a failure
		// here.
		int state = 1;
		String msg = "获取失败";
		List<StockGameDelegationBean> data = null;
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
				msg = rootObj.get("msg").getAsString();
				if (state == 2) {
					data = new ArrayList<StockGameDelegationBean>();
					JsonArray array = rootObj.get("data").getAsJsonArray();
					for (JsonElement element : array) {
						JsonObject itemObj = element.getAsJsonObject();
						StockGameDelegationBean bean = new StockGameDelegationBean();
						bean.setId(itemObj.get("id").getAsLong());
						bean.setDelegationCount(itemObj.get("delegationCount").getAsLong());
						bean.setTime(itemObj.get("time").getAsInt());
						bean.setStockType(itemObj.get("stockType").getAsInt());
						bean.setStockCode(itemObj.get("stockCode").getAsString());
						bean.setStockName(itemObj.get("stockName").getAsString());
						bean.setState(itemObj.get("state").getAsInt());
						bean.setBargainType(itemObj.get("bargainType").getAsInt());
						bean.setDelegationPrice(itemObj.get("delegationPrice").getAsFloat());
						bean.setNowPirce(itemObj.get("nowPrice").getAsFloat());
						data.add(bean);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "getDelegation error:" + e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		resultBundle.putString(BUNDLE_KEY_MSG, msg);
		// The data is written even when null, and this list carries no paging flag.
		resultBundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) data);
		return resultBundle;
	}

	/**
	 * 获取交易历史
	 */
	private Bundle getTransaction(String httpResult) {
		int state = 1;
		String msg = "获取失败";
		boolean hasNext = false;
		// The list is never null. It stays empty on failure, on an empty response, and when data
		// is missing or JSON null.
		List<StockGameTransactionBean> data = new ArrayList<StockGameTransactionBean>();
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
				msg = rootObj.get("msg").getAsString();
				if (state == 2) {
					// A state-2 reply with no data is an empty page. hasNext is read only when
					// data exists, so otherwise it stays false.
					if (rootObj.get("data") == null || rootObj.get("data").isJsonNull()) {

					} else {
						hasNext = rootObj.get("hasNext").getAsBoolean();
						JsonArray array = rootObj.get("data").getAsJsonArray();
						for (JsonElement element : array) {
							JsonObject itemObj = element.getAsJsonObject();
							StockGameTransactionBean bean = new StockGameTransactionBean();
							bean.setStockType(itemObj.get("stockType").getAsInt());
							bean.setCostPrice(itemObj.get("costPrice").getAsFloat());
							bean.setStockCode(itemObj.get("stockCode").getAsString());
							bean.setStockName(itemObj.get("stockName").getAsString());
							bean.setBargainPrice(itemObj.get("bargainPrice").getAsFloat());
							// This reply spells bargaintime and bargaintype in lower case, while
							// getUserinfo reads bargainType.
							bean.setBargainTime(itemObj.get("bargaintime").getAsLong());
							bean.setBargainCount(itemObj.get("bargainCount").getAsInt());
							bean.setBargainType(itemObj.get("bargaintype").getAsInt());
							data.add(bean);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "getDelegation error:" + e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		resultBundle.putString(BUNDLE_KEY_MSG, msg);
		resultBundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) data);
		resultBundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
		return resultBundle;
	}

	/**
	 * 获取股票信息
	 */
	private Bundle getStockInfo(String httpResult) {
		int state = 0;
		String msg = "获取数据失败";
		StockInfoBean bean = null;
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
				msg = rootObj.get("msg").getAsString();
				// The bean is assigned before its fields are read. A missing key therefore leaves
				// a partly filled bean in the bundle next to state 1.
				if (state == 2) {
					bean = new StockInfoBean();
					// JSON names map as follows: balance to availValue and tradeStatus to
					// tradeState. The other names match their setters.
					bean.setAvailValue(rootObj.get("balance").getAsFloat());
					bean.setBrokerageFee(rootObj.get("brokerageFee").getAsFloat());
					bean.setIsStop(rootObj.get("isStop").getAsInt());
					bean.setMaxCount(rootObj.get("maxCount").getAsLong());
					bean.setMaxDelegateCount(rootObj.get("maxDelegateCount").getAsLong());
					bean.setPrice(rootObj.get("price").getAsFloat());
					bean.setSgvp(rootObj.get("sgvp").getAsBoolean());
					bean.setSte(rootObj.get("ste").getAsInt());
					bean.setStockType(rootObj.get("stockType").getAsInt());
					bean.setTradeState(rootObj.get("tradeStatus").getAsInt());
					bean.setSgvp(rootObj.get("sgvp").getAsBoolean());
				}
			} catch (Exception e) {
				Log.e(TAG, "getStockInfo:" + e.getMessage());
				state = 1;
				msg = "获取数据失败";
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		resultBundle.putString(BUNDLE_KEY_MSG, msg);
		resultBundle.putSerializable(BUNDLE_KEY_DATA, bean);
		return resultBundle;
	}

	/**
	 * 获取交易结果
	 */
	private Bundle doTransaction(String httpResult) {
		// No data is parsed from a trade reply. Only the server's state and message reach the
		// caller.
		int state = 0;
		String msg = "交易失败";
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
				msg = rootObj.get("msg").getAsString();
			} catch (Exception e) {
				Log.e(TAG, "doTransaction error:" + e.getMessage());
				state = 1;
				msg = "交易失败";
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		resultBundle.putString(BUNDLE_KEY_MSG, msg);
		return resultBundle;
	}

	/**
	 * 取消委托
	 */
	private Bundle cancelTransaction(String httpResult) {
		int state = 0;
		String msg = "撤单失败";
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
				// On success the server message is replaced with a fixed success text. On any
				// other state the server's msg is kept.
				if (state == 2) {
					msg = "撤单成功";
				} else {
					msg = rootObj.get("msg").getAsString();
				}
			} catch (Exception e) {
				Log.e(TAG, "cancelTransaction error:" + e.getMessage());
				state = 1;
				msg = "撤单失败";
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		resultBundle.putString(BUNDLE_KEY_MSG, msg);
		// The item position from taskParam is echoed back unchanged. This cast runs outside the
		// try, so a missing PARAM_ITEMPOSITION throws NullPointerException out of the method.
		resultBundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer) (taskParam.get(PARAM_ITEMPOSITION)));
		return resultBundle;
	}

	/**
	 * 获取排行榜数据
	 */
	private Bundle getRankData(String httpResult) {
		int state = 0;
		String msg = "获取失败";
		boolean hasNext = false;
		List<StockGameRankBean> data = new ArrayList<StockGameRankBean>();
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
				msg = rootObj.get("msg").getAsString();
				if (state == 2) {
					// hasNext is read before the data check, so a state-2 reply must carry hasNext
					// even when data is null.
					hasNext = rootObj.get("hasNext").getAsBoolean();
					if (rootObj.get("data") == null || rootObj.get("data").isJsonNull()) {

					} else {
						JsonArray array = rootObj.get("data").getAsJsonArray();
						// The two variables are reused across iterations, but each pass creates a
						// new bean, so the list entries stay distinct objects.
						JsonObject itemObj = null;
						StockGameRankBean item = null;
						for (JsonElement element : array) {
							itemObj = element.getAsJsonObject();
							item = new StockGameRankBean();
							// faceUrl is optional, while every other rank field is required and
							// throws if absent.
							if (itemObj.get("faceUrl") != null && !itemObj.get("faceUrl").isJsonNull()) {
								item.setFaceUrl(itemObj.get("faceUrl").getAsString());
							}
							item.setSubscribe(itemObj.get("isSubscribe").getAsBoolean());
							item.setMarketValue(itemObj.get("marketVal").getAsFloat());
							item.setNickName(itemObj.get("nickname").getAsString());
							item.setProfit(itemObj.get("profit").getAsFloat());
							item.setRank(itemObj.get("rank").getAsLong());
							item.setRevenueratio(itemObj.get("revenueratio").getAsFloat());
							item.setSubscribeCount(itemObj.get("subscribeCount").getAsLong());
							item.setUid(itemObj.get("uid").getAsLong());
							data.add(item);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "get rank data error:" + e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		resultBundle.putString(BUNDLE_KEY_MSG, msg);
		resultBundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) data);
		resultBundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
		// The requested rank type is echoed back. The unboxing cast sits outside the try, so
		// PARAM_TYPE must hold a non-null Integer.
		resultBundle.putInt(BUNDLE_KEY_TYPE, (Integer) taskParam.get(PARAM_TYPE));
		return resultBundle;
	}

	private Bundle getSubscribeData(String httpResult) {
		// PARAM_TYPE 1 means subscribe and any other value means unsubscribe. This choice selects
		// the fixed failure and success texts. The cast needs a non-null Integer.
		int subscribeOpt = (Integer) taskParam.get(PARAM_TYPE);
		int state = 0;
		String msg = "";
		if (subscribeOpt == 1) {
			msg = "订阅失败";
		} else {
			msg = "取消订阅失败";
		}
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
				// On state 2 the server text is replaced by the fixed success text. On other
				// states it is kept. A throw is not logged.
				msg = rootObj.get("msg").getAsString();
				if (state == 2) {
					if (subscribeOpt == 1) {
						msg = "订阅成功";
					} else {
						msg = "取消订阅成功";
					}
				}
			} catch (Exception e) {
				state = 1;
				if (subscribeOpt == 1) {
					msg = "订阅失败";
				} else {
					msg = "取消订阅失败";
				}
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		resultBundle.putString(BUNDLE_KEY_MSG, msg);
		// Unlike cancelTransaction, the item position is optional here and is copied only when
		// present.
		if (taskParam.get(PARAM_ITEMPOSITION) != null) {
			resultBundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer) taskParam.get(PARAM_ITEMPOSITION));
		}

		return resultBundle;
	}

	private Bundle getUserinfo(String httpResult) {
		int state = 0;
		String msg = "获取失败";
		List<StockGameTransactionBean> transactionData = null;
		List<StockGamePositionBean> positionData = null;
		StockGameUserBean userInfo = null;
		List<ArticleBean> articleBeans = null;
		// -1 marks that no article window came back. Both values stay -1 unless at least one
		// article is parsed.
		long articleEndTime = -1, articleStartTime = -1;
		boolean hasNext = false;
		if (!TextUtils.isEmpty(httpResult)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject rootObj = parser.parse(httpResult).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
				msg = rootObj.get("msg").getAsString();
				if (state == 2) {
					userInfo = new StockGameUserBean();
					// PARAM_UID must hold a Long. Another type throws ClassCastException inside
					// the try, and the whole reply becomes state 1.
					userInfo.setUid((Long) taskParam.get(PARAM_UID));
					userInfo.setNick(rootObj.get("nick").getAsString());
					if (rootObj.get("faceUrl") != null && !rootObj.get("faceUrl").isJsonNull()) {
						userInfo.setFaceUrl(rootObj.get("faceUrl").getAsString());
					}
					if (rootObj.get("desc") != null && !rootObj.get("desc").isJsonNull()) {
						userInfo.setDesc(rootObj.get("desc").getAsString());
					}
					userInfo.setDrr(rootObj.get("drr").getAsFloat()); // 日收益
					userInfo.setWrr(rootObj.get("wrr").getAsFloat()); // 周收益
					userInfo.setMrr(rootObj.get("mrr").getAsFloat()); // 月收益
					// followStat 0 or 2 means not following. Any other value, for example 1, sets
					// isFocus to true.
					int followStat = rootObj.get("followStat").getAsInt();
					if (followStat == 0 || followStat == 2) {
						userInfo.setIsFocus(false);
					} else {
						userInfo.setIsFocus(true);
					}
					userInfo.setRank(rootObj.get("rank").getAsLong());
					userInfo.setFansCount(rootObj.get("subscribeCount").getAsLong());
					// followCount, trList, eqList and cmData are optional. The nick, drr, wrr,
					// mrr, followStat, rank and subscribeCount fields are required.
					if (rootObj.get("followCount") != null && !rootObj.get("followCount").isJsonNull()) {
						userInfo.setFocusCount(rootObj.get("followCount").getAsLong());
					}
					if (rootObj.get("trList") != null && !rootObj.get("trList").isJsonNull()) {
						transactionData = new ArrayList<StockGameTransactionBean>();
						JsonArray historyArray = rootObj.get("trList").getAsJsonArray();
						for (JsonElement element : historyArray) {
							JsonObject h_element = element.getAsJsonObject();
							StockGameTransactionBean h_bean = new StockGameTransactionBean();
							h_bean.setBargainPrice(h_element.get("bargainPrice").getAsFloat());
							h_bean.setBargainTime(h_element.get("bargaintime").getAsLong());
							h_bean.setBargainType(h_element.get("bargainType").getAsInt());
							h_bean.setStockCode(h_element.get("stockCode").getAsString());
							h_bean.setStockName(h_element.get("stockName").getAsString());
							transactionData.add(h_bean);
						}
					}

					if (rootObj.get("eqList") != null && !rootObj.get("eqList").isJsonNull()) {
						positionData = new ArrayList<StockGamePositionBean>();
						JsonArray transactionArray = rootObj.get("eqList").getAsJsonArray();
						for (JsonElement element : transactionArray) {
							JsonObject t_element = element.getAsJsonObject();
							StockGamePositionBean t_bean = new StockGamePositionBean();
							t_bean.setStockCode(t_element.get("stockCode").getAsString());
							t_bean.setStockName(t_element.get("stockName").getAsString());
							t_bean.setCostprice(t_element.get("costprice").getAsFloat());
							// nowPrice is read only for rows with state 0, so other rows keep the
							// bean's default price. profitRatio is stored as received, without the
							// ×100 scaling that getPosition applies.
							int stockState = t_element.get("state").getAsInt();
							if (stockState == 0) {
								t_bean.setNowPrice(t_element.get("nowPrice").getAsFloat());
							}
							t_bean.setProfitRatio(t_element.get("profitRatio").getAsFloat());
							t_bean.setState(stockState);
							positionData.add(t_bean);
						}
					}

					// 获取文章
					if (rootObj.get("cmData") == null || rootObj.get("cmData").isJsonNull()) {

					} else {
						JsonArray articleArray = rootObj.get("cmData").getAsJsonArray();
						// An empty cmData array leaves articleBeans null and the time window and
						// hasNext at their defaults. The etime, stime and cmNext fields are
						// required only when articles exist.
						if (articleArray.size() > 0) {
							articleBeans = new ArrayList<ArticleBean>();
							Gson gson = new Gson();
							// Gson builds the article list from the array's JSON text, and
							// parserSummaryHtml then cleans that list in place.
							articleBeans = gson.fromJson(articleArray.toString(), new TypeToken<List<ArticleBean>>() {
							}.getType());
							parserSummaryHtml(articleBeans);
							articleEndTime = rootObj.get("etime").getAsLong();
							articleStartTime = rootObj.get("stime").getAsLong();
							hasNext = rootObj.get("cmNext").getAsBoolean();
						}
					}
				}
			} catch (Exception e) {
				// Whatever was built before the throw, such as userInfo or a position list, still
				// goes into the bundle next to state 1. The error is not logged.
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		// Absent lists go in as null values, so each key is present but may hold null.
		bundle.putSerializable(BUNDLE_KEY_POSITIONDATA, (Serializable) positionData);
		bundle.putSerializable(BUNDLE_KEY_TRASACTIONDATA, (Serializable) transactionData);
		bundle.putSerializable(BUNDLE_KEY_ARTICLEDATA, (Serializable) articleBeans);
		bundle.putSerializable(BUNDLE_KEY_USERINFO, userInfo);
		bundle.putLong(BUNDLE_KEY_ENDTIME, articleEndTime);
		bundle.putLong(BUNDLE_KEY_STARTTIME, articleStartTime);
		bundle.putBoolean(BUNDLE_KEY_HASNEXT, hasNext);
		return bundle;
	}

	// 去除文章标题和摘要中的图片标签及html格式
	public void parserSummaryHtml(List<ArticleBean> dataList) {
		// Cleans each article in place. The list must hold no null entries, and every text it
		// touches must be non-null, because clearImageTag passes the text straight to a regex
		// matcher.
		ArticleBean articleBean;
		for (int i = 0; i < dataList.size(); i++) {
			articleBean = dataList.get(i);
			// Entries with an empty uuid or a uid of 0 are left untouched.
			if (TextUtils.isEmpty(articleBean.getUuid()) || articleBean.getUid() == 0) {
				continue;
			}
			String html;
			if (articleBean.getType() == 2) {
				// Each text goes through three steps. First the regex removes img tags. Next
				// Html.fromHtml resolves the remaining markup, and concatenation turns its Spanned
				// result into a String. Last, leftover &lt and &gt text becomes brackets. Titles
				// are cleaned only for type 2, while summaries are always cleaned.
				html = Html.fromHtml(clearImageTag(articleBean.getTitle())) + "";
				articleBean.setTitle(unescapeAngleBrackets(html));
			}
			html = Html.fromHtml(clearImageTag(articleBean.getSummary())) + "";
			articleBean.setSummary(unescapeAngleBrackets(html));
			// rType -1 or 3 skips the referenced fields entirely. rType 2 also cleans rTitle. Any
			// other rType cleans only rSummary.
			if (articleBean.getrType() == -1 || articleBean.getrType() == 3) {

			} else {
				if (articleBean.getrType() == 2) {
					html = Html.fromHtml(clearImageTag(articleBean.getrTitle())) + "";
					articleBean.setrTitle(unescapeAngleBrackets(html));
				}
				html = Html.fromHtml(clearImageTag(articleBean.getrSummary())) + "";
				articleBean.setrSummary(unescapeAngleBrackets(html));
			}
			// Removing and re-inserting at the same index puts the same object back, so the list
			// size and the loop index stay in step.
			dataList.remove(i);
			dataList.add(i, articleBean);
		}
	}

	public String clearImageTag(String summary) {
		// 替换掉img标签，防止摘要中出现图片地址之类的字符
		Pattern pattern = Pattern.compile(img_regex);
		Matcher matcher = pattern.matcher(summary);
		String img_head = "";
		// The matcher keeps scanning the original string, so reassigning summary does not disturb
		// the search. replace drops every copy of the matched tag text, so "a<img src='x.png'>b"
		// becomes "ab".
		while (matcher.find()) {
			img_head = matcher.group();
			summary = summary.replace(img_head, "");
		}
		return summary;
	}

	// 解决转义字符
	private String unescapeAngleBrackets(String html) {
		// Null or empty input becomes an empty string, so callers never get null back.
		if (TextUtils.isEmpty(html)) {
			return "";
		} else {
			// Each occurrence is replaced, so "a &gt b" becomes "a > b".
			html = html.replace("&lt", "<");
			html = html.replace("&gt", ">");
			return html;
		}
	}

	private Bundle editUserDesc(String result) {
		// State stays 0 only for an empty reply. A non-empty reply starts at 1, so a silently
		// caught parse failure reads as failure. A parsed reply carries the server's state.
		int state = 0;
		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			state = 1;
			try {
				JsonObject rootObj = parser.parse(result).getAsJsonObject();
				state = rootObj.get("state").getAsInt();
			} catch (Exception e) {
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putInt(BUNDLE_KEY_STATE, state);
		// The description sent in the request is returned through String.valueOf, so a missing
		// value comes back as the text null.
		resultBundle.putString(BUNDLE_KEY_TRANSACTIONDESC, String.valueOf(taskParam.get(PARAM_TRANSACTION_DESC)));
		return resultBundle;
	}
}

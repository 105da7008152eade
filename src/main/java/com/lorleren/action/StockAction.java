/*
 * Talks to the stock service for the user's watch list (fetch, add, delete, sync) and for stock
 * search, one operation per taskID. httpExcute builds the request from taskParam and returns the
 * raw response text. result2Bundle sends a response to the parser for the same taskID, so both
 * switches must list the same IDs. Each parser starts from a default state and message, then reads
 * "state" and "msg" from the JSON reply. It decodes "data" only when state is 2, and results go
 * into a Bundle under the keys declared at the top.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lorleren.bean.SearchBean;
import com.lorleren.bean.StockBean;
import com.lorleren.services.HttpService;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StockAction extends Task {

	public final static String BUNDLE_KEY_GETMYSTOCK = "GETMYSTOCK";// 获取自选股列表
	public final static String BUNDLE_KEY_STATE = "OPTMYSTOCKSTATE";
	public final static String BUNDLE_KEY_MSG = "OPTMYSTOCKMSG";
	public final static String BUNDLE_KEY_UPDATEMYSTOCK = "UPDATEMYSTOCK";// 同步自选股
	public final static String BUNDLE_KEY_DELSTOCK = "DELSTOCK";// 删除个股
	public final static String BUNDLE_KEY_POSITION = "POSITION";
	public final static String BUNDLE_KEY_SEARCH_KEY="BUNDLE_KEY_SEARCH_KEY";
	public final static String BUNDLE_KEY_SEARCHVERSION="BUNDLE_KEY_SEARCHVERSION";

	/**
	 * PAGRAM_POSITION and BUNDLE_KEY_POSITION share the string "POSITION". addMyStock and
	 * delMyStock echo the given position into their result Bundle.
	 */
	public final static String PAGRAM_COMPANYCODE = "COMPANYCODE";
	public final static String PAGRAM_POSITION = "POSITION";
	public final static String PAGRAM_SEARCHKEY="PAGRAM_SEARCHKEY";
	
	public final static String BUNDLE_KEY_HASHK="HASHK";
	public static final String BUNDLE_KEY_DATA="DATA";
	public static final String PAGRAM_LIMIT="PAGRAM_LIMIT";

	private String TAG = "StockAction";

	public StockAction(int taskID, Handler hander) {
		super(taskID, hander);
	}

	/**
	 * Only state 2 decodes "data" into StockBean objects with Gson, and each bean is tagged with
	 * checkStockType of its code. hashk becomes true if any bean gets type 2. The list is never
	 * null; on no data or an early error it stays empty. Values set before an exception are kept.
	 * For example, a reply with state 2 but no "msg" keeps state 2, the default text and an empty
	 * list.
	 */
	private Bundle getMyStockList(String data) {
		int state = 0;
		String msg = "无法连接服务器";
		List<StockBean> result = new ArrayList<StockBean>();
		boolean hashk=false;
		if (!TextUtils.isEmpty(data)) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			try {
				JsonObject resultObject = parser.parse(data)
						.getAsJsonObject();
				state = resultObject.get("state").getAsInt();
				msg = resultObject.get("msg").getAsString();
				if (state == 2) {
					JsonArray jsonArray = resultObject.get("data")
							.getAsJsonArray();
					result = gson
							.fromJson(jsonArray,
									new TypeToken<List<StockBean>>() {
									}.getType());
					// 检查股票类型，类型2为港股
					StringUtil stringUtil = StringUtil.getInstance();
					StockBean sb = null;
					int stockType = 0;
					if (!result.isEmpty()) {
						for (int i = 0; i < result.size(); i++) {
							sb = result.get(i);
							stockType = stringUtil
									.checkStockType(sb.getCode());
							sb.setStockType(stockType);
							if (stockType == 2) {
								hashk = true;
							}
						}
					}

				}
			} catch (Exception e) {
				Log.e(TAG, "data:" + data);
			}

		}
		Bundle bundle = new Bundle();
		bundle.putSerializable(BUNDLE_KEY_GETMYSTOCK,
				(Serializable) result);
		bundle.putString(BUNDLE_KEY_MSG,msg);
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putBoolean(BUNDLE_KEY_HASHK, hashk);
		return bundle;

	}

	/**
	 * Only the reply's state code is read. State 2 gives the sync-success text, and any other
	 * state gives the sync-failed text.
	 */
	private Bundle updateMyStock(String data) {
		int state = 0;
		String msg = "无法连接服务器";
		if (!TextUtils.isEmpty(data)) {
			try {
				JsonParser parser = new JsonParser();
				JsonObject object = parser.parse(data).getAsJsonObject();
				state = object.get("state").getAsInt();
				if (state == 2) {
					msg = "同步自选股成功";
				} else {
					msg = "同步自选股失败";
				}
			} catch (Exception e) {
				Log.e(TAG, "updateMyStock return ERROR:" + data);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		return bundle;
	}

	/**
	 * Here only null data counts as no connection. Any non-null reply that fails to parse,
	 * including an empty string, sets state 1 with the add-failed text.
	 */
	private Bundle addMyStock(String data) {
		int state = 0;
		String msg = "无法连接服务器";
		if (data != null) {
			msg = "添加失败";
			try {
				JsonParser parser = new JsonParser();
				JsonObject object = parser.parse(data).getAsJsonObject();
				state = object.get("state").getAsInt();
				// State 2 uses a fixed success text, and any other state uses the server's msg. If
				// msg is missing, the lookup throws into the catch, which sets state 1.
				msg = state == 2 ? "添加成功" : object.get("msg").getAsString();
			} catch (Exception e) {
				state = 1;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		if (taskParam.get(PAGRAM_POSITION) != null) {
			bundle.putInt(BUNDLE_KEY_POSITION,
					(Integer) taskParam.get(PAGRAM_POSITION));
		}
		return bundle;
	}

	/**
	 * The server's msg is used whatever the state. A parse failure resets state to 0, the same as
	 * no connection, and only the delete-failed text tells the two apart.
	 */
	private Bundle delMyStock(String data) {
		Bundle bundle = new Bundle();
		int state = 0;
		String msg = "无法连接服务器";
		if (data != null) {
			msg = "删除股票失败";
			try {
				JsonParser parser = new JsonParser();
				JsonObject object = parser.parse(data).getAsJsonObject();
				state = object.get("state").getAsInt();
				msg = object.get("msg").getAsString();
			} catch (Exception e) {
				state = 0;
			}
		}
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		if (taskParam.get(PAGRAM_POSITION) != null) {
			bundle.putInt(BUNDLE_KEY_POSITION,
					(Integer) taskParam.get(PAGRAM_POSITION));
		}
		return bundle;
	}

	/**
	 * Used for taskID 84. Each entry gives code from "uidentify", name, and stockType plus one, so
	 * a server stockType of 0 is stored as 1. On any error the partial list is dropped, so DATA is
	 * put only for a fully parsed reply. The search key is echoed back, as "null" if it was not
	 * given.
	 */
	private Bundle parserStockSearchResult(String data) {
		int state = 0;
		String msg = "无法获取数据";
		List<SearchBean> result = null;
		if (!TextUtils.isEmpty(data)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject object = parser.parse(data).getAsJsonObject();
				state = object.get("state").getAsInt();
				msg = object.get("msg").getAsString();
				if (state == 2) {
					result = new ArrayList<SearchBean>();
					JsonArray dataArray = object.get("data").getAsJsonArray();
					JsonElement jsonElement = null;
					JsonObject jsonObject = null;
					SearchBean item = null;
					Iterator<JsonElement> iterator = dataArray.iterator();
					while (iterator.hasNext()) {
						jsonElement = iterator.next();
						jsonObject = jsonElement.getAsJsonObject();
						item = new SearchBean();
						item.setCode(jsonObject.get("uidentify").getAsString());
						item.setName(jsonObject.get("name").getAsString());
						item.setStockType(jsonObject.get("stockType").getAsInt()+1);
						result.add(item);
					}
				}
			} catch (Exception e) {
				state = 1;
				msg = "数据有误";
				if (result != null) {
					result.clear();
				}
				result = null;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putString(BUNDLE_KEY_SEARCH_KEY, String.valueOf(taskParam.get(PAGRAM_SEARCHKEY)));
		if(result!=null){
			bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable)result);
		}
		return bundle;
	}
	@Override
	public String httpExcute() {
		String data = null;
		Map<String, String> param = new HashMap<String, String>();
		switch (taskID) {
		case 1: {
			data = HttpService.getInstance().doGet(
					"http://www.stockservice.example/mobile/user/mystock/getOptional");
		}
			break;
		case 2: {
			// The code is concatenated into the query as-is, so a missing code becomes the text
			// "null".
			String companyCode = (String) taskParam.get(PAGRAM_COMPANYCODE);
			data = HttpService
					.getInstance()
					.doGet("http://www.stockservice.example/mobile/user/mystock/save?companyCode="
							+ companyCode);
		}
			break;
		case 17: {
			// Delete (17) and sync (45) both send the COMPANYCODE value, under different field
			// names: companyCodes and stockCodes.
			Map<String, String> StringMap = new HashMap<String, String>();
			StringMap.put("companyCodes",
					String.valueOf(taskParam.get(PAGRAM_COMPANYCODE)));
			data = HttpService.getInstance().doPost(
					"http://www.stockservice.example/mobile/user/mystock/del",
					StringMap);
		}
			break;
		case 45: {
			param.put("stockCodes",
					String.valueOf(taskParam.get(PAGRAM_COMPANYCODE)));
			data = HttpService.getInstance().doPost(
					"http://www.stockservice.example/mobile/user/mystock/update",
					param);
		}
			break;
		// Cases 73 and 84 differ only in the stockType field, 0 or 3. An absent limit is sent as
		// the text "null".
		case 73:
			param.put("q",String.valueOf(taskParam.get(PAGRAM_SEARCHKEY)));
			param.put("stockType", String.valueOf(0));
			param.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			data = HttpService.getInstance().doPost("http://www.stockservice.example/mobile/stock/search",param);
			break;
		case 84:
			param.put("q",String.valueOf(taskParam.get(PAGRAM_SEARCHKEY)));
			param.put("stockType", String.valueOf(3));
			param.put("limit", String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			data = HttpService.getInstance().doPost("http://www.stockservice.example/mobile/stock/search",param);
			break;
		}
		return data;
	}

	/**
	 * Used for taskID 73; it keeps only name and code per entry. On a failure partway, entries
	 * already added stay in result and are returned. DATA is always put, and is null when state
	 * was not 2, data was empty, or parsing failed before the list was made.
	 */
	private Bundle getSearchForOrderData(String data) {
		int state = 0;
		String msg = "获取失败";
		List<SearchBean> result = null;
		if (!TextUtils.isEmpty(data)) {
			JsonParser parser = new JsonParser();
			try {
				JsonObject object = parser.parse(data).getAsJsonObject();
				state = object.get("state").getAsInt();
				msg = object.get("msg").getAsString();
				if (state == 2) {
					result = new ArrayList<SearchBean>();
					JsonArray dataArray = object.get("data").getAsJsonArray();
					JsonElement jsonElement = null;
					JsonObject jsonObject = null;
					SearchBean item = null;
					Iterator<JsonElement> iterator = dataArray.iterator();
					while (iterator.hasNext()) {
						jsonElement = iterator.next();
						jsonObject = jsonElement.getAsJsonObject();
						item = new SearchBean();
						item.setName(jsonObject.get("name").getAsString());
						item.setCode(jsonObject.get("uidentify").getAsString());
						result.add(item);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "getSearchForOrderData:"+e.getMessage());
				state = 1;
				msg = "获取失败";
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable) result);
		return bundle;
	}

	@Override
	public Bundle result2Bundle(String data) {
		// A taskID with no case returns a null Bundle.
		Bundle bundle = null;
		switch (taskID) {
		case 1:
			bundle = getMyStockList(data);
			break;
		case 2:
			bundle = addMyStock(data);
			break;
		case 17:
			bundle = delMyStock(data);
			break;
		case 73:
			bundle = getSearchForOrderData(data);
			break;
		case 84:
			bundle = parserStockSearchResult(data);
			break;
		case 45:
			bundle = updateMyStock(data);
			break;
		}
		return bundle;
	}
}

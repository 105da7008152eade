/*
 * Fetches one company's stock record by its code. httpExcute posts the companyCode taken from
 * taskParam. result2Bundle parses the JSON reply, and only on state 2 maps the whole object to a
 * StockBean with Gson, reads the stock and market states, and sets the stock type from the bean's
 * code. The Bundle always carries all five keys, falling back to state 0, a fixed message and an
 * empty bean.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.bean.StockBean;
import com.lorleren.services.HttpService;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.Task;

import java.util.HashMap;
import java.util.Map;

public class CompanyInfoAction extends Task{
	public final static String PAGRAM_COMPANYCODE = "COMPANYCODE";
	public final static String BUNDLE_KEY_STATE = "STATE";
	public final static String BUNDLE_KEY_MSG = "MSG";
	public final static String BUNDLE_KEY_STOCKSTATE = "STOCKSTATE";
	public final static String BUNDLE_KEY_MARKETSATE = "MARKETSTATE";
	public final static String BUNDLE_KEY_COMPANYINFO = "COMPANYINFO";
	public CompanyInfoAction(int taskID,Handler handler) {
		super(taskID,handler);
	}

	@Override
	public String httpExcute() {
		Map<String, String> postParam = new HashMap<String, String>();
		// The cast needs a String param; a missing one puts null into the form map.
		postParam.put("companyCode", (String)this.taskParam.get(PAGRAM_COMPANYCODE));
		String httpResult  = HttpService.getInstance().doPost("http://www.stockservice.example/mobile/list/getOneCompany", postParam);
		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String result) {
		StockBean sb = new StockBean();
		int state = 0;
		String msg = "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668";
		int stockState = 0;
		int marketState = 0;
		if(!TextUtils.isEmpty(result)){
			JsonParser jsonParse = new JsonParser();
			try{
				JsonObject jsonObject = jsonParse.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
				if(state==2){
					Gson gson = new Gson();
					// Gson maps fields from the same top-level object that also holds state and
					// msg.
					sb = gson.fromJson(jsonObject, StockBean.class);
					stockState = jsonObject.get("stockState").getAsInt();
					marketState = jsonObject.get("marketState").getAsInt();
					// The stock type is derived from the code by StringUtil, not read from the
					// reply.
					sb.setStockType(StringUtil.getInstance().checkStockType(sb.getCode()));
				}
			}catch (Exception e) {
				Log.e("CompanyInfoAction", "failed to parse company info reply", e);
				state = 0;
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putInt(BUNDLE_KEY_STOCKSTATE, stockState);
		bundle.putInt(BUNDLE_KEY_MARKETSATE, marketState);
		bundle.putSerializable(BUNDLE_KEY_COMPANYINFO, sb);
		return bundle;
	}

}

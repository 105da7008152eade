/*
 * Builds form fields for microblog actions (recommend, publish, comment, reply, broadcast) from
 * the inherited taskParam map, posts them through HttpService, and turns the JSON reply into a
 * Bundle. httpExcute uses taskID to pick a parameter builder and an endpoint path. result2Bundle
 * reads "state" and "msg" from the reply and copies back the item position. Every builder that
 * sends content first passes it through Filter.filterHtml.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.services.HttpService;
import com.lorleren.tools.Filter;
import com.lorleren.tools.Task;

import java.util.HashMap;
import java.util.Map;

public class PublishAction extends Task {
	/**
	 * Keys the builders read from taskParam. In httpExcute, PAGRAM_TAGS can also carry a stock
	 * code or a "from" value.
	 */
	public static final String PAGRAM_CONTENT = "CONTENT";
	public static final String PAGRAM_PUUID = "PUUID";
	public static final String PAGRAM_REUUID = "REUUID";
	public static final String PAGRAM_CUUID = "CUUID";
	public static final String PAGRAM_AUID = "AUID";
	public static final String PAGRAM_UID="PAGRAM_UID";
	public static final String PAGRAM_ITEMPOSITION="ITEMPOSITION";
	public static final String PAGRAM_ISCHANCE="PAGRAM_ISCHANCE";
	
	/**
	 * Keys of the Bundle built by result2Bundle. BUNDLE_KEY_ITEMPOSITION has the same string as
	 * PAGRAM_ITEMPOSITION.
	 */
	public final static String BUNDLE_KEY_STATE = "DOACTIONRESULT";
	public final static String BUNDLE_KEY_MSG = "MSG";
	public final static String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	public static final String PAGRAM_TAGS="TAGS";
	public static final String PAGRAM_NOTIFICATIONID="NOTIFICATIONID";
	public static final String BUNDLE_KEY_NOTIFICATIONID="NOTIFICATIONID";
	
	public final static String SUCCESS="SUCCESS";
	public final static String FAILT="FAILT";

	public PublishAction(int taskID, Handler hander) {
		super(taskID, hander);
	}

	/**
	 * Both categories are fixed at "1". Content is cast rather than stringified, so it must be a
	 * String or absent. Tags are sent only when present.
	 */
	public Map<String, String> getBlogPublishPagram() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("system_category", String.valueOf(1));
		param.put("blog_category", String.valueOf(1));
		String content = (String) taskParam.get(PAGRAM_CONTENT);
		content = Filter.getInstance().filterHtml(content);
		param.put("content", content);
		if(taskParam.get(PAGRAM_TAGS)!=null){
			param.put("tags", String.valueOf(taskParam.get(PAGRAM_TAGS))); 
		}
		return param;
	}

	/**
	 * String.valueOf turns an absent puuid or cuuid into the text "null", so both fields are
	 * always sent. "zf" is always "false", and uid is optional.
	 */
	public Map<String, String> getCommentReplyParam() {
		Map<String, String> param = new HashMap<String, String>();
		String content=String.valueOf(taskParam.get(PAGRAM_CONTENT));
		content=Filter.getInstance().filterHtml(content);
		param.put("content",content);
		param.put("puuid", String.valueOf(taskParam.get(PAGRAM_PUUID)));
		param.put("cuuid",String.valueOf(taskParam.get(PAGRAM_CUUID)));
		param.put("zf", String.valueOf(false));
		if(taskParam.get(PAGRAM_UID)!=null){
			param.put("uid",String.valueOf(taskParam.get(PAGRAM_UID)));
		}

		return param;
	}
	
	public Map<String,String> getCommentPublicParam(){
		Map<String,String> param=new HashMap<String, String>();
		String content=String.valueOf(taskParam.get(PAGRAM_CONTENT));
		content=Filter.getInstance().filterHtml(content);
		param.put("content", content);
		param.put("puuid", String.valueOf(taskParam.get(PAGRAM_PUUID)));
		if(taskParam.get(PAGRAM_UID)!=null){
			param.put("uid", String.valueOf(taskParam.get(PAGRAM_UID)));
		}
		return param;
	}
	
	public Map<String, String> getBrocastPagram() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("uid", String.valueOf(taskParam.get(PAGRAM_AUID)));
		String content = String.valueOf(taskParam.get(PAGRAM_CONTENT));
		content = Filter.getInstance().filterHtml(content);
		param.put("content", content);
		param.put("suuid", String.valueOf(taskParam.get(PAGRAM_PUUID)));
		if (taskParam.get(PAGRAM_REUUID) != null)
			param.put("reuuid", String.valueOf(taskParam.get(PAGRAM_REUUID)));
		if(taskParam.get(PAGRAM_TAGS)!=null){
			param.put("tags", String.valueOf(taskParam.get(PAGRAM_TAGS)));
		}
		return param;
	}
	
	
	/**
	 * The cast keeps a missing PUUID as a null map value rather than the text "null".
	 */
	public Map<String, String> getRecommentPagram() {
		Map<String, String> param = new HashMap<String, String>();
		param.put("uuid", (String) taskParam.get(PAGRAM_PUUID));
		return param;
	}
	
	@Override
	public String httpExcute() {
		String response = null;
		Map<String, String> param = null;
		// Each case appends its path to this host. A taskID with no case leaves param null and
		// posts to the bare host.
		String url = "http://www.stockservice.example";
		switch (taskID) {
		case 11:
			param = getRecommentPagram();
			url += "/mobile/microblog/recommend";
			break;
		case 12:
			param = getBlogPublishPagram();
			url += "/mobile/microblog/publish";
			break;
		case 13:
			param = getCommentPublicParam();
			if(taskParam.get(PAGRAM_UID)!=null){
				param.put("uid",String.valueOf(taskParam.get(PAGRAM_UID)));
			}
			// An absent flag counts as false. A present flag must be a Boolean or the cast throws.
			boolean isChanceComment=taskParam.get(PAGRAM_ISCHANCE)==null?false:(Boolean)taskParam.get(PAGRAM_ISCHANCE);
			if(isChanceComment){
				// For a chance comment the TAGS value is sent as stockcode, or as "null" if
				// absent. Otherwise it goes as an optional "from".
				param.put("stockcode", String.valueOf(taskParam.get(PAGRAM_TAGS)));
				url+="/mobile/microblog/addStockChanceComments";
			}else{
				if(taskParam.get(PAGRAM_TAGS)!=null){
					param.put("from", String.valueOf(taskParam.get(PAGRAM_TAGS)));
				}
				url += "/mobile/microblog/addComments";
			}
			
			break;
		case 14:
			param = getCommentReplyParam();
			if(taskParam.get(PAGRAM_TAGS)!=null){
				param.put("from", String.valueOf(taskParam.get(PAGRAM_TAGS)));
			}
			url += "/mobile/microblog/addCommentByReply";
			break;
		case 15:
			param = getBrocastPagram();
			String tags=null;
			if(taskParam.get(PAGRAM_TAGS)!=null){
				tags=String.valueOf(taskParam.get(PAGRAM_TAGS));
			}
			// Only a non-empty tags string is put here. getBrocastPagram has already put tags
			// whenever the value is non-null.
			if(!TextUtils.isEmpty(tags)){
				param.put("tags", String.valueOf(taskParam.get(PAGRAM_TAGS)));
			}
			url += "/mobile/microblog/broadcast";
			break;

		}
		response = HttpService.getInstance().doPost(url, param);
		return response;
	}

	@Override
	public Bundle result2Bundle(String data) {
		// Null or empty data keeps state 0 with the connection-failure text. Any parse error, such
		// as a missing "state" member, gives state 1 and the operation-failed text, even if state
		// was already read.
		int doActionResult=0;
		Bundle bundle=new Bundle();
		String msg="无法连接上服务器";
		if(!TextUtils.isEmpty(data)){
			JsonParser parser = new JsonParser();
			try {
				JsonObject object = parser.parse(data).getAsJsonObject();
				 doActionResult = object.get("state").getAsInt();
				 // The default text is replaced only when the reply has a "msg" member.
				 if(object.get("msg")!=null){
					 msg=object.get("msg").getAsString();
				 }
			} catch (Exception e) {
				doActionResult=1;
				msg="操作失败";
			}
		}
		bundle.putInt(BUNDLE_KEY_STATE,doActionResult);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		// The position, if given, is copied back unchanged. It must be an Integer for the cast to
		// succeed.
		if(taskParam.get(PAGRAM_ITEMPOSITION)!=null){
			bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer)taskParam.get(PAGRAM_ITEMPOSITION));
		}
		return bundle;
	}

}

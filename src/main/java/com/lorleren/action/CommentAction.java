/*
 * Runs two comment jobs chosen by taskID: 6 fetches a page of an article's comments from a time
 * window and limit, and 7 deletes one comment from an article. httpExcute turns the PAGRAM_*
 * values already put in taskParam into form fields and posts them. result2Bundle parses a JSON
 * reply into a Bundle under the BUNDLE_KEY_* names, with a numeric state and a message. Both
 * methods switch on the same taskID, so an ID other than 6 or 7 sends nothing and yields an empty
 * Bundle.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.bean.CommentBean;
import com.lorleren.mystock.StockApplication;
import com.lorleren.services.HttpService;
import com.lorleren.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentAction extends Task{

	private String TAG = "CommentAction";
	
	public final static String PAGRAM_STARTTIME = "STARTTIME";
	public final static String PAGRAM_LIMIT = "LIMIT";
	public final static String PAGRAM_ENDTIME = "ENDTIME";
	public final static String PAGRAM_UUID = "UUID";
	public final static String PAGRAM_CUUID = "CUUID";
	/**
	 * PAGRAM_ITEMPOSITION and BUNDLE_KEY_ITEMPOSITION hold the same string, so the position key is
	 * the same in taskParam and in the result Bundle.
	 */
	public final static String PAGRAM_UID = "PAGRAM_UID";	
	public final static String PAGRAM_ITEMPOSITION = "ITEMPOSITION";
	
	public final static String BUNDLE_KEY_MSG = "BUNDLEKEYMSG";
	public final static String BUNDLE_KEY_STATE = "BUNDLEKEYSTATE";
	public final static String BUNDLE_KEY_COMMENTS = "BUNDLEKEYCOMMENTS";
	public final static String BUNDLE_KEY_START = "BUNDLEKEYSTART";
	public final static String BUNDLE_KEY_LIMIT = "BUNDLEKEYLIMIT";
	public final static String BUNDLE_KEY_COMMENTCOUNT = "BUNDLE_KEY_COMMENTCOUNT";
	public final static String BUNDLE_KEY_CUUID = "BUNDLE_KEY_CUUID";
	public final static String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	
	public CommentAction(int taskID,Handler handler) {
		super(taskID,handler);
	}
	
	@Override
	public String httpExcute(){
		String httpResult = null;
		Map<String, String> postParam = new HashMap<String, String>();
		// String.valueOf turns a param missing from taskParam into the text "null", so the request
		// is still sent rather than failing here.
		switch (this.taskID) {
		case 6:
			postParam.put("startTime", String.valueOf(this.taskParam.get(PAGRAM_STARTTIME)));
			postParam.put("limit", String.valueOf(this.taskParam.get(PAGRAM_LIMIT)));
			postParam.put("endTime", String.valueOf(this.taskParam.get(PAGRAM_ENDTIME)));
			postParam.put("uuid",String.valueOf(this.taskParam.get(PAGRAM_UUID)));			
			httpResult  = HttpService.getInstance().doPost("http://www.stockservice.example/mobile/microblog/getCommentByArticle", postParam);
			break;
		case 7:
			postParam.put("auuid", String.valueOf(this.taskParam.get(PAGRAM_UUID)));
			postParam.put("cuuid", String.valueOf(this.taskParam.get(PAGRAM_CUUID)));
			// The deleting user's uid comes from the application-wide StockApplication value, not
			// from taskParam.
			postParam.put("uid", String.valueOf(StockApplication.uid));
			httpResult = HttpService.getInstance().doPost("http://www.stockservice.example/mobile/microblog/delComment", postParam);
			break;
		// Any other taskID posts nothing and returns null.
		default:
			break;
		}
		return httpResult;
	}
	
	@Override
	public Bundle result2Bundle(String result){
		Bundle bundle = new Bundle();
		// These defaults, state 0 and a fixed fallback message, are what task 6 reports when the
		// reply is null or empty.
		int getCommentState = 0;
		String getCommentMsg = "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668";
		int commentCount = 0;
		switch(this.taskID){
			case 6:
				List<CommentBean> commentList = new ArrayList<CommentBean>();
				if(!TextUtils.isEmpty(result)){
					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = null;
					try{
						jsonObject = jsonParser.parse(result).getAsJsonObject();
						getCommentState = jsonObject.get("state").getAsInt();
						getCommentMsg = jsonObject.get("msg").getAsString();
					}catch (Exception e) {
						getCommentState = 1;
						getCommentMsg = "\u83b7\u53d6\u8bc4\u8bba\u5f02\u5e38";
						Log.e(TAG, "get article comment error:"+e.getMessage());
					}
				    // Only state 2 fills the list; any other state keeps the server's msg and an
				    // empty list.
				    if(getCommentState == 2 ){
				    	try{
				    		// Any missing required field (cc, cm, uid, time, cuuid, nick,
				    		// cmtContent) throws and ends in the catch below.
				    		commentCount = jsonObject.get("cc").getAsInt();
				    		JsonArray jsonArray = jsonObject.get("cm").getAsJsonArray();
				    		for(int i=0;i<jsonArray.size();i++){					    			
								JsonObject itemObject = jsonArray.get(i).getAsJsonObject();
								CommentBean comment = new CommentBean();
								comment.setUid(itemObject.get("uid").getAsLong());
								comment.setTime(itemObject.get("time").getAsLong());
								comment.setCuuid(itemObject.get("cuuid").getAsString());
								// faceUrl is optional: when it is absent or JSON null, the bean's
								// value is left unset.
								if(itemObject.get("faceUrl")!=null && !itemObject.get("faceUrl").isJsonNull()){
									comment.setFaceUrl(itemObject.get("faceUrl").getAsString());
								}
								comment.setNick(itemObject.get("nick").getAsString());
								
								SpannableStringBuilder content = new SpannableStringBuilder(Html.fromHtml(itemObject.get("cmtContent").getAsString()));
								// When "at" is present, setAt gets the raw string and the content
								// length before appending, which is the offset where the quoted
								// part starts. For example, at "a:b" and content "hello" give
								// setAt("a:b", 5) and content "hello||b:" followed by the rendered
								// rcontent. An at value without a colon makes atArray[1] throw,
								// and the catch below handles it.
								if(itemObject.get("at")!=null && !itemObject.get("at").isJsonNull() && !TextUtils.isEmpty(itemObject.get("at").getAsString())){
									String at = itemObject.get("at").getAsString();
									String[] atArray = at.split(":");
									comment.setAt(at, content.length());
									content.append("||").append(atArray[1]).append(":").append(Html.fromHtml(itemObject.get("rcontent").getAsString()));
								}
								comment.setContent(content);
								commentList.add(comment);								
				    		}
				    	}catch (Exception e) {
				    		getCommentState = 1;
							getCommentMsg = "\u83b7\u53d6\u8bc4\u8bba\u5f02\u5e38";
							Log.e(TAG, "get article comment error:"+e.getMessage());
							Log.e(TAG, "param:"+this.taskParam.toString());
						}
				    	
					}
				}
				// Task 6 always puts all five keys, even on failure. The limit cast unboxes, so
				// PAGRAM_LIMIT must be a present Integer.
				bundle.putInt(BUNDLE_KEY_COMMENTCOUNT, commentCount);
				bundle.putSerializable(BUNDLE_KEY_COMMENTS, (Serializable)commentList);
				bundle.putInt(BUNDLE_KEY_LIMIT, (Integer)this.taskParam.get(PAGRAM_LIMIT));
				bundle.putInt(BUNDLE_KEY_STATE, getCommentState);
				bundle.putString(BUNDLE_KEY_MSG, getCommentMsg);
			
				break;
			case 7:
				// Unlike task 6, only null is checked here; an empty reply fails in parsing and
				// ends in the catch with the same state 0 and failure message.
				int delState = 0;
				String delMsg = "\u5220\u9664\u8bc4\u8bba\u5931\u8d25";
				if(result!=null){
					JsonParser jsonParser = new JsonParser();
					try{
						JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
						delState = jsonObject.get("state").getAsInt();
						delMsg = jsonObject.get("msg").getAsString();
					}catch (Exception e) {
						Log.e(TAG, "delArticleComment error:"+e.getMessage());
						Log.e(TAG, "param :"+this.taskParam.toString());
						delState = 0;
						delMsg = "\u5220\u9664\u8bc4\u8bba\u5931\u8d25";
					}
				}
				bundle.putInt(BUNDLE_KEY_STATE, delState);
				bundle.putString(BUNDLE_KEY_MSG, delMsg);
				// The comment's cuuid, and its item position when one was given, are copied from
				// the request so the reply identifies which row it concerns.
				bundle.putString(BUNDLE_KEY_CUUID, String.valueOf(this.taskParam.get(PAGRAM_CUUID)));
				if(this.taskParam.get(PAGRAM_ITEMPOSITION)!=null){
					bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer)this.taskParam.get(PAGRAM_ITEMPOSITION));
				}
				break;
			default:
				break;
		}
		
		return bundle;
	}
}

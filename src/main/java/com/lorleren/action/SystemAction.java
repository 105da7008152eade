/*
 * Runs the system-level background tasks selected by the inherited taskID: a version check (50), a
 * topic MD5 list fetch (68), a user search (83) and an app package download (43). For 50, 68 and
 * 83, httpExcute sends the request and result2Bundle parses the JSON reply into a Bundle of the
 * keys declared here. Task 43 has no request in httpExcute; result2Bundle instead runs
 * downLoadApp, which fetches the file itself and reports progress through handler messages. Inputs
 * come from the inherited taskParam map under the PAGRAM_ keys.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.bean.User;
import com.lorleren.services.HttpService;
import com.lorleren.tools.Constant;
import com.lorleren.tools.FileUtils;
import com.lorleren.tools.MessageTools;
import com.lorleren.tools.PushService;
import com.lorleren.tools.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SystemAction extends Task{
    
	private String TAG = "SystemAction";
    
    /**
     * Values put under BUNDLE_KEY_STATE by downLoadApp only; the parse methods put the server's
     * own state code under that same key.
     */
    public static final int DOWNLOAD_STATE_DOWNLOADING = 2;
    public static final int DOWNLOAD_STATE_FINISH = 3;
    public static final int DOWNLOAD_STATE_ERROR = 4;
    
	/**
	 * Keys looked up in the inherited taskParam map.
	 */
	public static String PAGRAM_SEARCH_KEY = "PAGRAM_SEARCH_KEY";
	public static String PAGRAM_SEARCH_TYPE = "PAGRAM_SEARCH_TYPE";
	public static String PAGRAM_SEARCH_PAGE_NO = "PAGRAM_SEARCH_PAGE_NO";
	public static String PAGRAM_SEARCH_PAGE_LIMIT = "PAGRAM_SEARCH_PAGE_LIMIT";
	public static String PAGRAM_FTYPE = "PAGRAM_FTYPE";
	public static String PAGRAM_APPURL = "APPURL";
	public static String PAGRAM_FILE_NAME = "PAGRAM_FILE_NAME";
	
	/**
	 * Keys for the Bundles built by result2Bundle and downLoadApp; the strings differ from the
	 * constant names, so readers must use these constants rather than the literal text.
	 */
	public static String BUNDLE_KEY_STATE = "state";
	public static String BUNDLE_KEY_MSG = "msg";
	public static String BUNDLE_KEY_URL = "url";
	public static String BUNDLE_KEY_VERSION = "versionNumber";
	public static String BUNDLE_KEY_VERSIONINTRODUCTION = "versionIntroduction";
	public static String BUNDLE_KEY_TOPICVERSION = "TOPICVERSION";
	public static String BUNDLE_KEY_FORCEUPDATE = "FORCEUPDATE";
	public static String BUNDLE_KEY_DATA = "BUNDLE_KEY_DATA";
	public static String BUNDLE_KEY_FTYPE = "BUNDLE_KEY_FTYPE";
	public static String BUNDLE_KEY_SEARCHKEY = "BUNDLE__KEY_SEARCHKEY";
	public static String BUNDLE_KEY_HAS_NEXT = "BUNDLE_KEY_HAS_NEXT";
	public static String BUNDLE_KEY_FILE_PATH = "BUNDLE_KEY_FILE_PATH";
	
	public SystemAction(int taskID,Handler handler) {
		super(taskID,handler);
	}
	
   /**
    * Returns the raw response body for tasks 50, 68 and 83, and null for any other taskID,
    * including the download task 43. For search, a missing key or type becomes the text "null"
    * through String.valueOf.
    */
   @Override
   public String httpExcute() {
		String result = null;
		HashMap<String,String> param = new HashMap<String, String>();
		switch (taskID) {
		case 50:
			param.put("version",Constant.appVersion);
			result = HttpService.getInstance().doPost("https://www.app.example/mobile/microblog/checkVersion", param);
			break;
        case 68:
        	result = HttpService.getInstance().doGet("http://www.app.example/topic/mobile/myMD5List");
        	break;
        case 83:
        	param.put("q", String.valueOf(taskParam.get(PAGRAM_SEARCH_KEY)));
        	param.put("type", String.valueOf(taskParam.get(PAGRAM_SEARCH_TYPE)));
        	result = HttpService.getInstance().doPost("http://www.app.example/mobile/search", param);
        	break;
		default:
			break;
		}
		
		return result;
	}

	/**
	 * The taskID picks the parser. For 43 the downLoadApp call blocks until the download ends and
	 * returns null, and any other unknown ID also yields a null bundle.
	 */
	@Override
	public Bundle result2Bundle(String result) {
		Bundle bundle = null;
		switch (taskID) {
		case 50:
			bundle = forceUpdate(result);
			break;
        case 68:
        	bundle = parserPushTopicList(result);
        	break;
        case 83:
        	bundle = paserSearch(result);
        	break;
        case 43:
        	bundle = downLoadApp();
        	break;
		default:
			break;
		}
		return bundle;
	}
	
	/**
	 * State stays 1 for an empty reply or for any parse failure. Other fields are read only when
	 * the server state is 2. Fields already read before a failure keep their values, so a bundle
	 * with state 1 can still carry a URL or forceUpdate flag.
	 */
	public Bundle forceUpdate(String result){
		int state = 1;
		boolean forceUpdate = false;
		String url = null;
		String versionNumber = null;
		String versionIntroduction = null;
		long VERSION = 0;

		if (!TextUtils.isEmpty(result)) {
			JsonParser parser = new JsonParser();
			try {
				JsonElement jsonEl = parser.parse(result);
				JsonObject json = jsonEl.getAsJsonObject();
				state = json.get("state").getAsInt();
				if (state == 2) {
					forceUpdate = json.get("forceUpdate").getAsBoolean();
					versionIntroduction = json.get("desc")
							.getAsString();
					versionNumber = json.get("lastVersion")
							.getAsString();
					url = json.get("url").getAsString();
					// Writes a static field shared with PushService, so a successful check changes
					// the topic timeout for the whole process, not only for this bundle.
					if (json.get("topicTimeOut") != null) {
						PushService.TOPIC_TIME_OUT = json.get("topicTimeOut").getAsLong();
					}
					// When topicVersion is absent, 0 is sent under BUNDLE_KEY_TOPICVERSION.
					if (json.get("topicVersion") != null) {
					     VERSION = json.get("topicVersion").getAsLong();
					}
				}
			} catch (Exception e) {
				// Any missing required key makes get return null, and the following getAs call
				// throws, which lands here.
				state = 1;
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putBoolean(BUNDLE_KEY_FORCEUPDATE, forceUpdate);
		bundle.putString(BUNDLE_KEY_URL, url);
		bundle.putString(BUNDLE_KEY_VERSION, versionNumber);
		bundle.putString(BUNDLE_KEY_VERSIONINTRODUCTION, versionIntroduction);
		bundle.putLong(BUNDLE_KEY_TOPICVERSION, VERSION);

		return bundle;
	}

	/**
	 * Unlike the other parsers, there is no empty check, so a null or empty reply fails inside
	 * parsing and is only logged. The bundle then still holds state 1 and an empty list. The list
	 * is cast to ArrayList so Bundle can store it as Serializable.
	 */
	private Bundle parserPushTopicList(String result){
		int state = 1;
		List<String> pushTopicList = new ArrayList<String>();
		
		try {
			JsonParser parser = new JsonParser();
			JsonElement jsonEl = parser.parse(result);
			JsonObject json = jsonEl.getAsJsonObject();
			state = json.get("state").getAsInt();
			if (state == 2) {
				JsonArray jsonArray = json.get("list").getAsJsonArray();
				for(int i=0;i<jsonArray.size();i++){
					pushTopicList.add(jsonArray.get(i).getAsString());
				}
			}
		} catch (Exception e) {
			Log.e(TAG,"pasre push topic list error:" + e.getMessage());
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putSerializable(BUNDLE_KEY_DATA, (ArrayList<String>)pushTopicList);
		return bundle;
	}
	
	private Bundle paserSearch(String result){
		// The failure state depends on the path: -1 when the reply is empty, but 1 when parsing
		// throws. Callers that test for one value will miss the other.
		int state = -1;
		String msg = "获取搜素结果失败";
		boolean hasNext = false;
		User user = null;
		List<User> data = new ArrayList();
		
		if(!TextUtils.isEmpty(result)){
			JsonParser parser = new JsonParser();
			try {
				JsonElement jsonEl = parser.parse(result);
				JsonObject josnObject = jsonEl.getAsJsonObject();
				state = josnObject.get("state").getAsInt();
				msg = josnObject.get("msg").getAsString();
				hasNext = josnObject.get("hasNext").getAsBoolean();
				if(josnObject.get("data") != null){
					JsonArray jsonArray = josnObject.get("data").getAsJsonArray();
					JsonObject jsonObj = null;
					// uid and nick are required for each entry; faceUrl and desc may be missing or
					// JSON null. If one entry fails, users added before it stay in data even
					// though the state is reset.
					for(JsonElement jsonEL:jsonArray){
						jsonObj = jsonEL.getAsJsonObject();
						
						user = new User();
						user.setUid(jsonObj.get("uid").getAsLong());
						if(jsonObj.get("faceUrl") != null && !jsonObj.get("faceUrl").isJsonNull()){
							user.setUserPicSrc(jsonObj.get("faceUrl").getAsString());
						}
						user.setNick(jsonObj.get("nick").getAsString());
						if(jsonObj.get("desc") != null && !jsonObj.get("desc").isJsonNull()){
							user.setDesc(jsonObj.get("desc").getAsString());
						}
						
						data.add(user);
					}
				}
			} catch (Exception e) {
				state = 1;
				msg = "获取搜素结果失败";
				hasNext = false;
				Log.e(TAG,"paserSearch fall:" + e.getMessage());
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_DATA, (ArrayList)data);
		// This is outside the try, so taskParam must hold an Integer under PAGRAM_FTYPE, or
		// unboxing throws from this method.
		bundle.putInt(BUNDLE_KEY_FTYPE, (Integer)taskParam.get(PAGRAM_FTYPE));
		bundle.putString(BUNDLE_KEY_SEARCHKEY, String.valueOf(taskParam.get(PAGRAM_SEARCH_KEY)));
		bundle.putBoolean(BUNDLE_KEY_HAS_NEXT, hasNext);
		
		return bundle;
	}
	
	/**
	 * Reports every outcome to the handler as a message and always returns null. The same Bundle
	 * object is changed and resent for each message. The sequence is one DOWNLOADING message at 0,
	 * further DOWNLOADING messages as the progress rises, then FINISH or ERROR.
	 */
	public Bundle downLoadApp(){
		Bundle bundle = new Bundle();
		
		InputStream inputStream = null;
		HttpClient client = null;
		FileOutputStream fileOutputStream = null; 
		
		// A missing URL, a missing file name or an empty file name ends the task with a single
		// ERROR message and no request.
		if(taskParam.get(PAGRAM_APPURL) == null 
				|| taskParam.get(PAGRAM_FILE_NAME) == null
				|| TextUtils.isEmpty(String.valueOf(taskParam.get(PAGRAM_FILE_NAME)))){
			bundle.putInt(BUNDLE_KEY_STATE, DOWNLOAD_STATE_ERROR);
			MessageTools.getInstance().sendMessage(handler, bundle, taskID);
		}else{
			String url = String.valueOf(taskParam.get(PAGRAM_APPURL)).trim();
			String fileName = String.valueOf(taskParam.get(PAGRAM_FILE_NAME));
			
			FileUtils fileUtils = FileUtils.getInstance();
			File appFile = null;
			// Any earlier copy is deleted before createNewFile, so each run starts from an empty
			// file.
			if(fileUtils.isFileExists(fileName)){
				File oldAppfile = new File(fileUtils.getFilePath(fileName));
				try{
					oldAppfile.delete();
				}catch(Exception e){
					Log.e(TAG,"del new version apk error:" + e.getMessage());
				}
			}
			
			try {
				long updateTotalSize = 0;
				appFile = fileUtils.createNewFile(fileName);
				
				int downLoadProgress = 0;
				int progressUnit = 1;
				bundle.putInt(BUNDLE_KEY_STATE, DOWNLOAD_STATE_DOWNLOADING);
				bundle.putInt(BUNDLE_KEY_DATA, downLoadProgress);
				MessageTools.getInstance().sendMessage(handler, bundle, taskID);
				
				client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				// HttpEntity reports a negative length when the server sends none. The percent
				// then stays negative, and no progress messages follow the first one.
				long length = entity.getContentLength();
				
				inputStream = entity.getContent();
				if(inputStream != null){
					fileOutputStream = new FileOutputStream(appFile);  
					byte[] buf = new byte[1024];
		            int len = 0;  
		            while ((len = inputStream.read(buf)) != -1) {
		            	fileOutputStream.write(buf, 0, len);
		            	updateTotalSize += len;
		            	// For example, a length of 200000 gives 1 after 2000 bytes and 50 after
		            	// 100000 bytes. A message is sent only when the value has risen by at
		            	// least progressUnit points since the last one sent.
		            	int newProgress = (int)((double)updateTotalSize/(double)length*100);
		            	if(newProgress - downLoadProgress >= progressUnit){
		            		downLoadProgress = newProgress;
		            		bundle.putInt(BUNDLE_KEY_DATA, downLoadProgress);
		            		bundle.putInt(BUNDLE_KEY_STATE, DOWNLOAD_STATE_DOWNLOADING);
		            		MessageTools.getInstance().sendMessage(handler, bundle, taskID);
		            	}
		            }  
		            fileOutputStream.flush();
		            
		            // Finishing is only reported when a content stream existed. The file path lets
		            // the receiver open the saved package.
		            bundle.putInt(BUNDLE_KEY_DATA, 100);
	        		bundle.putInt(BUNDLE_KEY_STATE, DOWNLOAD_STATE_FINISH);
	        		bundle.putString(BUNDLE_KEY_FILE_PATH, appFile.getPath());
	        		MessageTools.getInstance().sendMessage(handler, bundle, taskID);
				}
				
			} catch (Exception e) {
				// Any failure after validation, during file creation, the request or the writing,
				// ends with a single ERROR message; a partly written file may remain on disk.
				bundle.putInt(BUNDLE_KEY_STATE, DOWNLOAD_STATE_ERROR);
				MessageTools.getInstance().sendMessage(handler, bundle, taskID);
				Log.e(TAG,"download error:" + e.getMessage());
				Log.e(TAG,"url:" + url);
			}finally{
				// Errors from closing, including a stream that was never opened, are caught and
				// only logged, so the finally block cannot throw. The client is shut down to
				// release its connections.
				try {
					inputStream.close();
				} catch (Exception e2) {
					Log.e(TAG,"close inputStream error:" + e2.getMessage());
					Log.e(TAG,"url:" + url);
				}
				try {
					fileOutputStream.close();
				} catch (Exception e2) {
					Log.e(TAG,"close fileOutputStream error:" + e2.getMessage());
					Log.e(TAG,"url:" + url);
				}
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}
		}
		
		return null;
	}
}

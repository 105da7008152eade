/*
 * Sends a login request and turns the JSON reply into a Bundle. httpExcute reads the platform
 * number from the task parameters. Platform 4 posts a username and password to the simpleLogin
 * endpoint. Every other value posts its own identifier fields, plus the platform number, to the
 * sns/auth endpoint. result2Bundle reads the same platform number again and fills the Bundle from
 * the reply's state: account data from the reply, or third-party identity data from the task
 * parameters or the reply.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.services.HttpService;
import com.lorleren.tools.Task;
import com.lorleren.tools.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginAction extends Task {
	private String TAG = "LoginAction";
	public LoginAction(int taskID, Handler handler) {
		super(taskID, handler);
	}
	
	/**
	 * These strings are the keys result2Bundle writes under, so anyone reading the Bundle must use
	 * these same constants.
	 */
	public static final String BUNDLE_KEY_STATE = "LoginActionSate";
	public static final String BUNDLE_KEY_MSG = "LoginActionMSG";
	public static final String BUNDLE_KEY_UID = "UID";
	public static final String BUNDLE_KEY_NICKNAME = "NICKNAME";
	public static final String BUNDLE_KEY_OPENID = "OPENID";
	public static final String BUNDLE_KEY_ACCESSTOKEN= "ACCESSTOKEN";
	public static final String BUNDLE_KEY_EXPIRESIN = "EXPIRESIN";
	public static final String BUNDLE_KEY_PLATFORM = "PLATFROM";
	public static final String BUNDLE_KEY_USERNAME = "BUNDLE_KEY_USERNAME";
	public static final String BUNDLE_KEY_TOKEN = "BUNDLE_KEY_TOKEN";
	public static final String BUNDLE_KEY_USERPIC = "BUNDLE_KEY_USERPIC";
	
	/**
	 * Keys looked up in the task parameters by both httpExcute and result2Bundle.
	 */
	public static final String PAGRAM_PLATFORM = "PLATFORM";
	public static final String PAGRAM_USERNAME = "USERNAME";
	public static final String PAGRAM_PASSWORD = "PASSWORD";
	public static final String PAGRAM_TOKEN = "TOKEN";
	public static final String PAGRAM_UID = "UID";
	public static final String PAGRAM_OPENID = "OPENID";
	public static final String PAGRAM_EXPIRESIN = "EXPIRESIN";
	public static final String PAGRAM_PHONE = "PHONE";
	
	
	@Override
	public String httpExcute() {
		// Unboxing cast: the platform parameter must be present as an Integer, or this throws
		// before any request is built.
		int platform = (Integer) taskParam.get(PAGRAM_PLATFORM);
		//请求的HTTP Map
		Map<String,String> postParam = new HashMap<String,String>();
		String httpResult;
		// Only this branch sends credentials. String.valueOf turns a missing username or password
		// into the text "null" rather than failing.
		if(platform == 4 ){
			postParam.put("un", String.valueOf(taskParam.get(PAGRAM_USERNAME)));
			postParam.put("pw", String.valueOf(taskParam.get(PAGRAM_PASSWORD)));
			postParam.put("isEncode", "0");
			httpResult = HttpService.getInstance().
					doPost("https://www.service.example/mobile/user/members/simpleLogin", postParam);
		}else{
			// The switch only chooses which identifier goes into the body. Platforms without a
			// case, for example 2, send nothing but the platform field.
			switch (platform) {
			case 0:
				postParam.put("openid", String.valueOf(taskParam.get(PAGRAM_UID)));
				break;
			case 1:
				String QQOpenId = String.valueOf(taskParam.get(PAGRAM_OPENID));
				postParam.put("openid", QQOpenId);
				break;
			case 3:
				// Platform 3 sends the TOKEN parameter as a code field, not as an openid.
				postParam.put("code", String.valueOf(taskParam.get(PAGRAM_TOKEN)));
				postParam.put("wxVersion", "1");
				break;
			default:
				break;
			}
			// Written after the switch so that every non-4 platform reports its number, including
			// platforms that have no case.
			postParam.put("platform", String.valueOf(platform));
			httpResult = HttpService.getInstance().
					doPost("https://www.service.example/mobile/sns/auth", postParam);
		}
		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String result) {
		Bundle bundle = new Bundle();
		// These defaults are returned untouched when the result is null or empty, since
		// TextUtils.isEmpty covers both and skips parsing.
		int state = 1 ;
		String msg = "登录失败";
		int platform = (Integer) taskParam.get(PAGRAM_PLATFORM);
		if(!TextUtils.isEmpty(result)){
			try {
				JsonParser jsonParser = new JsonParser();
				JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
				// A missing state or msg field makes get return null, and the next call throws
				// into the catch, which sets state 0.
				state =  jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
				if(state==3){
					//state = 3 代表登录成功
					long uid = jsonObject.get("uid").getAsLong();
					bundle.putLong(BUNDLE_KEY_UID, uid);
					bundle.putString(BUNDLE_KEY_TOKEN,jsonObject.get("token").getAsString());
					bundle.putString(BUNDLE_KEY_NICKNAME,jsonObject.get("nick").getAsString());
					//保存一个用户名
					bundle.putString(BUNDLE_KEY_USERNAME, taskParam.get(PAGRAM_USERNAME) == null ? "" : String.valueOf(taskParam.get(PAGRAM_USERNAME)));
					//保存一个用户图片
					bundle.putString(BUNDLE_KEY_USERPIC,
							"http://img.service.example/imagecenter/face/" + uid
							+ ".jpg?version=" + TimeUtils.getInstance().getServerCurrentTime());
				}else if(state == 2){
					//获取第三方的信息
					switch (platform) {
					case 0:
						//新浪SNS
						String acess_token = String.valueOf(taskParam.get(PAGRAM_TOKEN));
						String sinaUid = String.valueOf(taskParam.get(PAGRAM_UID));
						bundle.putString(BUNDLE_KEY_OPENID, sinaUid);
						// Makes a second HTTP request during parsing. If that call throws, the
						// catch below treats the whole login reply as failed.
						bundle.putString(BUNDLE_KEY_NICKNAME, getNickBySina(sinaUid, acess_token));
						bundle.putString(BUNDLE_KEY_ACCESSTOKEN, acess_token);
						bundle.putString(BUNDLE_KEY_EXPIRESIN, String.valueOf(taskParam.get(PAGRAM_EXPIRESIN)));
						break;
					case 1:
						//QQ
						String QQopenId = String.valueOf(taskParam.get(PAGRAM_OPENID));
						String access_token = String.valueOf(taskParam.get(PAGRAM_TOKEN));
						bundle.putString(BUNDLE_KEY_OPENID, QQopenId);
						bundle.putString(BUNDLE_KEY_ACCESSTOKEN, access_token);
						bundle.putString(BUNDLE_KEY_EXPIRESIN, String.valueOf(taskParam.get(PAGRAM_EXPIRESIN)));
						break;
					case 3:
						//微信
						bundle.putString(BUNDLE_KEY_OPENID, jsonObject.get("openid").getAsString());
						bundle.putString(BUNDLE_KEY_NICKNAME, jsonObject.get("nickname").getAsString());
						bundle.putString(BUNDLE_KEY_ACCESSTOKEN, jsonObject.get("access_token").getAsString());
						bundle.putString(BUNDLE_KEY_EXPIRESIN, jsonObject.get("expires_in").getAsString());
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				// Any key already put into the bundle before the failure stays in it. Only state
				// and msg are reset.
				state = 0;
				msg = "登陆失败";
			}
		}
		// State, message and platform are written on every path, including the empty-result and
		// exception paths.
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putInt(BUNDLE_KEY_PLATFORM, platform);
		return bundle;
	}
	/**
	 * 通过UID获取新浪昵称
	 */
	private String getNickBySina(String uid,String access_token)
	{
		String nick = "";
				
		String jsonData = HttpService.getInstance().doGet(
				"https://api.weibo.com/2/users/show.json" + "?uid=" + uid
				+ "&access_token=" + access_token);
		if (!TextUtils.isEmpty(jsonData)) {
			JsonParser jsonParser = new JsonParser();
			nick = jsonParser.parse(jsonData).getAsJsonObject().get("name")
					.getAsString();
		}
		return nick;
	}
}

/*
 * Runs the user-account requests selected by taskID. httpExcute copies values from taskParam into
 * a form map and sends it with a GET or POST to the matching server endpoint, returning the raw
 * reply. result2Bundle switches on the same taskID and parses that JSON reply into a Bundle of
 * state, message and data under the BUNDLE_KEY_ names. Several parse branches read taskParam
 * again, so it must still hold the request values when the reply is parsed. Binding an account for
 * platform 0 or 1 first fetches a display nick from that platform's own user API. JSON errors are
 * caught within each branch, and an id with no case yields a null reply or an empty Bundle.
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
import com.lorleren.bean.SnsBean;
import com.lorleren.bean.User;
import com.lorleren.services.HttpService;
import com.lorleren.tools.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAction extends Task{

	/**
	 * Keys that callers put into taskParam. Some of them, such as PAGRAM_GENDER, PAGRAM_PROV,
	 * PAGRAM_CITY, PAGRAM_AREA and PAGRAM_DESC, are also used directly as the form field names in
	 * the update request.
	 */
	public static String PAGRAM_PHONE="PHONE";
	public static String PAGRAM_NICKNAME="NICKNAME";
	public static String PAGRAM_GENDER="gender";
	public static String PAGRAM_PROV="prov";
	public static String PAGRAM_CITY="city";
	public static String PAGRAM_AREA="area";
	public static String PAGRAM_DESC="desc";
	public static String PAGRAM_UNFOLLOWUID="unfollowUID";
	public static String PAGRAM_ITEMPOSITION="itemPosition";
	public static String PAGRAM_FOLLOWUID="followUID";
	public static String PAGRAM_UID="UID";
	public static String PAGRAM_RELATIONSHIPTYPE="RELATIONSHIPTYPE";
	public static String PAGRAM_START="START";
	public static String PAGRAM_PLATFORM="PLATFORM";
	public static String PAGRAM_OPENID="OPENID";
	public static String PAGRAM_USERNAME="USERNAME";
	public static String PAGRAM_ACCESSTOKEN="ACCESSTOKEN";
	public static String PAGRAM_EXPIRESIN="EXPIRES";
	public static String PAGRAM_PASSWD="PASSWD";
	public static String PAGRAM_CONFIRMCODE="CONFIRMCODE";
	public static String PAGRAM_OLDPASSWD="OLDPASSWD";
	public static String PAGRAM_NEWPASSWD="NEWPASSWD";
	public static String PAGRAM_WXTOKEN="WXTOKEN";
	public static String PAGRAM_CONFIRMCODETYPE="CONFIRMCODETYPE";
	
	/**
	 * Keys of the Bundle that result2Bundle returns. Most branches set BUNDLE_KEY_STATE and
	 * BUNDLE_KEY_MSG; the data keys differ by request.
	 */
	public static String BUNDLE_KEY_USER="USER";
	public static String BUNDLE_KEY_MSG="MSG";
	public static String BUNDLE_KEY_STATE="STATE";
	public static String BUNDLE_KEY_ITEMPOSITION="ITEMPOSITION";
	public static String BUNDLE_KEY_RELATIONSHIPLIST="RELATIONSHIPLIST";
	public static String BUNDLE_KEY_INCOMESTART="INCOMESTART";
	public static String BUNDLE_KEY_FOLLOWSTATUS="FOLLOWSTATUS";
	public static String BUNDLE_KEY_FOCUSUSERS="FOCUSUSER";
	public static String BUNDLE_KEY_TOKEN="TOKEN";
	public static String BUNDLE_KEY_UID="UID";
	public static String BUNDLE_KEY_NICKNAME="NICKNAME";
	public static String BUNDLE_KEY_DATA="DATA";
	public static String BUNDLE_KEY_HASPASSWD="HASPASSWD";
	public static String BUNDLE_KEY_PLATFORM="BUNDLE_KEY_PLATFORM";
	public static String BUNDLE_KEY_ACTIONPAGRAM="BUNDLE_KEY_ACTIONPAGRAM";
	public static String BUNDLE_KEY_PHONE="BUNDLE_KEY_PHONE";
	
	/**
	 * Candidate values for PAGRAM_CONFIRMCODETYPE, which the confirm code request sends unchanged
	 * as its type field.
	 */
	public static int CONFIRMCODE_TYPE_PASSWD=1;
	public static int CONFIRMCODE_TYPE_FINDPW=2;
	public static int CONFIRMCODE_TYPE_BIND=3;
	
	
	private String TAG="UserAction";
	
	/**
	 * taskID selects the branch taken in both httpExcute and result2Bundle.
	 */
	public UserAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	/**
	 * GETs the user record for openId and returns its name field. It returns an empty string when
	 * the reply is empty or any step fails; for example, a reply without name makes get return
	 * null, and the getAsString call then throws inside the try, leaving nick as "".
	 */
	private String getNickBySina(String openId,String access_token){
		String nick="";
		String url="https://api.weibo.com/2/users/show.json?uid="+openId+"&access_token="+access_token;
		String userInfo=HttpService.getInstance().doGet(url);
		if(!TextUtils.isEmpty(userInfo)){
			JsonParser jsonParser = new JsonParser();
			try{
				JsonObject jsonObject = jsonParser.parse(userInfo).getAsJsonObject();
				nick = jsonObject.get("name").getAsString();
			}catch(Exception e){
			}
			
		}
		return nick;
	}
	
	/**
	 * Same pattern as getNickBySina, but against the other platform's API, reading the nickname
	 * field. Any empty reply or failure yields "" rather than null, so the caller always has a
	 * string to send.
	 */
	private String getNickByQQ(String openId,String access_token){
		String nick="";
		String url="https://graph.qq.com/user/get_simple_userinfo?access_token="+access_token+"&oauth_consumer_key=YOUR_QQ_APP_ID&openid="+openId+"&format=json";
		String userInfo=HttpService.getInstance().doGet(url);
		if(!TextUtils.isEmpty(userInfo)){
			JsonParser jsonParser = new JsonParser();
			try{
				JsonObject jsonObject = jsonParser.parse(userInfo).getAsJsonObject();
				nick = jsonObject.get("nickname").getAsString();
			}catch(Exception e){
			}
		}
		return nick;
	}
	
	@Override
	public String httpExcute() {
		String result = null;
		Map<String,String> paramMap = new HashMap<String,String>();
		switch(taskID){
		// user info by uid
		case 19:
			paramMap.put("uid", String.valueOf(taskParam.get(PAGRAM_UID)));
			result=HttpService.getInstance().doPost("https://www.app.example/mobile/user/getInfo", paramMap);
			break;
			
		// user head image
		case 48:
			paramMap.put("uid", String.valueOf(taskParam.get(PAGRAM_UID)));
			result=HttpService.getInstance().doPost("https://www.app.example/mobile/user/getHeadImg", paramMap);
			break;
		
		// update user info
		case 21:
			paramMap.put(PAGRAM_GENDER, String.valueOf(taskParam.get(PAGRAM_GENDER)));
			paramMap.put(PAGRAM_PROV, String.valueOf(taskParam.get(PAGRAM_PROV)));
			
			// city and area fall back to a single space when absent, so they never reach the form
			// as "null". gender, prov and desc have no such guard.
			String city=" ";
			if(taskParam.get(PAGRAM_CITY)!=null){
				city=String.valueOf(taskParam.get(PAGRAM_CITY));
			}
			
			String area=" ";
			if(taskParam.get(PAGRAM_AREA)!=null){
				area=String.valueOf(taskParam.get(PAGRAM_AREA));
			}
			paramMap.put(PAGRAM_CITY, city);
			paramMap.put(PAGRAM_AREA, area);
			paramMap.put(PAGRAM_DESC, String.valueOf(taskParam.get(PAGRAM_DESC)));
			result=HttpService.getInstance().doPost("https://www.app.example/mobile/user/updateInfo", paramMap);
			break;

		// followers / fans list
		case 28:
			// The unboxing cast requires PAGRAM_RELATIONSHIPTYPE to be an Integer. A missing value
			// throws a NullPointerException here, with no catch around it. result2Bundle reads the
			// same value again to choose which array to parse.
			int type=(Integer)taskParam.get(PAGRAM_RELATIONSHIPTYPE);
			paramMap.put("uid", String.valueOf(taskParam.get(PAGRAM_UID)));
			paramMap.put("type", String.valueOf(type));
			result = HttpService.getInstance().doPost("https://www.app.example/mobile/user/followers", paramMap);
			break;	
			
		// uid by nickname
		case 82:
			paramMap.put("nick", String.valueOf(taskParam.get(PAGRAM_NICKNAME)));
			result = HttpService.getInstance().doPost("https://www.app.example/mobile/user/getUserIdByNick", paramMap);
			break;
			
		// follow
		case 24:
			paramMap.put("fuid", String.valueOf(taskParam.get(PAGRAM_FOLLOWUID)));
			paramMap.put("uid", String.valueOf(taskParam.get(PAGRAM_UID)));
			result=HttpService.getInstance().doPost("https://www.app.example/mobile/user/follow", paramMap);
			break;
			
		// unfollow
		case 23:
			paramMap.put("fuid", String.valueOf(taskParam.get(PAGRAM_UNFOLLOWUID)));
			paramMap.put("uid", String.valueOf(taskParam.get(PAGRAM_UID)));
			result=HttpService.getInstance().doPost("https://www.app.example/mobile/user/unfollows", paramMap);
			break;
			
		// register: platform 4 is phone account, others are sns accounts
		case 38:
			// Platform 4 posts account, nick and password to the member register endpoint. Any
			// other value posts the OAuth fields to the sns create endpoint instead. Both send
			// platform, and the cast needs an Integer.
			int platForm=(Integer)taskParam.get(PAGRAM_PLATFORM);
			paramMap.put("platform", String.valueOf(platForm));
			String url="https://www.app.example/mobile/sns/create";
			if(platForm==4){
				paramMap.put("account", String.valueOf(taskParam.get(PAGRAM_PHONE)));
				paramMap.put("nick", String.valueOf(taskParam.get(PAGRAM_NICKNAME)));
				paramMap.put("password", String.valueOf(taskParam.get(PAGRAM_PASSWD)));
				url="https://www.app.example/mobile/members/register";
			}
			else{
				paramMap.put("openid", String.valueOf(taskParam.get(PAGRAM_OPENID)));
				paramMap.put("nickname", String.valueOf(taskParam.get(PAGRAM_NICKNAME)));
				paramMap.put("access_token", String.valueOf(taskParam.get(PAGRAM_ACCESSTOKEN)));
				paramMap.put("expires_in", String.valueOf(taskParam.get(PAGRAM_EXPIRESIN)));
			}
			result=HttpService.getInstance().doPost(url, paramMap);
			break;
		// send confirm code
		case 57:
			// The type field carries PAGRAM_CONFIRMCODETYPE as given, normally one of the
			// CONFIRMCODE_TYPE_ values.
			paramMap.put("mobile", String.valueOf(taskParam.get(PAGRAM_PHONE)));
			paramMap.put("type", String.valueOf(taskParam.get(PAGRAM_CONFIRMCODETYPE)));
			String confirmCodeUrl="https://www.app.example/mobile/sms/send";
			result=HttpService.getInstance().doPost(confirmCodeUrl, paramMap);
			break;
			
		// reset password
		case 58:
			paramMap.put("phoneNum", String.valueOf(taskParam.get(PAGRAM_PHONE)));
			paramMap.put("password", String.valueOf(taskParam.get(PAGRAM_PASSWD)));
			paramMap.put("comfireNum", String.valueOf(taskParam.get(PAGRAM_CONFIRMCODE)));
			result=HttpService.getInstance().doPost("https://www.app.example/mobile/sms/findpwd", paramMap);
			break;
			
		// change password
		case 59:
			paramMap.put("newpwd", String.valueOf(taskParam.get(PAGRAM_NEWPASSWD)));
			// When PAGRAM_OLDPASSWD is null, oldpwd is left out of the form entirely rather than
			// sent as the text "null".
			if(taskParam.get(PAGRAM_OLDPASSWD)!=null){
				paramMap.put("oldpwd", String.valueOf(taskParam.get(PAGRAM_OLDPASSWD)));
			}
			result=HttpService.getInstance().doPost("https://www.app.example/mobile/sms/uppwd", paramMap);
			break;
			
		// has password
		case 63:
			result=HttpService.getInstance().doGet("https://www.app.example/mobile/sms/hasPwd");
			break;
			
		// bound sns list
		case 60:
			result=HttpService.getInstance().doGet("https://www.app.example/mobile/sms/bouldList");
			break;
			
		// bind sns account: 0 sina, 1 qq, 3 wx, 4 phone
		case 61:
			// bindPlatform selects which account fields go with the shared type and password
			// fields. A value other than 0, 1, 3 or 4 matches no case and sends only type and
			// password.
			int bindPlatform=(Integer)taskParam.get(PAGRAM_PLATFORM);
			paramMap.put("type", String.valueOf(taskParam.get(PAGRAM_PLATFORM)));
			paramMap.put("password", String.valueOf(taskParam.get(PAGRAM_PASSWD)));
			switch(bindPlatform){
				case 0:
				case 1:
					String openID=String.valueOf(taskParam.get(PAGRAM_OPENID));
					String accessToken=String.valueOf(taskParam.get(PAGRAM_ACCESSTOKEN));
					paramMap.put("account", openID);
					paramMap.put("access_token",accessToken);
					paramMap.put("expires_in", String.valueOf(taskParam.get(PAGRAM_EXPIRESIN)));
					
					// For platforms 0 and 1, the nick is fetched from that platform's API before
					// the bind request is sent. If the lookup fails, nick is sent as an empty
					// string rather than left out.
					if(bindPlatform==0){
						paramMap.put("nick", getNickBySina(openID, accessToken));
					}
					else if(bindPlatform==1){
						paramMap.put("nick", getNickByQQ(openID, accessToken));
					}
					
					break;
					
				case 3:
					paramMap.put("account", String.valueOf(taskParam.get(PAGRAM_WXTOKEN)));
					paramMap.put("wxVersion", String.valueOf(1));
					break;
					
				case 4:
					paramMap.put("account", String.valueOf(taskParam.get(PAGRAM_PHONE)));
					paramMap.put("checkCode", String.valueOf(taskParam.get(PAGRAM_CONFIRMCODE)));
					break;
			}
			// Every bind variant is posted to the same endpoint; the type field tells the
			// platforms apart.
			result=HttpService.getInstance().doPost("https://www.app.example/mobile/sms/bould", paramMap);
			break;
			
		// unbind sns account
		case 62:
			paramMap.put("type", String.valueOf(taskParam.get(PAGRAM_PLATFORM)));
			result=HttpService.getInstance().doPost("https://www.app.example/mobile/sms/unBould", paramMap);
			break;
			
		// logout
		case 39:
			result=HttpService.getInstance().doGet("https://www.app.example/mobile/user/members/logOut");
			break;
		}
		return result;
	}

	/**
	 * Reads state and msg from the reply, and reads uid only when state is 2; otherwise uid stays
	 * -1. An empty or null reply keeps state 0 with the default message. A malformed reply, or a
	 * state 2 reply without uid, gives state 1 and uid -1. Example: {state:2,msg:"ok",uid:15}
	 * yields state 2, msg ok and uid 15.
	 */
	private Bundle getUidByNick(String result){
		int state=0;
		String msg="获取用户信息失败";
		long uid=-1;
		if(!TextUtils.isEmpty(result)){
			JsonParser jsonParser = new JsonParser();
			try{
				JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
				state=jsonObject.get("state").getAsInt();
				msg=jsonObject.get("msg").getAsString();
				if(state==2){
					uid = jsonObject.get("uid").getAsLong();
				}
			}
			catch(Exception e){
				state=1;
				msg="获取用户信息失败";
				uid=-1;
			}
		}
		Bundle bundle=new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putLong(BUNDLE_KEY_UID, uid);
		return bundle;
	}
	
	@Override
	public Bundle result2Bundle(String result) {
		Bundle bundle=new Bundle();
		switch(taskID){
		case 82:
			bundle=getUidByNick(result);
			break;
			
		case 19:
			// State 0 remains when result is null, and 1 marks a reply that failed to parse. When
			// state is 2, uid, nick, userName and gender are required; prov, area, city, desc and
			// picUrl may hold JSON null.
			int getUserInfoState=0;
			String getUserInfomsg="无法连接服务器";
			if(result!=null){
				JsonParser jsonParser = new JsonParser();
				try{
					JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
					getUserInfoState=jsonObject.get("state").getAsInt();
					getUserInfomsg=jsonObject.get("msg").getAsString();
					if(getUserInfoState==2){
						User user = new User();
						user.setUid(jsonObject.get("uid").getAsLong());
						user.setNick(jsonObject.get("nick").getAsString());
						user.setUserName(jsonObject.get("userName").getAsString());
						
						// Each optional field must still be present as a key. A missing key makes
						// get return null, the isJsonNull call then throws, and the whole reply
						// becomes state 1 with no User in the Bundle.
						if(!jsonObject.get("prov").isJsonNull()){
							user.setProv(jsonObject.get("prov").getAsString());
						}
						if(!jsonObject.get("area").isJsonNull()){
							user.setArea(jsonObject.get("area").getAsString());
						}
						if(!jsonObject.get("city").isJsonNull()){
							user.setCity(jsonObject.get("city").getAsString());
						}
						if(!jsonObject.get("desc").isJsonNull()){
							user.setDesc(jsonObject.get("desc").getAsString());
						}
						if(!jsonObject.get("picUrl").isJsonNull()){
							user.setUserPicSrc(jsonObject.get("picUrl").getAsString());
						}
						user.setGender(jsonObject.get("gender").getAsBoolean());
						// The User is added only after every field has been read, so a partial
						// User never reaches the Bundle.
						bundle.putSerializable(BUNDLE_KEY_USER, user);
					}
				}
				catch(Exception e){
					getUserInfoState=1;
					getUserInfomsg="获取信息失败";
				}
			}
			bundle.putInt(BUNDLE_KEY_STATE, getUserInfoState);
			bundle.putString(BUNDLE_KEY_MSG, getUserInfomsg);
			break;
			
		case 21:
			// Only state and msg are read. A parse failure sets state 1 but keeps the default
			// message, unless msg was already read.
			int updateUserInfoState=0;
			String updateUserInfoMsg="更新用户信息失败";
			if(result!=null){
				try{
					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
					updateUserInfoState=jsonObject.get("state").getAsInt();
					updateUserInfoMsg=jsonObject.get("msg").getAsString();
				}catch(Exception e){
					updateUserInfoState=1;
				}
			}
			bundle.putInt(BUNDLE_KEY_STATE, updateUserInfoState);
			bundle.putString(BUNDLE_KEY_MSG, updateUserInfoMsg);
			break;
			
		case 28:
			
			// The list is put into the Bundle whenever this branch completes, so receivers get a
			// list even on failure. Users parsed before an exception stay in it alongside state 1.
			List<User> relationshipList = new ArrayList<User>();
			int relationshipState=0;
			String relationshipMsg="无法连接服务器";
			// The type is read again from taskParam to pick the array. A type other than 1 or 2
			// leaves jsonArray null, which yields an empty list together with the server's state.
			int relationshipType=(Integer)taskParam.get(PAGRAM_RELATIONSHIPTYPE);
			if(result!=null){
				try{
					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
					relationshipState=jsonObject.get("state").getAsInt();
					relationshipMsg=jsonObject.get("msg").getAsString();
					if(relationshipState==2){
						JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
						JsonArray jsonArray = null;
						// type 1: followed users, type 2: fans
						if(relationshipType==1){
							jsonArray = dataObject.get("focus").getAsJsonArray();
						}
						else if(relationshipType==2){
							jsonArray = dataObject.get("fans").getAsJsonArray();
						}
						
						if(jsonArray!=null&&!jsonArray.isJsonNull()){
							int length = jsonArray.size();
							for(int i=0;i<length;i++){
								JsonObject itemObject = jsonArray.get(i).getAsJsonObject();
								User user = new User();
								user.setUid(itemObject.get("uid").getAsLong());
								
								if(!itemObject.get("faceUrl").isJsonNull()){
									user.setUserPicSrc(itemObject.get("faceUrl").getAsString());
								}
								if(!itemObject.get("desc").isJsonNull()){
									user.setDesc(itemObject.get("desc").getAsString());
								}
								user.setNick(itemObject.get("nick").getAsString());
								
								// Any status other than -1 counts as followed; for example, 0 and
								// 1 both set isFocus to true.
								int focusState=itemObject.get("status").getAsInt();
								if(focusState==-1){
									user.setIsFocus(false);
								}
								else{
									user.setIsFocus(true);
								}
								relationshipList.add(user);
							}
						}
					}
				}
				catch(Exception e){
					relationshipState=1;
					relationshipMsg="获取数据失败";
				}
			}
			bundle.putInt(BUNDLE_KEY_STATE, relationshipState);
			bundle.putString(BUNDLE_KEY_MSG, relationshipMsg);
			// The cast to Serializable is what lets putSerializable accept the List; the ArrayList
			// built above satisfies it at runtime.
			bundle.putSerializable(BUNDLE_KEY_RELATIONSHIPLIST, (Serializable) relationshipList);
			break;
		case 24:
			// followState starts at -1, so a null reply reports -1 rather than the 0 or 1 used by
			// other branches. followStatus defaults to 1 and is replaced only when state is 2; msg
			// is read only when state is not 2.
			int followState=-1;
			int followStatus=1;
			String followMsg="关注失败";
			if(result!=null){
				try{
					JsonParser jsonParser = new JsonParser();
					JsonObject resultObject = jsonParser.parse(result).getAsJsonObject();
					followState = resultObject.get("state").getAsInt();
					if(followState==2){
						followStatus = resultObject.get("status").getAsInt();
					}
					else{
						followMsg=resultObject.get("msg").getAsString();
					}
				}catch(Exception e){
					followState=1;
				}
			}
			
			bundle.putInt(BUNDLE_KEY_STATE, followState);
			bundle.putString(BUNDLE_KEY_MSG, followMsg);
			// These casts run outside the try. PAGRAM_FOLLOWUID must be a Long, and
			// PAGRAM_ITEMPOSITION, when present, an Integer, or the exception leaves
			// result2Bundle.
			bundle.putLong(BUNDLE_KEY_UID, (Long)taskParam.get(PAGRAM_FOLLOWUID));
			bundle.putInt(BUNDLE_KEY_FOLLOWSTATUS, followStatus);
			if(taskParam.get(PAGRAM_ITEMPOSITION)!=null){
				bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer)taskParam.get(PAGRAM_ITEMPOSITION));
			}
			break;
			
		case 23:
			// unfollowState defaults to 1, and the catch leaves it as it was. The server's msg is
			// never read: the message is either the default or the fixed text set on state 2.
			int unfollowState=1;
			String unfollowMsg="取消关注失败";
			if(result!=null){
				try{
					JsonParser jsonParser = new JsonParser();
					JsonObject resultObject = jsonParser.parse(result).getAsJsonObject();
					unfollowState = resultObject.get("state").getAsInt();
					if(unfollowState==2){
						unfollowMsg="取消订阅成功";
					}
				}catch(Exception e){
				}
			}
			
			bundle.putInt(BUNDLE_KEY_STATE, unfollowState);
			bundle.putString(BUNDLE_KEY_MSG, unfollowMsg);
			// As in the follow branch, PAGRAM_UNFOLLOWUID must be a Long, and the cast is not
			// covered by the try.
			bundle.putLong(BUNDLE_KEY_UID, (Long)taskParam.get(PAGRAM_UNFOLLOWUID));
			if(taskParam.get(PAGRAM_ITEMPOSITION)!=null){
				bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer)taskParam.get(PAGRAM_ITEMPOSITION));
			}
			break;
			
		case 38:
			// On state 3, the uid, nick and token are copied into the Bundle, and all three must
			// be present. If token is missing, the catch resets the state to 1, although uid and
			// nick have already been put.
			int registerState=0;
			String registerMsg="注册失败";
			if(result!=null){
				try{
					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
					registerState=jsonObject.get("state").getAsInt();
					registerMsg=jsonObject.get("msg").getAsString();
					if(registerState==3){
						bundle.putLong(BUNDLE_KEY_UID, jsonObject.get("uid").getAsLong());
						if(taskParam.get(PAGRAM_PHONE)!=null){
							bundle.putString(BUNDLE_KEY_NICKNAME, String.valueOf(taskParam.get(PAGRAM_PHONE)));
						}
						bundle.putString(BUNDLE_KEY_NICKNAME,jsonObject.get("nick").getAsString());
						bundle.putString(BUNDLE_KEY_TOKEN,jsonObject.get("token").getAsString());
					}
				}catch(Exception e){
					registerState=1;
					registerMsg="注册失败";
				}
			}
			// The platform is echoed from taskParam outside the try, so it must be an Integer in
			// both the phone and sns paths.
			bundle.putInt(BUNDLE_KEY_PLATFORM, (Integer)taskParam.get(PAGRAM_PLATFORM));
			bundle.putInt(BUNDLE_KEY_STATE, registerState);
			bundle.putString(BUNDLE_KEY_MSG, registerMsg);
			break;
			
		case 48:
			// This branch puts no state or message. BUNDLE_KEY_DATA holds the headImg string when
			// state is 1, and otherwise null. Any exception while parsing is logged and leaves the
			// data null.
			String userPic=null;
			if(TextUtils.isEmpty(userPic)){
				JsonParser jsonParser=new JsonParser();
				try{
					JsonObject jsonObject=jsonParser.parse(result).getAsJsonObject();
					int state=jsonObject.get("state").getAsInt();
					if(state==1){
						userPic=jsonObject.get("headImg").getAsString();
					}
				}
				catch(Exception e){
					Log.e(TAG, "GETUSERPIC error:"+e.getMessage());
				}
			}
			bundle.putString(BUNDLE_KEY_DATA,userPic);
			break;
			
		case 57:
			// In this branch, state 0 covers both an empty reply and a parse failure. On state 2,
			// DATA holds the pwd field and MSG stays null; otherwise MSG holds the server msg and
			// DATA is null.
			int confirmCodeState=0;
			String confirmCodeMsg=null;
			String confirmCode=null;
			if(!TextUtils.isEmpty(result)){
				try{
					JsonParser jsonParser=new JsonParser();
					JsonObject jsonObject=jsonParser.parse(result).getAsJsonObject();
					confirmCodeState=jsonObject.get("state").getAsInt();
					if(confirmCodeState==2){
						confirmCode=jsonObject.get("pwd").getAsString();
						Log.d(TAG, "getConfirmCode received");
					}
					else{
						confirmCodeMsg=jsonObject.get("msg").getAsString();
					}
				}
				catch(Exception e){
					Log.e(TAG,"get confirm code error:" +e.getMessage());
					confirmCodeState=0;
					confirmCodeMsg="获取验证码失败";
				}
			}
			bundle.putInt(BUNDLE_KEY_STATE, confirmCodeState);
			bundle.putString(BUNDLE_KEY_MSG, confirmCodeMsg);
			bundle.putString(BUNDLE_KEY_DATA, confirmCode);
			// The phone is echoed back so the receiver knows which number the code went to. It
			// becomes the text "null" when PAGRAM_PHONE is absent.
			bundle.putString(BUNDLE_KEY_PHONE, String.valueOf(taskParam.get(PAGRAM_PHONE)));
			break;
			
		case 58:
			// State defaults to 1. On state 3, the server's message is replaced by a fixed text;
			// any other state passes the server's own msg through.
			int resetState=1;
			String resetMsg="重置密码失败";
			if(!TextUtils.isEmpty(result)){
				try{
					JsonParser jsonParser=new JsonParser();
					JsonObject jsonObject=jsonParser.parse(result).getAsJsonObject();
					resetState=jsonObject.get("state").getAsInt();
					resetMsg=jsonObject.get("msg").getAsString();
					if(resetState==3){
						resetMsg="重置密码成功";
					}
				}
				catch(Exception e){
					resetState=1;
				}
			}
			bundle.putInt(BUNDLE_KEY_STATE, resetState);
			bundle.putString(BUNDLE_KEY_MSG, resetMsg);
			break;
			
		case 59:
			// On state 3, the token from the reply is returned under BUNDLE_KEY_TOKEN. Every other
			// outcome leaves the token null.
			int chanageState=1;
			String chanageMsg="修改密码失败";
			String token=null;
			if(!TextUtils.isEmpty(result)){
				JsonParser jsonParse=new JsonParser();
				try{
					JsonObject jsonObject=jsonParse.parse(result).getAsJsonObject();
					chanageState=jsonObject.get("state").getAsInt();
					chanageMsg=jsonObject.get("msg").getAsString();
					if(chanageState==3){
						token=jsonObject.get("token").getAsString();
						chanageMsg="修改密码成功";
					}
				}
				catch(Exception e){
					Log.e(TAG, "chanagePasswd error:"+e.getMessage());
					chanageState=1;
					chanageMsg="修改密码失败";
				}
			}
			bundle.putInt(BUNDLE_KEY_STATE, chanageState);
			bundle.putString(BUNDLE_KEY_MSG, chanageMsg);
			bundle.putString(BUNDLE_KEY_TOKEN, token);
			break;
		
		case 60:
			// The arrays line up by index: entry i gives the JSON key, the display name and the
			// platform code. For example, index 2 reads key sina and sets platform 0, and index 0
			// reads phone and sets platform 4.
			String[] snsKey={"phone","wx","sina","qq","email"};
			String[] snsName={"手机号","微信账号","新浪微博","QQ"};
			int[] platform={4,3,0,1};
			List<SnsBean> snsAccountList = new ArrayList<SnsBean>();
			int getSnsListState=1;
			String getSnsListMsg="获取绑定列表失败";
			boolean hasPwd=false;
			if(!TextUtils.isEmpty(result)){
				JsonParser jsonParser = new JsonParser();
				try{
					JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
					getSnsListState=jsonObject.get("state").getAsInt();
					if(getSnsListState==2){
						// One SnsBean is added per listed platform, whether or not the reply has a
						// value for it. The account is set only when the key holds a non-empty
						// string, so a missing, JSON-null or empty value leaves it unset.
						for(int i=0;i<snsName.length;i++){
							SnsBean snsBean = new SnsBean();
							snsBean.setSnsName(snsName[i]);
							snsBean.setPlatForm(platform[i]);
							JsonElement jsonElement =jsonObject.get(snsKey[i]);
							if(jsonElement!=null&&!jsonElement.isJsonNull()){
								String account = jsonElement.getAsString();
								if(!TextUtils.isEmpty(account)){
									snsBean.setSnsAccount(account);
								}
							}
							snsAccountList.add(snsBean);
						}
						// hasPwd is the negation of noPwd. If noPwd is missing, the exception
						// comes after the loop, giving state 1 while all four beans are still
						// returned in the list.
						hasPwd=!jsonObject.get("noPwd").getAsBoolean();
					}
				}
				catch(Exception e){
					Log.e(TAG, "getSnsAccountList error:"+e.getMessage());
					getSnsListState=1;
					getSnsListMsg="获取绑定列表失败";
				}
			}
			bundle.putInt(BUNDLE_KEY_STATE, getSnsListState);
			bundle.putString(BUNDLE_KEY_MSG, getSnsListMsg);
			bundle.putSerializable(BUNDLE_KEY_DATA, (Serializable)snsAccountList);
			bundle.putBoolean(BUNDLE_KEY_HASPASSWD, hasPwd);
			break;
			
		case 61:
			// On state 2, the nick from the reply is returned under DATA. If nick is missing, the
			// catch resets the state to 1.
			int bindState=1;
			String bindMsg="绑定失败";
			String nick=null;
			if(!TextUtils.isEmpty(result)){
				JsonParser jsonParser = new JsonParser();
				try{
					JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
					bindState=jsonObject.get("state").getAsInt();
					bindMsg=jsonObject.get("msg").getAsString();
					if(bindState==2){
						nick=jsonObject.get("nick").getAsString();
					}
				}
				catch(Exception e){
					Log.e(TAG, "bindSnsAccount error:"+e.getMessage());
					bindState=1;
					bindMsg="绑定失败";
				}
			}
			bundle.putInt(BUNDLE_KEY_STATE, bindState);
			bundle.putString(BUNDLE_KEY_MSG, bindMsg);
			bundle.putString(BUNDLE_KEY_DATA, nick);
			bundle.putInt(BUNDLE_KEY_PLATFORM, (Integer)taskParam.get(PAGRAM_PLATFORM));
			// The whole taskParam map is handed back so the receiver can see the request values.
			// The cast requires the map's runtime type to be Serializable, or a ClassCastException
			// is thrown outside the try.
			bundle.putSerializable(BUNDLE_KEY_ACTIONPAGRAM, (Serializable)taskParam);
			break;
			
		case 62:
			// On state 2, the message becomes a fixed text; otherwise the server's msg passes
			// through. The platform is echoed outside the try and must be an Integer.
			int unbindState=1;
			String unbindMsg="取消绑定失败";
			if(!TextUtils.isEmpty(result)){
				JsonParser jsonParser = new JsonParser();
				try{
					JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
					unbindState=jsonObject.get("state").getAsInt();
					unbindMsg=jsonObject.get("msg").getAsString();
					if(unbindState==2){
						unbindMsg="取消绑定成功";
					}
				}
				catch(Exception e){
					Log.e(TAG, "unbindSnsAccount error:"+e.getMessage());
					Log.e(TAG, "param:"+taskParam.toString());
					unbindState=1;
					unbindMsg="取消绑定失败";
				}
			}
			bundle.putInt(BUNDLE_KEY_PLATFORM, (Integer)taskParam.get(PAGRAM_PLATFORM));
			bundle.putInt(BUNDLE_KEY_STATE, unbindState);
			bundle.putString(BUNDLE_KEY_MSG, unbindMsg);
			break;
			
		case 63:
			// hasPasswd defaults to true, so an empty or failed reply reports that a password
			// exists. It is read as the negation of noPwd only on state 2. An empty reply keeps
			// state 0, and a parse failure gives state 1.
			int hasPasswdState=0;
			String hasPasswdMsg="获取账户状态失败";
			boolean hasPasswd=true;
			if(!TextUtils.isEmpty(result)){
				JsonParser jsonParser = new JsonParser();
				try{
					JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
					hasPasswdState = jsonObject.get("state").getAsInt();
					if(hasPasswdState==2){
						hasPasswd= !jsonObject.get("noPwd").getAsBoolean();
						hasPasswdMsg="获取账户状态成功";
					}
					else{
						hasPasswdMsg=jsonObject.get("msg").getAsString();
					}
				}
				catch(Exception e){
					Log.e(TAG, "hasPasswd error:"+e.getMessage());
					hasPasswdState=1;
					hasPasswdMsg="获取账户状态失败";
				}
			}
			bundle.putBoolean(BUNDLE_KEY_HASPASSWD, hasPasswd);
			bundle.putString(BUNDLE_KEY_MSG, hasPasswdMsg);
			bundle.putInt(BUNDLE_KEY_STATE,hasPasswdState);
			break;
		}
		return bundle;
	}

}

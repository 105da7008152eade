/*
 * Builds the HTTP requests for four message operations chosen by the task ID and parses their JSON
 * replies into Bundles. httpExcute switches on taskID (30, 31, 32 or 49), picks an endpoint and
 * copies the matching task parameters into the POST body. result2Bundle switches on the same ID
 * and hands the reply to one parser per operation. Each parser starts from failure defaults,
 * overwrites them from the reply, and writes a state code into the Bundle. The two list parsers
 * also add a serializable list of MessageBean. Any other task ID posts nothing and yields a null
 * result and a null Bundle.
 */
package com.lorleren.action;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorleren.bean.MessageBean;
import com.lorleren.services.HttpService;
import com.lorleren.tools.Filter;
import com.lorleren.tools.Task;
import com.lorleren.tools.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAction extends Task {
	private String TAG = "MessageAction";
	public MessageAction(int taskID, Handler handler) {
		super(taskID, handler);
	}

	// 请求需要的参数
	public static final String PAGRAM_TIME = "TIME";
	/**
	 * For task 30 this parameter must hold an Integer, because getEnterMessage unboxes it into the
	 * Bundle.
	 */
	public static final String PAGRAM_LIMIT = "LIMIT";
	public static final String PAGRAM_DUID = "duid";
	public static final String PAGRAM_FTYPE = "fType";
	public static final String PAGRAM_MESSAGECONTENT = "content";
	public static final String PAGRAM_APPID = "appid";
	public static final String PAGRAM_userID = "user_id";
	public static final String PAGRAM_ITEMPOSITION = "ITEMPOSITION";
	public static final String PAGRAM_ISCOMPANY = "ISCOMPANY";
	public static final String PAGRAM_NEWMESSAGE = "NEWMESSAGE";
	// 返回需要的参数
	public static final String BUNDLE_KEY_STATE = "STATE";
	public static final String BUNDLE_KEY_MSG = "MSG";
	public static final String BUNDLE_KEY_MESSAGELIST = "MSGLIST";
	public static final String BUNDLE_KEY_UUID = "UUID";
	public static final String BUNDLE_KEY_TIME = "TIME";
	public static final String BUNDLE_KEY_LIMIT = "LIMIT";
	public static final String BUNDLE_KEY_ITEMPOSITION = "ITEMPOSITION";
	public static final String BUNDLE_KEY_NEWMESSAGE = "NEWMESSAGE";



	@Override
	public String httpExcute() {
		String httpResult = null;
		// 请求的HTTP Map
		Map<String, String> postParam = new HashMap<String, String>();
		// Tasks 30 and 31 send time only when the TIME parameter exists. Their other fields are
		// always sent, as the text "null" when absent.
		switch (taskID) {
		case 30:
			// 获得进场消息记录
			postParam.put("limit",
					String.valueOf(taskParam.get(PAGRAM_LIMIT)));

			postParam.put("fType", String.valueOf(taskParam.get(PAGRAM_FTYPE)));
			if (taskParam.get(PAGRAM_TIME) != null)
				postParam.put("time",
						String.valueOf(taskParam.get(PAGRAM_TIME)));
			httpResult = HttpService.getInstance().doPost(
					"http://www.service.example/mobile/msg/getMyMsgList", postParam);
			break;
		case 31:
			// 获得聊天消息记录

			postParam.put("duid",
					String.valueOf(taskParam.get(PAGRAM_DUID)));
			if (taskParam.get(PAGRAM_TIME) != null)
				postParam.put("time",
						String.valueOf(taskParam.get(PAGRAM_TIME)));
			postParam.put("fType",
					String.valueOf(taskParam.get(PAGRAM_FTYPE)));
			postParam.put("limit",
					String.valueOf(taskParam.get(PAGRAM_LIMIT)));
			httpResult = HttpService.getInstance().doPost(
					"http://www.service.example/mobile/msg/getTalkMessage", postParam);
			break;
		case 32:
			// 发送消息
			String content = String.valueOf(taskParam.get(PAGRAM_MESSAGECONTENT));
			// The content goes through Filter.filterHtml before it is posted; what gets removed is
			// decided inside that filter.
			postParam.put("content", Filter.getInstance().filterHtml(content));
			postParam.put("duid",
					String.valueOf(taskParam.get(PAGRAM_DUID)));

			httpResult = HttpService.getInstance().doPost(
					"http://www.service.example/mobile/msg/sendTalkMsgByme", postParam);
			break;
			
		// Task 49 sends only duid.
		case 49:
			// 删除列表
			postParam.put("duid",
					String.valueOf(taskParam.get(PAGRAM_DUID)));
			
			httpResult = HttpService.getInstance().doPost(
					"http://www.service.example/mobile/msg/delTalkMsg", postParam);
			break;
		default:
			break;
		}
		return httpResult;
	}

	@Override
	public Bundle result2Bundle(String result) {
		Bundle temp = null;
		// There is no default case, so other task IDs return null. Case 49 is last, so its missing
		// break changes nothing.
		switch (taskID) {
		case 30: // 获得进场
			temp = getEnterMessage(result);
			break;
		case 31: // 获得私聊
			temp = getTaikMessage(result);
			break;
		case 32: // 发送私聊
			temp = sendTaikMessage(result);
			break;
		case 49: // 删除进场信息
			temp = delEnterMsg(result);
		}
		return temp;
	}

	/**
	 * 进场消息的解析
	 */
	private Bundle getEnterMessage(String result) {
		// State 0 with this message stays when the result is null or empty. A parse failure gives
		// state 1 instead.
		String msg = "无法连接服务器";
		int state = 0;
		List<MessageBean> messageList = new ArrayList<MessageBean>();
		Bundle bundle = new Bundle();
		JsonParser jsonParser;
		JsonObject jsonObject;
		JsonArray dataArray;
		if (!TextUtils.isEmpty(result)) {
			jsonParser = new JsonParser();
			try {
				jsonObject = jsonParser.parse(result).getAsJsonObject();

				// If the state field is absent, get returns null and isJsonNull throws into the
				// catch. A JSON null state skips all parsing and keeps state 0.
				if (!jsonObject.get("state").isJsonNull()) {
					state = jsonObject.get("state").getAsInt();
					msg = jsonObject.get("msg").getAsString();
					// This updates the shared TimeUtils server time on every reply that has a
					// state. LoginAction reads the same value when it builds picture URLs.
					TimeUtils.getInstance().setServerCurrentTime(
							jsonObject.get("serverCurrTime").getAsLong());
					// Only state 2 with an array in data produces items; otherwise the list is
					// returned empty.
					if (state == 2) {
						if (jsonObject.get("data").isJsonArray()) {
							dataArray = jsonObject.get("data").getAsJsonArray();
							JsonObject tempObject;
							MessageBean mb;
							Filter filter = Filter.getInstance();
							for (int i = 0; i < dataArray.size(); i++) {
								tempObject = dataArray.get(i).getAsJsonObject();
								mb = new MessageBean();
								mb.setKey("KEY_ENTER");
								mb.setsUid(tempObject.get("sUid").getAsLong());
								mb.setsNick(tempObject.get("sNick").getAsString());
								mb.setsUserPicSrc(tempObject.get("sUserPicSrc")
										.getAsString());
								mb.setdUid(tempObject.get("dUid").getAsLong());
								mb.setdNick(tempObject.get("dNick").getAsString());
								mb.setdUserPicSrc(tempObject.get("dUserPicSrc")
										.getAsString());
								mb.setCompany(tempObject.get("isCompany").getAsBoolean());
								mb.setTime(tempObject.get("time").getAsLong());
								mb.setArticleUuid(tempObject.get("uuid").getAsString());
								mb.setUnreadSize(tempObject.get("unreadSize").getAsInt());
								String content = tempObject.get("content").getAsString();
								// Only messages without an attr object have HTML images replaced
								// by the placeholder text.
								if(tempObject.get("attr")==null){
									//除去html格式的图片 并提供默认文字，须在Html.fromHtml之前
									content = filter.filterHtmlImage(content, "[图片]");
								}
								// Empty content is normalised to an empty string, so the attr
								// check below can tell that the message had no text.
								if(!TextUtils.isEmpty(content)){
									content = String.valueOf(Html.fromHtml(content));
								}else{
									content = "";
								}
								//带图片而没有文字的消息，显示为[图片]
								if(tempObject.get("attr")!=null){
										// getAsJsonObject throws if attr is not an object, which
										// fails the whole reply.
										JsonObject attrJsonObject = tempObject.get("attr").getAsJsonObject();
										if(attrJsonObject.get("i") != null){
											if(TextUtils.isEmpty(content)){
												content = "[图片]"; 
											}
										}
								}
								
								mb.setContent(content);
								messageList.add(mb);
							}
						}
					}
				}

			} catch (Exception e) {
				// Items parsed before the bad one stay in messageList, which is still returned
				// alongside state 1.
				state = 1;
				msg = "无法获取消息列表";
			}
		}
		// This sits outside the try, so a missing or non-Integer LIMIT throws here rather than
		// being reported as a state.
		bundle.putInt(BUNDLE_KEY_LIMIT,
				(Integer) taskParam.get(PAGRAM_LIMIT));
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putSerializable(BUNDLE_KEY_MESSAGELIST,
				(Serializable) messageList);

		return bundle;
	};

	/**
	 * TaikMessage的解析
	 */
	private Bundle getTaikMessage(String result) {
		int state = 1;
		// The limit is fixed at 10 rather than taken from the task parameters, and this is the
		// value the Bundle reports.
		int limit = 10;
		String msg = "获取聊天列表失败";
		List<MessageBean> messageList = new ArrayList<MessageBean>();
		
		JsonParser jsonParser;
		JsonObject jsonObject;
		JsonArray jsonArray;

		// Only null is checked here. An empty string reaches the parser, yields no object, and
		// ends in the catch with state 1.
		if (result != null) {
			try {
				jsonParser = new JsonParser();
				jsonObject = jsonParser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
				
				if (state == 2) {
					jsonArray = jsonObject.get("data").getAsJsonArray();
					// isCompany and companyCode come from the reply's top level and are copied
					// into every item.
					boolean isCompany = jsonObject.get("isCompany").getAsBoolean();
					String companyCode = null;
					if(isCompany){
						companyCode = jsonObject.get("companyCode").getAsString();
					}
					JsonObject tempObject;
					MessageBean mb;
					for (int i = 0; i < jsonArray.size(); i++) {
						tempObject = jsonArray.get(i).getAsJsonObject();
						mb = new MessageBean();
						if(isCompany){
							mb.setCompany(isCompany);
							mb.setCompanyCode(companyCode);
						}
						//默认的类型
						mb.setkLineType(-1);
						mb.setUuid(tempObject.get("uuid").getAsString());
						mb.setsUid(tempObject.get("sUid").getAsLong());
						mb.setsNick(tempObject.get("sNick").getAsString());
						mb.setsUserPicSrc(tempObject.get("sUserPicSrc").getAsString());
						mb.setdUid(tempObject.get("dUid").getAsLong());
						mb.setdNick(tempObject.get("dNick").getAsString());
						mb.setdUserPicSrc(tempObject.get("dUserPicSrc").getAsString());
						mb.setUnreadSize(tempObject.get("unreadSize").getAsInt());
						mb.setTime(tempObject.get("time").getAsLong());
						mb.setContent(tempObject.get("content").getAsString());
						// Every loaded message is given send state 1.
						mb.setSendSate(1);
						
						//兼容新的格式和旧的格式
						boolean type = true ;
						//判断是否是新的格式
						if(tempObject.get("attr")!=null){
							JsonObject attrJsonObject = tempObject.get("attr").getAsJsonObject();
							if(attrJsonObject.get("t") != null){
								type = false;
								//设置TYPE格式
								int t = attrJsonObject.get("t").getAsInt();
								mb.setType(t);
								//设置标题
								if(attrJsonObject.get("h") != null)
									mb.setTitle(attrJsonObject.get("h").getAsString());
								//图片
								if(attrJsonObject.get("i") != null){
									String url = attrJsonObject.get("i").getAsString();
									// setImageUrl is called once per ^-separated part. For
									// example, "a^b" calls it with a and then with b.
									String[] urls = url.split("\\^");
									//可以有多个URL..
									for (String imageUrl : urls) {
										mb.setImageUrl(imageUrl);
									}									
								}
								//其他的数据的链接
								if(attrJsonObject.get("l") != null){
									String l = attrJsonObject.get("l").getAsString();
									// Parts are read by position for each type: type 2 uses one
									// part, type 3 needs uid^uuid, and type 4 needs
									// name^code^kLineType. For example, "123^abc" for type 3 gives
									// uid 123 and uuid abc. Too few parts or a non-number throws
									// and fails the whole reply.
									String[] ls = l.split("\\^");
									switch (t) {
									case 2:
										mb.setArticleURL(ls[0]);
										break;
									case 3:
										mb.setArticleUid(Long.parseLong(ls[0]));
										mb.setArticleUuid(ls[1]);
										break;
									case 4:
										mb.setStockName(ls[0]);
										mb.setStockCode(ls[1]);
										mb.setkLineType(Integer.parseInt(ls[2]));
										break;
									}
								}
							}
						}
						// Old-format items have images removed from their content by Filter, with
						// an empty replacement, and are given type 1.
						if (type){
							//直接过虑图片.
							Filter.getInstance().filterMessageContentImage(mb,"");
							//设置格式
							mb.setType(1);
						}
						messageList.add(mb);
					}
				}
			} catch (Exception e) {
				msg = "获取列表失败";
				state = 1;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putInt(BUNDLE_KEY_LIMIT, limit);
		bundle.putSerializable(BUNDLE_KEY_MESSAGELIST,(Serializable) messageList);
		return bundle;
	}

	/**
	 * 发送消息的解析
	 */
	private Bundle sendTaikMessage(String result) {
		// State 0 stays when the result is null. Parse failures set state 1 and log the task
		// parameters.
		int state = 0;
		String msg = "消息发送失败";
		long time = 0;
		String uuid = null;
		if (result != null) {
			try {
				JsonParser jsonParser = new JsonParser();
				JsonObject jsonObject = jsonParser.parse(result)
						.getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
				msg = jsonObject.get("msg").getAsString();
				// time is required; uuid is optional and stays null when absent.
				time = jsonObject.get("time").getAsLong();
				if(jsonObject.get("uuid") != null)
					uuid = jsonObject.get("uuid").getAsString();
				
			} catch (Exception e) {
				state = 1;
				msg = "消息发送失败";
				Log.e(TAG, msg+".." + taskParam.toString());
			}
		}

		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		bundle.putString(BUNDLE_KEY_MSG, msg);
		bundle.putLong(BUNDLE_KEY_TIME, time);
		bundle.putString(BUNDLE_KEY_UUID, uuid);
		// The item position is echoed back so the caller can match the reply to its row. It sits
		// outside the try and must be an Integer.
		bundle.putInt(BUNDLE_KEY_ITEMPOSITION,
				(Integer) taskParam.get(PAGRAM_ITEMPOSITION));
		return bundle;
	}
	

	/**
	 * Reads only the state. For a null or empty result, or a parse error, state stays 0, the error
	 * is only logged, and no message is put into the Bundle.
	 */
	private Bundle delEnterMsg(String result) {
		int state = 0;
		if(!TextUtils.isEmpty(result)){
			JsonParser jsonParser = new JsonParser();
			try {
				JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
				state = jsonObject.get("state").getAsInt();
			} catch (Exception e) {
				Log.e(TAG, "del enter msg.error:" + e);
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_STATE, state);
		// Echoes the position as sendTaikMessage does, with the same Integer requirement.
		bundle.putInt(BUNDLE_KEY_ITEMPOSITION, (Integer) taskParam.get(PAGRAM_ITEMPOSITION));
		return bundle;
	}

}

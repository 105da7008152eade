/*
 * Runs a one-to-one chat screen with the user whose uid arrives in the intent. It first shows
 * messages cached in the local DB, then asks the server for the newest messages on every resume
 * and on each new-message broadcast, and for older history on pull-down. Both kinds of fetch go
 * through updateMessageDate. Replies and adapter clicks come back through handlerFunction, keyed
 * by the message code. Two completion flags allow only one fetch at a time. Sent messages appear
 * at once and are tracked in pendingSendItems until the send reply marks them as delivered or
 * failed.
 */
package com.lorleren.mystock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.MessageAction;
import com.lorleren.bean.MessageBean;
import com.lorleren.bean.User;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.ChatAdapter;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.EmotionRelativeLayout;
import com.lorleren.component.InputEditView;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.TextCountWatcher;
import com.lorleren.tools.Constant;
import com.lorleren.tools.TimeUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseActivity implements View.OnClickListener{

	public static String TAG = "ChatActivity";
	
	public static String  BUNDLE_KEY_OTHER_UID = "BUNDLE_KEY_OTHER_UID";
	public static String  BUNDLE_KEY_OTHER_PIC = "BUNDLE_KEY_OTHER_PIC";
	
	
	private long otherUid;
	private ListView lv_content;
	private PullToRefreshListView pv_content;
	private ChatAdapter chatAdapter;
	private InputEditView et_inputMessage;
	private InputMethodManager imm;
	private EmotionRelativeLayout emotionLayout;
	private MessageReceiver receiver; 
	private CustomProgressDialog progressDialog;
	/**
	 * Maps the adapter index a message had when it was sent to its bean. An entry is added on send
	 * and removed when the code-32 reply for that index arrives.
	 */
	private Map<Integer, MessageBean> pendingSendItems = new HashMap<Integer, MessageBean>();
	
	/**
	 * Stays true until the first newest-message reply has been handled. While it is true, that
	 * reply can also turn off pull-down history.
	 */
	private boolean isFirstEnter;
	/**
	 * This flag and the next are false while a history fetch or a newest-message fetch is running.
	 * updateMessageDate only starts a request when both are true.
	 */
	private boolean loadMoreMessageComplete;
	private boolean loadLastMessageComplete;
	
	public static String PARAM_OTHER_UID = "PARAM_OTHER_UID";
	
	public static String PARAM_OTHER_NICK = "PARAM_OTHER_NICK";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_main);
		
		Intent intent = getIntent();
		// -1 when the extra is missing. That value is still used as the chat key and as "duid".
		otherUid = intent.getLongExtra(PARAM_OTHER_UID, -1);
		String otherNick = intent.getStringExtra(PARAM_OTHER_NICK);
		//判断是否是从消息提醒进入，如果是，删除通知栏
		boolean fromNotification = intent.getBooleanExtra("FROMNOTIFICATION", false);
		if(fromNotification){
			Intent clearIntent = new Intent();
			clearIntent.setAction("BROCASTACTION_CLEARMESSAGENOTIFICATION");
			sendBroadcast(clearIntent);
		}
		
		findViewById(R.id.ll_back).setOnClickListener(this);
		//发送消息
		findViewById(R.id.ll_sendMessageBtn).setOnClickListener(this);
		
		TextView tv_friendNick = (TextView)findViewById(R.id.tv_friendNick);
		tv_friendNick.setText(otherNick);
		
		et_inputMessage = (InputEditView)findViewById(R.id.et_inputMessage);
		
		et_inputMessage.addTextChangedListener(new TextCountWatcher(handler,140));
		
		//聊天信息详情列表控件
		pv_content = (PullToRefreshListView)findViewById(R.id.pv_content);
		pv_content.setPullLoadEnabled(false);
		pv_content.setPullRefreshEnabled(true);
		lv_content = pv_content.getRefreshableView();
		lv_content.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		// Cached messages stored under a key built from the other uid, shown before any server
		// reply arrives.
		List<MessageBean> initData = application.getDataFromDB("KEY_CHAT_DETAIL_"+otherUid,MessageBean.class);
		
		chatAdapter = new ChatAdapter(this,handler,initData);
		
	
		lv_content.setAdapter(chatAdapter);
		lv_content.setDividerHeight(0);
		// Both flags start true so that the first updateMessageDate call (from onResume) is
		// allowed to send a request.
		loadMoreMessageComplete = true;
		loadLastMessageComplete = true;
		pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down asks for history (type 1). If a fetch is already running, the result
				// is ERROR and no reply will end the refresh, so the indicator is closed here.
				String opt = updateMessageDate(1);
				if(opt == ERROR){
					pv_content.onPullDownRefreshComplete();	
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
		});
		
		
		emotionLayout = (EmotionRelativeLayout) findViewById(R.id.rl_emotion);
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("BROCASTACTION_NEWCHATMESSAGE");
		receiver = new MessageReceiver();
		registerReceiver(receiver, filter);
		
		isFirstEnter = true;
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候");
		// Dismissed and cleared by the first code-31 reply, whether it succeeds or fails.
		progressDialog.show();
		MobclickAgent.onEvent(this, "Enter_Message");
	}

	
	/**
	 * 退出
	 */
	@Override
	public void exit() {
		// Returns the other uid and a picture taken from the last message. It is the sender
		// picture when sendMessageByOther is true for that item, otherwise the receiver picture.
		// No result is set when the list is empty.
		if(chatAdapter.getMessageList() != null && (!chatAdapter.isEmpty())){
			int lastIndex = chatAdapter.getMessageList().size()-1;
			MessageBean lastItem = (MessageBean)chatAdapter.getMessageList().get(lastIndex);
			Intent data = new Intent();
			data.putExtra(BUNDLE_KEY_OTHER_UID, otherUid);
			if(chatAdapter.sendMessageByOther(lastItem)){
				data.putExtra(BUNDLE_KEY_OTHER_PIC, lastItem.getsUserPicSrc());
			}else{
				data.putExtra(BUNDLE_KEY_OTHER_PIC, lastItem.getdUserPicSrc());
			}
			setResult(RESULT_OK, data);
		}
		super.exit();
	}

	
	@Override
	public void onDestroy(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		progressDialog = null;
		imm.hideSoftInputFromWindow(et_inputMessage.getWindowToken(), 0);
		// Only the "Receiver not registered" IllegalArgumentException is swallowed here. Any other
		// one is rethrown.
		try{
			unregisterReceiver(receiver);
		}catch(IllegalArgumentException e){
			if(e.getMessage().contains("Receiver not registered")){
				
			}else{
				throw e;
			}
		}
		
		// isDataRefresh becomes true only after a newest-message reply has replaced the cached
		// list. Until then nothing is written back to the DB.
		if(chatAdapter.isDataRefresh()){
			application.saveData2DB(chatAdapter.getMessageList(), Constant.MESSAGECACHE_MAXCOUNT);	
		}
		super.onDestroy();
	}
	
	
	/**
	 * click
	 */
	@Override
	public void onClick(View v) {
	     switch(v.getId()){
	            case R.id.ll_back:  //左上角返回按钮
	            	exit();
	            	break;
	            case R.id.pv_content:
	            	Log.e(TAG,"pv_content click");
	            	emotionLayout.et_sendmessage.clearFocus();
					imm.hideSoftInputFromWindow(emotionLayout.et_sendmessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					emotionLayout.hideFaceView();
	            	break;
	            //点击发送消息
	            case R.id.ll_sendMessageBtn:
	            	String inputContent = et_inputMessage.getText().toString();
	            	
	            	// The first check rejects an empty field. The second rejects text made only of
	            	// whitespace, e.g. "   ".
	            	if(TextUtils.isEmpty(inputContent)){
	            		Toast.makeText(this,"内容不能为空", Toast.LENGTH_SHORT).show();
	            		break;
	            	}
	            	if(TextUtils.isEmpty(inputContent.trim())){
	            		Toast.makeText(this,"内容不能全为空格", Toast.LENGTH_SHORT).show();
	            		break;
	            	}
	            	
	            	MobclickAgent.onEvent(this, "Send_Message");
	            	
	            	User mine = application.getLoginUser();
	            	MessageBean mb = new MessageBean();
					mb.setsUid(mine.getUid());
					mb.setsNick(mine.getNick());
					mb.setsUserPicSrc(mine.getUserPicSrc());
					mb.setContent(inputContent);
					// State 3 marks the message as waiting for the send reply. The code-32 handler
					// then sets 1 on success or 2 on failure.
					mb.setSendSate(3);
					mb.setkLineType(-1);
					mb.setTime(TimeUtils.getInstance().getServerCurrentTime());
					mb.setType(1);
					// The message is appended at the end. This index is sent as ITEMPOSITION, and
					// the reply finds the item through pendingSendItems by that index.
					int index = chatAdapter.getCount();
					chatAdapter.addMessage(index, mb);
					pendingSendItems.put(index, mb);
					chatAdapter.notifyDataSetChanged();
					lv_content.setSelection(index);

					//向服务器请求发送消息
					Map<String,Object> pagram = new HashMap<String, Object>();
					pagram.put("content", inputContent);
					pagram.put("duid", otherUid);
					pagram.put("ITEMPOSITION", index);
					MessageAction sendChatMessage = new MessageAction(32,
							handler);
					newTask(sendChatMessage,pagram);
					// The input is cleared only after the message has been queued, so inputContent
					// keeps the sent text.
					et_inputMessage.setText("");
	            	break;
	     
	     }
	}

	
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch(msg.what){			
			// Reply to a fetch from updateMessageDate. STATE 2 means success; any other state only
			// shows MSG as a toast.
			case 31:
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
				int getState = bundle.getInt("STATE");
				String getMsg = bundle.getString("MSG");
				
				if(getState != 2){
					Toast.makeText(this, getMsg, Toast.LENGTH_SHORT).show();
				}else{
					List<MessageBean> messageList = (List<MessageBean>)bundle.getSerializable("MSGLIST");
					int limit = bundle.getInt("LIMIT");
					//判断是否已经拉取完现有的消息
					if(isFirstEnter || (!loadMoreMessageComplete)){
						if(messageList.size() < limit){
							pv_content.setPullRefreshEnabled(false);
						}
					}
					if(messageList != null && (!messageList.isEmpty())){
						// Newest-message reply. The first time, the DB-cached list is dropped and
						// replaced by server data. Messages are then appended and the list scrolls
						// to the end, e.g. 5 existing plus 3 new selects index 8.
						if(!loadLastMessageComplete){
							//重置
							if(!chatAdapter.isDataRefresh()){
								chatAdapter.getMessageList().clear();
								
								//更新数据
								chatAdapter.setDataRefresh(true);
								
							}
							
							int lastIndex = chatAdapter.getMessageList().size();
							chatAdapter.addMessage(lastIndex, messageList);
							lv_content.setSelection(messageList.size()+lastIndex);
							chatAdapter.notifyDataSetChanged();
							
						}
						if(!loadMoreMessageComplete){
							// History is inserted at the top. Selecting messageList.size() keeps
							// the previously first message in view, e.g. 25 inserted means the old
							// first item is now at 25.
							chatAdapter.addMessage(0, messageList);
							chatAdapter.notifyDataSetChanged();
							lv_content.setSelection(messageList.size());		
						}
					}
				}
				// Both flags are reset after any reply, failed ones included, so the next fetch is
				// not blocked forever.
				if(!loadMoreMessageComplete){
					loadMoreMessageComplete = true;
					pv_content.onPullDownRefreshComplete();
				}
				if(!loadLastMessageComplete){
					loadLastMessageComplete = true;
					isFirstEnter = false;
				}
				
				break;
			case 32:
				int sendState = bundle.getInt("STATE");
				int sendItemPosition = bundle.getInt("ITEMPOSITION");
				// Looks up the bean by the ITEMPOSITION echoed back by the server. If the map has
				// no entry, it falls back to the adapter item at that index.
				MessageBean sendItem = pendingSendItems.remove(sendItemPosition);
				if(sendItem == null){
					sendItem = chatAdapter.getItem(sendItemPosition);
				}
				// On success the server's uuid and time replace the local time. The newest-message
				// fetch then uses this time as its TIME anchor.
				if(sendState == 2){
					long sendItemTime = bundle.getLong("TIME");
					String uuid = bundle.getString("UUID");
					sendItem.setSendSate(1);
					sendItem.setUuid(uuid);
					sendItem.setTime(sendItemTime);
				}else{
					sendItem.setSendSate(2);
				}
				chatAdapter.notifyDataSetChanged();
				break;
			// Codes 3, 4, 5 and 6 are sent by ChatAdapter through the shared handler when parts of
			// an item are tapped.
			case 3:
				String imageSrc = bundle.getString(ChatAdapter.BUNDLE_KEY_IMAGEURL);
				Intent imageReviewIntent = new Intent(ChatActivity.this,ImageUploadActivity.class);
				imageReviewIntent.putExtra(ImageUploadActivity.PARAM_KEY_IMAGE_SRC, imageSrc);
				startActivity(imageReviewIntent);
				break;
			case 5:
				int kLineType = bundle.getInt(ChatAdapter.BUNDLE_KEY_KLINE_TYPE);
				String stockCode = bundle.getString(ChatAdapter.BUNDLE_KEY_STOCK_CODE);
				String stockName = bundle.getString(ChatAdapter.BUNDLE_KEY_STOCK_NAME);
				Intent kLineIntent = new Intent(this,KLineActivity.class);
				kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYCODE, stockCode);
				kLineIntent.putExtra(KLineActivity.PAGRAM_COMPANYNAME, stockName);
				kLineIntent.putExtra(KLineActivity.PAGRAM_TYPE, kLineType);
				startActivity(kLineIntent);
				break;
			
			case 4:
				int position = bundle.getInt(ChatAdapter.BUNDLE_KEY_ITEM_POSITION);
				// The position from the bundle indexes the adapter's message list directly.
				MessageBean itemBean = (MessageBean) chatAdapter.getMessageList().get(position);
				boolean isCompany = itemBean.isCompany();
				long uid = itemBean.getsUid();
				if(isCompany){
					Intent companyIntent = new Intent(this,CompanyMainActivity.class);
					companyIntent.putExtra("STOCKCODE", itemBean.getCompanyCode());
					companyIntent.putExtra("TOCKNAME", itemBean.getStockName());
					startActivity(companyIntent);
				}else{
					Intent userIntent = new Intent(this,StockGameUserInfoActivity.class);
					userIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, uid);
					startActivity(userIntent);
				}
				break;
			case 6:
				int actionPosition = bundle.getInt(ChatAdapter.BUNDLE_KEY_ITEM_POSITION);
				MessageBean clickItem = (MessageBean) chatAdapter.getMessageList().get(actionPosition);
				// Opens a web page for type 2, an article for type 3 and a company page for type
				// 4. Any other type does nothing.
				switch(clickItem.getType()){
					case 2:
						Intent companyNewsIntent = new Intent(this,WebPageActivity.class);
						companyNewsIntent.putExtra(WebPageActivity.PAGRAM_URL, clickItem.getArticleURL());
						startActivity(companyNewsIntent);
						break;
					case 3:
						Intent topicIntent = new Intent(this,ArticleDetailActivity.class);
						topicIntent.putExtra(ArticleDetailActivity.PAGRAM_AUID, clickItem.getArticleUid());
						topicIntent.putExtra(ArticleDetailActivity.PAGRAM_GOTOCOMMENT, false);
						topicIntent.putExtra(ArticleDetailActivity.PAGRAM_ITEMPOSITION, -1);
						topicIntent.putExtra(ArticleDetailActivity.PAGRAM_UUID,clickItem.getArticleUuid());
						startActivity(topicIntent);
						break;
					case 4:
						Intent companyIntent = new Intent(this,CompanyMainActivity.class);
						companyIntent.putExtra("KLINEMARKTIME", clickItem.getTime());
						companyIntent.putExtra("STOCKCODE", clickItem.getStockCode());
						companyIntent.putExtra("TOCKNAME", clickItem.getStockName());
						companyIntent.putExtra("ITEMPOSITION", actionPosition);
						startActivity(companyIntent);
						break;
				}
				break;
			
			
		}
	}


	/**
	 * 查询消息，type = 0:拉取最新消息追加到尾部;1：拉取历史消息插入到头部
	 * @param type
	 */
	public String updateMessageDate(int type){
		String result;
		
		if(loadLastMessageComplete && loadMoreMessageComplete){
			Map<String,Object> param = new HashMap<String, Object>();
			param.put("duid", otherUid);
			switch(type){
				case 0:
					if(chatAdapter.isDataRefresh() && (!chatAdapter.isEmpty())){
						long time = 0;
						List<MessageBean> messageList = chatAdapter.getMessageList();
						for(int i = messageList.size()-1; i >= 0 ; i--){
							if(messageList.get(i).getSendSate() == 1){
								time = messageList.get(i).getTime();
								break;
							}
						}
						param.put("TIME", time); 
						param.put("fType", 0);
					}else{
						param.put("fType", 1);
					}
					loadLastMessageComplete = false;
					break;
				case 1:
					MobclickAgent.onEvent(this, "Refresh_Message");
					param.put("fType", 1);
					if(chatAdapter.getMessageList().isEmpty()){	
					}else{
						param.put("TIME",chatAdapter.getMessageList().get(0).getTime());
					}
					loadMoreMessageComplete = false;
					break;
			}
			param.put("LIMIT", 25);
			MessageAction getMessage = new MessageAction(31,
					handler);
			newTask(getMessage,param);
			result = SUCCESS;
		}else{
			//网络请求没有结束，不能刷新
			String msg = "";
			if(loadLastMessageComplete == false){
				msg = "正在获取最新消息";
			}
			if(loadMoreMessageComplete == false){
				// When both fetches are running, the history message wins because it is assigned
				// last.
				msg = "正在获取历史消息";
			}
			if(!TextUtils.isEmpty(msg)){
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			result = ERROR;
		}
		return result;
	}
	
	
	private class MessageReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast asks for the newest messages. The call is refused with a toast if
			// another fetch is still running.
			updateMessageDate(0);
		}
	}


	@Override
	public String getTag() {
		return String.valueOf(otherUid);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.e(TAG, "onResumeFunction");
		
		// Each resume, including the first one after onCreate, requests the newest messages.
		updateMessageDate(0);
		emotionLayout.hideFaceView();
	}
	
	@Override
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is handled. A tap on the edit box consumes the event only when focus
		// was not already there. A tap on the emotion button always consumes the event. A tap
		// outside the layout closes both the keyboard and the faces, and is still dispatched.
		if(ev.getAction() == MotionEvent.ACTION_DOWN){  
			//点击位置如果不是Emotion区域，则隐藏表情布局
			if(isClickEmotionLayout(ev)){
				//如果点击的是输入框应该显示键盘，并且隐藏表情框
				if(isClickEditText(ev)){
					emotionLayout.hideFaceView();
					if(!emotionLayout.et_sendmessage.hasFocus()){
						emotionLayout.et_sendmessage.setFocusable(true);
						emotionLayout.et_sendmessage.requestFocus();
						//打开键盘
						imm.showSoftInput(emotionLayout.et_sendmessage, InputMethodManager.SHOW_IMPLICIT);
						return true;
					}
				}
				//如果点击的是表情按钮，切换显示和隐藏；并且隐藏键盘
				if(isClickEmotionBtn(ev)){
					//隐藏键盘
					emotionLayout.et_sendmessage.setFocusable(true);
					emotionLayout.et_sendmessage.requestFocus();
					imm.hideSoftInputFromWindow(emotionLayout.et_sendmessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					//切换表情和隐藏表情
					emotionLayout.toggleFaceView();
					emotionLayout.iv_emotionBtn.setPressed(true);
					return true;
				}
			}else{
				imm.hideSoftInputFromWindow(emotionLayout.et_sendmessage.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				emotionLayout.hideFaceView();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	private boolean isClickEmotionLayout(MotionEvent event){
		boolean result;
		int[] leftTop = { 0, 0 };
		emotionLayout.getLocationInWindow(leftTop);
		int left = leftTop[0];
		int top = leftTop[1];
		int bottom = top + emotionLayout.getHeight();
		int right = left + emotionLayout.getWidth();
		// The bounds are strict, so a point exactly on an edge does not count. For example, left 0
		// and width 100 means x = 100 is outside.
		result = event.getX() > left && event.getX() < right
				&& event.getY() > top && event.getY() < bottom;
		return result;
	}
	
	private boolean isClickEditText(MotionEvent event){
		boolean result;
		int[] leftTop = { 0, 0 };
		emotionLayout.et_sendmessage.getLocationInWindow(leftTop);
		int left = leftTop[0];
		int top = leftTop[1];
		int bottom = top + emotionLayout.et_sendmessage.getHeight();
		int right = left + emotionLayout.et_sendmessage.getWidth();
		// Same strict hit test as isClickEmotionLayout, using the input box's location and size.
		result = event.getX() > left && event.getX() < right
				&& event.getY() > top && event.getY() < bottom;
		return result;
	}
	
	private boolean isClickEmotionBtn(MotionEvent event){
		boolean result;
		int[] leftTop = { 0, 0 };
		emotionLayout.iv_emotionBtn.getLocationInWindow(leftTop);
		int left = leftTop[0];
		int top = leftTop[1];
		int bottom = top + emotionLayout.iv_emotionBtn.getHeight();
		int right = left + emotionLayout.iv_emotionBtn.getWidth();
		// Same strict hit test, using the emotion button's location and size.
		result = event.getX() > left && event.getX() < right
				&& event.getY() > top && event.getY() < bottom;
		return result;
	}
	

	
}

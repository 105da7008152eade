/*
 * Shows the user's chat conversations in a pull-to-refresh list. The list starts from the
 * "KEY_ENTER" cache and is refreshed from the server by MessageAction task 30 on resume, on
 * pull-down or pull-up, and when a "BROCASTACTION_NEWCHATMESSAGE" broadcast arrives. updateMessage
 * starts each request, and handlerFunction receives every task result on the handler. The two
 * load-complete flags keep at most one request pending at a time. Deleting a conversation runs
 * message 5 (confirm dialog), then 70 (start task 49), then 49 (drop the row). On exit the list is
 * written back to the cache, but only after a refresh has filled it.
 */
package com.lorleren.mystock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lorleren.action.MessageAction;
import com.lorleren.bean.MessageBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomConfigureDialog;
import com.lorleren.component.CustomMenuListDialog;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.MessageListAdapter;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.tools.Constant;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListActivity extends BaseActivity implements View.OnClickListener {

	public static String TAG = "MessageListActivity";
	private PullToRefreshListView pv_content;
	private ListView lv_content;
	private MessageListAdapter adapter;
	/**
	 * True while no first-page or pull-down request is pending; updateMessage sets it false and
	 * case 30 of handlerFunction sets it back to true.
	 */
	private boolean loadLastMessageComplete;
	/**
	 * Same as loadLastMessageComplete, but for the pull-up request that fetches older messages.
	 */
	private boolean loadMoreMessageComplete;
	private CustomProgressDialog progressDialog;
	private Runnable messageRefresh;
	private long messageRefreshTime;
	private MessageReceiver receiver;
	/**
	 * Set by onPause; once true, the refresh runnable stops reposting itself.
	 */
	private boolean stopRefreshMessage;
	private CustomMenuListDialog msgMenuDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list_main);

		loadLastMessageComplete = true;
		loadMoreMessageComplete = true;
		// One minute, the delay between runs of messageRefresh.
		messageRefreshTime = 60 * 1000;
		messageRefresh = new Runnable() {
			@Override
			public void run() {
				// Redraws the rows without fetching anything, then reposts itself every
				// messageRefreshTime until stopRefreshMessage is set.
				if (!adapter.isEmpty()) {
					adapter.notifyDataSetChanged();
				}

				if (!stopRefreshMessage) {
					handler.postDelayed(this, messageRefreshTime);
				}
			}
		};
		this.msgMenuDialog = new CustomMenuListDialog(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("BROCASTACTION_NEWCHATMESSAGE");
		receiver = new MessageReceiver();
		registerReceiver(receiver, filter);

		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_contacts).setOnClickListener(this);

		pv_content = (PullToRefreshListView) this.findViewById(R.id.pv_content);
		pv_content.setPullLoadEnabled(true);
		pv_content.setPullRefreshEnabled(true);
		pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				// updateMessage returns ERROR when a request is already pending and starts
				// nothing, so the header must be closed here; otherwise case 30 closes it when the
				// result arrives.
				String result = updateMessage(0);
				if (ERROR.equals(result)) {
					pv_content.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Same for the footer; before any refresh has brought rows, updateMessage turns
				// this pull-up into a first-page load.
				String result = updateMessage(1);
				if (ERROR.equals(result)) {
					pv_content.onPullUpRefreshComplete();
				}
			}

		});

		lv_content = pv_content.getRefreshableView();
		// Cached conversations are shown at once, before the first network refresh started from
		// onResume.
		List<MessageBean> initData = (List<MessageBean>) application.getDataFromDB("KEY_ENTER", MessageBean.class);
		adapter = new MessageListAdapter(this, initData, this.handler);
		lv_content.setAdapter(adapter);
		lv_content.setDividerHeight(0);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
			case 6:
				// Message 6 is a row click. The other party is whichever of sender and receiver is
				// not the logged-in user; for example, an sUid equal to StockApplication.uid means
				// dUid and dNick are used.
				if (adapter.getMessageList() != null && adapter.getMessageList().isEmpty() == false) {
					bundle.getInt(MessageListAdapter.BUNDLE_KEY_UNREADSIZE);
					int clickMessagePosition = bundle.getInt(MessageListAdapter.BUNDLE_KEY_ITEMPOSITION);
					MessageBean clickMessageItem = (MessageBean) adapter.getMessageList().get(clickMessagePosition);

					long otherUid;
					if (clickMessageItem.getsUid() == StockApplication.uid) {
						otherUid = clickMessageItem.getdUid();
					} else {
						otherUid = clickMessageItem.getsUid();
					}

					String otherNick;

					if (clickMessageItem.getsUid() == StockApplication.uid) {
						otherNick = clickMessageItem.getdNick();
					} else {
						otherNick = clickMessageItem.getsNick();
					}

					Intent chatIntent = new Intent(this, ChatActivity.class);
					chatIntent.putExtra(ChatActivity.PARAM_OTHER_NICK, otherNick);
					chatIntent.putExtra(ChatActivity.PARAM_OTHER_UID, otherUid);
					startActivity(chatIntent);
				}
				break;

			case 30:
				// STATE 2 is success; any other state only shows MSG, and the flags below are
				// still reset so a new request can start.
				int getMessageState = bundle.getInt("STATE");
				String getMessageMsg = bundle.getString("MSG");

				// 操作失败
				if (getMessageState != 2) {
					Toast.makeText(this, getMessageMsg, Toast.LENGTH_SHORT).show();
				} else {

					List<MessageBean> messageList = (List<MessageBean>) bundle.getSerializable("MSGLIST");
					int limit = bundle.getInt("LIMIT");
					// 是否可以加载更多
					if ((loadMoreMessageComplete == false || loadLastMessageComplete == false
							&& !adapter.dataAfterRefresh)) {

						if (limit > messageList.size()) {
							pv_content.setPullLoadEnabled(false);
						} else {
							pv_content.setPullLoadEnabled(true);
						}
					}

					// 获取最新的一批消息
					if (loadLastMessageComplete == false && messageList.isEmpty() == false) {
						// 刷新data
						if (!adapter.dataAfterRefresh) {
							// Before the first refresh the list still holds cached rows, and the
							// first server page replaces them.
							adapter.getMessageList().clear();
							adapter.dataAfterRefresh = false;
						}
						adapter.addMessageList(0, messageList);
					}
					// 加载更多
					if (loadMoreMessageComplete == false && messageList.isEmpty() == false) {
						adapter.addMessageList(1, messageList);
					}
				}
				if (!adapter.getMessageList().isEmpty()) {
					adapter.notifyDataSetChanged();
				}

				if (!loadLastMessageComplete) {
					// 是否是下拉刷新
					loadLastMessageComplete = true;
					pv_content.onPullDownRefreshComplete();
					// A pull-up made before any refresh brought rows runs as this pull-down (see
					// updateMessage), so its footer is closed here as well.
					pv_content.onPullUpRefreshComplete();
				}

				if (!loadMoreMessageComplete) {
					// 是否是上拉加载
					pv_content.onPullUpRefreshComplete();
					loadMoreMessageComplete = true;
				}
				break;
			case 49:
				int delMsgState = bundle.getInt("STATE");
				String delMsg;

				// On success the row at the position sent with the request in case 70 is removed;
				// the progress dialog shown by case 70 is dismissed either way.
				if (delMsgState == 2) {
					delMsg = "删除成功";
					int delPosition = bundle.getInt("ITEMPOSITION");
					adapter.getMessageList().remove(delPosition);
					adapter.notifyDataSetChanged();
				} else {
					delMsg = "删除失败";
				}
				Toast.makeText(this, delMsg, Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
				break;
			case 70:
				msgMenuDialog.dismiss();

				// Created lazily on the first delete and reused afterwards; case 49 dismisses it.
				if (this.progressDialog == null) {
					this.progressDialog = new CustomProgressDialog(this, true);
				}

				this.progressDialog.setMessage("删除中,请稍候...");
				this.progressDialog.show();

				Map<String, Object> param = new HashMap<String, Object>();
				// The item position travels with the request and comes back in the task result as
				// "ITEMPOSITION", which case 49 uses to remove the row.
				param.put("duid", bundle.get(MessageListAdapter.BUNDLE_KEY_OTHERUID));
				param.put("ITEMPOSITION", bundle.get(MessageListAdapter.BUNDLE_KEY_ITEMPOSITION));
				MessageAction delEnterMsg = new MessageAction(
						49, handler);
				newTask(delEnterMsg, param);
				break;
			case 5:
				String msg_otherNick = bundle.getString(MessageListAdapter.BUNDLE_KEY_OTHERNICK);
				Bundle msgMenuBundle = new Bundle();
				msgMenuBundle.putString("BUNDLE_KEY_UID", msg_otherNick);
				// Nothing offered the delete: confirm it, and the positive button (70) deletes the row.
				CustomConfigureDialog delDialog = new CustomConfigureDialog(this, true, handler);
				delDialog.setMessage("确定删除该对话吗?");
				delDialog.show(bundle);
				break;
			default:
				break;
		}

	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.ll_back:
				// exit() may save the list to the cache before leaving.
				exit();
				break;
			case R.id.ll_contacts:
				Intent contactIntent = new Intent(this, ContactActivity.class);
				startActivity(contactIntent);
				break;
			default:
				break;
		}

	}

	/**
	 * 刷新页面数据
	 */
	public String updateMessage(int type) {

		// ERROR means a request is already pending and nothing was started; SUCCESS means a task
		// was started.
		String result = ERROR;

		// 当前没有异步在进行加载，才能开始进行刷新

		if (loadLastMessageComplete && loadMoreMessageComplete) {

			// Until a refresh has replaced the cached rows, every request is forced to type 0, so
			// a pull-up also fetches the first page.
			result = SUCCESS;
			// 是否是刷新操作
			type = adapter.dataAfterRefresh ? type : 0;

			// 启动异步任务加载数据
			switch (type) {
				// 顶部刷新
				case 0:
					if (loadLastMessageComplete) {

						MobclickAgent.onEvent(this, "Refresh_News");
						loadLastMessageComplete = false;

						Map<String, Object> pagram = new HashMap<String, Object>();
						// 刷新操作

						if (adapter.dataAfterRefresh) {
							// After a refresh, the request carries the time of row 0 with fType 0.
							// Before one, it carries only fType 1, and case 30 then replaces the
							// cached rows with the result.
							pagram.put("TIME", ((MessageBean) adapter.getMessageList().get(0)).getTime());
							pagram.put("fType", 0);
						} else {
							pagram.put("fType", 1);
						}
						pagram.put("LIMIT", 10);

						MessageAction getMyMessage =
								new MessageAction(30, handler);
						newTask(getMyMessage, pagram);
					}
					break;
				// 底部加载
				case 1:
					if (loadMoreMessageComplete) {

						MobclickAgent.onEvent(this, "Loard_More_News");

						loadMoreMessageComplete = false;
						// This branch runs only when dataAfterRefresh is true; the last row's time
						// with fType 1 asks for the next page of 10.
						int lastIndex = adapter.getMessageList().size() - 1;
						long messageTime = ((MessageBean) adapter.getMessageList().get(lastIndex))
								.getTime();

						Map<String, Object> pagram = new HashMap<String, Object>();
						pagram.put("TIME", messageTime);
						pagram.put("fType", 1);
						pagram.put("LIMIT", 10);

						MessageAction getMyMessage =
								new MessageAction(30, handler);
						newTask(getMyMessage, pagram);
					}
					break;
				default:
					break;
			}
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// removeCallbacks drops a pending run of the runnable, and the flag keeps a run already in
		// progress from reposting.
		stopRefreshMessage = true;
		handler.removeCallbacks(messageRefresh);
	}

	@Override
	public void exit() {

		// Only rows that came from a refresh are cached, at most
		// Constant.MESSAGEENTERCACHE_MAXCOUNT of them.
		if (adapter.dataAfterRefresh) {
			Log.d(TAG, "save message enter to db");
			application.saveData2DB(adapter.getMessageList(), Constant.MESSAGEENTERCACHE_MAXCOUNT);
		}
		super.exit();
	}


	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen asks for the latest conversations.
		updateMessage(0);
	}

	/**
	 * Registered in onCreate; a new-chat broadcast triggers a first-page refresh, which does
	 * nothing if a request is already pending.
	 */
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("BROCASTACTION_NEWCHATMESSAGE".equals(action)) {
				updateMessage(0);
			}

		}

	}
}

/*
 * Base for the app's activities. onCreate registers the activity with ActivityManager, creates a
 * BaseHandler and caches the StockApplication. onDestroy unregisters it and cancels every task
 * started through newTask. BaseHandler handles message code 64 by logging out and hands all other
 * codes to the subclass's handlerFunction. logOut broadcasts the logout, clears the user data,
 * finishes the other activities and opens LoginActivity.
 */
package com.lorleren.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lorleren.action.UserAction;
import com.lorleren.mystock.ActivityManager;
import com.lorleren.mystock.LoginActivity;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.Task;
import com.lorleren.tools.baseInterface;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends Activity implements baseInterface {
	public String SUCCESS = "SUCCESS";
	public String ERROR = "ERROR";
	public static String TAG = "BaseActivity";
	public int result;
	public Handler handler;
	public StockApplication application;
	/**
	 * Created lazily by newTask; it is null before the first task and again after onDestroy.
	 */
	private List<Task> taskList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "baseActivity onCreate");
		ActivityManager.getInstance().addActivity(this);
		handler = new BaseHandler();
		application = (StockApplication) getApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "baseActivity onDestroy");
		ActivityManager.getInstance().removeActivity(this);
		if (taskList != null && !taskList.isEmpty()) {
			Task task;
			// 依次取消并移除列表中的第一个任务,直到列表为空
			while (taskList.size() > 0) {
				task = taskList.get(0);
				if (!task.isCancelled()) {
					task.cancel(true);
				}
				// The loop ends only when the list is empty, so each pass must remove the task it
				// took from index 0.
				taskList.remove(task);
			}
		}
		taskList = null;
		super.onDestroy();
	}

	/**
	 * 启动Task异步执行数据逻辑处理
	 * 
	 * @param task
	 *            Task派生类 异步执行task
	 * @param param
	 *            Map<String,Object>类型 传递给异步任务的参数
	 */
	public void newTask(Task task, Map<String, Object> param) {
		// Lazily created here, so a newTask call after onDestroy starts a fresh list.
		if (taskList == null) {
			taskList = new ArrayList<Task>();
		}
		Log.e(TAG, "taskList is null:" + String.valueOf(taskList == null));
		// Added before execute so onDestroy can cancel the task even while it is still running.
		// param may be null, and logOut passes null.
		taskList.add(task);

		Log.e(TAG, "param is null:" + String.valueOf(param == null));
		Log.e(TAG, "task is null:" + String.valueOf(task == null));
		task.execute(param);
	}

	public void cancelTask(Task task) {
		if (!task.isCancelled()) {
			// cancel(true) lets a running task be interrupted; removing it afterwards means
			// onDestroy will not touch it again.
			task.cancel(true);
		}
		taskList.remove(task);
	}

	public void exit() {
		this.finish();
	}

	private class BaseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shared by every subclass: shows the "login info changed, please log in again" toast
			// and calls logOut.
			case 64:
				Toast.makeText(BaseActivity.this, "登录信息已改变,请重新登录",
						Toast.LENGTH_SHORT).show();
				logOut();
				break;
			default:
				handlerFunction(msg);
				break;
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back finishes the activity through exit() and returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 捕获返回键的动作
			this.exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public String getTag() {
		return TAG;
	}

	public void logOut() {
		StockApplication application = (StockApplication) getApplication();
		// Does nothing when no user is logged in, so a repeated code 64 does not open the login
		// screen twice.
		if (application.getLoginUser() != null) {
			// 广播用户已退出登录
			Intent am_intent = new Intent("BROCASTACTION_LOGOUT");
			sendBroadcast(am_intent);
			UserAction userAction = new UserAction(39, null);
			// Started through newTask, so it joins this activity's task list.
			newTask(userAction, null);
			application.clearUserData();
			application.logout();
			List<BaseActivity> list = ActivityManager.getInstance()
					.getActivityList();
			BaseActivity activity;
			// Stops at i > 0, so the entry at index 0 is left alone. For 3 entries it finishes
			// indices 2 and 1, and this activity is finished below.
			for (int i = list.size() - 1; i > 0; i--) {
				activity = list.get(i);
				activity.finish();
			}

			// The login screen is started before this activity finishes.
			Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
			startActivity(intent);
			this.finish();
		}
	}
}

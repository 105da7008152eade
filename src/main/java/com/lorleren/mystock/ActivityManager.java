package com.lorleren.mystock;

import android.content.Context;

import com.lorleren.component.BaseActivity;
import com.lorleren.tools.PushService;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a process-wide list of open activities, newest first, and shuts the app down. Activities
 * are added at the head, so getTopActivity returns the one added last. onDestroy finishes every
 * tracked activity, drops the singleton and kills the process.
 */
public class ActivityManager {

	private static ActivityManager instance;

	private List<BaseActivity> activityList = new ArrayList<BaseActivity>();

	public static ActivityManager getInstance() {
		if (instance == null) {
			instance = new ActivityManager();
		}
		return instance;
	}

	public void addActivity(BaseActivity activity) {
		activityList.add(0, activity);
	}

	public void removeActivity(BaseActivity activity) {
		activityList.remove(activity);
	}

	public void clearAllActivity() {
		// Walks from the tail, so the oldest activity finishes first, then empties the list.
		for (int i = activityList.size()-1; i>=0; i--) {
			BaseActivity activity = activityList.get(i);
			if (activity != null) {
				activity.finish();
			}
		}
		activityList.clear();
	} 

	public BaseActivity getTopActivity() {
		if (activityList.isEmpty()) {
			return null;
		}
		if (!activityList.isEmpty()) {
			return activityList.get(0);
		}
		return null;
	}

	/**
	 * Returns the live list, so changes a caller makes alter what the manager tracks.
	 */
	public List<BaseActivity> getActivityList(){
		return activityList;
	}

	public void onDestroy(Context context, boolean closePush){ 
		MobclickAgent.onKillProcess(context);
		if (closePush) {
			PushService.actionStop(context);
		} 
		clearAllActivity();
		activityList = null;
		instance = null; 
		android.os.Process.killProcess(android.os.Process.myPid()); 
	}
}

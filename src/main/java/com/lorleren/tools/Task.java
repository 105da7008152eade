/*
 * Runs one HTTP request on a worker thread and posts the converted result to a Handler under
 * taskID. Subclasses provide httpExcute and result2Bundle from TaskInterface. doInBackground
 * stores the parameter map, calls httpExcute, and checks for the login-redirect and network-error
 * results. Otherwise it builds a Bundle, and onPostExecute sends it through MessageTools unless
 * resultType was set to resultType_noResult.
 */
package com.lorleren.tools;

import android.os.Bundle;
import android.os.Handler;

import com.litesuits.android.async.AsyncTask;
import com.lorleren.component.BaseActivity;
import com.lorleren.mystock.ActivityManager;
import com.lorleren.mystock.LoginActivity;
import com.lorleren.services.HttpService;

import java.util.Map;

public abstract class Task extends AsyncTask<Map<String, Object>, Integer, Bundle> implements TaskInterface {

    /**
     * The message what-value under which onPostExecute posts the result.
     */
    public int taskID;
    public Handler handler;
    public Map<String, Object> taskParam;

    public static String SUCCESS = "SUCCESS";
    public static String ERROR = "ERROR";

    protected final int resultType_return = 0;
    protected final int resultType_noResult = 1;

    /**
     * Starts as 0, which is resultType_return. Only the redirect path below switches it to
     * resultType_noResult.
     */
    protected int resultType;


    public Task(int taskID, Handler handler) {
        this.taskID = taskID;
        this.handler = handler;

    }

    @Override
    protected Bundle doInBackground(Map<String, Object>... params) {

        Bundle resultBundle = null;
        // Only the first map is used; it is stored before httpExcute runs.
        taskParam = params[0];

        String httpResult = httpExcute();

        /**
         * handler为空，不做任何处理
         */
        if (handler != null) {
            /**
             * 判断请求结果返回类型
             * <1>是否要求重新登录
             * <2>是否是网络异常
             */
            if (HttpService.REQ_RESULT_LOGINREDICT.equals(httpResult)) {
                // When no activity is on top, the tag is null. That does not equal
                // LoginActivity.TAG, so the redirect message is still sent.
                String topicTag = getTopicActivityTag();
                /**
                 * 如果当前页面不是登录页面
                 * 登录页面要处理自身逻辑
                 */
                if (!LoginActivity.TAG.equals(topicTag)) {
                    handler.sendEmptyMessage(TaskInterface.TASK_LOGINREDICT);
                    // The screen is being closed: post nothing under taskID.
                    resultType = resultType_noResult;
                    return null;
                }
            } else if (HttpService.REQ_RESULT_NETERROR.equals(httpResult)) {
                // On a network error, resultType is left as it is, so onPostExecute also posts the
                // null result under taskID.
                handler.sendEmptyMessage(TaskInterface.TASK_NETERROR);
                return null;
            }
            // Conversion happens only when a handler exists; with no handler the request still
            // runs, but null is returned.
            resultBundle = result2Bundle(httpResult);
        }


        return resultBundle;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // Runs on the main thread after doInBackground and delivers the result, even a null one,
        // through MessageTools.
        if (resultType != resultType_noResult) {
            MessageTools.getInstance().sendMessage(handler, result, taskID);
        }
    }

    /**
     * 获取页面TAG
     */
    private String getTopicActivityTag() {
        BaseActivity topActivity = ActivityManager.getInstance().getTopActivity();
        if (topActivity == null) {
            return null;
        }
        return topActivity.getTag();
    }

}

/*
 * Shows the stock-zone article list on top of BlogActivity, which gets its task id, cache key and
 * adapter from this class, and lets the user write a new article. Refreshes, load-mores,
 * publishing and reading are reported as analytics events. Text written in PublishActivity comes
 * back through onActivityResult and is submitted as task 12, and a successful reply refreshes the
 * list.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorleren.action.PublishAction;
import com.lorleren.bean.ArticleBean;
import com.lorleren.component.BlogAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockZoneActivity extends BlogActivity<BlogAdapter> implements
		View.OnClickListener {

	public static String TAG = "StockZoneActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so it is already in place while the base
		// class's onCreate runs.
		setContentView(R.layout.stock_zone_main);
		super.onCreate(savedInstanceState);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		LinearLayout ll_write = (LinearLayout) findViewById(R.id.ll_writeBlog);
		ll_write.setOnClickListener(this);
		// Update type 0 is a refresh, and this first load shows the progress dialog.
		updateArticleDate(0, true);
		MobclickAgent.onEvent(this, "Enter_Friend_Circle");
	}

	@Override
	public String updateArticleDate(int updateType, boolean showProgressDialog) {
		String result=super.updateArticleDate(updateType, showProgressDialog);
		// Events are logged only when the base returns the SUCCESS constant itself, because this
		// comparison is by reference. Type 0 counts as a refresh and any other type as a
		// load-more.
		if (result == SUCCESS) {
			if (updateType == 0) {
				MobclickAgent.onEvent(this, "Refresh_Friend_Circle");
			} else {
				MobclickAgent.onEvent(this, "Load_More_Friend_Circle");
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_back: {
			// 返回
			v.setClickable(false);
			finish();
		}
			break;
		case R.id.ll_writeBlog: {
			MobclickAgent.onEvent(this, "Enter_Write_Article");
			intent = new Intent(this, PublishActivity.class);
			intent.putExtra("PARAM_ACTIVITY_TITLE", "发表博文");
			intent.putExtra("PARAM_MIN_COUNT", 4);
			startActivityForResult(intent, REQUEST_CODE_PUBLISH);
		}
			break;
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		// The base handler runs first for every message, and this method only adds cases 12 and
		// 120.
		super.handlerFunction(msg);
		Bundle bundle = msg.getData();
		int doActionResult;
		switch (msg.what) {
		case 12:
			// 发表博文结果
			progressDialog.dismiss();
			doActionResult = bundle.getInt("DOACTIONRESULT");
			// A result of 2 means the post was published, so the list is refreshed without a
			// dialog.
			if (doActionResult == 2) {
				MobclickAgent.onEvent(this, "Publish_Article_Success");
				updateArticleDate(0, false);
				Toast.makeText(this, "发表博文成功", Toast.LENGTH_SHORT).show();
			} else {
				MobclickAgent.onEvent(this, "Publish_Article_Fail");
				Toast.makeText(this, "发表博文失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case 120:
			// 阅读博文
			MobclickAgent.onEvent(this, "Read_Friend_Article");
			break;
		}
	}

	@Override
	public void onActivityResult(int demandCode, int resultCode, Intent data) {
		// Only a successful publish result is handled here, and the method returns before the base
		// class sees it; every other result goes to super.
		if (resultCode == RESULT_OK) {
			Map<String, Object> param;
			switch (demandCode) {
			case REQUEST_CODE_PUBLISH:
				// 显示请稍后的Dialog
				progressDialog.show();
				String msg = data
						.getStringExtra("BUNDLE_KEY_CONTENT");
				// 提交博文
				param = new HashMap<String, Object>();
				param.put("CONTENT", msg);
				PublishAction publishAction = new PublishAction(
						12,
						handler);
				newTask(publishAction, param);
				return;
			}
		}
		super.onActivityResult(demandCode, resultCode, data);
	}

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public int getArticleTaskId() {
		return 26;
	}

	@Override
	public BlogAdapter getArticleAdapter() {
		// Articles stored in the database under the save key seed the adapter, so the list starts
		// with them.
		List<ArticleBean> initData = application.getDataFromDB(
				getArticleSaveKey(), ArticleBean.class);
		return new BlogAdapter(this, handler, pv_content.getRefreshableView(),
				initData, true);
	}

	@Override
	public String getArticleSaveKey() {
		return "KEY_STOCKZONE";
	}
	
}

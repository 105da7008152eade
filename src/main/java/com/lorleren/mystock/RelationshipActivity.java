/*
 * Shows the users linked to one user, either the ones that user follows or the ones following that
 * user, as chosen by the TYPE extra. onCreate sends one UserAction task with the user id and type,
 * and case 28 of handlerFunction appends the returned users to the adapter. Row events come back
 * through the same handler: message 0 opens a profile screen for result, and message 1 sends a
 * follow or unfollow task whose reply (23 or 24) flips that row's focus flag. onActivityResult
 * copies the profile screen's focus flag and picture back onto the row it was opened from.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.UserAction;
import com.lorleren.bean.User;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.RelationAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationshipActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra keys read in onCreate; a TYPE outside the two RelationType values leaves the
	 * title empty.
	 */
	public static String PAGRAM_UID = "UID";
	public static String PAGRAM_TYPE = "TYPE";

	/**
	 * 关注的用户
	 */
	public static final int RelationType_Follow = 1;

	/**
	 * 被关注用户
	 */
	public static final int RelationType_Befollow = 2;

	/**
	 * Matched in onActivityResult to tell profile results from other results.
	 */
	private final int REQEUST_CODE_USER_INFO = 1;

	private PullToRefreshListView pv_relationList;
	private ListView lv_relationList;
	private RelationAdapter relationAdapter;
	private long uid;
	/**
	 * The logged-in user, sent as UID with follow changes, while uid is the user whose list is
	 * shown.
	 */
	private long myUid;
	private int type;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.relationship_main);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing UID extra gives -1, and a missing TYPE gives 0, which hits the default branch
		// below.
		uid = intent.getLongExtra(PAGRAM_UID, -1);
		type = intent.getIntExtra(PAGRAM_TYPE, 0);
		myUid = ((StockApplication) getApplication()).getLoginUser().getUid();

		String activityName = "";
		switch (type) {
		case RelationType_Follow:
			activityName = getResources().getString(R.string.followActivityName);
			break;
		case RelationType_Befollow:
			activityName = getResources().getString(R.string.befollowActivityName);
			break;
		default:
			break;
		}

		// 返回
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		// 标题
		TextView tv_activityName = (TextView) findViewById(R.id.tv_activityName);
		tv_activityName.setText(activityName);
		// 列表
		pv_relationList = (PullToRefreshListView) findViewById(R.id.pv_relationList);
		// Pull refresh and pull load are both off, so the single request at the end of onCreate is
		// all that fills the list.
		pv_relationList.setPullRefreshEnabled(false);
		pv_relationList.setPullLoadEnabled(false);
		lv_relationList = pv_relationList.getRefreshableView();
		// The adapter gets the activity's handler; handlerFunction treats message 0 from it as
		// opening a profile and message 1 as a follow change.
		relationAdapter = new RelationAdapter(this, handler);
		lv_relationList.setAdapter(relationAdapter);
		lv_relationList.setDividerHeight(0);

		// Shown only while a follow change is pending, not during the first load.
		progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍候...");

		Map<String, Object> pagram = new HashMap<String, Object>();
		pagram.put(UserAction.PAGRAM_UID, uid);
		pagram.put(UserAction.PAGRAM_RELATIONSHIPTYPE, type);
		// Task 28 carries the shown user's id and the relation type; its list reply is handled in
		// case 28.
		UserAction getRelationship = new UserAction(28, handler);
		newTask(getRelationship, pagram);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		// Read for every message, so for task replies that lack these keys Bundle returns 0.
		long fuid = bundle.getLong("UID");
		int itemPosition = bundle.getInt("ITEMPOSITION");
		switch (msg.what) {
		case 0:
			// 查看关注用户信息
			Intent userInfoIntent = new Intent(this, StockGameUserInfoActivity.class);
			userInfoIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, fuid);
			userInfoIntent.putExtra(StockGameUserInfoActivity.PARAM_ITEMPOSITION, itemPosition);
			// The row position travels to the profile screen so onActivityResult can update that
			// same row.
			startActivityForResult(userInfoIntent, REQEUST_CODE_USER_INFO);
			break;
		case 1:
			// 修改关注关系
			int relationType = bundle.getInt("RELATIONTYPE");
			Map<String, Object> relationParam = new HashMap<String, Object>();
			int TaskId = -1;
			// RELATIONTYPE 0 sends an unfollow (task 23) under the unfollow key; any other value
			// sends a follow (task 24) under the follow key.
			if (relationType == 0) {
				TaskId = 23;
				relationParam.put(UserAction.PAGRAM_UNFOLLOWUID, fuid);
			} else {
				TaskId = 24;
				relationParam.put(UserAction.PAGRAM_FOLLOWUID, fuid);
			}
			// The position comes back in the reply as BUNDLE_KEY_ITEMPOSITION, telling which row
			// to flip.
			relationParam.put(UserAction.PAGRAM_ITEMPOSITION, itemPosition);
			relationParam.put(UserAction.PAGRAM_UID, myUid);
			UserAction changeRelationship = new UserAction(TaskId, handler);
			newTask(changeRelationship, relationParam);
			progressDialog.show();
			break;
		case 23:
		case 24:
			int followResult = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			// State 2 is taken as success: the row's flag is inverted rather than read from the
			// reply, so a followed row (true) becomes false after an unfollow. Any other state
			// shows the reply's message, and the dialog is dismissed in both cases.
			if (followResult == 2) {
				int followItemPosition = bundle.getInt(UserAction.BUNDLE_KEY_ITEMPOSITION);
				this.relationAdapter.getItem(followItemPosition).setIsFocus(!this.relationAdapter.getItem(followItemPosition).isFocus());
				this.relationAdapter.notifyDataSetChanged();
			} else {
				String errorMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}
			progressDialog.dismiss();
			break;
		case 28:
			int getState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			String getMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			if (getState != 2) {
				Toast.makeText(this, getMsg, Toast.LENGTH_SHORT).show();
			} else {

				@SuppressWarnings("unchecked")
				List<User> relationList = (List<User>) bundle.getSerializable(UserAction.BUNDLE_KEY_RELATIONSHIPLIST);

				// Appends to the adapter's existing list instead of replacing it.
				this.relationAdapter.getRelationList().addAll(relationList);
				this.relationAdapter.notifyDataSetChanged();
			}
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQEUST_CODE_USER_INFO:
				int itemPosition = data.getIntExtra(StockGameUserInfoActivity.INTENT_KEY_ITEMPOSITION, -1);
				// -1 means no row was returned. A missing focus extra defaults to the row's
				// current value, leaving it unchanged, and the picture is replaced only when the
				// returned string is non-empty.
				if (itemPosition != -1) {
					boolean isFocus = data.getBooleanExtra(StockGameUserInfoActivity.INTENT_KEY_FOCUS, relationAdapter.getItem(itemPosition).isFocus());
					String userPic = data.getStringExtra(StockGameUserInfoActivity.INTENT_KEY_USER_PIC);
					this.relationAdapter.getItem(itemPosition).setIsFocus(isFocus);
					if (!TextUtils.isEmpty(userPic)) {
						this.relationAdapter.getItem(itemPosition).setUserPicSrc(userPic);
					}
					this.relationAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}
}

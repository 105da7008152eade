/*
 * Shows a user's profile header above that user's articles, with follow, unfollow, message and
 * relationship actions. uid comes from the intent and defaults to StockApplication.uid; it selects
 * the title, the article cache key and the profile requested. updateArticleDate sends article
 * requests under task id 27, and a refresh also asks for the user, which handlerFunction places in
 * the adapter. handlerFunction handles adapter events and task replies, then passes each message
 * on to the base class's handler, except a failed-relationship notice, which returns early.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.ArticleAction;
import com.lorleren.action.UserAction;
import com.lorleren.bean.ArticleBean;
import com.lorleren.bean.User;
import com.lorleren.component.UserInfoBlogAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoActivity extends BlogActivity<UserInfoBlogAdapter> implements View.OnClickListener {

	public static final String PAGRAM_UID="UID";
	private ViewGroup ll_head_transparent_area;
	private long uid;
	private final int REQUESTCODE_USERSETTING=1;	//请求反馈:用户信息编辑界面
	private final int REQUESTCODE_RELATIONSHIP=2;	//请求反馈:用户粉丝和关注信息显示界面
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Layout and uid are set before super.onCreate, so any base setup that calls
		// getArticleAdapter or getArticleSaveKey already sees this user's uid.
		setContentView(R.layout.user_info);
		Intent intent=getIntent();
		uid=intent.getLongExtra(PAGRAM_UID, StockApplication.uid);
		super.onCreate(savedInstanceState);
		String activityName;
		// A uid equal to StockApplication.uid marks the viewer's own profile.
		if(uid==StockApplication.uid)
			activityName=this.getResources().getString(R.string.myUserInfoTitle);
		else
			activityName=this.getResources().getString(R.string.friendUserInfoTitle);
		TextView tv_activityName=(TextView)findViewById(R.id.tv_activityName);
		tv_activityName.setText(activityName);
		findViewById(R.id.ll_back).setOnClickListener(this);
		ll_head_transparent_area=(ViewGroup)findViewById(R.id.ll_head_transparent_area);
		// The header overlay starts fully transparent; case 36 sets its alpha as the list scrolls.
		ll_head_transparent_area.setAlpha(0);
		updateArticleDate(0
				, true);
		MobclickAgent.onEvent(this, "Enter_Home_Space");
	}
	
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle=msg.getData();
		// Stays 0; it is sent with follow requests below.
		int itemPosition=0;
		switch(msg.what){
		case 27:					//获取用户编辑的article
		{
			int articleState=bundle.getInt("STATE");
			if(articleState==2){
				// Only a refresh reply carries the user, because only refresh requests send
				// FETCHUSER 1.
				if(!loadLastComplete){
					User user=(User)bundle.getSerializable("USERINFO");
					if(user==null)
						Toast.makeText(this, "无法获取到用户信息", Toast.LENGTH_SHORT).show();
					else{
						// The user gets the profile's uid set on it before the adapter shows it.
						user.setUid(uid);
						adapter.setUser(user);
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
			break;
		case 34:					//编辑用户信息
		{
			Intent intent_editUserInfo=new Intent(this,UserSettingActivity.class);
			intent_editUserInfo.putExtra(PAGRAM_UID, uid);
			startActivityForResult(intent_editUserInfo, REQUESTCODE_USERSETTING);
		}
			break;
		// 32 and 30 open the relationship list for this profile, as type 2 and type 1.
		case 32:{
			 Intent befollowIntent=new Intent(this,RelationshipActivity.class);
			 befollowIntent.putExtra(RelationshipActivity.PAGRAM_TYPE, 2);
			 befollowIntent.putExtra(RelationshipActivity.PAGRAM_UID, uid);
			 startActivityForResult(befollowIntent,REQUESTCODE_RELATIONSHIP);
		}
			break;
		case 30:{
			Intent followIntent=new Intent(this,RelationshipActivity.class);
			followIntent.putExtra(RelationshipActivity.PAGRAM_TYPE, 1);
			followIntent.putExtra(RelationshipActivity.PAGRAM_UID, uid);
			startActivityForResult(followIntent, REQUESTCODE_RELATIONSHIP);
		}
			break;
		case 33:{
			int relationType=bundle.getInt(UserInfoBlogAdapter.BUNDLE_KEY_RELATIONTYPE);
			// Relation type 3 reports a failure and returns early, skipping the base handler. Type
			// 2 means already followed, so the tap unfollows (task 23), and any other value
			// follows (task 24).
			if(relationType==3){
				Toast.makeText(this, "操作失败，请稍后再尝试", Toast.LENGTH_SHORT).show();
				return;
			}
			else{
				Map<String,Object> relationParam=new HashMap<String,Object>();
				int TaskId;
				if(relationType==2){
					TaskId=23;
					relationParam.put(UserAction.PAGRAM_UNFOLLOWUID, uid);
				}
				else {
					TaskId=24;
					relationParam.put(UserAction.PAGRAM_FOLLOWUID, uid);
				}
				User loginUser=application.getLoginUser();
				// The acting user is the logged-in one; the profile's uid is the target.
				relationParam.put(UserAction.PAGRAM_UID, loginUser.getUid());
				relationParam.put(UserAction.PAGRAM_ITEMPOSITION, itemPosition);
				UserAction changeRelationship=new UserAction(TaskId, handler);
				newTask(changeRelationship, relationParam);
				progressDialog.show();
			}
		}
			break;
		case 24:{
			progressDialog.dismiss();
			int followResult=bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			// State 2 is success; on failure the adapter makes the relationship button clickable
			// again.
			if(followResult==2){	
				int status=bundle.getInt(UserAction.BUNDLE_KEY_FOLLOWSTATUS);
				adapter.changeUserRelationshipStatus(status);
				Toast.makeText(this, "关注成功", Toast.LENGTH_SHORT).show();
			}
			else{
				adapter.setRelationShipBtnClickable();
				Toast.makeText(this, "关注失败", Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case 23:{
			progressDialog.dismiss();
			int unfollowResult=bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			if(unfollowResult==2){	
				// -1 marks the not-followed status after an unfollow.
				adapter.changeUserRelationshipStatus(-1);
			}
			else{
				adapter.setRelationShipBtnClickable();
			}
		}
			break;
		case 35:{
			long messageUid=bundle.getLong(UserInfoBlogAdapter.BUNDLE_KEY_UID);
			String messageNick=bundle.getString(UserInfoBlogAdapter.BUNDLE_KEY_NICK);
			bundle.getString(UserInfoBlogAdapter.BUNDLE_KEY_USERPIC);
			Intent messageIntent=new Intent(this,ChatActivity.class);
			messageIntent.putExtra(ChatActivity.PARAM_OTHER_UID, messageUid);
			messageIntent.putExtra(ChatActivity.PARAM_OTHER_NICK, messageNick);
			// SINGLE_TOP reuses a chat screen already at the top instead of stacking a second one.
			messageIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(messageIntent);
		}
			break;
		
		case 36:	//ListView滚动
		{
			float headTransparent=bundle.getFloat(UserInfoBlogAdapter.BUNDLE_KEY_TRANSPARENCY);
			ll_head_transparent_area.setAlpha(headTransparent);
			Log.e(TAG,"head transparent:"+headTransparent);
		}
			break;
		case 120:
			MobclickAgent.onEvent(this, "Read_Home_Article");
			break;
		}
		// Every case except the early return in 33 reaches the base handler, including the article
		// reply for 27.
		super.handlerFunction(msg);
	}

	
	@Override
	public String updateArticleDate(int type,boolean isLoading) {
		String result;
		// Requests are refused while either direction is loading.
		if(loadLastComplete&&loadMoreComplete){
			if(isLoading){
				progressDialog.show();
			}
			Map<String,Object> pagram=new HashMap<String,Object>();
			switch(type){
			// A refresh sends the newest known start time with ENDTIME 0 and also asks for the
			// user; a load-more sends the oldest end time with SARTTIME 0.
			case 0:
				MobclickAgent.onEvent(this, "Refresh_Home_Article");
				loadLastComplete=false;
				pagram.put("SARTTIME", articleStartTime);
				pagram.put("ENDTIME", 0);
				pagram.put("FETCHUSER", 1);
				pagram.put("AUID", uid);
				break;
			case 1:
				MobclickAgent.onEvent(this, "Loard_More_Home_Article");
				loadMoreComplete=false;
				pagram.put("ENDTIME", articleEndTime);
				pagram.put("SARTTIME", 0);
				pagram.put("FETCHUSER",0);
				pagram.put("AUID", uid);
				break;
			}
			pagram.put("PAGRAM_LIMIT", 10);
			// getArticleTaskId returns 27, the code that case 27 answers.
			ArticleAction getArticle=new ArticleAction(getArticleTaskId(), handler);
			newTask(getArticle, pagram);
			result=SUCCESS;
		}
		else{
			result=ERROR;
		}
		return result;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_back:
			// Disabled so that repeated taps do not call exit twice.
			v.setClickable(false);
			exit();
			break;
		}
	}
	
	@Override
	public void exit(){
		// RESULT_OK is set only when leaving one's own profile.
		if(uid==StockApplication.uid)
			setResult(RESULT_OK);
		super.exit();
	}

	@Override
	public UserInfoBlogAdapter getArticleAdapter() {
		// Cached articles for this uid fill the list before the first reply.
		List<ArticleBean> initData=application.getDataFromDB(getArticleSaveKey(), ArticleBean.class);
		return new UserInfoBlogAdapter(this, handler, lv_content
				,  initData);
	}
	
	@Override
	public int getArticleTaskId() {
		return 27;
	}

	@Override
	public String getArticleSaveKey() {
		// The uid as text keeps each user's article cache apart.
		return String.valueOf(uid);
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only the user-settings result is acted on. With no user loaded yet it is ignored;
		// otherwise the returned picture and gender replace the shown values, and gender keeps its
		// current value when the extra is absent.
		if(resultCode==RESULT_OK){
			switch(requestCode){
			case REQUESTCODE_USERSETTING:
			{
				if(adapter.getUser()==null);
				else {
					String userPic=data.getStringExtra("BUNDLE_KEY_USER_PIC");
					boolean isGender=data.getBooleanExtra("GENDER", adapter.getUser().isGender());
					adapter.setUserPic(userPic);
					adapter.getUser().setGender(isGender);
					adapter.notifyDataSetChanged();
				}
			}
				break;
			}
		}
	}
}

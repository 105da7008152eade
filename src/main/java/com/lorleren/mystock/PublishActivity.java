/*
 * Lets the user compose a short post and hands it back to the calling screen as an activity result
 * rather than sending it itself. The caller configures it through the PARAM_ intent extras:
 * prefilled tag text and where the cursor lands, a title, whether empty input is allowed, a
 * minimum length and an optional list of users to publish as. Typing feeds a TextCountWatcher,
 * which posts messages to the activity's handler so handlerFunction can update the counter, and an
 * insert-emotion button toggles an EmotionLayout bound to the same EditText. Publishing validates
 * the text, then returns it with RESULT_OK, together with the chosen user's uid when the picker is
 * shown.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.bean.User;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.EmotionLayout;
import com.lorleren.component.TextCountWatcher;

import java.io.Serializable;
import java.util.List;

/**
 * 发消息界面
 */
public class PublishActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Result extra key holding the published text; it is written into the launching intent, which
	 * is then returned to the caller.
	 */
	public final static String BUNDLE_KEY_CONTENT = "BUNDLE_KEY_CONTENT";
	/**
	 * Result extra key for the selected publisher's uid, stored as a Long and present only when
	 * the publisher picker is visible.
	 */
	public final static String BUNDLE_KEY_PUBLISH_UID = "BUNDLE_KEY_PUBLISH_UID";
	public final static String PARAM_TAG = "TAG";
	public final static String PARAM_ACTIVITY_TITLE = "PARAM_ACTIVITY_TITLE";
	//  参数，是否允许为空
	public final static String PARAM_ALLOW_EMPTY = "PARAM_ALLOW_EMPTY";
	//  参数，限制文字的最小数量，默认为零
	public final static String PARAM_MIN_COUNT = "PARAM_MIN_COUNT";
	// 是否在TAG前插入
	public final static String PARAM_INSERT_BEFORE_TAG = "PARAM_INSERT_BEFORE_TAG";
	// VP成员列表
	public final static String PARAM_VP_MEMBERS = "PARAM_VP_MEMBERS";

	private InputMethodManager imm;
	private TextView tv_textCount;
	private EditText editArea;
	private EmotionLayout ll_emotion;
	/**
	 * Created with a limit of 140 and exposes isOverMax, which makes publishing refuse the text
	 * while it is set.
	 */
	private TextCountWatcher textCountWatcher;
	private TextView tv_vpMember;
	
	private int minCount;
	private String tag;
	private String activityTitle;
	private boolean insertBeforeTag;
	/**
	 * Users the post may be published as; it stays null unless the caller passes PARAM_VP_MEMBERS,
	 * and the picker row stays hidden when it is null or empty.
	 */
	private List<User>vpMembers;
	private boolean allowEmpty;
	
	private final int REQUEST_CODE_VP_SELECTION=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_main);
		Intent intent = getIntent();
		tag = intent.getStringExtra(PARAM_TAG);
		activityTitle = intent.getStringExtra(PARAM_ACTIVITY_TITLE);
		allowEmpty = intent.getBooleanExtra(PARAM_ALLOW_EMPTY, false);
		minCount = intent.getIntExtra(PARAM_MIN_COUNT,0);
		// Defaults to true, so without this extra the cursor is placed at the start of the
		// prefilled tag.
		insertBeforeTag = intent.getBooleanExtra(PARAM_INSERT_BEFORE_TAG,true);
		Serializable sl_vpMembers = intent.getSerializableExtra(PARAM_VP_MEMBERS);
		if(sl_vpMembers != null){
			vpMembers = (List<User>)sl_vpMembers;
		}
		
		TextView tv_activityTitle = (TextView) findViewById(R.id.tv_activityName);
		tv_activityTitle.setText(activityTitle);

		tv_textCount = (TextView) findViewById(R.id.tv_textCount);
		editArea = (EditText) findViewById(R.id.editArea);
		textCountWatcher = new TextCountWatcher(handler,140);
		editArea.addTextChangedListener(textCountWatcher);
		editArea.setFocusable(true);
		int i;
		// Preselects the logged-in user if they appear in the list, otherwise the first member;
		// for example, if StockApplication.uid matches the third entry, vpIndex becomes 2.
		if(vpMembers != null && !vpMembers.isEmpty()){
			ViewGroup ll_vpMembers = (ViewGroup)findViewById(R.id.ll_vpMembers);
			ll_vpMembers.setOnClickListener(this);
			ll_vpMembers.setVisibility(View.VISIBLE);
			tv_vpMember= (TextView)findViewById(R.id.tv_vpMember);
			int vpIndex = 0;
			for(i=0;i<vpMembers.size();i++){
				if(StockApplication.uid == vpMembers.get(i).getUid()){
					vpIndex = i;
					break;
				}
			}
			tv_vpMember.setText(vpMembers.get(vpIndex).getNick());
			// The uid is boxed as a Long because publishing reads it back with a Long cast.
			tv_vpMember.setTag(R.id.itemValue,(long)vpMembers.get(vpIndex).getUid());
		}
		
		if(!TextUtils.isEmpty(tag)){
			editArea.setText(tag);
			// Shows the tag's length as measured by the watcher and puts the counter in its normal
			// colour.
			tv_textCount.setText(String.valueOf(textCountWatcher.getContentLength(tag)));
			tv_textCount.setTextColor(0xFF333333);
			if(insertBeforeTag){
				editArea.setSelection(0);					
			}else{
				editArea.setSelection(tag.length());
			}
		}
		
		findViewById(R.id.ll_publish).setOnClickListener(this);
		findViewById(R.id.ll_back).setOnClickListener(this);
		
		// 插入工具
		ViewGroup ll_insertTools = (ViewGroup)findViewById(R.id.ll_insertTools);
		int toolsCount = ll_insertTools.getChildCount();
		for(i=0;i<toolsCount;i++){
			View toolItem = ll_insertTools.getChildAt(i);
			toolItem.setOnClickListener(this);
			toolItem.setTag(R.id.itemPositionTag,i);
		}
		
		ll_emotion = (EmotionLayout)findViewById(R.id.ll_emotion);
		ll_emotion.onBind(editArea);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}
	
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle=msg.getData();
		switch (msg.what) {
		case 0:
			// 超过可输入最高字数
			tv_textCount.setText(String.valueOf(bundle.getInt(TextCountWatcher.BUNDLE_KEY_TEXTCOUNT)));
			tv_textCount.setTextColor(0xFFe53333);
			break;
		// Within the limit: show the count in the normal text colour.
		case 1:
			tv_textCount.setText(String.valueOf(bundle.getInt(TextCountWatcher.BUNDLE_KEY_TEXTCOUNT)));
			tv_textCount.setTextColor(0xFF333333);
			break;
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_insertEmotion:
			// Showing the panel first hides the soft keyboard and keeps focus on the edit field;
			// hiding the panel brings the keyboard back.
			if(ll_emotion.getVisibility() == View.GONE){
				imm.hideSoftInputFromWindow(editArea.getWindowToken(), 0);
				ll_emotion.setVisibility(View.VISIBLE);
				editArea.requestFocus();
			}else{
				ll_emotion.setVisibility(View.GONE);
				imm.showSoftInput(editArea, 0);
			}
			break;
		case R.id.ll_vpMembers:
			// Opens ListActivity with the member list; the chosen index comes back through
			// onActivityResult under REQUEST_CODE_VP_SELECTION.
			Intent vpSelectionIntent = new Intent(this,ListActivity.class);
			vpSelectionIntent.putExtra(ListActivity.PARAM_DATA, (Serializable)vpMembers);
			vpSelectionIntent.putExtra(ListActivity.PARAM_ACTIVITY_TITLE, "选择发布用户");
			startActivityForResult(vpSelectionIntent, REQUEST_CODE_VP_SELECTION);
			break;
		case R.id.ll_emotion:
			ll_emotion.setVisibility(View.GONE);
			break;
		case R.id.ll_publish:
			if(textCountWatcher.isOverMax){
				Toast.makeText(this, "输入字数超过限制", Toast.LENGTH_SHORT).show();
				return;
			}

			String str_content = editArea.getText().toString();
			
			// With allowEmpty, empty input is replaced by a fixed default text, so the empty
			// checks below never reject it.
			if(allowEmpty && TextUtils.isEmpty(str_content)){
				str_content = "转发博文";
			}
			
			if(TextUtils.isEmpty(str_content)){
	        	Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
	    		v.setClickable(true);
	    		return ;
			}
			
			// Rejects whitespace-only text; for example, three spaces pass the previous check but
			// trim to empty.
			if(TextUtils.isEmpty(str_content.trim())){
	        	Toast.makeText(this, "内容不能全部为空格", Toast.LENGTH_SHORT).show();
	    		v.setClickable(true);
	    		return ;
			}
			
			// 进行字数限制
			if(!allowEmpty && str_content.length() < minCount){
	        	Toast.makeText(this, "内容不能少于" + minCount + "个字", Toast.LENGTH_SHORT).show();
	    		return ;
			}
			
			// Disabled before finishing so a second tap cannot return a result twice.
			v.setClickable(false);
			// The original launching intent is reused as the result, so the caller's own extras
			// travel back alongside the content.
			Intent publishIntent = getIntent();
			publishIntent.putExtra(BUNDLE_KEY_CONTENT, str_content);
			if(tv_vpMember != null && tv_vpMember.getVisibility() == View.VISIBLE){
				publishIntent.putExtra(BUNDLE_KEY_PUBLISH_UID, (Long)tv_vpMember.getTag(R.id.itemValue));
			}
			setResult(RESULT_OK,publishIntent);
			finish();
			break;
		}
	}
	
	/**
	 * The first back closes the emotion panel if it is open; only when the panel is already closed
	 * does it hide the keyboard and finish with RESULT_CANCELED.
	 */
	public void exit(){
		if(ll_emotion.getVisibility() == View.VISIBLE){
			ll_emotion.setVisibility(View.GONE);
		}else{
			imm.hideSoftInputFromWindow(editArea.getWindowToken(), 0);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case REQUEST_CODE_VP_SELECTION:
					// -1 is the default when ListActivity returns no index, and in that case the
					// current selection is left unchanged.
					int vpIndex = data.getIntExtra(ListActivity.INTENT_KEY_SELECTION_INDEX, -1);
					if(vpIndex != -1){
						tv_vpMember.setText(vpMembers.get(vpIndex).getNick());
						tv_vpMember.setTag(R.id.itemValue,(long)vpMembers.get(vpIndex).getUid());
					}
					break;
			}
		}
	}
}

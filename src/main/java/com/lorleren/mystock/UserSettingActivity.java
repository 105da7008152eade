/*
 * Shows and edits a user's profile. onCreate shows a progress dialog and starts a UserAction task
 * for the id in the UID extra; its reply (message 19) fills UserSettingAdapter. Row taps come back
 * from the adapter as handler messages 1 and 2 and open image upload, the gender menu, the
 * location dialog or the description editor. Their results arrive as messages 10 and 22 or through
 * onActivityResult, and each one edits the adapter's User in place. Edits reach the server only on
 * leaving: exit compares that User with the application's logged-in user and, if anything differs,
 * starts an update task (message 21).
 */
package com.lorleren.mystock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.UserAction;
import com.lorleren.bean.User;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomLocationDialog;
import com.lorleren.component.CustomMenuListDialog;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.UserSettingAdapter;
import com.lorleren.tools.MessageTools;

import java.util.HashMap;
import java.util.Map;

public class UserSettingActivity extends BaseActivity implements View.OnClickListener{
	public static final String PAGRAM_UID = "UID";
	public static final String BUNDLE_KEY_USER_PIC = "BUNDLE_KEY_USER_PIC";
	public static final String BUNDLE_KEY_GENDER = "GENDER";
	public ListView lv_setting;
	private UserSettingAdapter adapter;
	/**
	 * Request code for the description editor; onActivityResult tells it apart from
	 * REQUEST_CODE_UPLOAD (1), so the two values must stay distinct.
	 */
	private final int REQUESTCODE_DESCEDIT = 4;
	/**
	 * 获取或更新用户信息是否完成
	 */
	private boolean loadUserInfoComplete;
	/**
	 * Shown while a load or update task runs; exit does nothing while it is showing, so every task
	 * reply (cases 19 and 21) must dismiss it.
	 */
	private CustomProgressDialog progressDialog;
	/**
	 * Id of the profile being shown, -1 when the extra is absent; compared with
	 * StockApplication.uid and the login user's uid to decide whether edits belong to the
	 * logged-in user.
	 */
	private long uid;
	private CustomLocationDialog areaMenu;
	private CustomMenuListDialog genderMenu;
	/**
	 * Message code GenderAdapter posts when a row is tapped; it must differ from 1, 2, 19, 21 and
	 * 22, which handlerFunction also handles.
	 */
	private final int SELECTED_GENDER = 10;
	public final int REQUEST_CODE_UPLOAD = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_setting);
		uid = getIntent().getLongExtra(PAGRAM_UID, -1l);
		lv_setting = (ListView)findViewById(R.id.lv_setting);
		// The adapter gets the activity handler so its rows can post messages 1 and 2 back to
		// handlerFunction.
		adapter = new UserSettingAdapter(this, handler);
		lv_setting.setAdapter(adapter);
		LinearLayout ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		/**获取用户的信息*/
		loadUserInfoComplete = true;
		// Built before updateUserInfo runs, because the case-19 reply dismisses it.
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("请稍候...");
		progressDialog.show();
		updateUserInfo();
	}
	/**
	 * 更新用户信息，成功后会发出message.what==19
	 */
	private void updateUserInfo(){
		// A task starts only when loadUserInfoComplete is true; the reply comes back through the
		// handler as message 19.
		if(loadUserInfoComplete){
			Map<String,Object> param = new HashMap<String, Object>();
			param.put(UserAction.PAGRAM_UID, uid);
			UserAction getUserInfo = new UserAction(19, handler);
			newTask(getUserInfo, param);
		}
	}
	@Override
	public void handlerFunction(Message message) {
		Bundle bundle = message.getData();
		switch (message.what) {
		case 1:{
			/**跳转到图片上传页*/
			String imageSrc = adapter.getUser().getUserPicSrc();
			Intent imageReviewIntent = new Intent(this,ImageUploadActivity.class);
			imageReviewIntent.putExtra(ImageUploadActivity.PARAM_KEY_IMAGE_SRC, imageSrc);
			startActivity(imageReviewIntent);
		}
			break;
		case 2:{
			// Row index from the adapter: 0 picture, 1 nickname (not editable here), 2 gender, 3
			// location, 4 description.
			int itemPosition = bundle.getInt("BUNDLE_KEY_ITEM_POSITION");
			User user = adapter.getUser();
			switch (itemPosition) {
			case 0:{
				Intent reviewImage = new Intent(this,ImageReviewActivity.class);
				// The result comes back in onActivityResult as REQUEST_CODE_UPLOAD, which reloads
				// the whole profile from the server rather than reading data from the result.
				startActivityForResult(reviewImage,REQUEST_CODE_UPLOAD);
			}
				break;
			case 1:
				Toast.makeText(this, "暂不支持修改昵称", Toast.LENGTH_SHORT).show();
				break;
			case 2:{
				// Each dialog is created once on first use and then reused; onDestroy dismisses
				// both of them.
				if(genderMenu==null){
					genderMenu = new CustomMenuListDialog(this);
					genderMenu.getMenuList().setAdapter(new GenderAdapter(this, handler));
				}
				genderMenu.show();
			}
				break;
			case 3:{
				if(areaMenu==null){
					areaMenu = new CustomLocationDialog(this, handler);
				}
				User locationUser = adapter.getUser();
				// Preselects the user's current province, city and area every time the dialog
				// opens.
				areaMenu.setDefaultArea(locationUser.getProv(), locationUser.getCity(), locationUser.getArea());
				areaMenu.show();
			}
				break;
			case 4:{
				/**更新用户个人简介*/
				Intent descEdit = new Intent(this,TextEditActivity.class);
				descEdit.putExtra(TextEditActivity.PAGRAM_CONTENT, user.getDesc());
				startActivityForResult(descEdit,REQUESTCODE_DESCEDIT);
			}
				break;
			default:
				break;
			}
		}
			break;
		case SELECTED_GENDER:{
			// Message 10 only comes from GenderAdapter, which exists only after case 2 has created
			// genderMenu.
			genderMenu.dismiss();
			boolean gender = bundle.getBoolean(BUNDLE_KEY_GENDER);
			// Changes only the local User; the server update happens in exit.
			adapter.getUser().setGender(gender);
			adapter.notifyDataSetChanged();
		}
			break;
		case 19:{
			int state = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			String msg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
			// State 2 means success, both for this load reply and for the update reply in case 21.
			if(state==2){
				User user = (User)bundle.getSerializable(UserAction.BUNDLE_KEY_USER);
				// The application's cached user is replaced only when the viewed profile belongs
				// to the logged-in user.
				if(StockApplication.uid==uid){
					application.updateUserInfo(user);
				}
				adapter.setUser(user);
				adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
			loadUserInfoComplete = true;
			progressDialog.dismiss();
		}
			break;
		case 21:{
			// Dismissed first because exit returns without doing anything while the dialog is
			// showing.
			progressDialog.dismiss();
			int updateState = bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			if(updateState==2){
				application.updateUserInfo(adapter.getUser());
				
				exit();
			}else{
				String updateMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, updateMsg, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case 22:{
			// A null result means no selection was made; otherwise index 0 is the province, 1 the
			// city and 2 the area.
			String[] location = areaMenu.selectedLocation();
			if(location!=null){
				User locationUser = adapter.getUser();
				locationUser.setProv(location[0]);
				locationUser.setCity(location[1]);
				locationUser.setArea(location[2]);
				adapter.notifyDataSetChanged();
			}
		}
			break;
		default:
			break;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if(areaMenu!=null){
			areaMenu.dismiss();
			areaMenu = null;
		}
		if(genderMenu!=null){
			genderMenu.dismiss();
			genderMenu = null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so the user keeps the values it had before.
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case REQUESTCODE_DESCEDIT:
				String desc = data.getStringExtra(TextEditActivity.INTENT_KEY_CONTENT);
				adapter.getUser().setDesc(desc);
				adapter.notifyDataSetChanged();
				break;
			case REQUEST_CODE_UPLOAD:
				updateUserInfo();
				break;
			default:
				break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		default:
			break;
		}
	}
	@Override
	public void exit() {
		// Back presses are ignored while a task runs, which also stops a second update from
		// starting.
		if(!progressDialog.isShowing()){
			boolean change = false;
			User me = application.getLoginUser();
			User user = adapter.getUser();
			// Edits are compared only when a user has been loaded and it is the logged-in user's
			// own profile.
			if(user!=null&&uid==me.getUid()){
				if(user.isGender()!=me.isGender()){
					change = true;
				}
				// TextUtils.equals treats two nulls as equal, so an unset field that stays unset
				// does not count as a change.
				if(!TextUtils.equals(user.getProv(),me.getProv())||
						!TextUtils.equals(user.getCity(),me.getCity())||
						!TextUtils.equals(user.getArea(),me.getArea())){
					change = true;
				}
				if(!TextUtils.equals(user.getDesc(), me.getDesc())){
					change = true;
				}
				if(change){
					// Every editable field is sent, not just the changed ones.
					Map<String,Object> param = new HashMap<String, Object>();
					param.put(UserAction.PAGRAM_GENDER, user.isGender());
					param.put(UserAction.PAGRAM_PROV, user.getProv());
					param.put(UserAction.PAGRAM_CITY, user.getCity());
					param.put(UserAction.PAGRAM_AREA, user.getArea());
					param.put(UserAction.PAGRAM_DESC, user.getDesc());
					UserAction updateUserInfo = new UserAction(21, handler);
					newTask(updateUserInfo, param);
					progressDialog.show();
					// Returns without finishing: case 21 calls exit again after a successful
					// update, and a failed update shows a toast and keeps the screen open.
					return;
				}
			}
			// The result extras carry the picture source and gender back to the caller, and are
			// set even for another user's profile.
			if(adapter.getUser()!=null){
				Intent resultIntent = new Intent();
				resultIntent.putExtra(BUNDLE_KEY_USER_PIC, adapter.getUser().getUserPicSrc());
				resultIntent.putExtra(BUNDLE_KEY_GENDER, adapter.getUser().isGender());
				setResult(RESULT_OK, resultIntent);
			}
			super.exit();
		}
	}
	/**
	 * Two-row list for the gender dialog: false shows 男 and true shows 女. Tapping a row posts
	 * SELECTED_GENDER with that boolean to the activity's handler.
	 */
	private class GenderAdapter extends BaseAdapter implements View.OnClickListener{

		private LayoutInflater mInflater;
		private Handler handler;
		private boolean[] gender;
		public GenderAdapter(Context context,Handler handler) {
			this.handler = handler;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gender = new boolean[]{false,true};
		}
		@Override
		public int getCount() {
			return gender.length;
		}

		@Override
		public Object getItem(int position) {
			return gender[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if(convertView==null){
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.user_setting_gender_menu_item, null);
				vh.tv_gender = (TextView)convertView.findViewById(R.id.tv_genderItemText);
				vh.tv_gap = (TextView)convertView.findViewById(R.id.tv_gap);
				// The listener is attached once per inflated view; because recycled views can show
				// another row, the row index is stored as a tag on each bind.
				vh.tv_gender.setOnClickListener(this);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			if(!gender[position]){
				vh.tv_gender.setText("男");
			}else{
				vh.tv_gender.setText("女");
			}
			vh.tv_gender.setTag(R.id.itemPositionTag, position);
			// The gap view is hidden under the last row only.
			if(position==gender.length-1){
				vh.tv_gap.setVisibility(View.GONE);
			}else{
				vh.tv_gap.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		@Override
		public void onClick(View v) {
			// Reads the row index that getView stored, so a tap always maps to the row currently
			// shown.
			int position = (Integer)v.getTag(R.id.itemPositionTag);
			Bundle bundle = new Bundle();
			bundle.putBoolean(BUNDLE_KEY_GENDER, gender[position]);
			MessageTools.getInstance().sendMessage(handler, bundle, SELECTED_GENDER);
		}
		private class ViewHolder{
			public TextView tv_gender,tv_gap;
		}
	}
}

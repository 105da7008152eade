/*
 * Shows the logged-in user's relationship list as an alphabetical contact list, with a letter side
 * bar for jumping to a section. onCreate wires the views, shows a progress dialog and starts a
 * UserAction task with code 28. handlerFunction receives the list and tags each user with the
 * upper-cased first letter of the nickname, or '#'. It then sorts by that tag, derives the side
 * bar letters and fills the adapter. The side bar listener reads the same adapter data, so these
 * tags decide both the jump positions and the section letters. Tapping a row arrives as message 1
 * and opens that user's info page.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.UserAction;
import com.lorleren.bean.User;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.ContactAdapter;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.SpellingListSideBar;
import com.lorleren.tools.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactActivity extends BaseActivity implements View.OnClickListener{
	
	private SpellingListSideBar spellingListSideBar ;
	
	private TextView tv_spellingTip ;
	
	private ListView lv_content ;
	
	private ContactAdapter adapter ;
	
	private CustomProgressDialog progressDialog ;
	
	private SpellingComparator spellingComparator ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_main) ;
		
		LinearLayout ll_back = ((LinearLayout)findViewById(R.id.ll_back)) ;
		ll_back.setOnClickListener(this) ;
		
		LinearLayout ll_search = (LinearLayout)findViewById(R.id.ll_searchUser) ;
		ll_search.setOnClickListener(this) ;
		
		tv_spellingTip = (TextView)findViewById(R.id.tv_spellingTip) ;
		
		spellingListSideBar = (SpellingListSideBar)findViewById(R.id.ll_spellingSideBar) ;
		spellingListSideBar.setTextView(tv_spellingTip);
		// Scans the adapter data in order for the first row whose tag equals the touched letter.
		// Because the data is sorted by tag, that row starts the section. If no row has the
		// letter, the list does not move.
		spellingListSideBar.setOnTouchingLetterChangedListener(new SpellingListSideBar.OnTouchingLetterChangedListener() {
			
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int i = -1;
				for (int index = 0; index < adapter.getData().size(); index++) {
					User item = (User) adapter.getData().get(index) ;
					if (item.getFirstCharacterSpelling().equals(s)) {
						i = index;
						break;
					}
				}
				if (i != -1) {
					lv_content.setSelection(i); // 选择到首次出现的位置
				}
				
			}
		});
		
		lv_content = (ListView)findViewById(R.id.ll_content) ;
		// The adapter posts row taps to this activity's handler, where they arrive as message 1
		// carrying the user id.
		adapter =  new ContactAdapter(this, handler) ;
		adapter.setDisplayFirstCharacter(true) ;
		lv_content.setAdapter(adapter) ;
		lv_content.setDividerHeight(0) ;
		
		progressDialog = new CustomProgressDialog(this, true) ;
		progressDialog.setMessage("请稍候..") ;
		progressDialog.show() ;
		
		StockApplication application = (StockApplication)getApplication() ;
		long loginUId = application.getLoginUser().getUid() ;
		Map<String,Object> param = new HashMap<String, Object>() ;
		param.put(UserAction.PAGRAM_UID, loginUId) ;
		// Relationship type 1 is requested, and the reply comes back under the same code 28 that
		// handlerFunction matches.
		param.put(UserAction.PAGRAM_RELATIONSHIPTYPE, 1) ;
		UserAction followAction = new UserAction(28, handler) ;
		newTask(followAction, param) ;
		
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData() ;
		switch(msg.what){
		case 1 :
			long userId = bundle.getLong(ContactAdapter.BUNDLE_KEY_UID) ;
			Intent intent = new Intent(this, StockGameUserInfoActivity.class) ;
			intent.putExtra(StockGameUserInfoActivity.PARAM_UID, userId) ;
			startActivity(intent) ;
			break ;
		case 28 :
			progressDialog.dismiss() ;
			int getState = bundle.getInt(UserAction.BUNDLE_KEY_STATE) ;
			String getMsg = bundle.getString(UserAction.BUNDLE_KEY_MSG) ;
			// Only state 2 counts as success; otherwise the server message is shown and the
			// current list is left as it was.
			if(getState != 2){
				Toast.makeText(this, getMsg, Toast.LENGTH_SHORT).show() ;
				break ;
			}
			List<User> userList = (List<User>)bundle.getSerializable(UserAction.BUNDLE_KEY_RELATIONSHIPLIST) ;
			
			StringUtil stringUtil = StringUtil.getInstance() ;
			for (User item : userList) {
				String firstCharacterSpelling = stringUtil.getFirstCharacterLetter(item.getNick()).toUpperCase() ;
				// 若首字母不是A-Z，则归类为#
				if (firstCharacterSpelling.matches("[A-Z]")) {
					item.setFirstCharacterSpelling(firstCharacterSpelling);
				} else {
					item.setFirstCharacterSpelling("#");
				}
			}
			
			if(spellingComparator == null){
				spellingComparator = new SpellingComparator() ;
			}
			// Collections.sort is stable, so users sharing a letter keep the order the server
			// returned.
			Collections.sort(userList, spellingComparator) ;
			
			List<String> characterArray = new ArrayList<String>() ;
			// Since the list is now sorted, a change from the previous tag marks a new section;
			// tags [#, #, A, C, C] yield [#, A, C].
			String preCharacter = null ;
			for(User item : userList){
				if(!item.getFirstCharacterSpelling().equals(preCharacter)){
					characterArray.add(item.getFirstCharacterSpelling()) ;
					preCharacter = item.getFirstCharacterSpelling() ;
				}
			}
			spellingListSideBar.setCharacterArray(characterArray);
			
			adapter.getData().clear();
			adapter.setData(0, userList);
			adapter.notifyDataSetChanged() ;
			
			break ;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_back :
			exit() ;
			break ;
		case R.id.ll_searchUser :
			Intent SearchFromNetIntent = new Intent(this, SearchFromNetActivity.class) ;
			startActivity(SearchFromNetIntent) ;
			break ;
		default :
			break ;
		}
	}
	
	/**
	 * Orders '#' before every letter and compares letters with String.compareTo, and two '#' tags
	 * compare equal. For example, tags C, #, A sort to #, A, C.
	 */
	private class SpellingComparator implements Comparator<User>{
		@Override
		public int compare(User lhs, User rhs) {
			if(lhs.getFirstCharacterSpelling().equals("#")){
				// #排在最前
				return rhs.getFirstCharacterSpelling().equals("#") ? 0 : -1 ;
			}else if(rhs.getFirstCharacterSpelling().equals("#")){
				return 1 ;
			}else{
				return lhs.getFirstCharacterSpelling().compareTo(rhs.getFirstCharacterSpelling()) ;
			}
		}
	}

}

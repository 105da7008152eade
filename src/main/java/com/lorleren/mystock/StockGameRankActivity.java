/*
 * Shows a paged ranking of stock-game users by daily, weekly or monthly return in a
 * pull-to-refresh list. updateRank sends StockGameAction task 77, and handlerFunction receives its
 * reply as message 77, then replaces or appends adapter rows. Two completion flags allow only one
 * rank load at a time. Follow and unfollow taps from the adapter arrive as messages 1 and 2, go
 * out as UserAction tasks 24 and 23, and their replies flip the row's state. Message 3 opens
 * StockGameUserInfoActivity, and its result writes follow state, count and picture back into the
 * same row by position.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.StockGameAction;
import com.lorleren.action.UserAction;
import com.lorleren.bean.StockGameRankBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.StockGameRankAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockGameRankActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Passed to both updateRank and adapter.setData: LOAD_LAST_FLAG reloads from page 1 and
	 * replaces the rows, while LOAD_MORE_FLAG fetches the next page and appends it.
	 */
	public static final int	LOAD_LAST_FLAG		= 1;
	public static final int	LOAD_MORE_FLAG		= 2;
	private final int		REQUEST_CODE_USERINFO	= 1;
	/**
	 * Used both as the requested page size and as the divisor that turns the current row count
	 * into the next page number.
	 */
	private final int		PAGE_SIZE			= 10;
	
	private TextView tv_stockGameRankType;
	private PullToRefreshListView pv_rank;
	private ListView lv_rank;
	private StockGameRankAdapter adapter;
	private CustomProgressDialog progressDialog;
	
	/**
	 * Both true means no rank request is in flight; updateRank clears one of them when it sends,
	 * and message 77 sets it back.
	 */
	private boolean loadLastDataComplete,loadMoreDataComplete;
	/**
	 * Ranges over 1 to 3; it is sent as PARAM_TYPE and read as rankTypeArray[rankType-1].
	 */
	private int rankType;//日收益率、周收益率、月收益率
	private String[] rankTypeArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stock_game_rank_main);
		rankType=1;
		loadLastDataComplete=true;loadMoreDataComplete=true;
		
		LinearLayout ll_back=(LinearLayout) this.findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		rankTypeArray=new String[]{"日收益率","周收益率","月收益率"};
		this.findViewById(R.id.ll_stockGameRankType).setOnClickListener(this);
		tv_stockGameRankType=(TextView)findViewById(R.id.tv_stockGameRankType);
		
		pv_rank=(PullToRefreshListView)this.findViewById(R.id.pv_stock_game_rank);
		// Pull-up loading stays off until a reply with rows reports hasNext.
		pv_rank.setPullLoadEnabled(false);
		pv_rank.setPullRefreshEnabled(true);
		pv_rank.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// ERROR means another load is still pending and no reply will come for this pull,
				// so the header is closed here.
				String result=updateRank(LOAD_LAST_FLAG,false);
				if(ERROR.equals(result)){
					pv_rank.onPullDownRefreshComplete();
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String result=updateRank(LOAD_MORE_FLAG,false);
				if(ERROR.equals(result)){
					pv_rank.onPullUpRefreshComplete();
				}
			}
		});
		lv_rank=pv_rank.getRefreshableView();
		lv_rank.setDividerHeight(0);
		// The handler lets row actions post messages 1 to 3 back to handlerFunction.
		adapter=new StockGameRankAdapter(this, handler);
		lv_rank.setAdapter(adapter);
		progressDialog=new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍候..");
		
		updateRank(LOAD_LAST_FLAG,true);
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle=msg.getData();
		switch (msg.what) {
		case 1://关注指定位置的用户
		case 2://取消关注指定位置的用户
			long subscribeUid=bundle.getLong(StockGameRankAdapter.BUNDLE_KEY_UID);
			
			progressDialog.show();
			Map<String , Object> subscribeParam = new HashMap<String, Object>();
			subscribeParam.put(UserAction.PAGRAM_UID, StockApplication.uid);
			int taskId;
			if(msg.what==1){
				taskId=24;
				subscribeParam.put(UserAction.PAGRAM_FOLLOWUID, subscribeUid);
			}
			else{
				taskId=23;
				subscribeParam.put(UserAction.PAGRAM_UNFOLLOWUID, subscribeUid);
			}
			// The row position travels with the task so the 23/24 reply can find the row to
			// update.
			subscribeParam.put(UserAction.PAGRAM_ITEMPOSITION, bundle.getInt(StockGameRankAdapter.BUNDLE_KEY_ITEMPOSITION));
			UserAction subscribeAction = new UserAction(taskId, handler);
			newTask(subscribeAction, subscribeParam);
			break;
		case 3://查看用户详情
			long itemUid=bundle.getLong(StockGameRankAdapter.BUNDLE_KEY_UID, 0);
			int itemColor=bundle.getInt(StockGameRankAdapter.BUNDLE_KEY_ITEMCOLOR);
			int itemPosition=bundle.getInt(StockGameRankAdapter.BUNDLE_KEY_ITEMPOSITION);
			Intent userInfoIntent=new Intent(this,StockGameUserInfoActivity.class);
			userInfoIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, itemUid);
			userInfoIntent.putExtra(StockGameUserInfoActivity.PARAM_ITEMPOSITION, itemPosition);
			userInfoIntent.putExtra(StockGameUserInfoActivity.PARAM_BACKGROUND_RES, itemColor);
			startActivityForResult(userInfoIntent, REQUEST_CODE_USERINFO);
			break;
		case 23://取消关注
		case 24://关注
			progressDialog.dismiss();
			int subscribeState=bundle.getInt(UserAction.BUNDLE_KEY_STATE);
			// State 2 counts as success. The row's flag is flipped and its count moved by one; for
			// example, an unfollowed row with count 5 becomes followed with 6.
			if(subscribeState==2){
				int subscribePosition=bundle.getInt(UserAction.BUNDLE_KEY_ITEMPOSITION);
				StockGameRankBean subscribeItem=(StockGameRankBean)adapter.getData().get(subscribePosition);
				boolean subscribe=!subscribeItem.isSubscribe();
				if (subscribe) {
					subscribeItem.setSubscribeCount(subscribeItem.getSubscribeCount() + 1);
				} else {
					subscribeItem.setSubscribeCount(subscribeItem.getSubscribeCount() - 1);
				}
				subscribeItem.setSubscribe(subscribe);
				adapter.notifyDataSetChanged();
			}
			else{
				String subscribeMsg=bundle.getString(UserAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, subscribeMsg, Toast.LENGTH_SHORT).show();
			}
			break;
		case 77://排行榜更新
			progressDialog.dismiss();
			int updateState=bundle.getInt(StockGameAction.BUNDLE_KEY_STATE);
			if(updateState==2){
				int paramType=bundle.getInt(StockGameAction.BUNDLE_KEY_TYPE);
				// Replies for a type other than the current one are dropped, as after switching
				// types. The completion flags below are still reset.
				if(paramType==rankType){
				@SuppressWarnings("unchecked")
				List<StockGameRankBean> data=(List<StockGameRankBean>)bundle.getSerializable(StockGameAction.BUNDLE_KEY_DATA);
				boolean hasNext=bundle.getBoolean(StockGameAction.BUNDLE_KEY_HASNEXT);
				// A refresh replaces the rows only when the page is non-empty; an empty reply
				// keeps the old rows.
				if(!data.isEmpty() && !loadLastDataComplete){
					if(!hasNext){
						pv_rank.setPullLoadEnabled(false);
					}
					else{
						pv_rank.setPullLoadEnabled(true);
					}
					adapter.getData().clear();
					adapter.setData(LOAD_LAST_FLAG,data);
					adapter.notifyDataSetChanged();
				}
				// Load-more appends the page; a reply without hasNext turns pull-up off for good
				// until a later refresh re-enables it.
				if(!loadMoreDataComplete){
					if (!hasNext) {
						pv_rank.setPullLoadEnabled(false);
					}
					if (!data.isEmpty()) {
						adapter.setData(LOAD_MORE_FLAG,data);
						adapter.notifyDataSetChanged();
					}
				}
				}
			}
			else{
				String updateMsg=bundle.getString(StockGameAction.BUNDLE_KEY_MSG);
				Toast.makeText(this, updateMsg, Toast.LENGTH_SHORT).show();
			}
			// Reset on success and failure alike, so the next pull or type switch can send a
			// request.
			if(!loadLastDataComplete){
				pv_rank.onPullDownRefreshComplete();
				loadLastDataComplete=true;
			}
			if(!loadMoreDataComplete){
				pv_rank.onPullUpRefreshComplete();
				loadMoreDataComplete=true;
			}
			break;
		default:
			break;
		}
	}
	
	private String updateRank(int flag,boolean progressEnable){
		// Returns SUCCESS only when a request was actually sent; callers use ERROR to close their
		// pull indicator.
		if (loadLastDataComplete && loadMoreDataComplete) {
			if(progressEnable){
				progressDialog.show();
			}
			Map<String , Object> param=new HashMap<String, Object>();
			switch (flag) {
			case LOAD_LAST_FLAG:
				loadLastDataComplete=false;
				param.put(StockGameAction.PARAM_PAGENO, 1);
				break;
			case LOAD_MORE_FLAG:
				loadMoreDataComplete=false;
				// The next page number comes from the rows already shown; for example, 20 rows
				// gives 20 / 10 + 1 = 3.
				param.put(StockGameAction.PARAM_PAGENO, adapter.getData().size() / PAGE_SIZE + 1);
				break;
			default:
				break;
			}
			param.put(StockGameAction.PARAM_TYPE, rankType);
			param.put(StockGameAction.PARAM_PAGESIZE, PAGE_SIZE);

			// Task id 77 is the message code handled in handlerFunction.
			StockGameAction updateAction=new StockGameAction(77, handler);
			newTask(updateAction, param);
			return SUCCESS;
		}else{
			return ERROR;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			exit();
			break;
		case R.id.ll_stockGameRankType:
			// Cycles through 1, 2, 3, then back to 1.
			rankType++;
			rankType=rankType>3?1:rankType;
			tv_stockGameRankType.setText(rankTypeArray[rankType-1]);
			lv_rank.setSelection(0);
			// Old rows are cleared before the reload so rows of the previous type are not shown.
			adapter.getData().clear();
			adapter.notifyDataSetChanged();
			updateRank(LOAD_LAST_FLAG,true);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_USERINFO:
				// -1 marks a result without a row position; nothing is updated then.
				int userPosition=data.getIntExtra(StockGameUserInfoActivity.INTENT_KEY_ITEMPOSITION, -1);
				if(userPosition!=-1){
					boolean userFocus=data.getBooleanExtra(StockGameUserInfoActivity.INTENT_KEY_FOCUS, false);
					StockGameRankBean userItem=(StockGameRankBean)adapter.getData().get(userPosition);
					userItem.setSubscribe(userFocus);
					// The count becomes -1 when the result carries no count extra.
					long userFocusCount=data.getLongExtra(StockGameUserInfoActivity.INTENT_KEY_FOCUSCOUNT, -1);
					userItem.setSubscribeCount(userFocusCount);
					String userPic=data.getStringExtra(StockGameUserInfoActivity.INTENT_KEY_USER_PIC);
					// The picture is replaced only when the result supplies a non-empty one.
					if(!TextUtils.isEmpty(userPic))
						userItem.setFaceUrl(userPic);
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog so it is not left showing after the activity is destroyed.
		if(progressDialog!=null) progressDialog.dismiss();
		progressDialog=null;
	}
}

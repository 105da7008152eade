/*
 * Shows a tabbed list of topics that pages through a remote source ten rows at a time. Pull-down
 * fetches newer rows and pull-up fetches older ones. updateTopicList builds each request and
 * starts a TopicAction under task id 54, and handlerFunction receives the reply on case 54, merges
 * the rows into the adapter and clears the in-flight flags. startTag and endTag hold the newest
 * and oldest cursors returned, and refreshData records whether the current tab has had its first
 * page. A tab change resets both and the list, and the first tab's rows are also cached to fill
 * the list before any reply arrives.
 */
package com.lorleren.mystock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.TopicAction;
import com.lorleren.bean.TopicBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.TopicListAdapter;
import com.lorleren.tools.Constant;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicListActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout ll_headerSelection;
	private int headerSelectedTextColor;
	private int headerUnselectedTextColor;
	private PullToRefreshListView pv_content;
	private ListView lv_content;
	private TopicListAdapter topicListAdapter;
	
	/**
	 * Index of the selected header tab; the request sends it plus one as the region type.
	 */
	private int mCurSel;
	/**
	 * Cursors from the latest replies: startTag bounds the newer rows asked for by pull-down,
	 * endTag the older rows asked for by pull-up.
	 */
	private long startTag,endTag;
	/**
	 * The two complete flags are false while a newer-rows or older-rows request is in flight;
	 * refreshData stays false until the current tab's first non-empty page arrives.
	 */
	private boolean loadLastTopicComplete,loadMoreTopicComplete,refreshData;
	private TopicAction topicListTask;
	private CustomProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_list_main);
		startTag=0;
		endTag=0;
		mCurSel=0;
		loadLastTopicComplete=true;
		loadMoreTopicComplete=true;
		refreshData=false;
		Resources res=getResources();
		headerSelectedTextColor=res.getColor(R.color.topicList_header_selected);
		headerUnselectedTextColor=res.getColor(R.color.topicList_header_unSelected);
		progressDialog=new CustomProgressDialog(this,true);
		progressDialog.setMessage("请稍候..");
		ll_headerSelection=(LinearLayout)findViewById(R.id.ll_headerSelection);
		// Each header child is tagged with its index, which headerSelectionListener reads back as
		// the tab number.
		for(int i=0;i<ll_headerSelection.getChildCount();i++){
			View v=ll_headerSelection.getChildAt(i);
			v.setTag(R.id.itemClickType, i);
			v.setOnClickListener(new headerSelectionListener());
		}
		LinearLayout ll_back=(LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		pv_content=(PullToRefreshListView)findViewById(R.id.pv_topic);
		pv_content.setPullLoadEnabled(true);
		pv_content.setPullRefreshEnabled(true);
		pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String result=updateTopicList(mCurSel,0,false);
				// When a request is already in flight nothing is sent, so the spinner is stopped
				// here; otherwise handlerFunction stops it when the reply comes.
				if(ERROR.equals(result)){
					pv_content.onPullDownRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String result=updateTopicList(mCurSel,1,false);
				if(ERROR.equals(result)){
					pv_content.onPullUpRefreshComplete();
				}
			}
		});
		lv_content=pv_content.getRefreshableView();
		// Filled from the cache the first tab saves, so old rows show before the onResume request
		// returns.
		List<TopicBean> initData=application.getDataFromDB("CACHE_KEY_TOPIC_LAST", TopicBean.class);
		topicListAdapter=new TopicListAdapter(this, initData, handler);
		lv_content.setAdapter(topicListAdapter);
		lv_content.setDividerHeight(0);
		MobclickAgent.onEvent(this, "Topics_List_Enter");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Passing true forces a request even while one is in flight, and shows the progress
		// dialog.
		updateTopicList(mCurSel,0,true);
	}
	
	/**
	 * 更新话题列表
	 * @param region :要取出讨论作的区域类型
	 * @param type :要取出的类型，0为加载时间较近的数据，1为加载时间较远的数据
	 * @param changeHeader: 选择栏的选择是否变化
	 * @return SUCCESS,if begin load data;ERROR,if nothing to do;
	 */
	private String updateTopicList(int region,int type,boolean changeHeader){
		String result;
		// Pulls are refused while either direction is loading; a header change or resume skips
		// this check.
		if(!changeHeader&&!(loadLastTopicComplete&&loadMoreTopicComplete)){
			result=ERROR;
		}
		else{
			if(changeHeader){
				progressDialog.show();
			}
			// Before the tab's first page, any pull becomes a first-page load and both flags are
			// cleared, so the reply takes the first-load path and ends both spinners. Example: a
			// pull-up on a fresh tab sends type 0 with no cursor.
			if(!refreshData){
				type=0;
				loadMoreTopicComplete=false;
			}
			Map<String, Object> param=new HashMap<String,Object>();
			param.put(TopicAction.PARAM_TYPE, region+1);
			switch(type){
			case 0:
				loadLastTopicComplete=false;
				// A first load sends no cursor or direction; later refreshes ask for rows newer
				// than startTag.
				if(refreshData){
					param.put(TopicAction.PARAM_SORTBY, startTag);
					param.put(TopicAction.PARAM_FTYPE, type);
				}
				break;
			case 1:
				loadMoreTopicComplete=false;
				param.put(TopicAction.PARAM_SORTBY, endTag);
				param.put(TopicAction.PARAM_FTYPE, type);
				break;
			}
			param.put(TopicAction.PARAM_LIMIT, 10);
			// the first tab's rows are saved; they carry the key onCreate reads the cache by
			if(region==0) param.put(TopicAction.PARAM_CACHE_KEY, "CACHE_KEY_TOPIC_LAST");
			// A header change or onResume replaces a pending request, so its reply is never taken
			// for the new tab's data.
			if(changeHeader&&topicListTask!=null) topicListTask.cancel(false);
			// Id 54 is the message code handlerFunction matches for the reply.
			topicListTask=new TopicAction(54, handler);
			newTask(topicListTask, param);
			result=SUCCESS;
		}
		return result;
	}
	
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle=msg.getData();
		switch(msg.what){
		case 54:
			progressDialog.dismiss();
			// State 2 is the success case; any other state shows the message carried in the reply.
			if(bundle.getInt("BUNDLE_KEY_STATE")==2){
				List<TopicBean> topicList=(List<TopicBean>)(bundle.getSerializable(TopicAction.BUNDLE_KEY_DATA));
				boolean hasNext=bundle.getBoolean(TopicAction.BUNDLE_KEY_HASNEXT);
				// An empty page changes nothing; on a first load refreshData stays false, so the
				// next pull retries the first page.
				if(!topicList.isEmpty()){
					// The newer-rows flag is checked first, so on a first load, with both flags
					// false, only this branch runs.
					if(!loadLastTopicComplete){
						if(!refreshData){		//首次加载
							topicListAdapter.getData().clear();
							refreshData=true;
							endTag=bundle.getLong(TopicAction.BUNDLE_KEY_ENDTAG);
							if(!hasNext)		//当前话题分类下所有内容一页已经显示完毕
								pv_content.setPullLoadEnabled(false);
						}
						startTag=bundle.getLong(TopicAction.BUNDLE_KEY_STARTTAG);
						// Mode 0 takes the newer rows; mode 1 below takes the older ones.
						topicListAdapter.setData(0,topicList);
						topicListAdapter.notifyDataSetChanged();
						// Only the first tab's rows are cached, up to TOPICLISTCACHE_MAXCOUNT.
						if(mCurSel==0)
							application.saveData2DB(topicListAdapter.getData(), Constant.TOPICLISTCACHE_MAXCOUNT);
					}
					else if(!loadMoreTopicComplete){
						if(!hasNext){		
							pv_content.setPullLoadEnabled(false);
						}
						topicListAdapter.setData(1, topicList);
						topicListAdapter.notifyDataSetChanged();
						endTag=bundle.getLong(TopicAction.BUNDLE_KEY_ENDTAG);
					}
				}
			}
			else{
				String topicMsg=bundle.getString("BUNDLE_KEY_MSG");
				Toast.makeText(this, topicMsg, Toast.LENGTH_SHORT).show();
			}
			// Flags are reset on success and failure alike, so a failed request does not block
			// later pulls.
			if(!loadLastTopicComplete) {
				loadLastTopicComplete=true;
				pv_content.onPullDownRefreshComplete();
			}
			if(!loadMoreTopicComplete) {
				loadMoreTopicComplete=true;
				pv_content.onPullUpRefreshComplete();
			}
			break;
		case 71:{
			// 71 opens the article of the tapped row and 72 the topic detail; both look the row up
			// by the position the adapter sends.
			int articleIndex=bundle.getInt(TopicListAdapter.BUNDLE_KEY_ITEMPOSITION);
			TopicBean topicArticle=topicListAdapter.getData().get(articleIndex);
			Intent articleIntent=new Intent(this,ArticleDetailActivity.class);
			articleIntent.putExtra(ArticleDetailActivity.PAGRAM_AUID, topicArticle.getUid());
			articleIntent.putExtra(ArticleDetailActivity.PAGRAM_UUID, topicArticle.getUuid());
			articleIntent.putExtra(ArticleDetailActivity.PAGRAM_PUBLISHTAG, topicArticle.getName());
			startActivity(articleIntent);
		}
			break;
		case 72:{
			int topicIndex=bundle.getInt(TopicListAdapter.BUNDLE_KEY_ITEMPOSITION);
			TopicBean topicBean=topicListAdapter.getData().get(topicIndex);
			Intent topicDetailIntent=new Intent(this,TopicDetailActivity.class);
			topicDetailIntent.putExtra(TopicDetailActivity.PARAM_TOPICNAME, topicBean.getName());
			startActivity(topicDetailIntent);
		}
	}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ll_back:
			exit();
			break;
		}
	}
	
	@Override
	public void exit(){
		finish();
	}
	@SuppressLint("NewApi")
	private class headerSelectionListener implements View.OnClickListener{
        @Override
		public void onClick(View v) {
			// Tapping the tab that is already selected does nothing.
			int selectedIndex=(Integer)v.getTag(R.id.itemClickType);
			if(selectedIndex!=mCurSel){
				// Only the first and last tabs get a selected background, each with its outer
				// border.
				if(selectedIndex==0) v.setBackgroundResource(R.drawable.topic_list_header_selected_left_border);
				else if (selectedIndex==ll_headerSelection.getChildCount()-1) v.setBackgroundResource(R.drawable.topic_list_header_selected_right_border);
				View pre_v=ll_headerSelection.getChildAt(mCurSel);
				pre_v.setBackgroundResource(R.color.transparent);
				ViewGroup preVg=(ViewGroup)pre_v;
				((TextView)preVg.getChildAt(0)).setTextColor(headerUnselectedTextColor);
				ViewGroup vg=(ViewGroup)v;
				((TextView)vg.getChildAt(0)).setTextColor(headerSelectedTextColor);
				// mCurSel changes before the request, so that request and later pulls use the new
				// tab.
				mCurSel=selectedIndex;
				//reset 'refreshData','topicListAdapter',state
				refreshData=false;
				topicListAdapter.getData().clear();
				topicListAdapter.notifyDataSetChanged();
				// Pull-up is re-enabled because the previous tab may have turned it off when it
				// ran out of pages.
				pv_content.setPullLoadEnabled(true);
				pv_content.setPullRefreshEnabled(true);
				// changeHeader true bypasses the in-flight check and cancels the previous tab's
				// request.
				updateTopicList(mCurSel,0,true);
			}
		}
	}
}

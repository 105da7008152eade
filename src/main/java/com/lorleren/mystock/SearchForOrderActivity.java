/*
 * Picks a stock to buy through a live search. Each text change reaches handlerFunction as message
 * 4, which toggles the clear button and sends a StockAction 73 search for up to 10 results. Each
 * reply 73 with state 2 replaces the list. Tapping a row (message 1) opens StockGameBuyActivity
 * with its code and name and closes this screen.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorleren.action.StockAction;
import com.lorleren.bean.SearchBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.SearchInputWatcher;
import com.lorleren.component.SearchStockAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchForOrderActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_searchInput;

	private SearchInputWatcher inputWatcher;

	private LinearLayout ll_clear;

	private SearchStockAdapter searchAdapter;
	private InputMethodManager imm;
	private ListView lv_searchContent;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		setContentView(R.layout.search_main);
		super.onCreate(savedInstanceState);

		// 返回
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);

		// 清空关键字
		ll_clear = (LinearLayout) findViewById(R.id.ll_clear);
		ll_clear.setOnClickListener(this);
		ll_clear.setVisibility(View.GONE);

		inputWatcher = new SearchInputWatcher(handler);
		// 搜索关键字输入框
		et_searchInput = (EditText) findViewById(R.id.et_searchInput);
		et_searchInput.addTextChangedListener(inputWatcher);
		et_searchInput.setFocusable(true);

		// 搜索结果列表
		searchAdapter = new SearchStockAdapter(this, handler, false);
		lv_searchContent = (ListView) findViewById(R.id.lv_searchContent);
		lv_searchContent.setAdapter(searchAdapter);
		lv_searchContent.setDivider(new ColorDrawable(0xdbdbdb));
		lv_searchContent.setDividerHeight(0);

		imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	}

	private void updateSearchData(String key) {
		if (!TextUtils.isEmpty(key)) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("PAGRAM_SEARCHKEY", key);
			// At most 10 results per search.
			param.put("PAGRAM_LIMIT", 10);
			StockAction searchAction = new StockAction(73, handler);
			newTask(searchAction, param);
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 1:
			// 进入买入页面
			String buyCode = bundle.getString("BUNDLE_KEY_CODE");
			String buyName = bundle.getString("BUNDLE_KEY_NAME");
			Intent buyIntent = new Intent(this, StockGameBuyActivity.class);
			buyIntent.putExtra(StockGameBuyActivity.PARAM_STOCKCODE, buyCode);
			buyIntent.putExtra(StockGameBuyActivity.PARAM_STOCKNAME, buyName);
			startActivity(buyIntent);
			// exit runs after the buy screen is started, so going back from it skips this search
			// screen.
			exit();
			break;
		case 4:
			// 搜索内容有更新
			String keyWork = bundle.getString("KEYWORK");
			// 更新搜索结果
			if ("".equals(keyWork)) {
				ll_clear.setVisibility(View.GONE);
			} else {
				ll_clear.setVisibility(View.VISIBLE);
			}
			updateSearchData(keyWork);
			break;
		case 73:
			int searchSate = bundle.getInt("OPTMYSTOCKSTATE");
			// State 2 is taken as success; any other state shows the reply's message and leaves
			// the current list as it is.
			if (searchSate != 2) {
				String searchErrorMsg = bundle.getString("OPTMYSTOCKMSG");
				Toast.makeText(this, searchErrorMsg, Toast.LENGTH_SHORT).show();
			} else {
				@SuppressWarnings("unchecked")
				List<SearchBean> data = (List<SearchBean>) bundle.getSerializable("DATA");
				// The old rows are cleared and the new list set in their place, whatever key the
				// reply was for.
				searchAdapter.getData().clear();
				searchAdapter.setData(data);
				searchAdapter.notifyDataSetChanged();
			}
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
		case R.id.ll_clear:
			// setText("") notifies the watcher added in onCreate, so message 4 then runs with an
			// empty key.
			et_searchInput.setText("");
			et_searchInput.requestFocus();
			ll_clear.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	@Override
	public void exit() {
		// The keyboard is hidden before the base exit runs.
		imm.hideSoftInputFromWindow(et_searchInput.getWindowToken(), 0);
		super.exit();
	}
}

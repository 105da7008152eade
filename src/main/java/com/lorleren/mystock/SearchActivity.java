/*
 * Runs a live stock search: each text change reaches handlerFunction as message 4, which toggles
 * the clear button and sends a StockAction 84 search for up to 30 results. Reply 84 is used only
 * while its key still equals the input box, and each result whose code is already in the
 * application's stock list gets setIms(true). Tapping a row (message 1) opens the company screen
 * for result; an add request (message 3) sends task 2, and reply 2 adds the stock to the
 * application's list, using addingStocks to find the row between request and reply.
 * onActivityResult writes the company screen's FAVORITE flag back to the row.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorleren.action.StockAction;
import com.lorleren.bean.SearchBean;
import com.lorleren.bean.StockBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.SearchInputWatcher;
import com.lorleren.component.SearchStockAdapter;
import com.lorleren.tools.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_searchInput;

	private SearchInputWatcher inputWatcher;

	private LinearLayout ll_clear;

	private SearchStockAdapter searchAdapter;
	private InputMethodManager imm;
	private ListView lv_searchContent;
	private CustomProgressDialog customProgressDialog;
	private ImageView iv_loading;
	// The rows whose add requests are in flight, by the POSITION sent with each.
	private Map<Integer, SearchBean> addingStocks = new HashMap<Integer, SearchBean>();

	/**
	 * Request code for the company screen, checked in onActivityResult.
	 */
	public int ADDSTOCK_REQUESTCODE = 1;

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

		// The watcher posts to the activity's handler; its updates are handled as message 4.
		inputWatcher = new SearchInputWatcher(handler);
		// 搜索关键字输入框
		et_searchInput = (EditText) findViewById(R.id.et_searchInput);
		et_searchInput.addTextChangedListener(inputWatcher);
		et_searchInput.setFocusable(true);

		// 搜索结果列表
		searchAdapter = new SearchStockAdapter(this, handler, true);
		lv_searchContent = (ListView) findViewById(R.id.lv_searchContent);
		lv_searchContent.setAdapter(searchAdapter);
		lv_searchContent.setDivider(new ColorDrawable(0xdbdbdb));
		lv_searchContent.setDividerHeight(0);

		imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		customProgressDialog = new CustomProgressDialog(this, true);
		customProgressDialog.setMessage("请稍候..");

		iv_loading = (ImageView) findViewById(R.id.iv_loading);
	}

	private void updateSearchData(String key) {
		// An empty or null key sends nothing; clearing the results for an empty key is done in
		// case 4.
		if (!TextUtils.isEmpty(key)) {
			// The loading image replaces the list until a reply 84 whose key matches the input box
			// shows it again.
			iv_loading.setVisibility(View.VISIBLE);
			lv_searchContent.setVisibility(View.GONE);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("PAGRAM_SEARCHKEY", key);
			param.put("PAGRAM_LIMIT", 30);
			StockAction searchAction = new StockAction(84, handler);
			newTask(searchAction, param);
		}
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 1:
			// The keyboard is hidden before leaving for the company screen.
			imm.hideSoftInputFromWindow(et_searchInput.getWindowToken(), 0);
			// 查看股票信息
			String selectedCode = bundle.getString("BUNDLE_KEY_CODE");
			String selectedName = bundle.getString("BUNDLE_KEY_NAME");
			int selectedIndex = bundle.getInt("BUNDLE_KEY_ITEMPOSITION");
			Intent searchIntent = new Intent(this, CompanyMainActivity.class);
			searchIntent.putExtra("STOCKCODE", selectedCode);
			searchIntent.putExtra("TOCKNAME", selectedName);
			searchIntent.putExtra("ITEMPOSITION", selectedIndex);
			// ITEMPOSITION lets onActivityResult find the row to update when the company screen
			// returns.
			startActivityForResult(searchIntent, ADDSTOCK_REQUESTCODE);
			break;
		case 3:
			// 添加自选股
			imm.hideSoftInputFromWindow(et_searchInput.getWindowToken(), 0);
			String addCode = bundle.getString("BUNDLE_KEY_CODE");
			int stockPosition = bundle.getInt("BUNDLE_KEY_ITEMPOSITION");
			// Keyed by position; a second add for the same position before its reply replaces the
			// earlier entry.
			addingStocks.put(stockPosition, (SearchBean) searchAdapter.getData().get(stockPosition));
			// 显示进度条
			customProgressDialog.show();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("COMPANYCODE", addCode);
			// POSITION goes with the request; the success reply (message 2) uses the row kept for it
			// in addingStocks.
			param.put("POSITION", stockPosition);
			StockAction addStockAction = new StockAction(2, handler);
			newTask(addStockAction, param);
			break;
		case 2:
			// 添加自选股结果
			customProgressDialog.dismiss();
			int addState = bundle.getInt("OPTMYSTOCKSTATE");
			if (addState != 2) {
				String addMsg = bundle.getString("OPTMYSTOCKMSG");
				Toast.makeText(this, addMsg, Toast.LENGTH_SHORT).show();
			} else {
				// 添加成功
				int position = bundle.getInt("POSITION");
				// The row kept when the request was sent is used, since the list may have been
				// replaced since then.
				SearchBean selectedStock = addingStocks.remove(position);
				// The new entry takes the row's code and name and the server's current time, and
				// goes to the front of the application's list.
				StockBean addStock = new StockBean();
				addStock.setCode(selectedStock.getCode());
				addStock.setName(selectedStock.getName());
				addStock.setTime(TimeUtils.getInstance().getServerCurrentTime());
				application.getMyStock().add(0, addStock);
				selectedStock.setIms(true);
				// Every row with the same code is marked, since the list now shown may be a newer
				// search that holds this stock at another position.
				for (Object item : searchAdapter.getData()) {
					if (((SearchBean) item).getCode().equals(selectedStock.getCode())) {
						((SearchBean) item).setIms(true);
					}
				}
				searchAdapter.notifyDataSetChanged();
			}
			break;
		case 4:
			// 搜索内容有更新
			String keyWork = bundle.getString("KEYWORK");
			// 更新搜索结果
			if (TextUtils.isEmpty(keyWork)) {
				ll_clear.setVisibility(View.GONE);
				iv_loading.setVisibility(View.GONE);
				lv_searchContent.setVisibility(View.VISIBLE);
				// An empty key clears the list and hides the loading image here, because
				// updateSearchData does nothing for it.
				searchAdapter.getData().clear();
				searchAdapter.notifyDataSetChanged();
			} else {
				ll_clear.setVisibility(View.VISIBLE);
			}
			updateSearchData(keyWork);
			break;
		case 84:
			String taskSearchKey = bundle.getString("BUNDLE_KEY_SEARCH_KEY");
			String localSearchKey = String.valueOf(et_searchInput.getText());
			// 只处理与当前输入一致的搜索结果
			if (taskSearchKey.equals(localSearchKey)) {
				iv_loading.setVisibility(View.GONE);
				lv_searchContent.setVisibility(View.VISIBLE);
				int searchSate = bundle.getInt("OPTMYSTOCKSTATE");
				if (searchSate != 2) {
					String searchErrorMsg = bundle.getString("OPTMYSTOCKMSG");
					Toast.makeText(this, searchErrorMsg, Toast.LENGTH_SHORT).show();
				} else {
					@SuppressWarnings("unchecked")
					List<SearchBean> data = (List<SearchBean>) bundle.getSerializable("DATA");
					// 验证是否添加自选
					List<StockBean> myStock = application.getMyStock();
					// Each result is checked against the application's stock list, stopping at the
					// first matching code; both lists must be non-empty for any marking.
					if (!data.isEmpty() && !myStock.isEmpty()) {

						for (SearchBean searchItem : data) {
							for (StockBean stockItem : myStock) {
								if (searchItem.getCode().equals(stockItem.getCode())) {
									searchItem.setIms(true);
									break;
								}
							}
						}

					}
					// The old rows are cleared and the new list set in their place.
					searchAdapter.getData().clear();
					searchAdapter.setData(data);
					searchAdapter.notifyDataSetChanged();
				}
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
			// setText("") notifies the watcher added in onCreate, so the empty-key path of message
			// 4 follows.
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
		// The keyboard is hidden and the dialog dismissed and nulled before the base exit runs.
		imm.hideSoftInputFromWindow(et_searchInput.getWindowToken(), 0);
		if (customProgressDialog != null) {
			customProgressDialog.dismiss();
			customProgressDialog = null;
		}
		super.exit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ADDSTOCK_REQUESTCODE && resultCode == Activity.RESULT_OK) {
			// A missing position is logged and ignored; a missing FAVORITE extra counts as false.
			int itemPosition = data.getIntExtra("ITEMPOSITION", -1);
			boolean favorite = data.getBooleanExtra("FAVORITE", false);
			if (itemPosition == -1) {
				Log.e("SearchActivity", "error position:" + itemPosition);
			} else {
				((SearchBean) searchAdapter.getData().get(itemPosition)).setIms(favorite);
				searchAdapter.notifyDataSetChanged();
			}
		}
	}
}

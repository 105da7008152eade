/*
 * Lets the user reorder their stock list by dragging and delete selected stocks. Deleting goes
 * from a click to a confirm dialog, then message 70, then StockAction 17 with the selected codes,
 * then message 17, which removes the stocks locally and clears the selection. Any reorder sets
 * isSort. On exit, isSort causes the whole ordered list to be sent as StockAction 45, whose result
 * (45) closes the screen; with no reorder, exit just finishes.
 */
package com.lorleren.mystock;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.lorleren.action.StockAction;
import com.lorleren.bean.StockBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomConfigureDialog;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.MyStockEditListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyStockEditActivity extends BaseActivity implements
		View.OnClickListener {

	private CustomProgressDialog progressDialog;
	private DragSortListView editList;
	private MyStockEditListAdapter editAdapter;
	private CustomConfigureDialog delConfigureDialog;
	/**
	 * Set by a drag that moves a row or by message 3; decides whether exit syncs the order to the
	 * server.
	 */
	private boolean isSort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mystock_edit);
		LinearLayout ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		LinearLayout ll_del = (LinearLayout) findViewById(R.id.ll_del);
		ll_del.setOnClickListener(this);

		DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// Dropping a row on its own place changes nothing and leaves isSort untouched.
				if (from != to) {
					editAdapter.moveCheckState(from, to);
					editAdapter.notifyDataSetChanged();
					isSort = true;
				}
			}
		};

		this.progressDialog = new CustomProgressDialog(this, false);
		progressDialog.setMessage("请稍候..");
		
		this.editList =
				(DragSortListView) findViewById(R.id.dslv_editList);
		this.editList.setDividerHeight(0);

		this.editAdapter = new MyStockEditListAdapter(this, handler);
		this.editList.setAdapter(editAdapter);
		this.editList.setDropListener(onDrop);
		
		// A single confirm dialog is made here and reused; message 70 from it starts the delete.
		this.delConfigureDialog = new CustomConfigureDialog(this, true, this.handler);
		delConfigureDialog.setMessage("是否删除");
		
		this.isSort=false;
		MobclickAgent.onEvent(this, "Enter_Stock_Edit");
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		int updateState; // 任务返回状态
		String updateMsg;
		
		switch (msg.what) {
		
		case 70:  //删除确认
			List<StockBean> delList = this.editAdapter.getSelectedPositions();
			// An empty selection sends nothing and leaves the progress dialog hidden.
			if (delList.size() == 0) {
				Toast.makeText(this, "请选择要删除的股票", Toast.LENGTH_SHORT).show();
				break;
			}
			progressDialog.setMessage("删除中..");
			progressDialog.show();
			// Codes are joined with a trailing ';'; for example, 600000 and 000001 give
			// "600000;000001;".
			StringBuffer sb = new StringBuffer();
			for(StockBean stock : delList) {
				sb.append(stock.getCode()).append(";");
			}
			
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("COMPANYCODE", sb.toString());
			StockAction delStock = new StockAction(
					17, handler);
			newTask(delStock, param);
			break;
		case 45:
			progressDialog.dismiss();
			updateState = bundle.getInt("OPTMYSTOCKSTATE");
			updateMsg = bundle.getString("OPTMYSTOCKMSG");
			
			// A failure is reported, but the screen closes either way.
			if(updateState != 2){
				Toast.makeText(this, updateMsg, Toast.LENGTH_SHORT).show();
			}
			finish();
		case 3:  //点击改变排列顺序
			this.isSort=true;
			break;
		case 17:
			progressDialog.dismiss();
			updateState = bundle.getInt("OPTMYSTOCKSTATE");
			updateMsg = bundle.getString("OPTMYSTOCKMSG");
			// On success, the stocks still selected when the result arrives are the ones removed
			// locally.
			if (updateState == 2) {
				List<StockBean> removeList = this.editAdapter.getSelectedPositions();
				removeLocalStock(removeList);
			}
			Toast.makeText(this, updateMsg, Toast.LENGTH_SHORT).show();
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
		case R.id.ll_del:
			if (this.editAdapter.getSelectedPositions().isEmpty()) {
				String toastMsg = getResources().getString(R.string.noItemSelected);
				Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
				return;
			} 
			this.delConfigureDialog.show();
			break;
		}
	}
	
	@Override
	public void exit() {
		if(isSort){
			List<StockBean> list=editAdapter.getMyStockData();
			// An empty list has nothing to sync, so the screen closes at once.
			if(list.isEmpty())
			{
				finish();
				return;
			}
			
			progressDialog.setMessage("正在同步自选股，请耐心等待");
			progressDialog.show();
			StockAction updateStock= new StockAction(
					45, handler);
			Map<String, Object> param = new HashMap<String, Object>();
			
			// Uses the same ';'-terminated format as delete, but carries every stock in its
			// current order, for example "A;B;C;".
			String codes="";
			for (StockBean sb:editAdapter.getMyStockData())
			{
				codes=codes+sb.getCode()+";";
			}
			
			param.put("COMPANYCODE", codes);
			newTask(updateStock,param);
		}
		else
		{
			finish();
		}
	}
	
	private void removeLocalStock(List<StockBean> removeList) {
		
		for (StockBean item : removeList) {
			application.removeMyStock(item.getCode());
		}
		
		// The selection is emptied after removal so the next delete starts with nothing selected.
		this.editAdapter.getSelectedPositions().clear();
		this.editAdapter.notifyDataSetChanged();
	}
}

/*
 * Shows a company's name and code in the header and a grid of eight labelled market figures. The
 * figures come from a String array extra. The refresh button is hidden and handlerFunction ignores
 * messages, so the screen only displays what the intent carries.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.component.BaseActivity;

public class CompanyInfoDetail extends BaseActivity implements View.OnClickListener{
	private GridView gv_info;
	private String[] data;
	public static String PARAM_VALUE = "VALUE";
	public static String PARAM_COMPANYNAME = "COMPANYNAME";
	public static String PARAM_COMPANYCODE = "COMPANYCODE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_info_detail);
		//股票详情列表控件
		gv_info = (GridView)findViewById(R.id.gv_companyInfo);
		
		Intent intent = getIntent();
		String companyName = intent.getStringExtra(PARAM_COMPANYNAME);
		String companyCode = intent.getStringExtra(PARAM_COMPANYCODE);
		
		TextView tv_activityName = (TextView)findViewById(R.id.tv_activityName);
		TextView tv_companyCode = (TextView)findViewById(R.id.tv_companyCode);
		tv_activityName.setText(companyName);
		tv_companyCode.setText("("+companyCode+")");
		
		LinearLayout ll_back = (LinearLayout)findViewById(R.id.ll_back);
		ll_back.setOnClickListener(this);
		
		LinearLayout ll_refresh = (LinearLayout)findViewById(R.id.ll_refresh);
		ll_refresh.setVisibility(View.GONE);
		
		
		// May be null or shorter than eight. The adapter checks both cases.
		data = intent.getStringArrayExtra(PARAM_VALUE);
		GridAdapter gridAdapter = new GridAdapter();
		gv_info.setAdapter(gridAdapter);
		
	}

	

	@Override
	public void handlerFunction(Message msg) {
		
	}



	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.ll_back:
				exit();
				break;
		}
	}
	
	
	private class GridAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		/**
		 * The labels are paired by index with data, so data[0] is shown under the first label, and
		 * so on.
		 */
		private String[] itemName = {"今开","昨收","最高","最低","成交量","成交额","市值","市盈率"};
		
		public GridAdapter(){
			this.mInflater = CompanyInfoDetail.this.getLayoutInflater();
			
		}
		@Override
		public int getCount() {
			// Fixed at eight to match itemName. Any extra entries in data are never shown.
			return 8;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a missing or empty entry, so callers get no placeholder.
			return (data != null && data.length > position && (!TextUtils.isEmpty(data[position]))) ? data[position] : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A view is inflated only when there is none to reuse. Its two TextViews are kept in
			// the tag for the next bind.
			if(convertView == null){
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.company_info_item, null);
				vh.tv_name = (TextView)convertView.findViewById(R.id.itemName);
				vh.tv_value = (TextView)convertView.findViewById(R.id.itemValue);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_name.setText(itemName[position]);
			// A missing or empty value shows "0". For example, data of length 5 shows "0" at
			// positions 5 to 7.
			if(data != null && data.length > position && (!TextUtils.isEmpty(data[position]))){
				vh.tv_value.setText(data[position]);
			}else{
				vh.tv_value.setText(String.valueOf(0));
			}
			return convertView;
		}
		
		private class ViewHolder{
			TextView tv_name;
			TextView tv_value;
		}

	
	}
}

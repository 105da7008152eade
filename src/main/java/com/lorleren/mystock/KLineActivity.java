/*
 * Shows a K-line chart for one company code passed by intent, with a header of current price,
 * volume and update time. onCreate sets up the chart layout and starts a CompanyInfoAction task.
 * Its reply arrives as message 8, and in state 2 it fills the header from a StockBean. On close,
 * exit returns the company code and the chart's current K-line type with RESULT_OK.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.CompanyInfoAction;
import com.lorleren.bean.StockBean;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.KLineLayout;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.TimeUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KLineActivity extends BaseActivity implements OnClickListener {

	private String TAG = "KLineActivity";

	/**
	 * Launch extra keys. The TYPE string is reused as BUNDLE_KEY_TYPE for the returned result.
	 */
	public static String PAGRAM_COMPANYCODE = "COMPANYCODE";
	public static String PAGRAM_TYPE = "TYPE";
	public static String PAGRAM_COMPANYNAME = "COMPANYNAME";

	public static String BUNDLE_KEY_TYPE = "TYPE";
	public static String BUNDLE_KEY_CODE = "CODE";

	private KLineLayout kll_kLine;

	private String companyCode;
	private int stockType;

	private TextView tv_currentPrice;
	private TextView tv_volumn;
	private TextView tv_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");

		// Window features must be requested before setContentView, or Android throws, so this
		// order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.kline_main);

		Intent intent = getIntent();
		companyCode = intent.getStringExtra(PAGRAM_COMPANYCODE);
		// Without a code, setup stops after the toast: no chart, no header views and no info
		// request.
		if (TextUtils.isEmpty(companyCode)) {
			Toast.makeText(this, "\u516c\u53f8\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
			return;
		}

		// The stock type sets the price precision in handlerFunction; type 2 prints three
		// decimals.
		stockType = StringUtil.getInstance().checkStockType(companyCode);
		int kLineType = intent.getIntExtra(PAGRAM_TYPE, 0);
		String companyName = intent.getStringExtra(PAGRAM_COMPANYNAME);
		TextView tv_companyName = (TextView) findViewById(R.id.tv_companyName);
		tv_companyName.setText(companyName);
		tv_currentPrice = (TextView) findViewById(R.id.tv_currentPrice);
		tv_volumn = (TextView) findViewById(R.id.tv_volumn);
		tv_time = (TextView) findViewById(R.id.tv_time);

		kll_kLine = (KLineLayout) findViewById(R.id.kll_kLine);
		kll_kLine.changeCompanyCode(companyCode, kLineType);

		LinearLayout ll_close = (LinearLayout) findViewById(R.id.ll_close);
		ll_close.setOnClickListener(this);

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("COMPANYCODE", companyCode);
		CompanyInfoAction getCompanyInfo = new CompanyInfoAction(
				8, handler);
		newTask(getCompanyInfo, param);

	}

	@Override
	public void exit() {
		sendResult2ParentActivity();// 数据返回
		finish();
	}

	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();

		switch (msg.what) {
			case 8 :
				int state = bundle.getInt("STATE");
				if (state == 2) // 获取公司信息
				{
					StockBean sb = (StockBean) bundle
							.getSerializable("COMPANYINFO");

					// The colour compares getZs() with the current price getC(). For example, zs
					// 10.00 with c 9.80 gives fallColor, c 10.20 gives raseColor, and equal values
					// give white.
					if (sb.getZs() > sb.getC())
						tv_currentPrice.setTextColor(getResources().getColor(
								R.color.fallColor));
					else if (sb.getZs() < sb.getC())
						tv_currentPrice.setTextColor(getResources().getColor(
								R.color.raseColor));
					else
						tv_currentPrice.setTextColor(getResources().getColor(
								R.color.white));

					// For example, a price of 3.14159 shows as 3.142 for type 2 and as 3.14
					// otherwise.
					if (stockType == 2)
						tv_currentPrice.setText(String.format(Locale.CHINA,
								"%.3f", sb.getC()));
					else
						tv_currentPrice.setText(String.format(Locale.CHINA,
								"%.2f", sb.getC()));

					tv_volumn.setText(sb.getCjl());
					tv_time.setText(TimeUtils.getInstance().minFormat(
							sb.getUpdataTime()));
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_close :
				exit();
				break;

		}
	}

	private void sendResult2ParentActivity() {
		Intent intent = new Intent();
		// The type is read from the chart at exit time, not taken from the launch extra.
		intent.putExtra(BUNDLE_KEY_TYPE, kll_kLine.getKLineType());
		intent.putExtra(BUNDLE_KEY_CODE, companyCode);
		setResult(Activity.RESULT_OK, intent);
	}
}

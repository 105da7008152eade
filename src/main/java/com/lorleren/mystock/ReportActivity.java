/*
 * Sends a report about the item named by the UUID and TYPE extras. It sends the reason picked in
 * the grid and any typed text through ArticleAction task 37 and shows a progress dialog until the
 * reply. Reply 37 shows the server's message and closes the screen only on state 2.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorleren.action.ArticleAction;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.InsertGridView;
import com.lorleren.component.ReportReasonAdapter;

import java.util.HashMap;
import java.util.Map;

public class ReportActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Extra keys; a missing UUID extra leaves uuid null and a missing TYPE extra gives -1.
	 */
	public static String PAGRAM_UUID = "UUID";
	public static String PAGRAM_TYPE = "TYPE";

	private InsertGridView gv_reportReason;
	private ReportReasonAdapter reasonAdapter;
	private EditText et_reportContent;
	private CustomProgressDialog progressDialog;

	private String uuid;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_main);

		Intent intent = getIntent();
		uuid = intent.getStringExtra(PAGRAM_UUID);
		type = intent.getIntExtra(PAGRAM_TYPE, -1);

		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_submitReport).setOnClickListener(this);

		gv_reportReason = (InsertGridView) findViewById(R.id.gv_reportReason);
		reasonAdapter = new ReportReasonAdapter(this);
		gv_reportReason.setAdapter(reasonAdapter);

		et_reportContent = (EditText) findViewById(R.id.et_reportContent);
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Nulled so a later submit in this instance would build a new dialog.
		progressDialog = null;

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_submitReport:
			int reportReason = reasonAdapter.getSelectedIndex();
			// Empty input is sent as "" rather than as an empty Editable's text, so REPORTCONTENT
			// is always a String.
			String s = TextUtils.isEmpty(et_reportContent.getText()) ? "" : String.valueOf(et_reportContent.getText());

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("UUID", uuid);
			param.put("REPORTTYPE", type);
			param.put("REPORTREASON", reportReason);
			param.put("REPORTCONTENT", s);

			ArticleAction reportAction = new ArticleAction(37, handler);
			newTask(reportAction, param);

			// Built on the first submit and reused on later ones; handlerFunction dismisses it
			// when reply 37 arrives.
			if (progressDialog == null) {
				progressDialog = new CustomProgressDialog(this, false);
			}
			progressDialog.show();
			break;
		default:
			break;
		}

	}

	@Override
	public void handlerFunction(Message msg) {

		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 37:
			progressDialog.dismiss();
			String reportMsg = bundle.getString("MSG");
			int state = bundle.getInt("STATE");
			Toast.makeText(this, reportMsg, Toast.LENGTH_SHORT).show();
			// The toast shows for both outcomes; any state other than 2 keeps the screen open so
			// the user can submit again.
			if (state == 2) {
				finish();
			}
			break;
		default:
			break;
		}

	}
}

package com.lorleren.mystock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.ShareView;

import java.util.Locale;

public class WebPageActivity extends BaseActivity implements View.OnClickListener{
	public static String PAGRAM_URL = "URL";
	public static int RESULTCODE_CLOSE = 1;
	private String articleUrl;
	private TextView tv_articleTitle;
	private WebView wv_content;
	private CustomProgressDialog progressDialog;
	private View view_mark;//分享面板显示时的遮罩
	private ShareView sharePanel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page_main);
		tv_articleTitle = (TextView)findViewById(R.id.tv_articleTitle);
		findViewById(R.id.ll_back).setOnClickListener(this);
		findViewById(R.id.ll_more).setOnClickListener(this);
		progressDialog = new CustomProgressDialog(this, true);
		progressDialog.setMessage("正在请求,请稍候..");
		wv_content = (WebView)findViewById(R.id.wv_content);
		wv_content.getSettings().setJavaScriptEnabled(true);
		wv_content.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if(progressDialog!=null&&!progressDialog.isShowing()){
					progressDialog.show();
				}
				// The WebView stays hidden until onPageFinished makes it visible again.
				view.setVisibility(View.GONE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				view.setVisibility(View.VISIBLE);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressDialog.dismiss();
				Toast.makeText(WebPageActivity.this, "加载页面失败", Toast.LENGTH_SHORT).show();
			}
			
		});
		WebChromeClient wvcc = new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				tv_articleTitle.setText(title);
			}
		};
		wv_content.setWebChromeClient(wvcc);
		Intent intent = getIntent();
		articleUrl = intent.getStringExtra(PAGRAM_URL);
		// With an empty URL nothing loads and the arrows, mask and share panel get no setup, so
		// sharePanel stays null; onClick and exit check for that.
		if(TextUtils.isEmpty(articleUrl)){
			Toast.makeText(this, "url为空", Toast.LENGTH_SHORT).show();
		}else{
			char[] httpPrexArray = "http://".toCharArray();
			StringBuilder urlBuilder = new StringBuilder(articleUrl);
			StringBuilder urlLowerCaseBuilder = new StringBuilder(articleUrl.toLowerCase(Locale.CHINA));
			//补全或修正http://前缀，https地址保持不变
			if(!urlLowerCaseBuilder.toString().startsWith("https://")){
				for(int i=0;i<httpPrexArray.length;i++){
					// Past the end of a short URL c becomes 0, which never matches, so the rest of
					// the prefix is inserted.
					char c = i<urlLowerCaseBuilder.length()?urlLowerCaseBuilder.charAt(i):0;
					if(c==httpPrexArray[i]&&urlLowerCaseBuilder.toString().startsWith("http:")){
						if(urlBuilder.charAt(i)!=httpPrexArray[i]){
							urlBuilder.delete(i, i+1);
							urlBuilder.insert(i, httpPrexArray[i]);
						}
					}else{
						urlBuilder.insert(i, httpPrexArray[i]);
					}
				}
			}
			findViewById(R.id.ll_leftArrow).setOnClickListener(this);
			findViewById(R.id.ll_rightArrow).setOnClickListener(this);
			findViewById(R.id.ll_refresh).setOnClickListener(this);
			view_mark = findViewById(R.id.view_mask);
			view_mark.setOnClickListener(this);
			sharePanel = (ShareView)findViewById(R.id.sharePanel);
			sharePanel.init(this, handler, R.layout.webpage_share_view);
			sharePanel.setEnabled(true);
			sharePanel.setOnStatusListener(new ShareView.onStatusListener() {
				
				@Override
				public void onShow() {
					// The mask is shown together with the panel, and tapping it (view_mask in
					// onClick) dismisses the panel.
					view_mark.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onDismiss() {
					view_mark.setVisibility(View.GONE);
				}
			});
			wv_content.loadUrl(urlBuilder.toString());
		}
	}
	@Override
	public void exit() {
		// Each back press closes one layer: first the progress dialog, then the share panel, and
		// only after that does it finish with RESULTCODE_CLOSE.
		wv_content.stopLoading();
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}else if(sharePanel!=null&&sharePanel.isShow()){
			sharePanel.dismiss();
		}else{
			progressDialog = null;
			sharePanel = null;
			setResult(RESULTCODE_CLOSE);
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_leftArrow:{
			wv_content.stopLoading();
			wv_content.goBack();
		}
			break;
		case R.id.ll_rightArrow:
			wv_content.stopLoading();
			wv_content.goForward();
			break;
		case R.id.ll_refresh:
			wv_content.reload();
			break;
		case R.id.view_mask:
			// view_mask gets a listener only when a URL was given, and sharePanel is set up at the
			// same time.
			if(sharePanel.isShow()){
				sharePanel.dismiss();
			}
			break;
		case R.id.ll_more:
			if(sharePanel==null){
				break;
			}
			if(sharePanel.isShow()){
				sharePanel.dismiss();
			}else{
				sharePanel.show();
			}
			break;
		case R.id.ll_back:
			exit();
			break;
		default:
			break;
		}
	}
	@Override
	public void handlerFunction(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case ShareView.SHARE:{
			/**分享文章*/
			int shareID = bundle.getInt(ShareView.BUNDLE_KEY_SHAREID);
			// The header text comes from onReceivedTitle; it is empty if no title has arrived yet.
			String title = String.valueOf(tv_articleTitle.getText());
			if(TextUtils.isEmpty(title)){
				Toast.makeText(this, "获取文章标题失败", Toast.LENGTH_SHORT).show();
			}else{
				// Shares the URL as it came in the extra, not the one with the fixed prefix.
				sharePanel.sharePublish(shareID, "分享文章:"+title, "分享文章:"+title, null, articleUrl);
			}
		}
			break;
		
		default:
			break;
		}
	}
	
}

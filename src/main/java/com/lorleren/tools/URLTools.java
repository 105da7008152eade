/*
 * A clickable span that draws its text in the highlight colour. On click it logs a
 * "Web_Link_Click" analytics event and opens WebPageActivity with the stored url.
 */
package com.lorleren.tools;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lorleren.mystock.R;
import com.lorleren.mystock.WebPageActivity;
import com.umeng.analytics.MobclickAgent;

public class URLTools extends ClickableSpan {

	private String url;
	private Context context;
	private int fontColor;

	public URLTools(Context context, String url) {
		this.url = url;
		this.context = context;
		fontColor = context.getResources().getColor(R.color.blue_high_light);
	}

	@Override
	public void onClick(View widget) {
		// Logged on every click, before the page starts, whatever the url holds.
		MobclickAgent.onEvent(context,"Web_Link_Click");
		Intent webIntent = new Intent(context, WebPageActivity.class);
		webIntent.putExtra(WebPageActivity.PAGRAM_URL, url);
		context.startActivity(webIntent);
	}

	public void updateDrawState(TextPaint ds) {
		ds.setColor(fontColor);
	}

}

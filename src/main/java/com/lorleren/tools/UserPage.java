/*
 * A clickable span that draws a nickname in the comment-nick colour and opens
 * StockGameUserInfoActivity for the stored uid when tapped.
 */
package com.lorleren.tools;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lorleren.mystock.R;
import com.lorleren.mystock.StockGameUserInfoActivity;

public class UserPage extends ClickableSpan {

	private long uid;
	private Context context;
	private int fontColor;

	public UserPage(Context context, long uid) {
		this.uid = uid;
		this.context = context;
		fontColor = context.getResources().getColor(
				R.color.articleComment_nickColor);
	}

	public void onClick(View widget) {
		// The uid is passed as given, with no check for 0 or negative values.
		Intent userInfoIntent = new Intent(context, StockGameUserInfoActivity.class);
		userInfoIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, uid);
		context.startActivity(userInfoIntent);

	}

	public void updateDrawState(TextPaint ds) {
		ds.setColor(fontColor);
	}
}

/*
 * Forwards each edit of a text field to a Handler: afterTextChanged wraps the current text in a
 * Bundle under "KEYWORK" and passes it to MessageTools with code TEXT_CHANGED, 4. The other two
 * callbacks do nothing.
 */
package com.lorleren.component;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import com.lorleren.tools.MessageTools;

/**
 * Reports every change of a search input to the handler: message TEXT_CHANGED with the current
 * text under BUNDLE_KEY_KEYWORK.
 */
public class SearchInputWatcher implements TextWatcher {

	private static final int TEXT_CHANGED = 4;
	private static final String BUNDLE_KEY_KEYWORK = "KEYWORK";

	private Handler handler;

	public SearchInputWatcher(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		Bundle bundle = new Bundle();
		// The whole current text is sent, not just the changed range.
		bundle.putString(BUNDLE_KEY_KEYWORK, String.valueOf(s));
		MessageTools.getInstance().sendMessage(handler, bundle, TEXT_CHANGED);
	}
}

/*
 * Counts the length of text typed into an editable field and reports it to a Handler after every
 * change, with a separate message code once the count passes the limit given at construction. When
 * EmojiUtil finds emoji, the text is replaced by EmojiUtil's filtered version before counting.
 * Only afterTextChanged does work; the other two callbacks just log. The last count and the
 * isOverMax flag stay readable on the instance between changes.
 */
package com.lorleren.component;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.lorleren.tools.EmojiUtil;
import com.lorleren.tools.MessageTools;

/**
 * 
 * 监听文本内容数量的类
 * 
 * 中文字符*1, 英文字符、数字0.5，向上取整，例如：简洁、涨乐、真好这四个汉字是两个字数，ABCD是2个字数，123456是3个字数，zgb是2个字数，98712是3个字数
 * 同时过滤emoji符
 * 
 */
public class TextCountWatcher implements TextWatcher {

	private String TAG = "TextCountWatcher"; // 输出log用
	
	private int textCount; // 文本总字数
	private int maxCount; // 限制文本总字数
	private Handler handler;
	public boolean isOverMax;
	
	// Message.what
	public final static int OVERTMAXCOUNT = 0;
	public final static int TextCount = 1;
	
	// Bundle.key
	public static String BUNDLE_KEY_TEXTCOUNT = "TEXTCOUNT";

	/**
	 * 
	 * 初始化文本的最大字数
	 * 
	 * @param maxCount
	 *            ：最大字数值
	 */
	public TextCountWatcher(Handler handler,int maxCount) {
		this.handler = handler;
		this.maxCount = maxCount;
		this.textCount = 0;
		this.isOverMax = false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		Log.d("TAG","beforeTextChanged");

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d("TAG","onTextChanged");

	}

	@Override
	public void afterTextChanged(Editable s) {
		String content = String.valueOf(s);
		
		// 判断是否有emoji表情
		if(EmojiUtil.containsEmoji(content)){
			// Clearing and appending from inside afterTextChanged triggers the text watchers
			// again, so when this watcher is attached to the field a nested round of counting and
			// messaging runs before this call continues.
			s.clear();
			content = EmojiUtil.filterEmoji(content);
			s.append(content);
		}

		// 计算内容长度及控制输入字数
		textCount = getContentLength(content);
		
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_TEXTCOUNT, textCount);
		// The limit is exclusive: a count equal to maxCount still sends the normal TextCount code.
		if (textCount > maxCount) {
			isOverMax = true;
			MessageTools.getInstance().sendMessage(handler, bundle, OVERTMAXCOUNT);
		} else {
			isOverMax = false;
			MessageTools.getInstance().sendMessage(handler, bundle, TextCount);
		}
	}

	/**
	 * 计算字符长度
	 * 
	 * */
	public int getContentLength(String content) {
		if(content.isEmpty()){
			return 0;
		}
		
		int textCount = 0;
		
		// Chars 1 to 127 add one half-unit and every other char, including '\0', adds two; an odd
		// half-unit total is rounded up. Example: "abc" gives 3 and so 2, while "ab" plus one
		// Chinese character gives 4 and so 2.
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (c > 0 && c < 128) { // 非中文字符
				textCount +=1;
			} else { // 中文字符
				textCount +=2;
			}
		}

		if (textCount%2 != 0){ // 字母数字总数为单数时进一	
			return textCount/2 + 1;
		}else{
			return textCount/2;
		}
	}

	public int getTextCount() {
		return textCount;
	}

	public void setTextCount(int textCount) {
		this.textCount = textCount;
	}
}

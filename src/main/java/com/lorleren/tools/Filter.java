/*
 * Turns message text into display form: it pulls image tags out of HTML message content, and reads
 * the k-line type and stock code from chart tags. It also turns URLs and bracketed emotion tags
 * into clickable and image spans, and escapes or strips HTML. getInstance compiles the three
 * shared patterns in init before handing out the instance, and every matching method depends on
 * them. filterUrlAndEmotion runs the URL pass and then the emotion pass on one builder.
 */
package com.lorleren.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;

import com.lorleren.bean.MessageBean;
import com.lorleren.mystock.StockApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Filter {

	private static Filter instance = null;
	
	private Pattern imagePattern;
	private Pattern emotionPattern;
	private Pattern urlPattern;
	
	public static Filter getInstance() {
		if (instance == null) {
			instance = new Filter();
			// init runs before the instance is returned, so the patterns are never null when the
			// other methods run.
			instance.init();
		}
		return instance;
	}
	
	private void init() {
        String image_regex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
        imagePattern = Pattern.compile(image_regex);
		urlPattern = Pattern.compile("http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?", Pattern.CASE_INSENSITIVE);
        emotionPattern = Pattern.compile("\\[(\\S+?)\\]");
	}
	
	/**
	 * 将html转化成普通的文本
	 */
	public String paserHtml(String content) {
		return String.valueOf(Html.fromHtml(content));
	}
	
	
	
	/**
	 * 过滤 图片数据，如果包含图片，就获中图片的URL，并设置默认的图片
	 * @param message
	 * @param replaceText 替换字符
	 */
	public void filterMessageContentImage(MessageBean message, String replaceText) {
		if (message != null) {
			// -1 stays as the type when no k-line tag is found. The presence of the kLineDiv span
			// decides whether every image tag is read as a chart or as a plain picture.
			message.setkLineType(-1);
			String content = message.getContent();
			boolean hasKLine = content.lastIndexOf("<span class=\"kLineDiv\">") >= 0;
			
			Matcher m = imagePattern.matcher(content);
			while (m.find()) {
				if (hasKLine) {
					// K 线
					String url = m.group();
					// 通过获取K线类型，决定下一步操作
					int startIndex = url.indexOf("KLineType");
					if (startIndex == -1) {
						message.setkLineType(0);
					}else {
						// Skips the 9-letter key and the two characters after it, so for
						// KLineType="3" the single character 3 is read. A non-digit character
						// leaves the type unchanged.
						startIndex += 11;
						String kLineType = url.substring(startIndex, startIndex + 1);
						if (TextUtils.isDigitsOnly(kLineType)) {
							message.setkLineType(Integer.parseInt(kLineType));
						}
					}
					
					startIndex = url.indexOf("nickname");
					if (startIndex != -1) {
						// Skips the key and its =" so the value runs to the next quote. The stock
						// code is the text inside the first parentheses, e.g.
						// nickname="Name(600000)" gives 600000.
						startIndex += 10;
						int endIndex = url.indexOf("\"", startIndex);
						if (endIndex != -1) {
							String nick = url.substring(startIndex, endIndex);
							startIndex = nick.indexOf("(");
							endIndex = nick.indexOf(")", startIndex + 1);
							if (startIndex != -1 && endIndex != -1) {
								message.setStockCode(nick.substring(startIndex + 1, endIndex));
							}
						}
					}
				}else {
					// When several picture tags match, the last one's URL is kept.
					message.setImageUrl(m.group(1));
				}
				// The matcher scans the unchanged original string, so replacing text in the
				// content copy does not disturb matching. Every copy of the same tag is replaced
				// at once.
				content = content.replace(m.group(0), replaceText);	
			}
			
			// 将html转化成普通文本
			message.setContent(paserHtml(content));
		}
	}
	
	/**
	 * 过滤内容中的：表情与超链接
	 * @return 
	 */
	public SpannableStringBuilder filterUrlAndEmotion(String text, Context mContext) {
		SpannableStringBuilder span = new SpannableStringBuilder(text);
		span = filterURL(span, mContext);
		return filterEmotion(span, mContext);
	}
	
	
	/**
	 * 将网址形式的字符串转换成超链接
	 */
	public SpannableStringBuilder filterURL(SpannableStringBuilder text, Context mContext) {
		
		Matcher m = urlPattern.matcher(text);
		while (m.find()) {
			String hit = m.group();
			// Each URL match gets its own clickable span over exactly the matched characters. The
			// text itself is left unchanged.
			ClickableSpan urlSpan = new URLTools(mContext, hit);
			text.setSpan(urlSpan, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}
	
	/**
	 * 将带有表情标识的内容转换成表情形式
	 */
	public SpannableStringBuilder filterEmotion(SpannableStringBuilder text, Context mContext) {
		Matcher m = emotionPattern.matcher(text);
		while(m.find()) {
			String tag = m.group();
			Log.e("emotionTag", tag);
			// The lookup uses the full tag including brackets, and -1 means an unknown tag, which
			// stays as plain text.
			int id = ((StockApplication)mContext.getApplicationContext()).getEmotionSrcIDByTag(tag);
			if (id != -1) {
				Drawable drawable = mContext.getResources().getDrawable(id);
				// The icon is 0.15 of densityDpi rounded, e.g. 480 dpi gives 72 px square.
				drawable.setBounds(0, 0, (int)(Constant.densityDpi*0.15+0.5),(int)(Constant.densityDpi*0.15+0.5));
				ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				text.setSpan(imageSpan, m.start(), m.start() + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
			}
		}
		return text;
	}
    /**
     * 替换回车键
     * @param text
     * @return
     */
    public String replaceBlank(String text) {
    	String summary  = "";
    	if (!TextUtils.isEmpty(text)) {
    		// Only \n is replaced, so a \r before it stays. Null or empty input gives "".
    		Pattern p = Pattern.compile("\n");
    		Matcher m = p.matcher(text);
    		summary = m.replaceAll(" ");
    	}
		return summary;
    }
    
    /**
     * 过滤html内容
     */
    public String filterHtml(String content) {
    	if (TextUtils.isEmpty(content)) {
    		content = "";
    	}else {
    		// Angle brackets are escaped before newlines become <br>, otherwise the inserted tags
    		// would be escaped as well.
    		content = content.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\n", "<br>");
    	}
    	return content;
    }
    
    /**
     * 过滤图片内容
     */
    public String filterHtmlImage(String context, String replace) {
    	if(TextUtils.isEmpty(context)) {
    		context = "";
    	}else {
    		Matcher m = imagePattern.matcher(context);
    		// Each image tag found is replaced with the given text. Null or empty input gives "".
    		while(m.find()) {
    			context = context.replace(m.group(), replace);	
    		}
    	}
    	return context;
    }
    
}

/*
 * Shows message text in a TextView that turns emotion tags, URLs, #topics# and @names into spans.
 * It can also rewrap the text with explicit newlines so that emotion images are not split across
 * lines. setXRText sets the text, runs the four filters in order and flags the text for
 * rewrapping; onMeasure then inserts newlines by measuring spans and plain text against the
 * available width, and cuts the text to getMaxLines. LocalLinkMovementMethod handles touches on
 * ClickableSpans: it highlights the pressed span and sets linkHit, which onTouchEvent returns so
 * that taps away from links are left to the parent. onFinishInflate must run before setXRText gets
 * non-empty text, because it creates the patterns and the paint.
 */
package com.lorleren.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.AtSpan;
import com.lorleren.tools.Constant;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.TopicSpan;
import com.lorleren.tools.URLTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自定义TextView，可以对表情、话题、@、URL进行处理
 */
@SuppressLint("NewApi")
public class XRTextView extends TextView {
    private String TAG = XRTextView.class.getSimpleName();
    // 信息的画笔
    private Paint paint;
    private Context mContext;

    private CharSequence cs;

    // 使用正则表达式的方式来实现表情
    private Pattern emotionPattern;// 表情的匹配规则

    private Pattern urlPattern;// 网址的匹配规则

    private Pattern topicPattern;// 话题的匹配规则

    private Pattern atPattern;// @人的匹配规则

    /**
     * 突出显示的背景颜色
     */
    private static int highLightBackground;

    private List<SpanObject> spanList;

    private Paint.FontMetricsInt mSpanFmInt;

    /**
     * Set to 15 times Constant.ratioScreen, rounded; onMeasure also uses it as the width of any
     * drawable span.
     */
    private int emotionWidth;//表情的宽度

    private int emotionHeight;//表情的高度

    /**
     * 是否进行断行操作
     */
    private boolean brokenLine;//是否对当前TextView进行断行操作

    /**
     * Other app may be want non URL text click event, so support the
     * dontConsumeNonUrlClicks property
     * <p/>
     * It will not consume the click event, if user clicks on a non web url
     * clickable span
     * <p/>
     * True by default
     */
    private boolean dontConsumeNonUrlClicks = true;

    /**
     * 点击事件
     */
    private boolean linkHit;

    public XRTextView(Context context) {
        super(context);
        mContext = context;
    }

    public XRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Patterns, paint and sizes are created here rather than in the constructors, so they exist
     * only once the view has been inflated.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Matches the shortest run of non-whitespace inside square brackets, so "[a][b]" gives two
        // tags, not one.
        emotionPattern = Pattern.compile("\\[(\\S+?)\\]");
        urlPattern = Pattern.compile("http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?", Pattern.CASE_INSENSITIVE);
        // Matches text between two # signs with no # inside; each match uses up both signs, so
        // "#a#b#c#" yields #a# and #c#.
        topicPattern = Pattern.compile("#[^#]+#");
        // Matches @ followed by CJK ideographs, word characters or hyphens, ending at a space or
        // punctuation.
        atPattern = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
        paint = getPaint();
        spanList = new ArrayList<>();
        mSpanFmInt = new Paint.FontMetricsInt();
        // A transparent highlight, so a pressed link shows only the BackgroundColorSpan set by
        // LocalLinkMovementMethod.
        setHighlightColor(0);
        highLightBackground = getResources().getColor(R.color.high_light_background_press);
        emotionWidth = Math.round(15 * Constant.ratioScreen);//表情的宽度
        emotionHeight = Math.round(15 * Constant.ratioScreen);//表情的高度
        // The minimum height is 1.25 emotion heights; for example, a ratio of 2 gives 30 px
        // emotions and a minimum of 150/4 = 37 px.
        setMinimumHeight(emotionHeight * 5 / 4);
        setGravity(Gravity.BOTTOM);
    }

    /**
     * Reports no focusable content, so containers that check hasFocusable, such as list rows,
     * treat this view as not focusable even though it holds clickable spans.
     */
    @Override
    public boolean hasFocusable() {
        return false;
    }

    /**
     * 设置处理后的文本内容
     *
     * @param input 输入的文本<br>
     */
    public void setXRText(CharSequence input) {
        setXRText(input, true);
    }

    /**
     * 设置处理后的文本内容
     *
     * @param input      输入的文本<br>
     * @param formatLine 是否需要重新格式化文本<br>
     */
    public void setXRText(CharSequence input, boolean formatLine) {
        // Empty input clears the wrap flag and skips span parsing.
        if (TextUtils.isEmpty(input)) {
            brokenLine = false;
            setText(input);
        } else {
            String inputText = String.valueOf(input);
            String viewText = String.valueOf(getText());
            // The comparison uses plain strings and ignores spans; after a rewrap the shown text
            // holds inserted newlines, so it no longer equals the raw input.
            if (inputText.equals(viewText)) {//如果当前的输入跟原始的输入一致，直接返回，防止重新进行解析
                return;
            }
            setText(input);
            // TextView.append turns the text into an Editable buffer, which getEditableText below
            // needs in order to return mutable text for the filters to add spans to.
            append("");//这里加了个空的字符串，为了让光标自动移动到文本末尾
            if (formatLine) {
                brokenLine = true;
            } else {
                brokenLine = false;
            }
            // 把传进来的字符串整理成span
            Editable content = getEditableText();
            // Emotions are parsed first, then URLs, topics and @names; each later filter skips any
            // match that overlaps a CharacterStyle span, so earlier spans win, for example an @
            // inside a URL stays part of the URL link.
            filterEmotion(content);
            filterURL(content);
            filterTopic(content);
            filterAtUser(content);
        }
        if (StringUtil.getInstance().versionCompare(Constant.platformVersion, "5.0") != 2) {
            invalidate();
        }
    }

    /**
     * <p>根据字符数组的长度，字符的起始位置，已经画笔的宽度来计算该文字在指定的宽度内最多画多少</p>
     * <p>需要注意的时，lineWidth>=drawnWidth</p>
     *
     * @param content    文字数组
     * @param startIndex 开始的位置
     * @param drawnWidth 当前已经画的宽度
     * @param lineWidth  页面空间的宽度
     * @return 可以画文字的最后位置
     */
    private int calculateEndIndex(String content, int startIndex, float drawnWidth, float lineWidth) {
        // Starts from the whole remaining text; if it fits in the line, the content length is
        // returned unchanged.
        int endIndex = content.length();
        float textWidth = paint.measureText(content, startIndex, endIndex);
        if (textWidth + drawnWidth >= lineWidth) {
            // Estimates the cut point in proportion to the free width; for example, 10 chars
            // measuring 200 with 50 already drawn and a line width of 150 give round(10*100/200) =
            // 5, so the index is startIndex + 5.
            endIndex = (Math.round((endIndex - startIndex) * (lineWidth - drawnWidth) / textWidth) + startIndex);
            if (endIndex > content.length()) {
                endIndex = content.length();
            }
            // If the estimate overflows, scans back for the longest prefix that fits; if no index
            // above startIndex fits, the estimate is kept.
            if (paint.measureText(content, startIndex, endIndex) + drawnWidth >= lineWidth) {
                for (int m = endIndex - 1; m > startIndex; m--) {
                    float width = paint.measureText(content, startIndex, m);
                    if (width + drawnWidth < lineWidth) {
                        endIndex = m;
                        break;
                    }
                }
            } else {
                // Otherwise scans forward to the last index whose prefix still fits; reaching the
                // end of the content yields length minus one.
                for (int m = endIndex + 1; m <= content.length(); m++) {
                    if (m >= content.length()) {
                        endIndex = content.length() - 1;
                        break;
                    }
                    float width = paint.measureText(content, startIndex, m);
                    if (width + drawnWidth >= lineWidth) {
                        endIndex = m - 1;
                        break;
                    }
                }
            }
        }
        return endIndex;
    }

    /**
     * 对表情进行处理
     *
     * @param cs 字符串
     */
    private void filterEmotion(Editable cs) {
        // 如果有标签在text里，就先解析表情
        Matcher m = emotionPattern.matcher(cs);
        while (m.find()) {
            String tag = m.group();
            // The application maps the matched tag to a drawable id, with -1 for an unknown tag,
            // so unrecognised bracket text stays plain.
            int id = ((StockApplication) mContext.getApplicationContext()).getEmotionSrcIDByTag(tag);
            if (id == -1) {
                continue;
            } else {
                try {
                    Drawable d = mContext.getResources().getDrawable(id);
                    if (d != null) {
                        // Fixed bounds give every emotion the same size, which is the width
                        // onMeasure assumes through emotionWidth.
                        d.setBounds(0, 0, emotionWidth, emotionHeight);
                        // 设置表情图片
                        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                        cs.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (Resources.NotFoundException ex) {
                    Log.e(TAG, "tag is no found:" + tag);
                }
            }
        }
    }

    /**
     * 对话题进行处理
     *
     * @param cs 字符串
     */
    private void filterTopic(Editable cs) {
        Matcher m = topicPattern.matcher(cs);// 对当前的关键字做正则表达式的匹配
        while (m.find()) {
            // Skips matches that overlap an emotion or URL span added earlier.
            if (cs.getSpans(m.start(), m.end(), CharacterStyle.class) != null
                    && cs.getSpans(m.start(), m.end(), CharacterStyle.class).length != 0) {
                continue;
            }
            String matcherContent = m.group();
            String topicName = "";
            if (!TextUtils.isEmpty(matcherContent)) {
                // Strips both # signs to get the topic name, so #news# gives news; the pattern
                // ensures at least one char lies between them.
                topicName = matcherContent.substring(1, matcherContent.length() - 1);
            }
            ClickableSpan topicSpan = new TopicSpan(mContext, topicName);
            cs.setSpan(topicSpan, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 对URL进行处理
     *
     * @param cs 字符串
     */
    private void filterURL(Editable cs) {
        // 对网址进行识别
        Matcher m = urlPattern.matcher(cs);
        while (m.find()) {
            if (cs.getSpans(m.start(), m.end(), CharacterStyle.class) != null
                    && cs.getSpans(m.start(), m.end(), CharacterStyle.class).length != 0) {
                continue;
            }
            String hit = m.group();
            ClickableSpan urlSpan = new URLTools(mContext, hit);
            cs.setSpan(urlSpan, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 对@进行处理
     *
     * @param cs 字符串
     */
    private void filterAtUser(Editable cs) {
        Matcher m = atPattern.matcher(cs);
        while (m.find()) {
            if (cs.getSpans(m.start(), m.end(), CharacterStyle.class) != null
                    && cs.getSpans(m.start(), m.end(), CharacterStyle.class).length != 0) {
                continue;
            }
            String matcherContent = m.group();
            // Drops the leading @ to get the nick.
            String nick = matcherContent.substring(1, matcherContent.length());
            ClickableSpan atSpan = new AtSpan(mContext, nick);
            cs.setSpan(atSpan, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 设置断点，超过行宽度的时候进行换行
     *
     * @param span 需要进行处理的字符串
     */
    private SpannableStringBuilder setBreakPoint(SpannableStringBuilder span) {
        SpannableStringBuilder content;
        if (TextUtils.isEmpty(span)) {
            content = new SpannableStringBuilder();
        } else {
            int textShowWidth = getMeasuredWidth();// 控件可实现的宽度
            if (textShowWidth == 0) {
                // 还无法获取宽度，直接返回
                content = span;
            } else {
                // 判断是否超出均分宽度
                float textWidth = paint.measureText(String.valueOf(span));
                if (textWidth <= textShowWidth) {
                    content = span;
                } else {
                    int length = span.length();//总数
                    int start = 0;//开始截取的位置
                    int end = 1;//当前的位置
                    content = new SpannableStringBuilder();
                    while (start < length) {//控制当前截取的开始位置
                        if (end > length - 1) {//如果截取到了最后直接返回
                            content.append(span.subSequence(start, length));
                            break;
                        }
                        if (span.charAt(end) == '\n') {//如果自带了换行直接进行换行
                            end = end + 1;
                            content.append(span.subSequence(start, end));
                            start = end;
                        } else {
                            float lineWidth = paint.measureText(span, start, end);
                            if (lineWidth > textShowWidth) {
                                end = end - 1;
                                content.append(span.subSequence(start, end)).append('\n');
                                start = end;
                            }
                        }
                        end++;//控制当前行截取的结束位置
                    }
                }
            }
        }
        return content;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // linkHit is reset before super passes the event to the movement method; when that is
        // LocalLinkMovementMethod, it sets linkHit on a down or up over a ClickableSpan, and
        // returning linkHit leaves non-link touches unconsumed.
        linkHit = false;
        boolean res = super.onTouchEvent(event);
        if (dontConsumeNonUrlClicks) {
            return linkHit;
        }
        return res;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The usable width excludes horizontal padding; rewrapping runs once per setXRText and
        // only when this width is positive.
        int lineWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        if (brokenLine && lineWidth > 0) {
            float textWidth = 0;
            Editable content = getEditableText();
            if (!TextUtils.isEmpty(content)) {
                textWidth = paint.measureText(String.valueOf(content));
            }
            // Only text wider than one line gets rewrapped.
            if (textWidth > lineWidth) {
                CharacterStyle[] spanArray = content.getSpans(0, content.length(), CharacterStyle.class);
                List<CharacterStyle> spanList = new ArrayList<>();
                if (spanArray != null && spanArray.length > 0) {
                    for (CharacterStyle c : spanArray) {
                        spanList.add(c);
                    }
                    // Spans are walked in order of start so that charIndex only moves forward.
                    Comparator<CharacterStyle> comparator = new SpanComparator(content);
                    Collections.sort(spanList, comparator);
                }
                int charIndex = 0;
                int spanIndex = 0;
                int maxLine = getMaxLines();
                // Each pass fills one line: first whole spans from spanIndex onward, then plain
                // text through calculateEndIndex, ending at an inserted or existing newline.
                for (int line = 0; line < maxLine; line++) {
                    float drawWidth = 0f;
                    if (spanList.size() > spanIndex) {//有span才会进行解析
                        for (int i = spanIndex; i < spanList.size(); i++) {
                            // spanIndex is set at the top of the loop so that, after a break, the
                            // next line resumes at the span that did not fit.
                            spanIndex = i;
                            CharacterStyle span = spanList.get(i);
                            int spanStartIndex = content.getSpanStart(span);
                            // Plain text before the next span is added only if it fits and holds no
                            // newline. Otherwise the span loop stops and calculateEndIndex fills the
                            // rest of the line.
                            if (charIndex < spanStartIndex) {//控制接下来的charIndex的起点是在span的起点上
                                //如果这段文字添加到当前的行已经超出了，那就所有的全部拆到下一行
                                if (TextUtils.indexOf(content, '\n', charIndex, spanStartIndex) >= 0
                                        || paint.measureText(content, charIndex, spanStartIndex) + drawWidth > lineWidth) {
                                    break;
                                } else {
                                    drawWidth += paint.measureText(content, charIndex, spanStartIndex);
                                    charIndex = spanStartIndex;
                                }
                            }
                            int spanEndIndex = content.getSpanEnd(span);
                            float spanWidth;
                            // Drawable spans count as emotionWidth, matching the bounds set in
                            // filterEmotion; measuring their tag characters would give the width
                            // of the bracket text instead.
                            if (span instanceof DynamicDrawableSpan) {
                                spanWidth = this.emotionWidth;
                            } else {
                                spanWidth = paint.measureText(content, charIndex, spanEndIndex);
                            }
                            // A span that would reach the line width ends the span loop; if it is
                            // an emotion and this is not the last line, a newline goes before it
                            // and the line is marked full, so the plain-text step is skipped and
                            // the next line starts at the emotion.
                            if (drawWidth + spanWidth >= lineWidth) {
                                if (span instanceof DynamicDrawableSpan && line != (maxLine - 1)) {
                                    //这里认为无法塞入当前span
                                    //如果当前的span是表情且不是最后一行，就在表情前换行
                                    content.insert(charIndex, "\n");
                                    charIndex += 1;
                                    drawWidth = lineWidth;
                                }
                                break;
                            } else {
                                charIndex = spanEndIndex;
                                drawWidth += spanWidth;
                                spanIndex++;
                            }
                        }
                    }
                    if (lineWidth - drawWidth > 0) {
                        //如果当前行还有剩余空间，那就继续塞入，但是如果塞入到剩余的位置就应该在剩余的位置后面添加换行符
                        int newLineIndex = TextUtils.indexOf(content, '\n', charIndex);
                        String lineText = String.valueOf(newLineIndex < 0 ? content : content.subSequence(0, newLineIndex));
                        int measureIndex = calculateEndIndex(lineText, charIndex, drawWidth, lineWidth);
                        // lineText.length() means the text up to the next existing newline fits on
                        // this line; without such a newline no more breaks are needed.
                        if (measureIndex == lineText.length()) {
                            if (newLineIndex < 0) {
                                break;//由于是measureIndex是可以添加的最后一个字符，所以measureIndex表示前面的字符都是可以添加到当前行的
                            }
                            charIndex = newLineIndex + 1;
                        } else {
                            // For example, a measureIndex of 20 inserts the newline at 20, and the
                            // next line starts at 21.
                            content.insert(measureIndex, "\n");
                            charIndex = measureIndex + 1;//由于插入了\n,所以应该加1
                        }
                    }
                    // On the last allowed line, everything from charIndex - 1 to the end is
                    // deleted; that position holds the newline when one was just inserted or
                    // passed.
                    if (line == maxLine - 1) {
                        //如果当前是最后一行，应该把剩余的直接去除掉
                        if (charIndex < content.length()) {
                            content.delete(charIndex - 1, content.length());
                        }
                    }
                }
            }
            // Cleared so that later measure passes leave the already wrapped text alone.
            brokenLine = false;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 获取测量的宽度，有可能需要进行优化
     *
     * @param widthMeasureSpec 父类信息
     * @return 当前view需要的宽度
     */
    private int getMeasureWidth(int widthMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        switch (widthSpecMode) {
            case MeasureSpec.AT_MOST:
                CharSequence content = getText();
                if (!TextUtils.isEmpty(content)) {
                    int textWidth = (int) paint.measureText(String.valueOf(content)) + getPaddingLeft() + getPaddingRight();
                    if (textWidth < widthSize) {
                        widthSize = textWidth;
                    }
                }
                break;
        }
        return widthSize;
    }

    /**
     * 获取测量的高度，有可能需要进行优化
     *
     * @param heightMeasureSpec 父类信息
     * @return 当前view需要的高度
     */
    private int getMeasureHeight(int heightMeasureSpec) {
        int heightSpecMod = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        switch (heightSpecMod) {
            case MeasureSpec.AT_MOST://wrap_content
                int textHeight = (int) (-paint.ascent() + paint.descent()) + getPaddingTop() + getPaddingBottom();
                heightSize = Math.min(heightSize, textHeight);
                break;
        }
        return heightSize;
    }

    /**
     * Make link clicks work
     *
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        /**
         * A single shared instance, so mClickSpan is shared by every view that uses it.
         */
        private static LocalLinkMovementMethod sInstance;

        public static LocalLinkMovementMethod getInstance() {
            if (sInstance == null)
                sInstance = new LocalLinkMovementMethod();

            return sInstance;
        }

        private ClickableSpan mClickSpan;

        @Override
        public boolean onTouchEvent(TextView textView, Spannable spannable,
                                    MotionEvent event) {
            // Sets linkHit on a down or up over a link, so XRTextView.onTouchEvent reports the
            // touch as consumed.
            if (textView instanceof XRTextView && (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction())) {
                ClickableSpan selectedSpan = getClickableSpan(textView, spannable, event);
                if (selectedSpan != null) {
                    ((XRTextView) textView).linkHit = true;
                }
            }
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mClickSpan = getClickableSpan(textView, spannable, event);
                    if (mClickSpan != null) {
                        // Highlights the pressed span with a background span and selects its
                        // range; returning true keeps the rest of the gesture.
                        spannable.setSpan(new BackgroundColorSpan(XRTextView.highLightBackground),
                                spannable.getSpanStart(mClickSpan),
                                spannable.getSpanEnd(mClickSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        Selection.setSelection(spannable, spannable.getSpanStart(mClickSpan),
                                spannable.getSpanEnd(mClickSpan));
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (mClickSpan != null) {
                        // On release, a background span of color 0, which is transparent, is set
                        // on the same range, and then the pressed span's onClick runs.
                        spannable.setSpan(new BackgroundColorSpan(0),
                                spannable.getSpanStart(mClickSpan),
                                spannable.getSpanEnd(mClickSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mClickSpan.onClick(textView);
                        return true;
                    }
                    // Consumes an up over a link even when no press on it was recorded.
                    if (getClickableSpan(textView, spannable, event) != null) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    ClickableSpan clickSpan = getClickableSpan(textView, spannable, event);
                    // Moving off the pressed span cancels it: a transparent background is set,
                    // mClickSpan is cleared and the selection is removed.
                    if (mClickSpan != null && clickSpan != mClickSpan) {
                        spannable.setSpan(new BackgroundColorSpan(0),
                                spannable.getSpanStart(mClickSpan),
                                spannable.getSpanEnd(mClickSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mClickSpan = null;
                        Selection.removeSelection(spannable);
                        return true;
                    }
                    break;
                default:
                    //如果非点击事件，取消点击效果
                    if (mClickSpan != null) {
                        spannable.setSpan(new BackgroundColorSpan(0),
                                spannable.getSpanStart(mClickSpan),
                                spannable.getSpanEnd(mClickSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    mClickSpan = null;
                    Selection.removeSelection(spannable);
                    break;
            }
            // Events not consumed above fall through to LinkMovementMethod.
            return super.onTouchEvent(textView, spannable, event);
        }

        /**
         * 获取触摸位置上的可点击span
         *
         * @param textView  被触摸的控件
         * @param spannable 控件的文本
         * @param event     触摸事件
         * @return 触摸位置上的第一个可点击span，没有时为null
         */
        private ClickableSpan getClickableSpan(TextView textView, Spannable spannable, MotionEvent event) {
            // Converts the touch point to layout coordinates by removing the total padding and
            // adding the scroll offset, then finds the char offset on that line.
            int x = (int) event.getX();
            int y = (int) event.getY();
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();
            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // A query with an empty range at off returns the spans covering that offset; only the
            // first one is used.
            ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);
            ClickableSpan touchedSpan = null;
            if (link.length > 0) {
                touchedSpan = link[0];
            }
            return touchedSpan;
        }
    }

    private class CloneClickableSpan extends ClickableSpan {
        private ClickableSpan span;

        public CloneClickableSpan(ClickableSpan span) {
            this.span = span;
        }

        @Override
        public void onClick(View arg0) {
            span.onClick(arg0);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            span.updateDrawState(ds);
        }
    }

    private class SpanObject {
        public Object span;
        public int start;
        public int end;

        public SpanObject(Object span, int start, int end) {
            this.span = span;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Orders spans by ascending start offset in content, using the difference of their starts.
     */
    private class SpanComparator implements Comparator<CharacterStyle> {
        private Editable content;

        public SpanComparator(Editable content) {
            this.content = content;
        }

        @Override
        public int compare(CharacterStyle lhs, CharacterStyle rhs) {
            int lStart = content.getSpanStart(lhs);
            int hStart = content.getSpanStart(rhs);
            return lStart - hStart;
        }

    }
}

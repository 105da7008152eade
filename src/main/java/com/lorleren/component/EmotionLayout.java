/*
 * Emoticon picker built when the layout is inflated. It shows a ViewPager of grid pages made from
 * the application's emotion list. Each page holds up to 20 emotions plus a delete item, has a
 * blank page on either side, and a row of dot indicators below. After onBind attaches an EditText,
 * a tap on an emotion appends its tag and a tap on delete removes one character or one bracketed
 * tag. A long press on delete starts a thread that keeps posting messages to the main-thread
 * handler, deleting repeatedly until a finger lift clears delFlag. Touching the EditText hides the
 * picker. Paging onto a blank page bounces back to the nearest grid page, and currentIndex selects
 * which page adapter item clicks read from.
 */
package com.lorleren.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorleren.bean.Emotion;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的表情显示布局
 */

public class EmotionLayout extends RelativeLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final String TAG = "EmotionLayout";
    /**
     * Message code of the repeating delete message, handled by EmotionHandler.
     */
    private final int DELINPUTMESSAGE = 1;

    private Context context;
    private ViewGroup ll_emotion;
    private ViewGroup ll_emotionPoint;
    private ViewPager vp_emotionContent;
    private EmotionHandler handler;
    private EditText et_input;
    private List<FaceAdapter> pageAdapterArray;
    /**
     * ViewPager index of the visible page. Grid page i uses pageAdapterArray[i - 1] because page 0
     * is blank.
     */
    private int currentIndex;
    /**
     * Total page count including both blank pages; e.g. 45 emotions give 1 + 3 + 1 = 5.
     */
    private int pageSize;
    /**
     * Emotions per page before the delete item; 20 + 1 fills three rows of seven columns.
     */
    private int pageCount = 20;
    /**
     * Volatile because it is written on the UI thread and read by the delete thread's loop.
     */
    private volatile boolean delFlag;

    public EmotionLayout(Context context) {
        super(context);
        this.context = context;
    }

    public EmotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Children can only be built once inflation has finished; a layout that is only constructed in
     * code, never inflated, never reaches init.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        ll_emotion = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.emotion_layout_main, null);
        // Must run first, because it sets pageSize and currentIndex, which the dot and pager setup
        // read.
        List<View> emotionPageArray = initEmotionPage();
        initEmotionPointView();

        vp_emotionContent = (ViewPager) ll_emotion.findViewById(R.id.vp_emotionContent);
        vp_emotionContent.setAdapter(new ViewPagerAdapter(emotionPageArray));
        vp_emotionContent.setOnPageChangeListener(new EmotionPageAdapter());
        vp_emotionContent.setCurrentItem(currentIndex);

        addView(ll_emotion);
        // The no-argument Handler binds to the looper of the thread running init, so delete
        // messages posted by the background thread are handled on that thread.
        handler = new EmotionHandler();
    }

    /**
     * 初始化小白点
     */
    private void initEmotionPointView() {
        ll_emotionPoint = (ViewGroup) ll_emotion.findViewById(R.id.ll_emotionPoint);

        // One dot per page. The first and last dots belong to the blank pages and are hidden.
        for (int i = 0; i < pageSize; i++) {
            ImageView pageView = new ImageView(context);
            if (i == 0 || i == (pageSize - 1)) {
                pageView.setVisibility(GONE);
            } else {
                if (i == currentIndex)
                    pageView.setBackgroundResource(R.drawable.d2);
                else
                    pageView.setBackgroundResource(R.drawable.d1);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Sizes scale with Constant.ratioScreen; e.g. a ratio of 1.5 gives 15 px margins and
            // 12 px dots.
            layoutParams.leftMargin = layoutParams.rightMargin = Math.round(10 * Constant.ratioScreen);
            layoutParams.width = layoutParams.height = Math.round(8 * Constant.ratioScreen);
            ll_emotionPoint.addView(pageView, layoutParams);
        }
    }

    /**
     * 初始化多个表情的页面
     */

    private List<View> initEmotionPage() {
        List<View> pageArray = new ArrayList<>();

        //空白页面
        View leftEmptyView = new View(context);
        leftEmptyView.setBackgroundResource(android.R.color.transparent);
        pageArray.add(leftEmptyView);
        // The blank page counts toward pageSize and moves currentIndex to 1, past it.
        pageSize++;
        currentIndex++;

        pageAdapterArray = new ArrayList<>();

        StockApplication stockApplication = (StockApplication) context.getApplicationContext();
        List<Emotion> emotionData = stockApplication.getEmotionList();
        Emotion delEmotion = getDelEmotion();

        // Ceiling division: 45 / 20 = 2 with a remainder of 5, so 3 grid pages.
        pageSize += emotionData.size() / pageCount;
        if (emotionData.size() % pageCount != 0) {
            pageSize++;
        }

        int j = 0;
        // Starts at 1 because pageSize already includes the left blank page. j carries over
        // between pages, so each emotion appears exactly once. With an empty list no grid page is
        // built, and currentIndex 1 ends up on the right blank page.
        for (int i = 1; i < pageSize; i++) {
            GridView pageGrid = new GridView(context);
            List<Emotion> pageEmotion = new ArrayList<>();

            for (int m = 0;
                 m < pageCount && j != emotionData.size();
                 j++, m++) {
                pageEmotion.add(emotionData.get(j));
            }
            // Every page ends with the same delete Emotion instance.
            pageEmotion.add(delEmotion);

            //每一页的表情布局都是使用FaceAdapter
            final int numColumns = 7;
            FaceAdapter pageAdapter = new FaceAdapter(context, pageEmotion);
            pageAdapterArray.add(pageAdapter);
            pageGrid.setAdapter(pageAdapter);
            pageGrid.setOnItemClickListener(this);
            pageGrid.setOnItemLongClickListener(this);
            pageGrid.setNumColumns(numColumns);
            pageGrid.setBackgroundColor(Color.TRANSPARENT);
            pageGrid.setHorizontalSpacing(1);
            pageGrid.setVerticalSpacing(1);
            pageGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            pageGrid.setCacheColorHint(0);
            pageGrid.setPadding(5, 0, 5, 0);
            pageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
            pageGrid.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            pageGrid.setGravity(Gravity.CENTER);

            pageArray.add(pageGrid);
        }
        View rightEmptyView = new View(context);
        rightEmptyView.setBackgroundResource(android.R.color.transparent);
        pageArray.add(rightEmptyView);
        pageSize++;
        return pageArray;
    }


    /**
     * 返回删除图片的Emotion
     *
     * @return 删除图片的Emotion
     */
    private Emotion getDelEmotion() {
        Emotion delEmotion = new Emotion();
        delEmotion.setTag("[删除]");
        String delSrc = "expression_del";
        delEmotion.setSrc(delSrc);
        // Looked up by resource name; the clicks recognise the delete item by comparing this id
        // with R.drawable.expression_del.
        int srcID = context.getResources().getIdentifier(delSrc, "drawable", "com.lorleren.mystock");
        delEmotion.setSrcID(srcID);

        return delEmotion;

    }

    /**
     * 将EmotionLayout和Editext绑定在一起
     *
     * @param et_input Editext
     */
    public void onBind(EditText et_input) {
        this.et_input = et_input;
        this.et_input.setOnTouchListener(new EditTextTouchLisenter());
    }

    /**
     * 在Editext中删除一个字符,并不是常规的一个字符,而是一个表情(如:"[微笑]",删除一个的同时删除整个表情字符串)
     */
    private void delOneStr() {
        // Does nothing until onBind has attached an EditText, and does nothing when the cursor is
        // at 0.
        if (et_input != null) {
            //光标的位置
            int selection = et_input.getSelectionStart();
            String text = et_input.getText().toString();
            //若不是位于第一位则减一
            if (selection > 0) {
                //言外之意,若内容为空,则不进行操作
                String lastText = text.substring(selection - 1, selection);
                // If the character before the cursor is "]" and some "[" precedes it, everything
                // from that "[" to the cursor is removed. E.g. "ab[微笑]" with the cursor at 7 finds
                // "[" at 2 and leaves "ab".
                int start = text.lastIndexOf("[", selection - 1);
                if ("]".equals(lastText) && start >= 0) {
                    int end = selection;
                    et_input.getText().delete(start, end);
                } else {
                    et_input.getText().delete(selection - 1, selection);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (et_input == null) {
            Log.e(TAG, "EditText is unBind");
            return;
        }

        //防止被删一地后狂点触发事件
        if (delFlag) {
            return;
        }
        //点击表情时
        Emotion selectedEmotion = pageAdapterArray.get(currentIndex - 1).getItem(position);

        // The item is read from the adapter at currentIndex - 1. A normal item appends its tag at
        // the end of the text, not at the cursor; the delete item removes one character or tag.
        if ((selectedEmotion.getSrcID() != R.drawable.expression_del) && (!TextUtils.isEmpty(selectedEmotion.getTag()))) {
            et_input.append(selectedEmotion.getTag());
        } else if ((selectedEmotion.getSrcID() == R.drawable.expression_del) && (!delFlag)) {
            delOneStr();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Emotion emotion = pageAdapterArray.get(currentIndex - 1).getItem(position);
        //长点删除时启动一个线程 不停的删除,直到手抬起

        if (emotion.getSrcID() == R.drawable.expression_del && !delFlag) {
            delFlag = true;
            new Thread(new delInputMessage(), "delThread").start();
        }
        return true;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.e(TAG, "dispatchTouchEvent");
        // Lifting a finger anywhere in this layout ends the delete loop; the thread sees the
        // cleared flag within about 100 ms and exits.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (delFlag) {
                delFlag = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private class delInputMessage implements Runnable {
        @Override
        public void run() {
            while (delFlag) {
                // The thread never edits the EditText itself. Each pass posts a message so the
                // deletion runs on the handler's thread, about ten times a second.
                handler.sendEmptyMessage(DELINPUTMESSAGE);
                //减慢删除速度
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Log.e("delInputMessage", "sleep Error");
                    e.printStackTrace();
                }
            }
            delFlag = false;
        }
    }

    private class EmotionPageAdapter implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Blank pages cannot stay selected: page 0 moves to 1 and the last page moves to
            // pageSize - 2. E.g. with pageSize 5, selecting 4 returns to 3.
            if (position == 0) {
                currentIndex = position + 1;
            } else if (position == pageSize - 1) {
                currentIndex = pageSize - 2;
            } else {
                currentIndex = position;
            }
            vp_emotionContent.setCurrentItem(currentIndex);

            // Re-marks the dots for the new currentIndex, skipping the hidden dots of the blank
            // pages.
            for (int i = 0; i < pageSize; i++) {
                ImageView pagePoint = (ImageView) ll_emotionPoint.getChildAt(i);
                if (pagePoint.getVisibility() != GONE) {
                    if (i == currentIndex) {
                        pagePoint.setImageResource(R.drawable.d2);
                    } else {
                        pagePoint.setImageResource(R.drawable.d1);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class EditTextTouchLisenter implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Touching the input hides the picker. Returning false lets the EditText still handle
            // the touch itself.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setVisibility(GONE);
            }
            return false;
        }
    }

    private class EmotionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DELINPUTMESSAGE:
                    // Unbound or empty input stops the long-press loop by clearing the flag;
                    // otherwise one more character or tag is deleted.
                    if (et_input == null || TextUtils.isEmpty(et_input.getText())) {
                        delFlag = false;
                    } else {
                        delOneStr();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}

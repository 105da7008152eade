/*
 * Emoji picker tied to a text input. After inflation it splits the application's emotion list into
 * pages of up to 20 entries, adds a delete key to each page, and shows each page as a 7-column
 * grid in a ViewPager with a blank page at each end and one indicator dot per page. Tapping an
 * entry appends its tag to the InputEditView, and tapping delete removes one character or one
 * bracketed tag before the cursor. Long-pressing delete starts a thread that keeps asking the
 * handler to delete while delFlag is true; the next click or a cancelled touch clears the flag.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class EmotionRelativeLayout extends RelativeLayout implements android.widget.AdapterView.OnItemClickListener,
		android.widget.AdapterView.OnItemLongClickListener {

	// 整个表情层
	private View ll_faceChoose;
	// 表情栏
	private ViewPager vp_face;
	// 表情输入框
	public InputEditView et_sendmessage;
	// 表情点
	private LinearLayout layout_point;
	// 点图
	private ArrayList<ImageView> pointViews;
	// 当前界面
	private int current = 0;
	// 界面列表
	private ArrayList<View> pageViews;
	// 每页表情的适配器
	private List<FaceAdapter> faceAdapters;
	// 表情(按钮)
	public ImageView iv_emotionBtn;
	/**
	 * The UI callbacks write this flag and the loop in delInputMessage reads it on another thread,
	 * so volatile is needed for that loop to see the flag cleared.
	 */
	private volatile boolean delFlag;
	private Handler handler;
	private final int DELINPUTMESSAGE = 1;
	private Context context;

	public EmotionRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public EmotionRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public EmotionRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init_param();
		Init_View();
		Init_viewPager();
		Init_Point();
		Init_Data();
	}

	public void hideFaceView() {
		if (ll_faceChoose.getVisibility() == View.VISIBLE) {
			ll_faceChoose.setVisibility(View.GONE);
		}
	}

	/**
	 * Any state other than GONE, INVISIBLE included, becomes GONE.
	 */
	public void toggleFaceView() {
		if (ll_faceChoose.getVisibility() == View.GONE) {
			ll_faceChoose.setVisibility(View.VISIBLE);
		} else {
			ll_faceChoose.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化控件
	 */
	private void Init_View() {
		vp_face = (ViewPager) findViewById(R.id.vp_contains);
		et_sendmessage = (InputEditView) findViewById(R.id.et_inputMessage);
		layout_point = (LinearLayout) findViewById(R.id.iv_image);
		iv_emotionBtn = (ImageView) findViewById(R.id.iv_emotionBtn);
		ll_faceChoose = findViewById(R.id.ll_faceChoose);
	}

	/** 初始化显示内容的ViewPager */
	private void Init_viewPager() {
		pageViews = new ArrayList<View>();
		// 每个页面上面有20个表情，末尾再加一个删除键
		int pageCount = 20;
		// 左侧添加空页
		View nullView1 = new View(context);
		// 设置透明背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);
		List<Emotion> emotionList = ((StockApplication) context.getApplicationContext()).getEmotionList();
		// 获取页数
		int pageSize = emotionList.size() / pageCount;
		if (emotionList.size() % pageCount != 0) {
			pageSize++;
		}
		faceAdapters = new ArrayList<FaceAdapter>();
		// 表情列表的下标
		int j = 0;
		// 删除键表情
		Emotion delEmotion = getDelEmotion();
		// 每页末尾为删除键
		for (int i = 0; i < pageSize; i++) {
			GridView view = new GridView(context);
			List<Emotion> pageEmotionList = new ArrayList<Emotion>();
			int m;
			// j is not reset for each page, so every page continues where the previous one
			// stopped, and m caps a page at pageCount entries.
			for (m = 0; m < pageCount && j < emotionList.size(); j++, m++) {
				pageEmotionList.add(emotionList.get(j));
			}
			pageEmotionList.add(delEmotion);
			FaceAdapter adapter = new FaceAdapter(context, pageEmotionList);
			view.setAdapter(adapter);
			faceAdapters.add(adapter);
			view.setOnItemClickListener(this);
			view.setOnItemLongClickListener(this);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A cancelled touch brings no click, so the repeat delete is stopped here.
					if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
						delFlag = false;
					}
					return false;
				}
			});
			view.setNumColumns(7);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(5, 0, 5, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}
		// 右侧添加空页
		View nullView2 = new View(context);
		// 设置透明背景
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}

	/** 初始化页面指示点 */
	private void Init_Point() {
		pointViews = new ArrayList<ImageView>();
		ImageView imageView;
		LinearLayout.LayoutParams param;
		// There is one dot for each pageViews entry, blank pages included, so dot i matches pager
		// position i.
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.d1);
			param = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// 根据比例设置点的间隔10px
			param.leftMargin = param.rightMargin = Math.round(10 * Constant.ratioScreen);
			// 根据比例设置点的大小8px
			param.width = param.height = Math.round(8 * Constant.ratioScreen);
			// 添加点
			layout_point.addView(imageView, param);
			// 最左侧和最右侧不显示点
			if (i == 0 || i == pageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			// 将第一个点设置为选中状态
			if (i == 1) {
				imageView.setBackgroundResource(R.drawable.d2);
			}
			// 设置点ImageView数组
			pointViews.add(imageView);
		}
	}

	/** 填充数据 */
	private void Init_Data() {
		// 设置ViewPagerAdapter
		vp_face.setAdapter(new ViewPagerAdapter(pageViews));
		// Position 0 is the blank left page, so the first grid is at position 1, and current holds
		// the grid index, which is the pager position minus one.
		vp_face.setCurrentItem(1);
		current = 0;
		// 设置ViewPage滑动监听
		vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				current = position - 1;
				draw_Point(position);
				// Landing on either blank end page jumps back to the nearest grid. That fires this
				// listener again, which sets current to a valid grid index.
				if (position == pointViews.size() - 1 || position == 0) {
					if (position == 0) {
						vp_face.setCurrentItem(position + 1);// 滑动到第二页
						pointViews.get(1).setBackgroundResource(R.drawable.d2);
					} else {
						vp_face.setCurrentItem(position - 1);// 滑动到倒数第二页
						pointViews.get(position - 1).setBackgroundResource(R.drawable.d2);
					}
				}
			}
		});
	}

	public void init_param() {
		delFlag = false;
		// Built on the thread that inflates the layout, so messages from the delete thread run
		// delOneStr there and not on the worker.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DELINPUTMESSAGE:
					delOneStr();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 绘制小黑点
	 * 
	 * @param currentPosition
	 *            选中点位置
	 */
	public void draw_Point(int currentPosition) {
		// 将所选点位置之外设置为未选中状态
		for (int i = 1; i < pointViews.size(); i++) {
			if (currentPosition == i) {
				pointViews.get(i).setBackgroundResource(R.drawable.d2);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.d1);
			}
		}
	}

	/**
	 * 获得删除按钮表情符
	 */
	public Emotion getDelEmotion() {
		Emotion delEmotion = new Emotion();
		delEmotion.setTag("[删除]");
		String delSrc = "expression_del";
		delEmotion.setSrc(delSrc);
		// Looks up the delete icon by drawable name at run time. The delete entry is later
		// recognised by comparing this id with R.drawable.expression_del.
		int srcID = context.getResources().getIdentifier(delSrc, "drawable", "com.lorleren.mystock");
		delEmotion.setSrcID(srcID);
		return delEmotion;
	}

	/**
	 * 删除一个表情
	 */
	public void delOneStr() {
		int selection = et_sendmessage.getSelectionStart();
		String text = et_sendmessage.getText().toString();
		if (selection > 0) {
			// 光标前的一个字符
			String text2 = text.substring(selection - 1, selection);
			// A closing bracket means a tag, so everything back to the nearest earlier [ is
			// removed. For example, "hi[smile]" with the cursor at 9 finds [ at 2 and deletes 2 to
			// 9, leaving "hi"; if there is no [, only the ] goes.
			if ("]".equals(text2)) {
				int start = text.lastIndexOf("[", selection - 1);
				if (start < 0) {
					start = selection - 1;
				}
				int end = selection;
				et_sendmessage.getText().delete(start, end);
				return;
			} else {
				et_sendmessage.getText().delete(selection - 1, selection);
				return;
			}
		} else {
			return;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While the repeat delete runs, the next click only clears the flag, which ends the loop
		// in delInputMessage, and inserts nothing. This includes the click after a long press,
		// since onItemLongClick returns false.
		if (delFlag) {
			delFlag = false;
			return;
		}
		// current comes from onPageSelected, so position indexes into the shown page's list.
		FaceAdapter adapter = faceAdapters.get(current);
		Emotion emotion = adapter.getItem(position);
		// 说明点击的是删除见
		if (emotion.getSrcID() == R.drawable.expression_del) {
			delOneStr();
		} else {
			if (TextUtils.isEmpty(emotion.getTag())) {
				return;
			}
			// 在输入框末尾追加表情标签
			et_sendmessage.append(emotion.getTag());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		FaceAdapter adapter = faceAdapters.get(current);
		Emotion emotion = adapter.getItem(position);
		// 说明点击的是删除见
		if (emotion.getSrcID() == R.drawable.expression_del) {
			// Checking the flag keeps a repeated long press from starting a second thread.
			if (!delFlag) {
				new Thread(new delInputMessage(), "delThread").start();
				delFlag = true;
			}
		}
		return false;
	}

	private class delInputMessage implements Runnable {
		@Override
		public void run() {
			// Each pass posts one delete and sleeps 100 ms, so about ten deletions a second, until
			// the flag is cleared or the input is empty.
			while (delFlag) {
				if (!TextUtils.isEmpty(et_sendmessage.getText())) {
					handler.sendEmptyMessage(DELINPUTMESSAGE);
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						Log.e("delInputMessage", "sleep Error");
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
		}
	}
}

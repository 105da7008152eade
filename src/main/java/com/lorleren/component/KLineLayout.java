/*
 * Builds a stock chart panel: a tab strip for four chart periods, and a content area holding the
 * chart, a crosshair overlay, a moving-average legend, and loading and error views. Data flows
 * through the private handler: message 1 reads the application cache, decides whether to ask the
 * server, and either shows the cache or starts a KLineAction whose reply, code 9, is drawn by
 * setData2View. Touches on the layout become long-press crosshairs, horizontal panning or
 * two-finger zoom, but only while the chart reports state 3 and no request is pending. kLineType,
 * refreshCompleted and lastRequestTime are shared by the tab code, the touch code and the handler,
 * and onFinishInflate must run paramInit before viewInit.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.action.KLineAction;
import com.lorleren.bean.KLineBean;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;
import com.lorleren.tools.Constant;
import com.lorleren.tools.StringUtil;
import com.lorleren.tools.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KLineLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Distance in pixels between the two pointers at the last accepted pinch step; isZoomOpt sets
	 * it on pointer-down and after each step, so zoom is measured against the previous step, not
	 * the gesture start.
	 */
	double nLenStart = 0;

	/**
	 * Period codes double as tab order: code n is the n-th LinearLayout child of the tab menu, and
	 * they index the four-slot typeToChildrenIndex, so they must stay 0 to 3.
	 */
	public static final int KLINE_TYPE_SECOND = 0;
	public static final int KLINE_TYPE_DAY = 1;
	public static final int KLINE_TYPE_WEEK = 2;
	public static final int KLINE_TYPE_MONTH = 3;

	private String TAG = "KLineLayout";
	
	private KLineMaView kv_ma;
	private KLineView kv_kLine;
	private KLineTouchView kv_touch;
	
	private LinearLayout ll_kLineTabMenu;
	
	private LinearLayout ll_loading;
	private ImageView iv_loading;
	private LinearLayout ll_dataError;

	private AnimationDrawable loadingDrawable;

	
	private LinearLayout ll_kLineMinInfo;
	private LinearLayout ll_kLineDayInfo;
	

	/**
	 * 触摸阀值，超过此值才能移动K线
	 */
	private static int TOUCH_SLOP = 20;
	/**
	 * Delay in milliseconds after a single-finger down before the long-press crosshair appears.
	 */
	private int PRESS_SLOP = 250;
	/**
	 * Minimum gap in milliseconds between server requests for a chart that already has cached
	 * data; 60 * 1000 is one minute.
	 */
	private long REQUST_GAP = 60 * 1000;

	// 上次触摸点的X坐标
	private float mLastMotionX;

	/**
	 * Price colours chosen by comparisons in showMinInfo and showDayInfo; unchanged values use
	 * white.
	 */
	private int fallColor;
	private int raseColor;
	private int noChangeColor;
	
	/**
	 * Tab colours come from the skin; tabSelectedBGColor is loaded and used only for skin 0.
	 */
	private int selectedColor;
	private int unSelectedColor;
	private int tabSelectedBGColor;
	
	/**
	 * 0：黑色标签页
	 * 1：白色标签页
	 * */
	private int skin;

	// 触摸启用标识
	private boolean touchEnable;

	/**
	 * Created in paramInit on the thread that runs onFinishInflate; it is handed to the chart view
	 * and to each KLineAction.
	 */
	private KLineHandler handler;

	private Context context;

	private StockApplication application;

	/**
	 * Currently selected period, one of the KLINE_TYPE_ codes; it is changed only in
	 * changeTabIndex.
	 */
	private int kLineType;

	/**
	 * Maps a period code to the tab menu's child position, skipping children that are not
	 * LinearLayouts. Example: children tab, divider, tab, divider, tab, divider, tab give {0, 2,
	 * 4, 6}.
	 */
	private int[] typeToChildrenIndex;

	/**
	 * 记录日线，周线，月线的数据是否成功刷新完毕
	 */
	private boolean refreshCompleted;
	
	/**
	 * When false, refresh messages show only the cache unless the chart has flagged a reload by
	 * click.
	 */
	private boolean netWorkLoadingEnable;
	
	private int tabMarginLeft;
	private int tabMarginRight;
	private int tabMarginBottom;
	private int tabBackGroundColor;
	private int kLineBackGoundColor;
	
	/**
	 * Set once the long-press runnable fires; while set, moves drag the crosshair instead of
	 * panning, and ACTION_UP clears it.
	 */
	private boolean isPress;
	
	private Runnable mLongPressRunnable;

	/**
	 * Set when a second pointer appears so the remaining finger neither pans nor long-presses; the
	 * next ACTION_DOWN clears it.
	 */
	private boolean forbidSingleTouch;
	
	/**
	 * Pointer count of the latest touch event; the long-press runnable reads it so it fires only
	 * for one finger.
	 */
	private int pointCount;
	
	/**
	 * Server time of the last request; zero lifts throttling, since the gap then equals the
	 * current server time.
	 */
	private long lastRequestTime;
	
	private onClickListener onClickListener;
	private onChangeListener onChangeListener;
	
	public interface onClickListener{
		void clickKLine(View v, int kLineType);
	}

	public interface onChangeListener{
		void changeKLineType(View v, int kLineType);
	}
	
	/**
	 * Attributes are read by index: 0 touch enable, 1 to 3 tab margins, 4 and 5 tab and chart
	 * background colours, 6 skin. A colour of -1 is treated by viewInit as not given.
	 */
	public KLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.KLineLayout);
		touchEnable = typeArray.getBoolean(0, false);
		skin = typeArray.getInt(6, 0);
		
		tabMarginLeft = typeArray.getLayoutDimension(1, 0);
		tabMarginRight = typeArray.getLayoutDimension(2, 0);
		tabMarginBottom = typeArray.getLayoutDimension(3, 0);
		
		tabBackGroundColor = typeArray.getColor(4, -1);
		kLineBackGoundColor = typeArray.getColor(5, -1);
		
		typeArray.recycle();
	}

	/**
	 * Leaves every attribute at its field default: skin 0, touch disabled, zero margins and
	 * colours 0.
	 */
	public KLineLayout(Context context){
		super(context);
		this.context = context;
	}
	
	/**
	 * Orientation is set before children are added; paramInit must come first because viewInit
	 * passes the handler to the chart and fills typeToChildrenIndex.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.setOrientation(VERTICAL);
		paramInit();
		viewInit();
	}

	/**
	 * 初始化变量
	 * */
	public void paramInit() {
		// Skin 1 loads no selected background, so tabSelectedBGColor stays 0; any other skin loads
		// no tab colours.
		switch (skin) {
		case 0:
			selectedColor = getResources().getColor(R.color.kLineTab_black_selected);
			unSelectedColor = getResources().getColor(R.color.kLineTab_black_unselected);
			tabSelectedBGColor = getResources().getColor(R.color.kLineTab_black_selectedBackGround);
			break;
		case 1:
			selectedColor = getResources().getColor(R.color.kline_tab_font_selected);
			unSelectedColor = getResources().getColor(R.color.tab_unselected);
			break;

		default:
			break;
		}
		
		fallColor = getResources().getColor(R.color.fallColor);
		raseColor = getResources().getColor(R.color.raseColor);
		noChangeColor = getResources().getColor(R.color.white);

		handler = new KLineHandler();
		// One slot per period code.
		typeToChildrenIndex = new int[4];

		// Starts idle so the first refresh message may send a request.
		refreshCompleted = true;
		netWorkLoadingEnable = true;
		
		isPress = false;
		// Posted on ACTION_DOWN; if exactly one pointer is down after PRESS_SLOP, it enters press
		// mode and draws the crosshair at the down position.
		mLongPressRunnable = new Runnable() {
			@Override
			public void run() {
				Log.e(TAG, "set ispress true");
				if (pointCount == 1) {
					isPress = true;
					showStockLine(mLastMotionX);
				}
			}
		};
		
		pointCount = 0;
		
		application = ((StockApplication) context.getApplicationContext());
	}

	/**
	 * 初始化ViewGroup
	 * */
	public void viewInit() {
		// 获取LayoutInflater服务
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Stays null for skins other than 0 and 1, and then no tab strip is added and
		// ll_kLineTabMenu is never set.
		LinearLayout ll_tab = null;
		
		switch (skin) {
		case 0:
			ll_tab = (LinearLayout) inflater.inflate(R.layout.tabmenu_kline_black,null);
			break;

		case 1:
			ll_tab = (LinearLayout) inflater.inflate(R.layout.tabmenu_kline_white, null);
			break;

		default:
			break;
		}
		
		//初始化kLine的标签页
		if (ll_tab != null) {
			//设定kLine的标签页的属性
			LinearLayout.LayoutParams ll_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ll_param.leftMargin =  tabMarginLeft;
			ll_param.rightMargin =  tabMarginRight;
			ll_param.bottomMargin =  tabMarginBottom;
			ll_tab.setLayoutParams(ll_param);
			
			// Counts only LinearLayout children, so each tab's tag holds its period code for
			// onClick to read back.
			int index = 0;
			ll_kLineTabMenu =  (LinearLayout)ll_tab.findViewById(R.id.ll_kLineTabMenu);
			for (int i = 0; i < ll_kLineTabMenu.getChildCount(); i ++) {
				if (ll_kLineTabMenu.getChildAt(i) instanceof LinearLayout) {
					LinearLayout ll = (LinearLayout)ll_kLineTabMenu.getChildAt(i);
					
					if (tabBackGroundColor != -1) {
						ll.setBackgroundColor(tabBackGroundColor);
					}
					
					ll.setOnClickListener(this);
					ll.setTag(R.id.itemClickType, index);
					typeToChildrenIndex[index] = i;
					index ++;
				}
			}
			
			// The info rows that replace the tabs during a long press exist only in the black
			// layout.
			if (skin == 0) {
				ll_kLineMinInfo = (LinearLayout) ll_tab.findViewById(R.id.ll_kLineMinInfo);
				ll_kLineDayInfo = (LinearLayout) ll_tab.findViewById(R.id.ll_kLineDayInfo);
			}
			this.addView(ll_tab);
		}
		
		// 1：不可触摸，2：可横向触摸
		int touch = 1;
		if (touchEnable) {
			touch = 2;
		}
		// Added after the tab strip, so the vertical layout shows the tabs above the chart.
		ViewGroup rl_content = (ViewGroup)inflater.inflate(R.layout.kline_content, null);
		kv_kLine  = (KLineView)rl_content.findViewById(R.id.kv_kline);
		kv_kLine.init(handler, touch, kLineBackGoundColor);
		
		kv_touch = (KLineTouchView)rl_content.findViewById(R.id.kv_touch);
		
		// Being long-clickable makes the view's own touch handling claim the down event, so the
		// rest of the gesture keeps reaching onTouch, whose return value comes from that handling.
		this.setOnTouchListener(this);
		this.setLongClickable(true);
		
		kv_ma = (KLineMaView)rl_content.findViewById(R.id.kv_ma);
		
		ll_loading = (LinearLayout)rl_content.findViewById(R.id.ll_loading);
		iv_loading = (ImageView)ll_loading.findViewById(R.id.iv_loading);
		
		loadingDrawable = (AnimationDrawable) iv_loading.getDrawable();
		// 异步 start
		ViewTreeObserver.OnPreDrawListener loadingListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingDrawable.start();
				return true;
			}
		};
		iv_loading.getViewTreeObserver().addOnPreDrawListener(loadingListener);
		
		ll_dataError = (LinearLayout)rl_content.findViewById(R.id.ll_dataError);
		
		this.addView(rl_content);
	}
	
	/**
	 * Places the legend over the volume area: left edge after the price labels, top at view height
	 * minus volume height, showing the last visible candle at getEndIndex.
	 */
	private void maViewInit(){
		// 不可触摸、分时线或未绘制完成(状态3)时不显示均线
		if (kv_kLine.getOrientation() == 1 || kLineType == KLINE_TYPE_SECOND || kv_kLine.getState() != 3) {
			kv_ma.setVisibility(View.GONE);
			return;
		}
		float leftMargin = kv_kLine.getFont_width() + kv_kLine.getFont_margin();
		float width =  kv_kLine.getDraw_view_width();
		float top = kv_kLine.getViewHeight() - kv_kLine.getVolume_view_height();
		
		KLineBean bean = kv_kLine.getData().get(kv_kLine.getEndIndex());
		kv_ma.init(leftMargin, width, top, bean);
		kv_ma.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// The period comes from the tag set in viewInit, not from the id, so it follows tab order.
		switch (v.getId()) {
		case R.id.ll_secondKLine:
		case R.id.ll_dailyKLine:
		case R.id.ll_weeklyKLine:
		case R.id.ll_monthlyKLine:
			
			int type = (Integer)v.getTag(R.id.itemClickType);
			// Runs before the listener, so kLineType already holds the new code when
			// changeKLineType is called back.
			changeTabIndex(type);
			
			//隐藏均线
			kv_ma.setVisibility(View.GONE);

			//通知监听器
			if (onChangeListener != null) {
				onChangeListener.changeKLineType(this, type);	
			}
			
			// This branch sends no refresh message itself.
			kv_kLine.setWaitingState();
			break;
		}
	}

	/**
	 * 根据类型改变标签页的头
	 * @see 	changeKLineType(int newType)
	 * @see 	changeCompanyCode(String companyCode, int newKLineType)
	 * @param newType 要选中的K线类型
	 */
	private void changeTabIndex(int newType) {
		//将原来选择的标签头恢复到未被选择时
		LinearLayout currentSelectedLayout = (LinearLayout)ll_kLineTabMenu.getChildAt(typeToChildrenIndex[kLineType]);
		// typeToChildrenIndex[kLineType] must be read before kLineType is overwritten below, or
		// the old tab keeps its selected look. The selected tab is made non-clickable, so tapping
		// it again is ignored.
		currentSelectedLayout.setClickable(true);
		
		if (skin == 0) {
			currentSelectedLayout.setBackgroundDrawable(null);
		}
		
		TextView preTv = (TextView) currentSelectedLayout.getChildAt(0);
		preTv.setTextColor(unSelectedColor);
		
		//将新选择的标签页设置为被选中状态
		LinearLayout selectedLayout = (LinearLayout)ll_kLineTabMenu.getChildAt(typeToChildrenIndex[newType]);
		selectedLayout.setClickable(false);
		
		if (skin == 0) {
			selectedLayout.setBackgroundColor(tabSelectedBGColor);
		}
		
		TextView tv = (TextView) selectedLayout.getChildAt(0);
		tv.setTextColor(selectedColor);

		//修改K线类型，刷新view
		kLineType = newType;
		kv_kLine.changeKLineType(newType);
		// Clearing lastRequestTime lets the next refresh for the new period bypass the one-minute
		// gap.
		refreshCompleted = true;
		lastRequestTime = 0;
	}
	
	/**
	 * 设置K线部分数据源
	 * */
	private void setData2View(List<KLineBean> loadCache,
			int fType) {
		// Both overlays are hidden first; a null or empty list puts the chart in its error state
		// and leaves the legend untouched.
		ll_loading.setVisibility(View.GONE);
		ll_dataError.setVisibility(View.GONE);
		if (loadCache == null || loadCache.isEmpty()) {
			kv_kLine.setErrorState();
		} else {
			kv_kLine.setData(loadCache, fType);
			maViewInit();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every gesture needs touch enabled, no pending request and chart state 3; otherwise the
		// event only gets default handling.
		if (touchEnable && refreshCompleted && kv_kLine.getState() == 3) {
			float touchX = event.getX();
			int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
			
			if (maskedAction == MotionEvent.ACTION_DOWN) {
				//取消屏蔽检测并记录这个X坐标
				forbidSingleTouch = false;
				
				mLastMotionX = touchX;
				// Example: a finger held still at x 300 for 250 ms shows the crosshair at 300;
				// moving 20 px or more before that cancels it and pans.
				postDelayed(mLongPressRunnable, PRESS_SLOP);
			}
			
			// Read on every event so both the runnable and the zoom branch see the current finger
			// count.
			pointCount = event.getPointerCount();
			
			//触摸点为两个之时，进行缩放
			if (pointCount == 2 && !isPress) {
				//出现2个触摸点，则阻止单点触摸做其他动作
				forbidSingleTouch = true;
				
				// Cancelled so a pinch begun within 250 ms never turns into a long press.
				removeCallbacks(mLongPressRunnable);
				
				//开始进行缩放的检测和触发
				int result = isZoomOpt(event);
				// Result 0 means below threshold or not a move, and is ignored.
				if (result == 1 || result == 2) {
					//可以进行缩放
					kv_kLine.zoomOutOrZoomIn(result);
				}
			} else if (isPress || (pointCount == 1 && !forbidSingleTouch)) {
				//点为一个之时，进行单点触摸动作,包括隐藏k线信息并显示标签，移动k线，长按显示k线信息并隐藏标签
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				//抬起时隐藏切线
				case MotionEvent.ACTION_UP:
					
					// Ends both modes: crosshair hidden, tabs back, info rows hidden, press flag
					// cleared, and a visible legend returns to the last visible candle.
					removeCallbacks(mLongPressRunnable);
					
					kv_touch.setWaitState();
					ll_kLineTabMenu.setVisibility(View.VISIBLE);
					
					ll_kLineMinInfo.setVisibility(View.GONE);
					ll_kLineDayInfo.setVisibility(View.GONE);
					isPress = false;
					
					kv_kLine.moveLoadingTipBack();
					
					if (kv_ma.getVisibility() == View.VISIBLE) {
						kv_ma.setShowDate(kv_kLine.getData().get(kv_kLine.getEndIndex()));
					}
					break;

				//触摸滑动中
				case MotionEvent.ACTION_MOVE:
					
					//是否显示k线信息
					if (isPress) {
						showStockLine(touchX);
					} else {
						// Example with TOUCH_SLOP 20: last x 300 and now 310 differ by 10, so
						// nothing moves; at 325 the chart moves by -25 and 325 becomes the
						// reference. The intraday chart never pans.
						if (Math.abs(mLastMotionX - touchX) < TOUCH_SLOP || kLineType == KLINE_TYPE_SECOND) {
							break;
						}
						
						removeCallbacks(mLongPressRunnable);
						// The distance is old minus new x, so a finger moving left passes a
						// positive value.
						kv_kLine.move(mLastMotionX - touchX);
						kv_ma.setShowDate(kv_kLine.getData().get(kv_kLine.getEndIndex()));
						
						//将新的X坐标赋值给变量
						mLastMotionX = touchX;
					}
				break;
				default:
					break;
				}
			}
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * 画十字切线
	 * @param x  the position of the touch point
	 */
	public int showStockLine(float x) {
		// Returns -1 when the chart is not drawn or x hits no candle, otherwise the index within
		// the visible window.
		int touchIndex = -1;
		
		//切线部分的开始，只有在K线绘制完成之后才可以触发
		if (kv_kLine.getState() == 3) {
			//获得触摸点对应的K线图的索引
			int index = kv_kLine.findKLineIndexByX(x);
			if (index != -1) {
				//设置十字线、选中图对应的Y坐标
				float currentXPoint = kv_kLine.getPrince_view_point_x().get(index);
				// The index is window-relative: the x-position list uses it directly, but the data
				// list needs getStartIndex added, so start 100 and index 5 read candle 105.
				KLineBean bean = kv_kLine.getData().get(kv_kLine.getStartIndex() + index);
				Log.e("time", String.valueOf(bean.getTime()));
				// Intraday draws a full cross with price and change at the point; other periods
				// get only a vertical line, plus the legend values below.
				if (kLineType == KLINE_TYPE_SECOND) {
					kv_touch.setTouchXY(kv_kLine.getStockType(), currentXPoint, (float) kv_kLine.getYByIndex(index), kv_kLine.getLeftXOfDrawView(), kv_kLine.getRightXOfDrawView(), bean.getC(), bean.getZdf());
				} else {
					kv_touch.setTouchX(currentXPoint);
				}

				//显示K线信息的相关部分
				if (kLineType == KLINE_TYPE_SECOND) {
					showMinInfo(bean);
				} else {
					showDayInfo(bean);
					//显示ma点
					kv_ma.setTouchDate(x, bean);
				}
				
				touchIndex = index;
			}
		}
		return touchIndex;
	}

	/**
	 * 检测屏幕上的双点触控
	 * 0：未触摸到满足缩放条件的位置；
	 * 1：两点间距变大；
	 * 2：两点间距减小
	 * @param event:触摸事件
	 * */
	public int isZoomOpt(MotionEvent event) {
		// Returns 0 for the intraday chart, for any pointer count other than two, and for events
		// other than pointer-down or move.
		int result = 0;
		if (kLineType == KLINE_TYPE_SECOND) {
			return result;
		}
		
		// 获取屏幕上触摸点的数量
		int nCnt = event.getPointerCount();
		
		//只处理两个点的缩放
		if (nCnt == 2) {
			//取X,Y各自的差值再用勾股算出距离
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
				// Coordinates are cut to whole pixels before the distance is taken.
				int xlen = Math.abs((int) event.getX(0) - (int) event.getX(1));
				int ylen = Math.abs((int) event.getY(0) - (int) event.getY(1));
				nLenStart = Math.sqrt((double) xlen * xlen + (double) ylen * ylen);
			} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
				int xlen = Math.abs((int) event.getX(0) - (int) event.getX(1));
				int ylen = Math.abs((int) event.getY(0) - (int) event.getY(1));
				double nlenEnd = Math.sqrt((double) xlen * xlen + (double) ylen * ylen);
				
				// Example: pointer-down at (100,0) and (200,0) stores 100; a move to (90,0) and
				// (220,0) gives 130, a change of 30 over 20, so result 1 and 130 becomes the base;
				// a later 145 differs by 15 and returns 0.
				if (Math.abs(nlenEnd - nLenStart) > TOUCH_SLOP) {
					if (nlenEnd > nLenStart) { // 放大
						nLenStart = nlenEnd;
						result = 1;
					} else if (nlenEnd < nLenStart) { // 缩小
						nLenStart = nlenEnd;
						result = 2;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 触摸点显示分时数据
	 * */
	private void showMinInfo(KLineBean bean){
		
		int color;
		
		// Price and change share one colour, from comparing the close value with zs.
		if (bean.getC() > bean.getZs()) {
			color = raseColor;
		} else if (bean.getC() < bean.getZs()) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		
		TextView tv_time = (TextView) ll_kLineMinInfo.findViewById(R.id.tv_infoTime);
		tv_time.setText(bean.getStrTime());

		TextView tv_price = (TextView) ll_kLineMinInfo.findViewById(R.id.tv_infoPrice);
		tv_price.setTextColor(color);
		tv_price.setText(bean.getStrC());
		
		TextView tv_zdf = (TextView) ll_kLineMinInfo.findViewById(R.id.tv_infoZdf);
		tv_zdf.setTextColor(color);
		tv_zdf.setText(bean.getStrZdf());
		
		TextView tv_vol = (TextView) ll_kLineMinInfo.findViewById(R.id.tv_infoVol);
		tv_vol.setText(bean.getStrVol());
		
		String util = null;

		// Unit code 0, 1 or 2 picks shares, ten-thousand shares or hundred-million shares; any
		// other code sets null text.
		switch (bean.getVolUtil()) {
		case 0:
			util = "股";
			break;

		case 1:
			util = "万股";
			break;

		case 2:
			util = "亿股";
			break;

		default:
			break;
		}
		
		TextView tv_volUtil = (TextView) ll_kLineMinInfo.findViewById(R.id.tv_infoVolUtil);
		tv_volUtil.setText(util);
		
		// The info row takes the tab strip's place until ACTION_UP restores it.
		ll_kLineTabMenu.setVisibility(View.GONE);
		ll_kLineDayInfo.setVisibility(View.GONE);
		ll_kLineMinInfo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 触摸点显示日周月K线数据
	 * */
	private void showDayInfo(KLineBean bean){
		
		double zs = bean.getZs();
		
		int color;
		
		TextView tv_time = (TextView) ll_kLineDayInfo.findViewById(R.id.tv_infoTime);
		tv_time.setText(bean.getStrTime());

		
		TextView tv_hight = (TextView) ll_kLineDayInfo.findViewById(R.id.tv_infoHight);
		// The high is coloured against the open, while open, low and close below are coloured
		// against zs, and the change by its sign.
		if (bean.getHight() > bean.getOpen()) {
			color = raseColor;
		} else if (bean.getHight() < bean.getOpen()) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_hight.setTextColor(color);
		tv_hight.setText(bean.getStrHight());

		TextView tv_open = (TextView) ll_kLineDayInfo.findViewById(R.id.tv_infoOpen);
		if (bean.getOpen() > zs) {
			color = raseColor;
		} else if (bean.getOpen() < zs) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_open.setTextColor(color);
		tv_open.setText(bean.getStrOpen());
		
		TextView tv_low = (TextView) ll_kLineDayInfo.findViewById(R.id.tv_infoLow);
		if (bean.getLow() > zs) {
			color = raseColor;
		} else if (bean.getLow() < zs) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_low.setTextColor(color);
		tv_low.setText(bean.getStrLow());
		
		TextView tv_close = (TextView) ll_kLineDayInfo.findViewById(R.id.tv_infoClose);
		if (bean.getClose() > zs) {
			color = raseColor;
		} else if (bean.getClose() < zs) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_close.setTextColor(color);
		tv_close.setText(bean.getStrClose());
		
		TextView tv_zdf = (TextView) ll_kLineDayInfo.findViewById(R.id.tv_infoZdf);
		if (bean.getZdf() > 0) {
			color = raseColor;
		} else if (bean.getZdf() < 0) {
			color = fallColor;
		} else {
			color = noChangeColor;
		}
		tv_zdf.setTextColor(color);
		tv_zdf.setText(bean.getStrZdf());
		
		ll_kLineTabMenu.setVisibility(View.GONE);
		ll_kLineMinInfo.setVisibility(View.GONE);
		ll_kLineDayInfo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 切换K线类型
	 * @param kLineType 要切换的K线类型
	 */
	public void changeKLineType(int kLineType) {
		// 设置Tab中用户选中的Item为选中状态
		changeTabIndex(kLineType);
		// Same tab switch as a click, but without the onChangeListener call; the chart then goes
		// into waiting state.
		refreshCompleted = true;
		kv_kLine.setWaitingState();
	}
	
	/**
	 * k线切换标的
	 * @param companyCode 要切换的标的数字代码
	 * @param newKLineType 要切换的K线类型
	 */
	public void changeCompanyCode(String companyCode, int newKLineType){
		// An empty code is ignored. A new code or a new period switches the chart and tabs; the
		// same code and period only posts refresh message 1, which may still be throttled.
		if (TextUtils.isEmpty(companyCode)) return;
		
		//判断是否是刷新操作，及切换操作，调用不同的提示
		if (!companyCode.equals(kv_kLine.getStockCode()) || newKLineType != kLineType) {
			refreshCompleted = true;
			// 取出标的类别
			int newStockType = StringUtil.getInstance().checkStockType(companyCode);
			kv_kLine.changeCompanyCode(companyCode, newStockType, newKLineType);
			// 设置Tab中用户选中的Item为选中状态
			changeTabIndex(newKLineType);
		} else {
			handler.sendEmptyMessage(1);
		}
	}
	
	public String getCompanyCode(){
		return kv_kLine.getStockCode();
	}
	
	/**
	 * Enabling posts an immediate refresh; disabling only affects later refreshes.
	 */
	public void setNetworkLoadingEnable(boolean networkResetLoadingEnable){
		this.netWorkLoadingEnable = networkResetLoadingEnable;
		if (networkResetLoadingEnable) {
			handler.sendEmptyMessage(1);
		}
	}
	
	public void setMarkPointTime(long markPointTime){
		kv_kLine.setMarkPointTime(markPointTime);
	}
	
	public int getKLineType() {
		return kLineType;
	}

	/**
	 * K线点击监听器
	 */
	public void setOnClickListener(onClickListener onClickListener) {
		// A null listener is ignored, so one once set cannot be cleared here. Setting one also
		// turns on the chart's touch listener flag.
		if (onClickListener != null) {
			this.onClickListener = onClickListener;
			kv_kLine.setTouchListenerEnable(true);
		}
	}
	
	/**
	 * Null is ignored here too.
	 */
	public void setOnChangeListener(onChangeListener onChangeListener){
		if (onChangeListener != null) {
			this.onChangeListener = onChangeListener;
		}
	}

	/**
	 * Codes: 1 refresh, 2 load failure, 3 chart click, 9 request reply. This class itself sends
	 * only 1, and it passes 9 to each KLineAction.
	 */
	private class KLineHandler extends Handler{

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// For sendEmptyMessage the bundle is empty, so the history flag below reads false and
			// fType stays 1.
			Bundle b = msg.getData();
			
			switch (msg.what) {
			// 刷新
			case 1:
				
				// Skipped while no code is set or a request is still pending.
				if (TextUtils.isEmpty(kv_kLine.getStockCode()) || !refreshCompleted) {
					break;
				}
				
				//数据的请求标识，1：刷新，0：历史
				int fType = 1;
				
				//获得是否为历史数据请求的标志
				boolean loadHistory = b.getBoolean("BUNDLE_KEY_LOAD_HISTORY");
				if (loadHistory) {
					fType = 0;
				}
				
				//获取内存中数据
				final String companyCode = kv_kLine.getStockCode();
				// isEmpty is called on this list directly, so the cache lookup must return a list,
				// not null.
				final List<KLineBean> loadCache = application.getKLineDataFromCache(companyCode, kLineType);
				
				if (!loadCache.isEmpty()) {
					Log.e(TAG, "last cache time:" + loadCache.get(loadCache.size() - 1).getTime() 
							+ "=========code:" + companyCode);
				}
				
				//判断声明能否进行服务器数据刷新
				boolean request = true;
				// Without network the cache is shown; with network, a reload clicked on the chart
				// overrides a disabled netWorkLoadingEnable.
				if (Constant.networkState == Constant.NETWORK_TYPE.NONE) {
					//没网
					request = false;
				} else {
					//有网
					if (!kv_kLine.isRefreshByClick() && !netWorkLoadingEnable) {
						//没有打开加载
						request = false;
					}
				}
				
				//点击错误加载的标志
				if (kv_kLine.isRefreshByClick()) {
					// The click flag is consumed, so only this refresh gets the override.
					kv_kLine.setRefreshByClick(false);
				}
				
				//周期性刷新的判断
				if (request && fType == 1 && !loadCache.isEmpty()) {
					//当前为周期性刷新，并且内存中有数据
					final TimeUtils timeUtil = TimeUtils.getInstance();
					
					// Example: last request at 1,000,000 and now 1,030,000 give 30,000, under
					// 60,000, so only the cache is shown.
					long gap = timeUtil.getServerCurrentTime() - lastRequestTime;
					if (gap < REQUST_GAP) {
						//刷新太频繁
						request = false;
					} else {
						// For intraday data outside market state 2, a cached last point on the
						// same day as the last close and not before it stops the request. Example:
						// close at 15:00 and last point 15:00 the same day give sub 0, so no
						// request.
						if (kv_kLine.getkLineType() == KLINE_TYPE_SECOND) {
							//判断缓存的最新K线时间和最近休市的时间关系
							//股市状态
							int marketState = timeUtil.checkMarketState(StringUtil.getInstance().checkStockType(kv_kLine.getStockCode()), timeUtil.getServerCurrentTime());
							if (marketState != 2) {
								long last = loadCache.get(loadCache.size() - 1).getTime();
								long lastCloseTime = timeUtil.getLastMarketCloseTime(companyCode);
								long sub = last - lastCloseTime;
								if (timeUtil.isSameDay(lastCloseTime, last) 
										&& sub >= 0) {
									request = false;
								}
							}
						}
					}
				}
				
				//当没网络或设定没网和不在初始化状态，则不能刷新
				if (request) {
					//loading状态的开启
					if (kv_kLine.getData() == null || kv_kLine.getData().isEmpty()) {
						//数据为空，就显示加载中
						ll_loading.setVisibility(View.VISIBLE);
						// Loading shows only when the chart holds nothing; a chart with data
						// refreshes without it.
						ll_dataError.setVisibility(View.GONE);
					}
					
					//记录开始请求时间
					lastRequestTime = TimeUtils.getInstance().getServerCurrentTime();
					
					//设置不可刷新
					refreshCompleted = false;
					
					// refreshCompleted is now false, which blocks further refreshes and touches
					// until a reply 9 for this code and period resets it or the period or code
					// changes.
					Map<String, Object> param = new HashMap<String, Object>();
					//请求参数封装
					//共有参数
					param.put(KLineAction.PARAM_KLINE_TYPE, kLineType);
					param.put(KLineAction.PARAM_KLINE_CODE, companyCode);
					switch (kLineType) {
					case KLINE_TYPE_SECOND:
						//共有参数的补充参数
						if (!loadCache.isEmpty()) {
							// Intraday requests carry only the last cached time and volume.
							param.put(KLineAction.PARAM_TIME, loadCache.get(loadCache.size() - 1).getTime());
							//传入最后的交易量数据
							param.put(KLineAction.PARAM_LAST_VOL, loadCache.get(loadCache.size() - 1).getVol());
						}
						break;

					default:
						//共有参数的补充参数
						int limit = kv_kLine.kLineCount;
						if (touchEnable) {
							limit *= 2;
						}
						
						String versionKey = application.createKLineCacheKey(companyCode, kLineType);
						param.put(KLineAction.PARAM_LIMIT, limit);
						// The stored version is sent only when the cache has data; with an empty
						// cache it is removed below.
						param.put(KLineAction.PARAM_VERSION, application.getDataFromPref(versionKey, 0l));
						param.put(KLineAction.PARAM_FTYPE, fType);
						
						if (!loadCache.isEmpty()) {
							// A history request anchors on the oldest cached candle, a refresh on
							// the newest plus its volume.
							if (fType == 0) {
								long nowTime = loadCache.get(0).getTime();
								param.put(KLineAction.PARAM_TIME, nowTime);
							} else {
								long nowTime = loadCache.get(loadCache.size() - 1).getTime();
								param.put(KLineAction.PARAM_TIME, nowTime);
								//传入最后的交易量数据
								param.put(KLineAction.PARAM_LAST_VOL, loadCache.get(loadCache.size() - 1).getVol());
							}
						} else {
							//不带版本号
							param.remove(KLineAction.PARAM_VERSION);
						}
						break;
					}
					
					// The code 9 given here matches the reply case below.
					KLineAction kLineRequest = new KLineAction(context, 9, handler);
					kLineRequest.execute(param);
				} else {
					//直接本地设置数据
					setData2View(loadCache, fType);
				}
				
				break;
			// 加载失败
			case 2:
				
				// Hides loading and shows the error panel; this class never sends code 2 itself.
				ll_loading.setVisibility(View.GONE);
				ll_dataError.setVisibility(View.VISIBLE);
				break;
			// 点击K线
			case 3:
				// Reports the current period to the click listener, if one is set.
				if (onClickListener != null) {
					onClickListener.clickKLine(KLineLayout.this, kLineType);	
				}
				break;
			// K线数据请求返回
			case 9:
				int state = b.getInt(KLineAction.BUNDLE_KEY_STATE);
				String requestCompanyCode = b.getString(KLineAction.BUNDLE_KEY_COMPANYCODE);
				int requestKLineType = b.getInt(KLineAction.BUNDLE_KEY_KLINE_TYPE);
				int replyFType = b.getInt(KLineAction.BUNDLE_KEY_KLINE_FTYPE);
				
				// Replies for a code or period no longer shown are dropped and leave
				// refreshCompleted false.
				if (kv_kLine.getStockCode().equals(requestCompanyCode) 
						&& kLineType == requestKLineType) {
					//返回数据的股票编码和目前股票可显示股票一致时刷新
					ll_loading.setVisibility(View.GONE);
					refreshCompleted = true;
					
					List<KLineBean> data;
					
					// State 2 is success; any other state, or a null or empty list, puts the chart
					// in its error state.
					if (state == 2) {
						//网络请求成功
						data = (List<KLineBean>)b.getSerializable(KLineAction.BUNDLE_KEY_DATA);
						if (data != null && !data.isEmpty()) {
							setData2View(data, replyFType);
						} else {
							kv_kLine.setErrorState();
						}
					} else {
						//网络请求失败
						kv_kLine.setErrorState();
					}
				}
				break;
			default:
				break;
			}
		};
	}
}

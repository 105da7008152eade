/*
 * Overlay for a K-line chart that draws an MA5, MA10 and MA20 legend, each a colored dot followed
 * by its value text, and while touched also a volume caption. init must run first: it sets the
 * scaled sizes and creates the paint that setShowDate and setTouchDate measure with. setShowDate
 * puts the legend at the top left with no volume. setTouchDate moves both to the half of the chart
 * away from the touch point and switches to the TOUCH state.
 */
package com.lorleren.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorleren.bean.KLineBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;

/**
 * K图集合Ma信息的提示层
 */
public class KLineMaView extends View {
	/**
	 * 显示状态
	 */
	private enum STATE {
		SHOW, TOUCH, WAIT
	};
	// 内边距的像素
	private int marginLeft;
	private int marginRight;
	private int fontSize;
	// 左X坐标 中X坐标 右X坐标 成交量顶部Y坐标
	private float leftX, midX, rightX, volTopY;
	// 成交量Y方向的偏移量，MA上面的偏移量
	private int volMarginTop, maMarginTop;
	private int maMarginRight;
	// ===========MA参数==============
	// 圆内颜色英雌 字体颜色
	private int fontColor;
	private int[] maColor;
	private int circleDr, circleMarginRight;
	// MA显示对象
	private String[] maText;
	// 成交量显示对象
	private String volTip;
	private Paint paint;
	private STATE state;
	// Ma的信息显示宽度
	private float maTipLength;
	// 成交量和mA是否显示左边
	private boolean drawOnLeft;

	public KLineMaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(float left, float right, float volTop, KLineBean bean) {
		// All sizes scale with Constant.ratioScreen. leftX and rightX are inset from the given
		// edges, and midX, the midpoint of the given edges, picks the side.
		marginLeft = marginRight = maMarginRight = Math.round(10 * Constant.ratioScreen);
		maMarginTop = Math.round(3 * Constant.ratioScreen);
		volMarginTop = Math.round(5 * Constant.ratioScreen);
		fontSize = Math.round(7 * Constant.ratioScreen);
		circleDr = Math.round(2 * Constant.ratioScreen);
		circleMarginRight = Math.round(3 * Constant.ratioScreen);
		leftX = marginLeft + left;
		rightX = right - marginRight;
		midX = (right - left) / 2 + left;
		volTopY = volTop;
		paint = new Paint();
		maColor = new int[] { getResources().getColor(R.color.kLineColor_MA5),
				getResources().getColor(R.color.kLineColor_MA10),
				getResources().getColor(R.color.kLineColor_MA20) };
		fontColor = getResources().getColor(R.color.kLine_black_font);
		setShowDate(bean);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if(state == STATE.WAIT){
			return;
		} 
		paint.setTextSize(fontSize);
		// On the right side the legend must end at rightX, so it starts maTipLength before it.
		float startX = drawOnLeft ? leftX : rightX - maTipLength;
		double fontHeight = getFontHeight();
		// Dots are centred at three quarters of the font height and the text baseline sits at the
		// full height, both offset down by maMarginTop.
		float circleY = (float) (3 * fontHeight / 4) + maMarginTop;
		float textY = (float) (fontHeight) + maMarginTop;
		for (int i = 0; i < maColor.length; i++) {
			// 设置圆圈的颜色并画圆
			paint.setColor(maColor[i]);
			canvas.drawCircle(circleDr + startX, circleY, circleDr, paint);
			startX = startX + circleDr * 2 + circleMarginRight;
			// 设置字体颜色并画字体
			paint.setColor(fontColor);
			canvas.drawText(maText[i], startX, textY, paint);
			float fontLength = paint.measureText(maText[i]);
			startX = startX + fontLength + maMarginRight;
		}
		// 画V信息
		if (state == STATE.TOUCH) {
			paint.setTextSize(fontSize);
			double volFontHeight = getFontHeight() * 3 / 4;
			float volTipLength = paint.measureText(volTip);
			startX = drawOnLeft ? leftX : rightX - volTipLength;
			paint.setColor(fontColor);
			canvas.drawText(volTip, startX, (float) (volTopY + volFontHeight + volMarginTop),
					paint);
		}
	}

	public void setTouchDate(float touchX, KLineBean bean) {
		getMaTextLength(bean);
		// A touch in the left half moves the text to the right and the other way round, so it does
		// not sit under the finger.
		if (touchX < midX) {
			drawOnLeft = false;
		} else {
			drawOnLeft = true;
		}
		volTip = null;
		volTip = bean.getStrVol();
		// Unit codes 0, 1 and 2 append shares, ten thousand shares and hundred million shares; any
		// other code leaves the number bare.
		switch (bean.getVolUtil()) {
		case 0:
			volTip += "股";
			break;
		case 1:
			volTip += "万股";
			break;
		case 2:
			volTip += "亿股";
			break;
		default:
			break;
		}
		state = STATE.TOUCH;
		invalidate();
	}

	public void setShowDate(KLineBean bean) {
		getMaTextLength(bean);
		volTip = null;
		drawOnLeft = true;
		state = STATE.SHOW;
		invalidate();
	}

	private void getMaTextLength(KLineBean bean) {
		maTipLength = 0;
		maText = null;
		maText = new String[] { bean.getStrMa5(), bean.getStrMa10(),
				bean.getStrMa20() };
		paint.setTextSize(fontSize);
		for (int i = 0; i < maText.length; i++) {
			// For example, at ratio 1 with each text 30 pixels wide: 3 × (4 + 3 + 30) + 2 × 10 =
			// 131.
			maTipLength += circleDr * 2 + circleMarginRight
					+ paint.measureText(maText[i]);
		}
		maTipLength += 2 * maMarginRight;
	}

	@SuppressWarnings("deprecation")
	private double getFontHeight() {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Line height from the font metrics, rounded up to whole pixels.
		return Math.ceil(fm.descent - fm.ascent);
	}
}

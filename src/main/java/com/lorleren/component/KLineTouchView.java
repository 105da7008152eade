/*
 * A crosshair overlay for a chart that draws nothing in WAIT state and draws indicator lines in
 * DRAW state. setTouchX draws only a full-height vertical line at x. setTouchXY also draws a
 * horizontal line from leftX to rightX with a dot, plus two value labels just outside its ends.
 * Each setter stores its values, switches the state and calls invalidate so onDraw repaints. The
 * paint is built in onFinishInflate and the line height comes from onMeasure, so both must run
 * before a DRAW pass.
 */
package com.lorleren.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;

import java.util.Locale;

/**
 * Description : K线显示自定义View
 */
public class KLineTouchView extends View {

    /**
     * WAIT makes onDraw paint nothing, which clears the overlay; DRAW paints the indicator.
     */
    private enum STATE {DRAW, WAIT}

    ;

    private Paint paint;
    public STATE state;

    /**
     * y equal to -1 means vertical line only; font_margin is the gap between a line end and its
     * label.
     */
    private float x, y, leftX, rightX, font_margin;
    private double leftValue, rightValue;
    /**
     * Used both to centre labels on the horizontal line and as their lowest allowed baseline.
     */
    private double fontHeight;
    private int fontColor;
    private float yHeight;
    /**
     * A value of 2 switches the labels to three decimals.
     */
    private int stockType;

    public KLineTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The paint exists only after inflation, so a DRAW pass before this would fail.
        paint = new Paint();

        //初始化
        paint.setTextSize(Math.round(Constant.ratioScreen * 7));
        //字体高度
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Five sixths of the rounded-up text height, e.g. a descent minus ascent of 11.4 becomes
        // 12 and then 10.0.
        fontHeight = Math.ceil(fm.descent - fm.ascent) * 5.0 / 6;
        //字体颜色
        fontColor = getResources().getColor(R.color.white);
        //指示文字距离水平位置
        font_margin = Math.round(3 * Constant.ratioScreen);

        x = 0;
        //状态为等待状态
        state = STATE.WAIT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Refreshed on every measure so the vertical line spans the current height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //获得view的高度
        yHeight = getMeasuredHeight();
    }

    /**
     * 设置等待状态
     */
    public void setWaitState() {

        //设置为等待状态
        state = STATE.WAIT;

        //重置
        x = 0;

        invalidate();
    }

    /**
     * 设置K线指示竖线 此时y为-1
     *
     * @param x 横坐标
     */
    public void setTouchX(float x) {

        this.x = x;
        // The -1 sentinel makes onDraw skip the horizontal line and labels. The old leftX, rightX
        // and values stay stored but are not drawn.
        this.y = -1;

        //设置为画图状态
        state = STATE.DRAW;

        invalidate();
    }

    /**
     * 设置K线指示横线竖线 以及横线两端数值显示
     *
     * @param x        横坐标
     * @param y        纵坐标
     * @param leftX    横线左端点横坐标
     * @param rightX   横线右端点横坐标
     * @param leftValue 左端数字
     * @param rightValue 右端数字
     */
    public void setTouchXY(int stockType, float x, float y, float leftX, float rightX, double leftValue, double rightValue) {
        this.stockType = stockType;
        this.x = x;
        this.y = y;

        this.leftX = leftX;
        this.rightX = rightX;

        this.leftValue = leftValue;
        this.rightValue = rightValue;

        //设置为画图状态
        state = STATE.DRAW;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        switch (state) {

            case DRAW:

                //设置K线指示颜色
                paint.setColor(fontColor);

                //绘制竖线
                canvas.drawLine(x, 0, x, yHeight, paint);

                // Any y exactly equal to -1 is treated as vertical-only mode.
                if (y != -1) {

                    //绘制横线
                    canvas.drawLine(leftX, y, rightX, y, paint);

                    //绘制圆点
                    canvas.drawCircle(x, y, 3, paint);

                    String formatParam = "%.2f";
                    // For example, 12.3456 shows as 12.35, or as 12.346 when the type is 2.
                    if (stockType == 2) {
                        //港股显示三位小数
                        formatParam = "%.3f";
                    }

                    // Locale.CHINA keeps a dot as the decimal separator whatever the device locale
                    // is. The left label is right-aligned, ending font_margin before leftX.
                    String leftTip = String.format(Locale.CHINA, formatParam, leftValue);
                    //绘制左指示
                    float fontLength = paint.measureText(leftTip);
                    //横坐标
                    float fontX = leftX - font_margin - fontLength;
                    //纵坐标
                    float fontY = (float) (y + fontHeight / 2);
                    // The baseline sits half a text height below y. It is clamped so a line near
                    // the top keeps its text visible: with y=2 and fontHeight=10, 7 is raised to
                    // 10.
                    if (fontY < fontHeight) {
                        fontY = (float) (fontHeight);
                    }

                    paint.setColor(fontColor);
                    canvas.drawText(leftTip, fontX, fontY, paint);

                    //绘制右指示
                    String rightTip = String.format(Locale.CHINA, formatParam, rightValue);
                    // Only the right value gets a percent sign. Its label starts font_margin past
                    // rightX on the same baseline.
                    rightTip += "%";
                    fontX = rightX + font_margin;

                    paint.setColor(fontColor);
                    canvas.drawText(rightTip, fontX, fontY, paint);
                }
                break;
            case WAIT:
                break;
        }
    }
}

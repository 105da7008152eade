/*
 * Draws a stock chart with a price area on top and a volume area below, either as a single
 * close-price line with a shaded fill (kLineType 0) or as candlesticks with three moving-average
 * lines (kLineType 1 to 3). A host calls init, then changeCompanyCode, which puts the view into
 * the request state; onDraw then posts messages to the host's Handler, and the host answers with
 * setData or setErrorState. setData copies the beans and fixes the visible window
 * startIndex..endIndex and the item width and gap, which the two draw methods, move and
 * zoomOutOrZoomIn all share. Horizontal drags through move either shift that window or, at the
 * oldest item, open a load-more gap; moveLoadingTipBack slides the gap shut and asks for history,
 * after which setData with FTYPE_LOAD_HISTORY keeps the same bars in view. Each draw records item
 * centre x values in price_view_point_x for findKLineIndexByX.
 */
package com.lorleren.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorleren.bean.KLineBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.Constant;
import com.lorleren.tools.MessageTools;
import com.lorleren.tools.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * KLine view
 *
 */
public class KLineView extends View {

    private String TAG = KLineView.class.getSimpleName();
    private int backgroundColor;
    /**
     * Measured size in pixels, set in onMeasure; every layout value below is derived from these.
     */
    public float width, height;
    private Paint paint;
    private String stockCode;
    private int stockType;
    /**
     * One of the ORIENTATION_ constants; it selects the colour set in init, whether axis labels
     * get their own side column, and the default kLineCount.
     */
    private int orientation;
    /**
     * 0 draws the line chart in drawMinKLine; 1, 2 and 3 draw candlesticks in drawHistogramKLine
     * and decide the date-label spacing and the mark-point match.
     */
    private int kLineType;
    /**
     * While false, onTouchEvent returns false at once, so the view takes no taps.
     */
    private boolean touchListenerEnable;

    /**
     * Values for stockType; they pick 2 or 3 decimals and the line-chart time labels. A stockType
     * of 0 makes move ignore drags.
     */
    public static final int STOCK_TYPE_PRC = 1;
    public static final int STOCK_TYPE_HK = 2;

    public static final int ORIENTATION_VERTICAL = 1;
    public static final int ORIENTATION_HORIZONTAL = 2;

    private Context mContext;
    /**
     * Size of the last list passed to setData, used on a history load to work out how many items
     * were added in front.
     */
    public int dataSize;
    /**
     * Number of item slots spread across draw_view_width; set in changeCompanyCode, shrunk by
     * setData when there are fewer items, and reset by zooming.
     */
    public int kLineCount;
    /**
     * Index into data of the bean with the largest volume; it scales every volume bar and supplies
     * the max-volume label.
     */
    private int maxVolIndex;
    /**
     * Inclusive bounds of the visible window in data; drawing, panning and zooming all read and
     * move both ends together.
     */
    private int startIndex;
    private int endIndex;

    public static final int STATE_REQUEST_DATA = 2;
    public static final int STATE_DRAW = 3;
    public static final int STATE_DATA_ERROR = 4;
    /**
     * One of the STATE_ constants; onDraw branches on it, and zoomOutOrZoomIn and onTouchEvent
     * check it.
     */
    private int state;

    private float draw_view_font_size;
    /**
     * Horizontal space shared by the items: the full width in vertical mode, the width minus the
     * label columns in horizontal mode.
     */
    private float draw_view_width;
    /**
     * Width of the widest axis label, measured in setData; in horizontal mode it reserves a label
     * column on the left, and also on the right for the line chart.
     */
    private float font_width;
    private int font_margin;
    private float startLoadingLength;

    /**
     * Price area height less PRICE_VIEW_MARGIN above and below; the line chart maps prices into
     * this band so its extremes stay off the borders.
     */
    private float price_draw_height;
    private float price_view_height;
    private float volume_view_height;
    private int price_view_margin_bottom;
    /**
     * Number of horizontal price levels, so the price range is split into four equal steps.
     */
    private int price_view_level_count = 5;
    /**
     * Candle or bar width and the space after it; their sum is the pitch between neighbouring item
     * centres.
     */
    private float price_view_item_width;
    private float price_view_item_gap;
    private int price_view_color_ma_line[];
    private int price_view_color_shadow;
    private int price_view_color_k_line;
    private int price_view_color_dashed;
    private int color_raise, color_fall, color_font, color_line;
    /**
     * Extremes for the current scale; -1 marks "not yet set" while getMaxAndMinValue scans, and
     * drawMinKLine later widens them symmetrically.
     */
    private double price_view_max_price, price_view_min_price;
    private double price_view_max_zdf, price_view_min_zdf;
    private int price_view_tip_font_size;
    /**
     * Centre x of each drawn item in window order, refilled on every draw and searched by
     * findKLineIndexByX.
     */
    private List<Float> price_view_point_x;
    private List<KLineBean> data;

    private Handler handler;
    private Calendar cal;
    private SimpleDateFormat monthFormat, yearFormat;

    public static final String BUNDLE_KEY_LOAD_HISTORY = "BUNDLE_KEY_LOAD_HISTORY";

    /**
     * Time of the bean to highlight; -1 means none. Only setMarkPointTime changes it, and only in
     * vertical mode.
     */
    private long markPointTime;
    private int markPointColor;
    private String loadHistoryText, loadingHistoryText;
    /**
     * Pixels the chart has been dragged right past its oldest item. Every item is drawn shifted
     * right by this much, and the load-more text is drawn in the gap it opens.
     */
    private float distanceForLoadingHistory;
    /**
     * Inset above and below the line chart's price band, scaled by Constant.ratioScreen.
     */
    public static final float PRICE_VIEW_MARGIN = 4 * Constant.ratioScreen;
    /**
     * Armed by moveLoadingTipBack; while set, the gap shrinking below the loading text's width
     * triggers one history request.
     */
    private boolean needLoadingHistory;
    /**
     * True while drawHistogramKLine shrinks the load-more gap by moveBackDx per frame and
     * invalidates again.
     */
    private boolean isMoveBack;
    private float moveBackDx;

    /**
     * Message what values posted to the host's Handler.
     */
    public static final int HANDLE_SIGN_REQUEST_DATA = 1;
    public static final int HANDLE_SIGN_DATA_ERROR = 2;
    public static final int HANDLE_SIGN_TOUCH = 3;

    /**
     * fType values for setData: a history load keeps the current bars in view; a last-item update
     * shows the newest items.
     */
    public static final int FTYPE_LOAD_HISTORY = 0;
    public static final int FTYPE_UPDATE_LAST = 1;

    /**
     * Lazily decoded on the first candle that matches markPointTime and then kept.
     */
    private Bitmap markBitmap;
    private int markBitmapTop;
    /**
     * Set on ACTION_DOWN so that only an ACTION_UP following a press acts.
     */
    private boolean isPress;

    /**
     * Set when a tap on the error state starts a reload, so the host can tell that reload apart;
     * the host clears it with setRefreshByClick.
     */
    private boolean refreshByClick;

    /**
     * Neither constructor creates the paint, the data list or the formatters; onFinishInflate
     * does, so the view needs to be inflated from a layout before any other method runs.
     */
    public KLineView(Context context) {
        super(context);
        mContext = context;
    }

    public KLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Stores the Handler that onDraw and onTouchEvent post to and picks the light or dark colour
     * set. Call it before changeCompanyCode, which reads orientation to choose kLineCount. An
     * orientation other than the two constants leaves these four colours at 0.
     */
    public void init(Handler handler, int orientation, int backgroundColor) {
        this.handler = handler;
        this.orientation = orientation;
        this.backgroundColor = backgroundColor;

        switch (orientation) {
            case ORIENTATION_VERTICAL:
                price_view_color_shadow = getResources().getColor(R.color.kLine_white_shadow);
                color_font = getResources().getColor(R.color.kLine_white_font);
                color_line = getResources().getColor(R.color.kLine_white_gapLine);
                price_view_color_k_line = getResources().getColor(R.color.kLine_white_min_line);
                break;
            case ORIENTATION_HORIZONTAL:
                price_view_color_shadow = getResources().getColor(R.color.kLine_black_shadow);
                color_font = getResources().getColor(R.color.kLine_black_font);
                color_line = getResources().getColor(R.color.kLine_black_gapLine);
                price_view_color_k_line = getResources().getColor(R.color.kLine_black_min_line);
                break;
        }
    }

    /**
     * Allocates the shared Paint, the data list, the calendar and date formats, and loads the
     * colours that do not depend on orientation. Sizes scale with Constant.ratioScreen; for
     * example a ratio of 2 gives a 14 px axis font and a 10 px label margin.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        paint = new Paint();
        paint.setAntiAlias(true);

        loadHistoryText = "加载更多";
        loadingHistoryText = "加载中";
        distanceForLoadingHistory = 0;

        draw_view_font_size = Math.round(7 * Constant.ratioScreen);
        font_margin = Math.round(5 * Constant.ratioScreen);
        price_view_tip_font_size = Math.round(8 * Constant.ratioScreen);
        price_view_color_ma_line = new int[]{
                getResources().getColor(R.color.kLineColor_MA5),
                getResources().getColor(R.color.kLineColor_MA10),
                getResources().getColor(R.color.kLineColor_MA20)
        };

        color_raise = getResources().getColor(R.color.kLineRiseColor);
        color_fall = getResources().getColor(R.color.kLineFallColor);
        price_view_color_dashed = getResources().getColor(R.color.kLineColor_openLine);

        data = new ArrayList<>();
        isPress = false;

        cal = Calendar.getInstance();
        monthFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
        yearFormat = new SimpleDateFormat("yyyy", Locale.CHINA);

        price_view_point_x = new ArrayList<>();
        markPointTime = -1;
        markPointColor = getResources().getColor(R.color.kLineColor_markPoint);
    }

    /**
     * Splits the height into three bands. For example, with a height of 400, the price area is
     * 260, the gap below it is one font height plus 5 × ratio (room for the time labels), and the
     * volume area takes the rest. getFontHeight reads whatever text size the paint holds at this
     * moment.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        price_view_height = (height * 0.65f);
        price_draw_height = price_view_height - 2 * PRICE_VIEW_MARGIN;
        price_view_margin_bottom = Math.round((float) getFontHeight() + 5 * Constant.ratioScreen);
        volume_view_height = height - price_view_height - price_view_margin_bottom;
    }

    /**
     * Copies the list into the view's own list. A null or empty list switches to the error state
     * instead. It then sets the window and the item sizes and requests a redraw.
     */
    public void setData(List<KLineBean> data, int fType) {
        if (data != null && !data.isEmpty()) {
            this.data.clear();
            this.data.addAll(data);

            if (fType == FTYPE_LOAD_HISTORY) {//加载历史后，刷新startIndex和endIndex
                // Converts the open drag gap into whole items. Example: a gap of 30 px with a 10
                // px pitch gives 3, so three of the new items stay visible at the left.
                int dIndex = (int) (distanceForLoadingHistory / (price_view_item_width + price_view_item_gap));
                // Moves the window right by the number of prepended items, less the gap items.
                // Example: startIndex 0, old size 100, new size 160, dIndex 3 gives startIndex 57,
                // so the same candles as before stay on screen.
                startIndex = startIndex + (data.size() - dataSize) - dIndex;
                if (startIndex < 0) {
                    startIndex = 0;
                }
                endIndex = startIndex + kLineCount - 1;
                if (endIndex > data.size() - 1) {
                    endIndex = data.size() - 1;
                }
                dataSize = data.size();
            } else {
                // Shows the newest kLineCount items. With fewer items, candlestick charts shrink
                // kLineCount so the items fill the width; for example 40 items against 60 slots
                // gives start −20, then kLineCount 40 and startIndex 0. The line chart keeps its
                // slot count, so a partial session fills only the left part.
                dataSize = data.size();
                endIndex = dataSize - 1;
                startIndex = endIndex - kLineCount + 1;
                if (startIndex < 0) {
                    if (kLineType != 0) {
                        kLineCount += startIndex;
                    }
                    startIndex = 0;
                }

                // Must run before the horizontal label measuring below, which reads maxVolIndex
                // and the extremes it sets.
                getMaxAndMinValue();

                if (orientation == ORIENTATION_VERTICAL) {
                    draw_view_width = width;
                    // Vertical mode draws labels inside the chart, so the whole width goes to
                    // items, split 4:1 between width and gap.
                    float price_view_item = width / kLineCount;
                    price_view_item_width = price_view_item * 4 / 5f;
                    price_view_item_gap = price_view_item - price_view_item_width;
                } else if (orientation == ORIENTATION_HORIZONTAL) {
                    String formatParam = "%.2f";
                    if (stockType == STOCK_TYPE_HK) {
                        formatParam = "%.3f";
                    }

                    paint.setTextSize(draw_view_font_size);
                    String price_view_max_price_text = String.format(Locale.CHINA, formatParam, price_view_max_price);
                    float maxPriceTextLength = paint.measureText(price_view_max_price_text);
                    // The label column has to fit both the largest price and the largest volume
                    // text, because drawMaxVolTip centres the volume label in the same column.
                    float maxVolTextLength = paint.measureText(data.get(maxVolIndex).getStrVol());
                    font_width = maxPriceTextLength > maxVolTextLength ? maxPriceTextLength : maxVolTextLength;

                    int fontWidthNum = 1;
                    if (kLineType == 0) {//分时
                        // The line chart puts change labels in a second column on the right, so
                        // its width is measured on a minus sign plus the largest change and a
                        // percent sign, and two columns are subtracted.
                        String price_view_max_zdf_text = "-" + String.format(Locale.CHINA, formatParam, price_view_max_zdf) + "%";
                        float maxZdfTextLength = paint.measureText(price_view_max_zdf_text);
                        font_width = maxPriceTextLength > maxZdfTextLength ? maxPriceTextLength : maxZdfTextLength;
                        fontWidthNum = 2;
                    } else {
                        startLoadingLength = paint.measureText(loadHistoryText) + font_margin * 2;
                    }

                    draw_view_width = width - (font_width + font_margin) * fontWidthNum;
                    float price_view_item = draw_view_width / kLineCount;
                    price_view_item_width = price_view_item * 4 / 5f;
                    price_view_item_gap = price_view_item - price_view_item_width;

                    // Keeps at least a 1 px gap while keeping the pitch. Example: a pitch of 3
                    // gives width 2.4 and gap 0.6, which become width 2.0 and gap 1.
                    if (price_view_item_gap < 1) {
                        price_view_item_width -= 1;
                        price_view_item_width += price_view_item_gap;
                        price_view_item_gap = 1;
                    }
                }
            }

            state = STATE_DRAW;
        } else {
            state = STATE_DATA_ERROR;
        }

        // Any data or error result closes the load-more gap and stops the slide-back, so a history
        // load starts from a closed chart.
        distanceForLoadingHistory = 0;
        isMoveBack = false;

        invalidate();
    }

    /**
     * Drops the old data so nothing stale is drawn. Without a stock code it goes straight to the
     * error state; otherwise the next onDraw posts HANDLE_SIGN_REQUEST_DATA.
     */
    public void setWaitingState() {
        data.clear();
        if (TextUtils.isEmpty(stockCode)) {
            state = STATE_DATA_ERROR;
        } else {
            state = STATE_REQUEST_DATA;
        }
        invalidate();
    }

    /**
     * Clears the data and shows the error state; the next onDraw posts HANDLE_SIGN_DATA_ERROR, and
     * a tap then retries through onTouchEvent.
     */
    public void setErrorState() {
        data.clear();
        state = STATE_DATA_ERROR;
        invalidate();
    }

    /**
     * Gap as one fifth of the item width, the same 4:1 split setData uses. It returns 1 only when
     * the width is 0.
     */
    private float getKLinePadding() {
        return price_view_item_width / 5 == 0 ? 1 : price_view_item_width / 5;
    }

    /**
     * Fills the price extremes and maxVolIndex for the current chart type, using -1 as the "unset"
     * mark. The line chart scans the whole list on close and change values. Candlesticks scan only
     * startIndex..endIndex on high and low, and widen the range to any moving average that is
     * non-zero, because 0 means no average is available for that bean.
     */
    private void getMaxAndMinValue() {
        long maxVol = -1;

        price_view_max_zdf = -1;
        price_view_min_zdf = -1;
        price_view_max_price = -1;
        price_view_min_price = -1;
        switch (kLineType) {
            case 0://分时
                for (int i = 0; i < data.size(); i++) {
                    KLineBean bean = data.get(i);
                    //价格
                    if (price_view_max_price < bean.getC()) {
                        price_view_max_price = bean.getC();
                    }
                    if (price_view_min_price == -1 || price_view_min_price > bean.getC()) {
                        price_view_min_price = bean.getC();
                    }
                    //成交量
                    if (maxVol < bean.getVol()) {
                        maxVol = bean.getVol();
                        maxVolIndex = i;
                    }
                    //涨跌幅
                    if (price_view_max_zdf < bean.getZdf()) {
                        price_view_max_zdf = bean.getZdf();
                    }
                    if (price_view_min_zdf == -1 || price_view_min_zdf > bean.getZdf()) {
                        price_view_min_zdf = bean.getZdf();
                    }
                }
                break;

            case 1:
            case 2:
            case 3:
                for (int i = startIndex; i <= endIndex; i++) {
                    KLineBean bean = data.get(i);
                    //价格
                    if (price_view_max_price == -1 || price_view_max_price < bean.getHight()) {
                        price_view_max_price = bean.getHight();
                    }
                    if (price_view_max_price < bean.getMa5() && bean.getMa5() != 0) {
                        price_view_max_price = bean.getMa5();
                    }
                    if (price_view_max_price < bean.getMa10() && bean.getMa10() != 0) {
                        price_view_max_price = bean.getMa10();
                    }
                    if (price_view_max_price < bean.getMa20() && bean.getMa20() != 0) {
                        price_view_max_price = bean.getMa20();
                    }
                    if (price_view_min_price == -1 || price_view_min_price > bean.getLow()) {
                        price_view_min_price = bean.getLow();
                    }
                    if (price_view_min_price > bean.getMa5() && bean.getMa5() != 0) {
                        price_view_min_price = bean.getMa5();
                    }
                    if (price_view_min_price > bean.getMa10() && bean.getMa10() != 0) {
                        price_view_min_price = bean.getMa10();
                    }
                    if (price_view_min_price > bean.getMa20() && bean.getMa20() != 0) {
                        price_view_min_price = bean.getMa20();
                    }
                    //成交量
                    if (maxVol == 0 || maxVol < bean.getVol()) {
                        maxVol = bean.getVol();
                        maxVolIndex = i;
                    }
                }
                break;
        }
    }

    /**
     * In the request and error states it draws nothing and only posts a message, once per draw
     * pass, leaving the host to call setData, setErrorState or show its own view.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        switch (state) {
            case STATE_REQUEST_DATA:
                Log.e(TAG, "STATE_REQUEST_DATA");
                handler.sendEmptyMessage(HANDLE_SIGN_REQUEST_DATA);

                break;

            case STATE_DATA_ERROR:
                handler.sendEmptyMessage(HANDLE_SIGN_DATA_ERROR);
                break;

            case STATE_DRAW:
                Log.e(TAG, "STATE_DRAW");
                switch (kLineType) {
                    case 0://分时
                        drawMinKLine(canvas);
                        break;

                    case 1:
                    case 2:
                    case 3:
                        drawHistogramKLine(canvas);
                        break;
                }
                break;
        }
    }

    /**
     * Candlestick drawing. It rescans the extremes of the current window on every pass, so panning
     * or zooming rescales the price axis, then draws the grid, labels, borders, candles, volume
     * bars, moving averages, date ticks, the mark and the load-more text.
     */
    private void drawHistogramKLine(Canvas canvas) {
        getMaxAndMinValue();

        // The left edge is 1 px in vertical mode; horizontal mode starts after the label column.
        float view_left_x = 1;
        if (orientation == ORIENTATION_HORIZONTAL) {
            view_left_x = font_width + font_margin;
        }

        float view_right_x = width - 1;   //留1个px的空余为边框
        float price_view_top_y = 0;
        float price_view_bottom_y = price_view_height;
        float volume_view_top_y = height - volume_view_height;
        float volume_view_bottom_y = height - 1;     //留1个px的空余为边框

        if (backgroundColor != -1) {
            paint.setColor(backgroundColor);
            canvas.drawRect(view_left_x, price_view_top_y, view_right_x, price_view_bottom_y, paint);
            canvas.drawRect(view_left_x, volume_view_top_y, view_right_x, volume_view_bottom_y, paint);
        }

        //价格分级点
        double price_view_price_level_gap = (price_view_max_price - price_view_min_price) / (price_view_level_count - 1);
        float price_view_level_gap = (float) (price_view_height / (price_view_level_count - 1));
        paint.setTextSize(draw_view_font_size);
        paint.setStrokeWidth(1f);
        double fontHeight = getFontHeight();
        String formatParam = null;
        // Two decimals for STOCK_TYPE_PRC, three for STOCK_TYPE_HK.
        if (stockType == STOCK_TYPE_PRC) {
            formatParam = "%.2f";
        } else if (stockType == STOCK_TYPE_HK) {
            formatParam = "%.3f";
        }
        float tmpX = 0, tmpY;
        for (int i = 1; i <= price_view_level_count; i++) {
            float y = price_view_top_y + (i - 1) * price_view_level_gap;
            if (i != 1 && i != price_view_level_count) {
                paint.setColor(color_line);
                canvas.drawLine(view_left_x, y, view_right_x, y, paint);
            }

            // Vertical mode labels only the top and bottom levels, inside the chart; horizontal
            // mode labels all five, centred in the left column.
            if (orientation == ORIENTATION_HORIZONTAL || i == 1 || i == price_view_level_count) {
                String text = String.format(Locale.CHINA, formatParam, price_view_max_price - (i - 1) * price_view_price_level_gap);
                float textLength = paint.measureText(text);
                if (i == 1) {
                    if (orientation == ORIENTATION_VERTICAL) {
                        tmpX = view_left_x;
                    } else if (orientation == ORIENTATION_HORIZONTAL) {
                        tmpX = (font_width - textLength) / 2;
                    }
                    // The top label's baseline sits at five sixths of the font height so the text
                    // stays inside the top edge; the bottom label sits a sixth above the bottom
                    // edge; inner labels sit just under their grid line.
                    tmpY = (float) (price_view_top_y + fontHeight * 5 / 6);
                } else if (i == price_view_level_count) {
                    if (orientation == ORIENTATION_VERTICAL) {
                        tmpX = view_left_x;
                    } else if (orientation == ORIENTATION_HORIZONTAL) {
                        tmpX = (font_width - textLength) / 2;
                    }
                    tmpY = (float) (price_view_bottom_y - fontHeight / 6);
                } else {
                    if (orientation == ORIENTATION_VERTICAL) {
                        tmpX = view_left_x;
                    } else if (orientation == ORIENTATION_HORIZONTAL) {
                        tmpX = (font_width - textLength) / 2;
                    }
                    tmpY = (i - 1) * price_view_level_gap + price_view_top_y + (float) fontHeight / 6;
                }

                paint.setColor(color_font);
                paint.setTextSize(draw_view_font_size);
                canvas.drawText(text, tmpX, tmpY, paint);
            }
        }

        //画边界
        paint.setColor(color_line);
        canvas.drawLine(view_left_x, price_view_top_y, view_right_x, price_view_top_y, paint);
        canvas.drawLine(view_left_x, price_view_bottom_y, view_right_x, price_view_bottom_y, paint);
        canvas.drawLine(view_left_x, price_view_top_y, view_left_x, price_view_bottom_y, paint);
        canvas.drawLine(view_right_x, price_view_top_y, view_right_x, price_view_bottom_y, paint);
        canvas.drawLine(view_left_x, volume_view_top_y, view_right_x, volume_view_top_y, paint);
        canvas.drawLine(view_left_x, volume_view_bottom_y, view_right_x, volume_view_bottom_y, paint);
        canvas.drawLine(view_left_x, volume_view_top_y, view_left_x, volume_view_bottom_y, paint);
        canvas.drawLine(view_right_x, volume_view_top_y, view_right_x, volume_view_bottom_y, paint);

        //最大成交量标注
        if (orientation == ORIENTATION_HORIZONTAL) {
            drawMaxVolTip(canvas);
        }

        long preTime = 0;
        // Item centres start half an item in from the left edge, pushed right by any open
        // load-more gap.
        float pointStartX = distanceForLoadingHistory + view_left_x + price_view_item_width / 2;
        double dtaPrice = price_view_max_price - price_view_min_price;
        double ma5PointY, ma10PointY, ma20PointY;
        double preMa5PointY = 0, preMa10PointY = 0, preMa20PointY = 0;
        float maPointStartX = 0;
        float preTimeRightX = 0;

        //如果开始绘制的位置
        cal.setTimeInMillis(data.get(startIndex).getTime());
        switch (kLineType) {
            case 1:
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                cal.set(Calendar.DATE, 1);
                break;
            case 2:
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 6);
                cal.set(Calendar.DATE, 1);
                break;
            case 3:
                cal.set(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                break;
        }
        preTime = cal.getTimeInMillis();
        // Centres the date labels vertically in the gap between the price and volume areas.
        float timeTipY = (float) (price_view_margin_bottom / 2 + price_view_bottom_y + getFontHeight() / 4);
        //加载历史数据后，向右回移动
        if (isMoveBack) {
            distanceForLoadingHistory -= moveBackDx;
            if (distanceForLoadingHistory <= 0) {
                distanceForLoadingHistory = 0;
                isMoveBack = false;
            }
        }

        price_view_point_x.clear();
        for (int i = startIndex; i <= endIndex; i++) {
            KLineBean bean = data.get(i);

            if (bean != null) {
                price_view_point_x.add(pointStartX);

                paint.setStrokeWidth(1f);

                //日期
                if (preTime <= bean.getTime()) {
                    paint.setColor(color_line);
                    canvas.drawLine(pointStartX, price_view_top_y, pointStartX, price_view_bottom_y, paint);
                    canvas.drawLine(pointStartX, volume_view_top_y, pointStartX, volume_view_bottom_y, paint);

                    paint.setColor(color_font);
                    String timeText = null;
                    switch (kLineType) {
                        case 1:
                        case 2:
                            timeText = monthFormat.format(new Date(bean.getTime()));
                            break;
                        case 3:
                            timeText = yearFormat.format(new Date(bean.getTime()));
                            break;
                    }

                    //画底下时间
                    float length = paint.measureText(timeText);
                    // preTimeRightX holds the right edge of the last label drawn. A label hanging
                    // over the left edge is pinned to it and always drawn; one hanging over the
                    // right edge is right-aligned; any other label is centred. Labels that would
                    // start left of preTimeRightX are skipped so they never overlap.
                    if (pointStartX - length / 2 < view_left_x) {
                        canvas.drawText(timeText, view_left_x, timeTipY, paint);
                        preTimeRightX = view_left_x + length;
                    } else if (length / 2 + pointStartX > view_right_x) {
                        if (view_right_x - length > preTimeRightX) {
                            canvas.drawText(timeText, view_right_x - length, timeTipY, paint);
                            preTimeRightX = view_right_x - length;
                        }
                    } else {
                        if (pointStartX - length / 2 > preTimeRightX) {
                            canvas.drawText(timeText, pointStartX - length / 2, timeTipY, paint);
                            preTimeRightX = pointStartX + length / 2;
                        }
                    }

                    cal.setTimeInMillis(bean.getTime());
                    switch (kLineType) {
                        case 1:
                            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                            cal.set(Calendar.DATE, 1);
                            break;
                        case 2:
                            cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 6);
                            cal.set(Calendar.DATE, 1);
                            break;
                        case 3:
                            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
                            cal.set(Calendar.DAY_OF_YEAR, 1);
                            break;

                    }
                    preTime = cal.getTimeInMillis();
                }

                //K-Line
                if (bean.getClose() >= bean.getOpen()) {
                    paint.setColor(color_raise);
                } else {
                    paint.setColor(color_fall);
                }
                // Maps a price linearly onto the full price area, with the maximum at the top.
                // Example: max 12, min 10 and height 200 place a high of 11.5 at y = 50.
                double heightPointY = price_view_top_y + price_view_height * (price_view_max_price - bean.getHight()) / dtaPrice;
                double lowPointY = price_view_top_y + price_view_height * (price_view_max_price - bean.getLow()) / dtaPrice;
                double kLineOpenPointY = price_view_top_y + price_view_height * (price_view_max_price - bean.getOpen()) / dtaPrice;
                double kLineClosePointY = price_view_top_y + price_view_height * (price_view_max_price - bean.getClose()) / dtaPrice;
                canvas.drawLine(pointStartX, (float) heightPointY, pointStartX, (float) lowPointY, paint);
                // A body shorter than 1 px is stretched to 1 px at its lower edge, so an item
                // whose open and close match still shows a bar.
                if (Math.abs(kLineClosePointY - kLineOpenPointY) < 1) {
                    if (bean.getClose() >= bean.getOpen()) {
                        kLineOpenPointY += 1;
                    } else {
                        kLineClosePointY += 1;
                    }
                }
                float topY = 0, bottomY = 0;
                if (bean.getClose() >= bean.getOpen()) {
                    topY = (float) kLineClosePointY;
                    bottomY = (float) kLineOpenPointY;
                } else {
                    topY = (float) kLineOpenPointY;
                    bottomY = (float) kLineClosePointY;
                }
                canvas.drawRect(pointStartX - price_view_item_width / 2, topY, pointStartX + price_view_item_width / 2, bottomY, paint);

                //Volume
                float volume_view_height = this.volume_view_height;
                // Bar height is this volume's share of the window's largest volume; for example
                // half the maximum fills half the volume area. The rectangle runs down to the
                // view's bottom edge.
                float vol_point_Y = volume_view_bottom_y - bean.getVol() * volume_view_height / data.get(maxVolIndex).getVol();
                canvas.drawRect(pointStartX - price_view_item_width / 2, vol_point_Y, pointStartX + price_view_item_width / 2, height, paint);

                //MA5、MA10、MA20
                ma5PointY = 0;
                ma10PointY = 0;
                ma20PointY = 0;
                paint.setStrokeWidth(0.5f * Constant.ratioScreen);
                if (bean.getMa5() != 0) {
                    ma5PointY = price_view_top_y + price_view_height * (price_view_max_price - bean.getMa5()) / dtaPrice;
                }
                if (bean.getMa10() != 0) {
                    ma10PointY = price_view_top_y + price_view_height * (price_view_max_price - bean.getMa10()) / dtaPrice;
                }
                if (bean.getMa20() != 0) {
                    ma20PointY = price_view_top_y + price_view_height * (price_view_max_price - bean.getMa20()) / dtaPrice;
                }
                if (preMa5PointY != 0 && ma5PointY != 0) {
                    paint.setColor(price_view_color_ma_line[0]);
                    canvas.drawLine(maPointStartX, (float) preMa5PointY, pointStartX, (float) ma5PointY, paint);
                }
                if (preMa10PointY != 0 && ma10PointY != 0) {
                    paint.setColor(price_view_color_ma_line[1]);
                    canvas.drawLine(maPointStartX, (float) preMa10PointY, pointStartX, (float) ma10PointY, paint);
                }
                if (preMa20PointY != 0 && ma20PointY != 0) {
                    paint.setColor(price_view_color_ma_line[2]);
                    canvas.drawLine(maPointStartX, (float) preMa20PointY, pointStartX, (float) ma20PointY, paint);
                }

                //标记点
                if (bean.getTime() <= markPointTime) {//一般情况下，只有一个循环能满足条件
                    boolean isDraw = false;
                    switch (kLineType) {
                        case 1:
                            isDraw = TimeUtils.getInstance().isSameDay(markPointTime, bean.getTime());
                            break;
                        case 2:
                            isDraw = TimeUtils.getInstance().isSameWeek(markPointTime, bean.getTime());
                            break;
                        case 3:
                            isDraw = TimeUtils.getInstance().isSameMonth(markPointTime, bean.getTime());
                            break;
                    }

                    if (isDraw) {
                        if (markBitmap == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            markBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_stock_up_sort, options);
                            markBitmapTop = Math.round(5 * Constant.ratioScreen);
                        }
                        // The marker goes 5 × ratio pixels below the candle's low; if that would
                        // start below the price area, it goes the same distance above the high
                        // instead.
                        double mark_top_y = lowPointY + markBitmapTop;
                        if (mark_top_y > price_view_bottom_y) {
                            mark_top_y = heightPointY - markBitmapTop - markBitmap.getHeight();
                        }
                        canvas.drawBitmap(markBitmap, pointStartX - markBitmap.getWidth() / 2, (float) mark_top_y, paint);
                    }
                }

                preMa5PointY = ma5PointY;
                preMa10PointY = ma10PointY;
                preMa20PointY = ma20PointY;

                maPointStartX = pointStartX;

                // Advance one pitch to the next item's centre.
                pointStartX += price_view_item_width + price_view_item_gap;
            }
        }

        //画'加载更多'、'加载中'提示
        if (distanceForLoadingHistory > 0) {
            String text = null;
            paint.setTextSize(price_view_tip_font_size);
            float loadTipLength = paint.measureText(loadHistoryText);
            if (distanceForLoadingHistory >= loadTipLength) {
                text = loadHistoryText;
            } else {
                float loadingLength = paint.measureText(loadingHistoryText);
                if (needLoadingHistory && distanceForLoadingHistory == loadingLength) {
                    text = loadingHistoryText;
                    state = STATE_REQUEST_DATA;
                    needLoadingHistory = false;

                    Bundle bundle = new Bundle();
                    bundle.putBoolean(BUNDLE_KEY_LOAD_HISTORY, true);
                    MessageTools.getInstance().sendMessage(handler, bundle, HANDLE_SIGN_REQUEST_DATA);
                } else if (needLoadingHistory && distanceForLoadingHistory < loadingLength) {
                    distanceForLoadingHistory = loadingLength;
                    moveBackDx = 0;
                    isMoveBack = false;
                    invalidate();
                    return;
                } else {
                    // When the gap is narrower than the full text and no load is armed, the loop
                    // walks back from the end to the first tail wider than the gap and shows the
                    // tail one character shorter, so only what fits is visible.
                    int length = loadHistoryText.length();
                    for (int i = length - 1; i >= 0; i--) {
                        String subString = loadHistoryText.substring(i, length);
                        float subLength = paint.measureText(subString);
                        if (subLength > distanceForLoadingHistory) {
                            if (i == 1) {
                                break;
                            }
                            text = loadHistoryText.substring(i + 1, length);
                            break;
                        }
                    }
                }
            }

            if (text != null) {
                float length = paint.measureText(text);
                paint.setColor(getResources().getColor(R.color.dark));
                // The text is right-aligned against the first item's centre, halfway down the
                // price area.
                canvas.drawText(text, getPrince_view_point_x().get(0) - length, price_view_height / 2, paint);
            }
        }

        //不断更新，实现平滑

        if (isMoveBack) {
            invalidate();
        }
    }

    /**
     * 绘制分时线
     *
     * @param canvas
     */
    private void drawMinKLine(Canvas canvas) {
        long time1 = System.currentTimeMillis();
        float view_left_x = 1;
        // Vertical mode uses the full width less 1 px; horizontal mode leaves a label column on
        // both sides, matching getLeftXOfDrawView and getRightXOfDrawView.
        float view_right_x = draw_view_width - 1;
        if (orientation == ORIENTATION_HORIZONTAL) {
            view_left_x = font_width + font_margin;
            view_right_x = width - font_margin - font_width;
        }
        float price_view_top_y = 1;
        float price_view_bottom_y = price_view_height - 1;
        float volume_view_top_y = height - volume_view_height - 1;
        float volume_view_bottom_y = height - 1;

        if (backgroundColor != -1) {
            paint.setColor(backgroundColor);
            canvas.drawRect(view_left_x, price_view_top_y, view_right_x, price_view_bottom_y, paint);
            canvas.drawRect(view_left_x, volume_view_top_y, view_right_x, volume_view_bottom_y, paint);
        }

        //画边框
        paint.setColor(color_line);
        paint.setStrokeWidth(1f);
        canvas.drawLine(view_left_x, price_view_top_y, view_right_x, price_view_top_y, paint);
        canvas.drawLine(view_left_x, price_view_bottom_y, view_right_x, price_view_bottom_y, paint);
        canvas.drawLine(view_left_x, price_view_top_y, view_left_x, price_view_bottom_y, paint);
        canvas.drawLine(view_right_x, price_view_top_y, view_right_x, price_view_bottom_y, paint);
        canvas.drawLine(view_left_x, price_view_top_y, view_right_x, price_view_top_y, paint);
        canvas.drawLine(view_left_x, price_view_bottom_y, view_right_x, price_view_bottom_y, paint);
        canvas.drawLine(view_left_x, volume_view_top_y, view_right_x, volume_view_top_y, paint);
        canvas.drawLine(view_left_x, volume_view_bottom_y, view_right_x, volume_view_bottom_y, paint);
        canvas.drawLine(view_left_x, volume_view_top_y, view_left_x, volume_view_bottom_y, paint);
        canvas.drawLine(view_right_x, volume_view_top_y, view_right_x, volume_view_bottom_y, paint);

        //价格最大值、最小值 和 涨跌幅最大值、最小值
        double zs = data.get(0).getZs();
        // Makes the price range symmetric around zs. Example: zs 10, max 10.3 and min 9.8 give
        // dPrice 0.3 and a range of 9.7 to 10.3. A flat series uses 2% of zs. The widened extremes
        // are written back to the fields, and getYByIndex depends on that.
        double dPrice = (price_view_max_price - zs) > Math.abs(price_view_min_price - zs) ?
                (price_view_max_price - zs) : Math.abs(price_view_min_price - zs);
        dPrice = dPrice == 0 ? zs * 0.02f : dPrice;
        price_view_max_price = zs + dPrice;
        price_view_min_price = zs - dPrice;
        // The change range is symmetric as well, ±2 when every value is 0.
        price_view_max_zdf = price_view_max_zdf > Math.abs(price_view_min_zdf) ?
                price_view_max_zdf : Math.abs(price_view_min_zdf);
        price_view_max_zdf = price_view_max_zdf == 0 ? (float) 2 : price_view_max_zdf;

        //绘制文字和控制点
        double price_view_item_price_level_gap = (price_view_max_price - price_view_min_price) / (price_view_level_count - 1);
        // Change step per level. Example: a max of 2 gives labels of 2, 1, 0, −1 and −2 percent.
        // Because the levels are symmetric, the middle level works out to exactly zero and is
        // drawn dashed.
        double price_view_item_zdf_level_gap = price_view_max_zdf * 2 / (price_view_level_count - 1);
        double price_view_item_level_gap = price_draw_height / (price_view_level_count - 1);
        paint.setTextSize(draw_view_font_size);

        double fontHeight = getFontHeight();
        String formatParam;
        if (stockType == STOCK_TYPE_HK) {
            formatParam = "%.3f";
        } else {
            formatParam = "%.2f";
        }

        float price_draw_top_y = price_view_top_y + PRICE_VIEW_MARGIN;
        for (int i = 1; i <= price_view_level_count; i++) {
            double y = price_draw_top_y + (i - 1) * price_view_item_level_gap;
            paint.setColor(color_line);
            if (price_view_max_zdf - (i - 1) * price_view_item_zdf_level_gap == 0) {
                float lineX = view_left_x;
                // Dashes are 4 px long with 5 px spaces; the last dash is trimmed so it ends at
                // the right edge.
                float lineLength = 4f;
                int lineGap = 5;
                while (lineX < view_right_x) {
                    canvas.drawLine(lineX, (float) y, lineX + lineLength, (float) y, paint);
                    lineX += lineGap + lineLength;
                    if (lineX + lineLength > view_right_x) {
                        lineLength = view_right_x - lineX;
                    }
                }
            } else {
                canvas.drawLine(view_left_x, (float) y, view_right_x, (float) y, paint);
            }

            if (orientation == ORIENTATION_HORIZONTAL || i == 1 || i == price_view_level_count) {
                paint.setColor(color_font);

                String priceText = String.format(Locale.CHINA, formatParam, price_view_max_price - (i - 1) * price_view_item_price_level_gap);
                String zdfText = String.format(Locale.CHINA, formatParam, price_view_max_zdf - (i - 1) * price_view_item_zdf_level_gap) + "%";
                float zdfTextLength = paint.measureText(zdfText);
                float tmpY = (float) (y + fontHeight / 3);
                float priceX = view_left_x;
                float zdfX = view_right_x - zdfTextLength;
                // In horizontal mode the price labels go right-aligned into the left column and
                // the change labels into the right column; in vertical mode both sit inside the
                // edges.
                if (orientation == ORIENTATION_HORIZONTAL) {
                    float priceTextLength = paint.measureText(priceText);
                    priceX = view_left_x - font_margin - priceTextLength;
                    zdfX = view_right_x + font_margin;
                }
                canvas.drawText(priceText, priceX, tmpY, paint);
                canvas.drawText(zdfText, zdfX, tmpY, paint);
            }
        }

        //分时时间点
        String[] drawText = null;
        int[] minuteCount = null;
        if (stockType == STOCK_TYPE_PRC && orientation == ORIENTATION_VERTICAL) {
            drawText = new String[3];
            drawText[0] = "09:30";
            drawText[1] = "11:30/13:00";
            drawText[2] = "15:00";

            minuteCount = new int[3];
            minuteCount[0] = 0;
            minuteCount[1] = 121;
            minuteCount[2] = 241;
        } else if (stockType == STOCK_TYPE_PRC && orientation == ORIENTATION_HORIZONTAL) {
            drawText = new String[5];
            drawText[0] = "09:30";
            drawText[1] = "10:30";
            drawText[2] = "11:30/13:00";
            drawText[3] = "14:00";
            drawText[4] = "15:00";

            minuteCount = new int[5];
            minuteCount[0] = 0;
            minuteCount[1] = 61;
            minuteCount[2] = 121;
            minuteCount[3] = 181;
            minuteCount[4] = 241;
        } else if (stockType == STOCK_TYPE_HK) {
            drawText = new String[3];
            drawText[0] = "09:30";
            drawText[1] = "12:00/13:00";
            drawText[2] = "16:00";

            minuteCount = new int[3];
            minuteCount[0] = 0;
            minuteCount[1] = 151;
            minuteCount[2] = 331;
        }

        float y = (float) (price_view_margin_bottom / 2 + price_view_bottom_y + getFontHeight() / 3);
        paint.setTextSize(draw_view_font_size);
        for (int i = 0; i < drawText.length; i++) {
            // Slot position scaled to the width. Example: slot 121 of 242 sits at half of
            // draw_view_width. The first label is left-aligned, the last right-aligned, and the
            // middle ones are centred over a vertical grid line through both areas.
            float x = view_left_x + draw_view_width * minuteCount[i] / kLineCount;
            float fontLength = paint.measureText(drawText[i]);

            if (i == 0) {
                x = view_left_x;
            } else if (i == drawText.length - 1) {
                x = view_right_x - fontLength;
            } else {
                //画分时线
                paint.setColor(color_line);
                canvas.drawLine(x, price_view_top_y, x, price_view_bottom_y, paint);
                canvas.drawLine(x, volume_view_top_y, x, volume_view_bottom_y, paint);

                x = x - fontLength / 2;
            }
            paint.setColor(color_font);
            canvas.drawText(drawText[i], x, y, paint);
        }

        if (orientation == ORIENTATION_HORIZONTAL) {
            //最大成交量标注
            drawMaxVolTip(canvas);
        }

        float preX = 0;
        double preY = 0;
        // preC starts at zs so the first bar is coloured by comparison with zs; each later bar is
        // compared with the previous close.
        double preC = data.get(0).getZs();
        price_view_point_x.clear();
        float startX = view_left_x;
        float halfWidth = price_view_item_width / 2;

        Path fillPath = new Path();

        // Volume bars scale against the largest volume in the whole list, since getMaxAndMinValue
        // scans all data for the line chart.
        long maxVol = data.get(maxVolIndex).getVol();
        float markPointX = -1, markPointY = -1;

        for (int i = startIndex; i <= endIndex; i++) {
            KLineBean bean = data.get(i);
            float x = startX + halfWidth;
            price_view_point_x.add(x);

            //线
            double pointY = price_draw_top_y + price_draw_height * (price_view_max_price - bean.getC()) / (2 * dPrice);
            paint.setColor(price_view_color_k_line);
            paint.setStrokeWidth(2f);

            // The fill path starts at the left edge of the first item, follows the item centres,
            // and extends half an item past the last centre; after the loop it drops to the bottom
            // of the price area and closes back at the left edge.
            if (i == startIndex) {
                fillPath.moveTo(startX, (float) pointY);
                fillPath.lineTo(x, (float) pointY);
                canvas.drawPoint(x, (float) pointY, paint);
            } else {
                canvas.drawLine(preX, (float) preY, x, (float) pointY, paint);
                if (i == endIndex) {
                    fillPath.lineTo(x + halfWidth, (float) pointY);
                } else {
                    fillPath.lineTo(x, (float) pointY);
                }
            }

            //柱状图
            if (bean.getC() > preC || bean.getC() == preC) {
                paint.setColor(color_raise);
            } else {
                paint.setColor(color_fall);
            }
            double volPointY = volume_view_height * bean.getVol() / maxVol;
            canvas.drawRect(startX, (float) (height - volPointY), startX + price_view_item_width, height, paint);

            //标记点
            if (markPointTime != -1 && Math.abs(markPointTime - bean.getTime()) < 60000) {
                markPointX = x;
                markPointY = (float) pointY;
            }

            preX = x;
            preY = pointY;
            preC = bean.getC();
            startX += price_view_item_width + price_view_item_gap;
        }

        //填充颜色
        fillPath.lineTo(startX - halfWidth, price_view_bottom_y);
        fillPath.lineTo(view_left_x, price_view_bottom_y);
        fillPath.close();
        paint.setColor(price_view_color_shadow);
        // The fill is drawn translucent; the next setColor call sets a full colour value, alpha
        // included.
        paint.setAlpha(130);
        canvas.drawPath(fillPath, paint);

        //画标记点
        if (markPointX != -1 && markPointY != -1) {
            paint.setColor(markPointColor);
            int dir = Math.round(2 * Constant.ratioScreen);
            canvas.drawCircle(markPointX, markPointY, dir, paint);
        }

        long time2 = System.currentTimeMillis();
        Log.d(TAG, "kline draw time:" + (time2 - time1));
    }

    /**
     * Line height of the paint's current text size, rounded up, so callers set the text size
     * before calling it.
     */
    private double getFontHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return Math.ceil(fm.descent - fm.ascent);
    }

    /**
     * 根据点击的x坐标，计算出所在的k线item的索引，如果为-1则表示不在item上
     *
     * @param x 点击的坐标x值
     * @return k线item的索引
     */
    public int findKLineIndexByX(float x) {
        int leftIndex = -1, rightIndex;
        if (price_view_point_x == null || price_view_point_x.size() <= 0) {
            return leftIndex;
        }
        leftIndex = 0;
        rightIndex = endIndex - startIndex;
        float halfWidth = (price_view_item_width + price_view_item_gap) / 2;

        //不在item范围内
        if (x <= price_view_point_x.get(leftIndex) - halfWidth) {
            return leftIndex;
        }

        //不在item范围内
        if (x >= price_view_point_x.get(rightIndex) + halfWidth) {
            return rightIndex;
        }

        for (int i = leftIndex; i <= rightIndex; i++) {
            float midX = price_view_point_x.get(i);

            if (midX - halfWidth <= x && midX + halfWidth >= x) {
                leftIndex = i;
                return leftIndex;
            }
        }

        return -1;
    }

    /**
     * 画最大成交量标注
     */
    private void drawMaxVolTip(Canvas canvas) {
        paint.setTextSize(draw_view_font_size);
        paint.setColor(color_font);

        float fontHeight = (float) getFontHeight();
        String strMaxVol = data.get(maxVolIndex).getStrVol();
        float maxVolLength = paint.measureText(strMaxVol);
        float leftX = (font_width - maxVolLength) / 2;
        canvas.drawText(strMaxVol, leftX, (float) (height - volume_view_height + getFontHeight()), paint);

        //成交量单位
        String strUtil = null;
        switch (data.get(maxVolIndex).getVolUtil()) {
            case 0:
                strUtil = "股";
                break;
            case 1:
                strUtil = "万股";
                break;
            case 2:
                strUtil = "亿股";
                break;
        }
        float utilLength = paint.measureText(strUtil);
        leftX = (font_width - utilLength) / 2;
        canvas.drawText(strUtil, leftX, height - fontHeight, paint);
    }

    /**
     * A positive distanceX moves the window toward newer items, a negative one toward older items.
     * At startIndex 0, or with a gap already open, the distance instead widens or narrows the
     * load-more gap, which never goes below 0.
     */
    public void move(float distanceX) {
        if (stockType == 0 || distanceX == 0) {
            return;
        }
        boolean isToLeft = (startIndex == 0 && distanceX < 0) || distanceForLoadingHistory > 0;

        if (isToLeft) {
            if (distanceX > 0) {
                distanceForLoadingHistory -= Math.abs(distanceX);
                if (distanceForLoadingHistory < 0) {
                    distanceForLoadingHistory = 0;
                }
            } else if (distanceX < 0) {
                distanceForLoadingHistory += Math.abs(distanceX);
            }
        } else {
            // Only whole pitches move the window, and the remainder is dropped. Example: a 10 px
            // pitch and a 25 px drag move two items. The shift is clamped so the window stays
            // inside the data.
            int dx = (int) (Math.abs(distanceX) / (price_view_item_width + price_view_item_gap));
            if (distanceX > 0 && endIndex != data.size() - 1) {
                if (endIndex + dx > data.size() - 1) {
                    dx = data.size() - 1 - endIndex;//最多移动到最右边
                }
                endIndex += dx;
                startIndex += dx;
            } else if (distanceX < 0 && startIndex != 0) {
                if (startIndex - dx < 0) {
                    dx = startIndex;//最多移动到最左边
                    startIndex = 0;
                } else {
                    startIndex -= dx;
                }
                // endIndex follows startIndex only when there are at least kLineCount items, so a
                // short list keeps showing through to its last item.
                if (data.size() >= kLineCount) {
                    endIndex -= dx;
                }
            }
        }

        invalidate();
    }

    /**
     * Starts the slide-back that closes the load-more gap at 45 px per frame and arms a single
     * history request. It does nothing if a slide-back is running or no gap is open.
     */
    public void moveLoadingTipBack() {
        if (isMoveBack || distanceForLoadingHistory <= 0) {
            return;
        }

        isMoveBack = true;
        needLoadingHistory = true;
        moveBackDx = 45;

        invalidate();
    }

    /**
     * 缩放K线
     *
     * @param zoomType 1 enlarges the items, 2 shrinks them
     */
    public void zoomOutOrZoomIn(int zoomType) {
        // Zooming needs the item sizes that setData computes, so it is ignored in any other state.
        if (state != STATE_DRAW) {
            return;
        }

        if (zoomType == 1) {
            if (price_view_item_width >= 20) {
                return;
            }

            // Widens items by 1 px, up to 20 px, and counts how many now fit. Example: 600 px
            // wide, width 8 → 9 with gap 1.8 gives 55 items; from 60, the window drops 2 at the
            // end and 3 at the start. If more fit than there are items, all data is shown.
            price_view_item_width += 1;
            price_view_item_gap = getKLinePadding();//K线间距

            int tempCount = (int) (draw_view_width / (price_view_item_gap + price_view_item_width));
            if (tempCount > data.size()) {
                startIndex = 0;
                endIndex = data.size() - 1;
            } else {
                int dCount = (kLineCount - tempCount) / 2;
                endIndex -= dCount;
                startIndex += kLineCount - tempCount - dCount;
            }
            kLineCount = endIndex - startIndex + 1;
            invalidate();
        } else if (zoomType == 2) {
            // Narrows items by 1 px, down to 5 px, and does nothing once the whole list is
            // visible.
            if (price_view_item_width <= 5 || (startIndex == 0 && endIndex == data.size() - 1)) {
                return;
            }

            price_view_item_width -= 1;
            price_view_item_gap = getKLinePadding();//K线间距

            int tempCount = (int) (draw_view_width / (price_view_item_width + price_view_item_gap));
            int dCount = tempCount - kLineCount;//缩放后需要添加的K线个数
            Log.e(TAG, "============================");
            Log.e(TAG, "startIndex:" + startIndex);
            Log.e(TAG, "endIndex:" + endIndex);
            Log.e(TAG, "data size:" + data.size());
            Log.e(TAG, "dCount:" + dCount);
            // Compares the items outside the window on both sides with the dCount extra slots now
            // available. If there are too few, the view shows all data and recomputes the 4:1
            // width and gap so the items fill the width exactly.
            if (startIndex + data.size() - 1 - endIndex < dCount) {//要添加的数据不够
                Log.e(TAG, "reset index");
                startIndex = 0;
                endIndex = data.size() - 1;

                kLineCount = data.size();
                float price_view_item = draw_view_width / kLineCount;
                price_view_item_width = price_view_item * 4 / 5f;
                price_view_item_gap = price_view_item - price_view_item_width;

                invalidate();
            } else {
                Log.e(TAG, "calculate index");
                // Splits the extra items half to the left, the rest to the right, pushing any
                // overflow to the other side. Example: dCount 5 gives 2 left and 3 right; with
                // startIndex 1, start becomes −1, so the right side takes 4 and start is clamped
                // to 0.
                int ldCount = dCount / 2;//左边需要添加的个数
                int rdCount = dCount - ldCount;//右边需要添加的个数

                startIndex -= ldCount;
                if (startIndex < 0) {
                    rdCount -= startIndex;
                    startIndex = 0;
                }
                endIndex += rdCount;
                if (endIndex > data.size() - 1) {
                    startIndex -= endIndex - data.size() + 1;
                    endIndex = data.size() - 1;
                }
                kLineCount = tempCount;
                invalidate();
            }
        }
    }

    /**
     * Left and right edges of the plotting area in horizontal mode, matching where drawMinKLine
     * puts its borders.
     */
    public float getLeftXOfDrawView() {
        return font_width + font_margin;
    }

    public float getRightXOfDrawView() {
        return width - font_margin - font_width;
    }

    /**
     * Same close-to-y mapping as the line chart, using this bean's zs and the extremes that
     * drawMinKLine widened. When the bean's zs matches the first bean's, d equals the dPrice that
     * drawMinKLine used.
     */
    public double getYByIndex(int index) {
        KLineBean bean = data.get(index);
        double zs = bean.getZs();
        double d = (price_view_max_price - zs) > Math.abs(price_view_min_price - zs) ?
                (price_view_max_price - zs) : Math.abs(price_view_min_price - zs);
        d = d == 0 ? zs * 0.02 : d;

        return PRICE_VIEW_MARGIN + price_draw_height * (price_view_max_price - bean.getC()) / (2 * d);
    }

    /**
     * Consumes ACTION_DOWN so the matching ACTION_UP arrives. On release, a tap in the error state
     * retries and sets refreshByClick, and a tap on a drawn chart posts HANDLE_SIGN_TOUCH. Other
     * actions return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (!touchListenerEnable) {
            return ret;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isPress = true;
                ret = true;
                break;
            case MotionEvent.ACTION_UP:
                if (isPress) {
                    switch (state) {
                        case STATE_DATA_ERROR:
                            refreshByClick = true;
                            setWaitingState();
                            ret = true;
                            break;

                        case STATE_DRAW:
                            handler.sendEmptyMessage(HANDLE_SIGN_TOUCH);
                            ret = true;
                            break;
                    }
                    isPress = false;
                }
                break;
        }
        return ret;
    }

    /**
     * Reloads with the same stock for a different chart type; choosing the current type does
     * nothing.
     */
    public void changeKLineType(int kLineType) {
        if (this.kLineType == kLineType) {
            return;
        }
        changeCompanyCode(stockCode, stockType, kLineType);
    }

    /**
     * Stores the stock and type, sets the slot count (242 or 332 for the line chart depending on
     * market, 60 or 120 candles depending on orientation), then enters the waiting state so the
     * next draw asks the host for data.
     */
    public void changeCompanyCode(String stockCode, int stockType, int kLineType) {
        this.stockCode = stockCode;
        this.stockType = stockType;
        this.kLineType = kLineType;

        if (kLineType == 0) {//分时
            switch (stockType) {
                case STOCK_TYPE_PRC:
                    kLineCount = 242;
                    break;

                case STOCK_TYPE_HK:
                    kLineCount = 332;
                    break;
            }
        } else {
            switch (orientation) {
                case ORIENTATION_VERTICAL:
                    kLineCount = 60;
                    break;
                case ORIENTATION_HORIZONTAL:
                    kLineCount = 120;
                    break;
            }
        }

        setWaitingState();
    }

    public String getStockCode() {
        return stockCode;
    }

    public int getStockType() {
        return stockType;
    }

    public float getFont_width() {
        return font_width;
    }

    public int getFont_margin() {
        return font_margin;
    }

    public int getState() {
        return state;
    }

    public int getOrientation() {
        return orientation;
    }

    public float getDraw_view_width() {
        return draw_view_width;
    }

    public float getPrice_view_height() {
        return price_view_height;
    }

    public float getVolume_view_height() {
        return volume_view_height;
    }

    public float getViewHeight() {
        return height;
    }

    /**
     * Returns the view's own list, not a copy, so changes to it show up on the next draw.
     */
    public List<KLineBean> getData() {
        return data;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * The live list of item centres from the last draw; it is cleared and refilled on each pass.
     */
    public List<Float> getPrince_view_point_x() {
        return price_view_point_x;
    }

    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Ignored outside vertical mode, so a horizontal chart keeps whatever mark time it already
     * had.
     */
    public void setMarkPointTime(long markPointTime) {
        if (orientation == ORIENTATION_VERTICAL) {
            this.markPointTime = markPointTime;
        }
    }

    public int getkLineType() {
        return kLineType;
    }

    public void setTouchListenerEnable(boolean touchListenerEnable) {
        this.touchListenerEnable = touchListenerEnable;
    }

    public boolean isRefreshByClick() {
        return refreshByClick;
    }

    public void setRefreshByClick(boolean refreshByClick) {
        this.refreshByClick = refreshByClick;
    }
}

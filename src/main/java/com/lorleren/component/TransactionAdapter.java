/*
 * Builds the rows for a list of stock-game trades that grows through setData. getView inflates a
 * row once, caches its views in a ViewHolder, and rebinds the fields on each reuse. Each new row's
 * horizontal scroll view ignores touches and is registered as an observer of the header's scroll
 * view, so any header scroll is passed to every row. When a bound row's offset differs from the
 * header's, a CACUATE_SCROLL_X message with the row index goes to the handler. A click on a row's
 * stock area sends CLICK_ITEM_CODE with that trade's code and name.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.bean.StockGameTransactionBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for completed trades of the stock game. Like DelegationAdapter and PositionAdapter,
 * every row has a horizontal scroll view that follows the header's scroll view, and clicks are
 * sent to the handler as messages.
 */
public class TransactionAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Handler message codes; they differ from PositionAdapter's (4, 8) and DelegationAdapter's (5, 10)
     * because the activities handle all three adapters in one switch.
     */
    public final static int CACUATE_SCROLL_X = 6;
    public final static int CLICK_ITEM_CODE = 9;

    public static String BUNDLE_KEY_CODE = "BUNDLE_KEY_CODE";
    public static String BUNDLE_KEY_NAME = "BUNDLE_KEY_NAME";
    public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";

    private List<StockGameTransactionBean> data;
    private LayoutInflater mInflater;
    private ObserverHScrollView headHScrollView;
    private Handler handler;
    /**
     * Both colours are resolved once here rather than on every bind.
     */
    private int redColor;
    private int greenColor;
    /**
     * A single formatter is reused for every row's time, at minute precision.
     */
    private SimpleDateFormat timeFormat;

    public TransactionAdapter(Context context, ObserverHScrollView ll_head, Handler handler) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.headHScrollView = ll_head;
        this.handler = handler;
        // Starts empty; rows appear only through setData or through the list returned by getData.
        this.data = new ArrayList<StockGameTransactionBean>();
        Resources res = context.getResources();
        redColor = res.getColor(R.color.stock_game_red);
        greenColor = res.getColor(R.color.stock_game_green);
        timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.stock_game_transaction_item, null);
            vh.ll_stock = (LinearLayout) convertView.findViewById(R.id.ll_stock);
            vh.tv_stockName = (TextView) convertView.findViewById(R.id.tv_stockName);
            vh.tv_stockCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
            vh.tv_bargainPrice = (TextView) convertView.findViewById(R.id.tv_bargainPrice);
            vh.tv_costPrice = (TextView) convertView.findViewById(R.id.tv_costPrice);
            vh.tv_bargainCount = (TextView) convertView.findViewById(R.id.tv_bargainCount);
            vh.tv_bargainType = (TextView) convertView.findViewById(R.id.tv_bargainType);
            vh.tv_bargainTime = (TextView) convertView.findViewById(R.id.tv_bargainTime);
            vh.scrollView = (ObserverHScrollView) convertView.findViewById(R.id.scrollView);

            // The row only follows the header; one observer per inflated row.
            vh.scrollView.setDisableTouchEvent(true);
            // Recycled rows skip this branch, so a row view never gets a second observer.
            headHScrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(vh.scrollView));
            // The listener is set once, and the position is read from a tag that is rewritten on
            // every bind.
            vh.ll_stock.setOnClickListener(this);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        StockGameTransactionBean item = data.get(position);
        // Stored under its own key, so it does not clash with the ViewHolder kept as the view's
        // plain tag.
        vh.ll_stock.setTag(R.id.itemPositionTag, position);
        vh.tv_stockName.setText(item.getStockName());
        vh.tv_stockCode.setText(item.getStockCode());
        // Three decimals; 12.5 is shown as "12.500".
        vh.tv_bargainPrice.setText(String.format(Locale.CHINA, "%.3f", item.getBargainPrice()));
        vh.tv_costPrice.setText(String.format(Locale.CHINA, "%.3f", item.getCostPrice()));
        vh.tv_bargainCount.setText(String.valueOf(item.getBargainCount()));
        // Only 0 means buy; any other value is a sell.
        if (item.getBargainType() == 0) {
            vh.tv_bargainType.setText("买入");
            vh.tv_bargainType.setTextColor(redColor);
        } else {
            vh.tv_bargainType.setText("卖出");
            vh.tv_bargainType.setTextColor(greenColor);
        }
        vh.tv_bargainTime.setText(timeFormat.format(item.getBargainTime()));

        // Asks the activity to align this row with the header.
        if (headHScrollView.getScrollX() != vh.scrollView.getScrollX()) {
            Bundle bundle = new Bundle();
            // A newly inflated row's scroll view starts at offset 0, so it triggers this message
            // whenever the header is scrolled.
            bundle.putInt(BUNDLE_KEY_ITEMPOSITION, position);
            MessageTools.getInstance().sendMessage(handler, bundle, CACUATE_SCROLL_X);
        }
        return convertView;
    }

    /** The adapter's own list: changes to it change what is shown. */
    public List<StockGameTransactionBean> getData() {
        return data;
    }

    /**
     * flag 1: the items go to the front, otherwise to the end. Null or empty input is ignored; the
     * caller calls notifyDataSetChanged.
     */
    public void setData(int flag, List<StockGameTransactionBean> data) {
        // The parameter hides the field, so this.data is the adapter's list. Example: with [A, B],
        // input [C] gives [C, A, B] for flag 1 and [A, B, C] otherwise.
        if (data != null && !data.isEmpty()) {
            if (flag == 1) {
                this.data.addAll(0, data);
            } else {
                this.data.addAll(data);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_stock) {
            // Reading the index at click time means a recycled row reports the item it currently
            // shows.
            int position = (Integer) v.getTag(R.id.itemPositionTag);
            StockGameTransactionBean bean = data.get(position);
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_KEY_CODE, bean.getStockCode());
            bundle.putString(BUNDLE_KEY_NAME, bean.getStockName());
            MessageTools.getInstance().sendMessage(handler, bundle, CLICK_ITEM_CODE);
        }
    }

    private class ViewHolder {
        LinearLayout ll_stock;
        TextView tv_stockName;
        TextView tv_stockCode;
        TextView tv_bargainPrice;
        TextView tv_costPrice;
        TextView tv_bargainCount;
        TextView tv_bargainType;
        TextView tv_bargainTime;
        ObserverHScrollView scrollView;
    }

    /**
     * One instance exists per inflated row, each holding that row's scroll view.
     */
    private class OnScrollChangedListenerImp implements ObserverHScrollView.OnScrollChangedListener {
        private ObserverHScrollView mScrollViewArg;

        OnScrollChangedListenerImp(ObserverHScrollView scrollView) {
            mScrollViewArg = scrollView;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Each header scroll event restarts the row's smooth scroll toward the header's latest
            // x (l).
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }
}

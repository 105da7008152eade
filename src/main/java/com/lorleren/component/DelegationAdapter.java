/*
 * Turns a list of StockGameDelegationBean entries into ListView rows and reports row actions to a
 * Handler. Each row has its own horizontal scroll view that ignores touches. Every newly inflated
 * row registers a listener on the shared header scroll view, so scrolling the header drags the
 * rows along with it. getView also posts a CACUATE_SCROLL_X message whenever a bound row sits at a
 * different offset from the header. Clicks on a row body or on its cancel area become Bundles sent
 * through MessageTools with a message code. Data is supplied with setData, which prepends or
 * appends.
 */
package com.lorleren.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.bean.StockGameDelegationBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DelegationAdapter extends BaseAdapter implements View.OnClickListener {


    /**
     * Message code for a tap on a row's cancel area; its Bundle carries the stock code, the bean
     * id and the row position.
     */
    public static final int CLICK_ITEM_CANCEL = 0X03;


    /**
     * Bundle keys shared with whoever handles the messages; the receiver reads values back by
     * these exact strings.
     */
    public static String BUNDLE_KEY_CODE = "BUNDLE_KEY_CODE";
    public static String BUNDLE_KEY_NAME = "BUNDLE_KEY_NAME";
    public static String BUNDLE_KEY_ID = "BUNDLE_KEY_ID";
    public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";
    /**
     * Written in octal, but its value is 5; the Bundle sent with it holds only the row position.
     */
    public final static int CACUATE_SCROLL_X = 05;
    /**
     * Message code for a tap on a row body; its Bundle carries the stock code and name but no
     * position.
     */
    public final static int CLICK_ITEM_CODE = 0X0A;
    private String TAG = "DelegationAdapter";

    /**
     * ListView子项数据容器
     */
    private List<StockGameDelegationBean> data;
    /**
     * ListView视图容器
     */
    private LayoutInflater mInflater;

    /**
     * Every row inflated by getView adds a listener here, so one header scroll moves all those
     * rows.
     */
    private ObserverHScrollView headHScrollView;

    /**
     * Click and scroll results leave the adapter only as messages to this handler.
     */
    private Handler handler;

    public DelegationAdapter(Context context, ObserverHScrollView ll_head, Handler handler) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.headHScrollView = ll_head;
        // The list starts empty, so getCount is 0 until setData adds items.
        this.data = new ArrayList<>();
        this.handler = handler;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;

        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.stock_game_delegation_item, null);

            vh.ll_stock = (LinearLayout) convertView.findViewById(R.id.ll_stock);
            vh.tv_stockName = (TextView) convertView.findViewById(R.id.tv_stockName);
            vh.tv_stockCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
            vh.tv_nowPrice = (TextView) convertView.findViewById(R.id.tv_nowPrice);
            vh.tv_delegationPrice = (TextView) convertView.findViewById(R.id.tv_delegationPrice);
            vh.tv_equityCount = (TextView) convertView.findViewById(R.id.tv_equityCount);
            vh.tv_delegationTime = (TextView) convertView.findViewById(R.id.tv_delegationTime);
            vh.tv_bargainType = (TextView) convertView.findViewById(R.id.tv_bargainType);
            vh.scrollView = (ObserverHScrollView) convertView.findViewById(R.id.scrollView);
            vh.ll_stock_game_cancel = (LinearLayout) convertView.findViewById(R.id.ll_stock_game_cancel);

            // Touches are disabled so the row moves only when the header scrolls.
            vh.scrollView.setDisableTouchEvent(true);
            // The listener is bound to this row's scroll view; recycled rows keep it, so it is
            // added once per inflation, not once per bind.
            headHScrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(vh.scrollView));
            // The adapter handles both clicks; onClick tells them apart by view id and by the
            // position tag set below.
            vh.ll_stock_game_cancel.setOnClickListener(this);
            vh.ll_stock.setOnClickListener(this);
            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();

        }

        if (!data.isEmpty()) {
            StockGameDelegationBean item = data.get(position);


            // The position must be rewritten on every bind because recycled rows would otherwise
            // report the position of their previous item.
            vh.ll_stock.setTag(R.id.itemPositionTag, position);
            vh.tv_stockName.setText(item.getStockName());
            vh.tv_stockCode.setText(item.getStockCode());

            // A state of 1 shows the "停牌" label in place of a price; otherwise the price is shown
            // with three decimals, e.g. 12.5 becomes "12.500".
            if (item.getState() == 1) {
                vh.tv_nowPrice.setText("停牌");

            } else {
                vh.tv_nowPrice.setText(String.format(Locale.CHINA, "%.3f", item.getNowPirce()));
            }
            vh.tv_delegationPrice.setText(String.format(Locale.CHINA, "%.3f", item.getDelegationPrice()));
            vh.tv_equityCount.setText(String.valueOf(item.getDelegationCount()));
            // Only a time of 1 gives "当日"; every other value shows "当周".
            if (item.getTime() == 1) {
                vh.tv_delegationTime.setText("当日");
            } else {
                vh.tv_delegationTime.setText("当周");
            }
            // Only 0 gives "买入"; any other value shows "卖出".
            if (item.getBargainType() == 0) {
                vh.tv_bargainType.setText("买入");
            } else {
                vh.tv_bargainType.setText("卖出");
            }

            // 同步滚动
            if (headHScrollView.getScrollX() != vh.scrollView.getScrollX()) {
                // A recycled row may still hold an old offset; the handler is given the position
                // so it can correct it.
                Bundle scrollBundle = new Bundle();
                scrollBundle.putInt(BUNDLE_KEY_ITEMPOSITION, position);
                MessageTools.getInstance().sendMessage(handler, scrollBundle, CACUATE_SCROLL_X);
            }

            //记录撤单的位置
            vh.ll_stock_game_cancel.setTag(R.id.itemPositionTag, position);

        }
        return convertView;
    }

    public List<StockGameDelegationBean> getData() {
        // Returns the backing list itself, so changes made through it change what the rows show.
        return data;
    }

    /**
     * With flag 1 the new items go to the front, keeping their own order; any other flag appends
     * them. Null or empty input is ignored, and this method does not notify the ListView.
     */
    public void setData(int flag, List<StockGameDelegationBean> data) {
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
        switch (v.getId()) {
            case R.id.ll_stock_game_cancel:
                // The tag holds the position from the most recent bind of this row, which indexes
                // into data.
                int itemPosition = (int) v.getTag(R.id.itemPositionTag);
                //code
                String stockCode = data.get(itemPosition).getStockCode();
                //id
                long id = data.get(itemPosition).getId();

                //用msg把code之类的传回去
                Bundle cancleBundle = new Bundle();
                cancleBundle.putString(BUNDLE_KEY_CODE, stockCode);
                cancleBundle.putLong(BUNDLE_KEY_ID, id);
                cancleBundle.putInt(BUNDLE_KEY_ITEMPOSITION, itemPosition);
                //发送撤单Msg
                MessageTools.getInstance().sendMessage(handler, cancleBundle, CLICK_ITEM_CANCEL);
                break;

            case R.id.ll_stock:
                int stockItemPosition = (int) v.getTag(R.id.itemPositionTag);

                Bundle stockBundle = new Bundle();
                stockBundle.putString(BUNDLE_KEY_CODE, data.get(stockItemPosition).getStockCode());
                stockBundle.putString(BUNDLE_KEY_NAME, data.get(stockItemPosition).getStockName());
                MessageTools.getInstance().sendMessage(handler, stockBundle, CLICK_ITEM_CODE);
                break;
            default:
                break;
        }
    }


    /**
     * Caches the child views of a row so that findViewById runs only when the row is inflated.
     */
    private class ViewHolder {
        LinearLayout ll_stock;
        TextView tv_stockName;
        TextView tv_stockCode;
        TextView tv_nowPrice;
        TextView tv_delegationPrice;
        TextView tv_equityCount;
        TextView tv_delegationTime;
        TextView tv_bargainType;
        ObserverHScrollView scrollView;
        LinearLayout ll_stock_game_cancel;
    }

    /**
     * Forwards each header scroll offset to one row's scroll view through smoothScrollTo, so the
     * row animates into line with the header.
     */
    private class OnScrollChangedListenerImp implements ObserverHScrollView.OnScrollChangedListener {
        ObserverHScrollView mScrollViewArg;

        public OnScrollChangedListenerImp(ObserverHScrollView scrollView) {
            mScrollViewArg = scrollView;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }
}

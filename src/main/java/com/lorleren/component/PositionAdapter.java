/*
 * Binds StockGamePositionBean holdings to stock_game_position_item rows and forwards row taps and
 * scroll-sync requests to a Handler through MessageTools. Each row has its own
 * ObserverHScrollView, and each newly inflated row registers a listener on the header scroll view
 * so that header scrolls move that row too. getView rebinds text, colours and button labels on
 * every call and stores the list position on each clickable view; onClick reads that position back
 * to find the bean in data and sends its code and name with one of the CLICK_ codes. setData adds
 * batches but does not call notifyDataSetChanged itself.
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

import com.lorleren.bean.StockGamePositionBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PositionAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater mInflater;
    /**
     * Backing list, created empty in the constructor and never replaced; getData returns this same
     * list object.
     */
    private List<StockGamePositionBean> data;

    /**
     * Header scroll view; its scroll changes drive the scroll view of every row that registered a
     * listener on it.
     */
    private ObserverHScrollView headHScrollView;
    private int redColor;
    private int greenColor;
    private int blackColor;
    private Handler handler;
    /**
     * Chooses the pair of button labels shown in each row.
     */
    private boolean isMine;

    /**
     * Message codes passed to MessageTools with the handler; each is a separate bit value.
     * CACUATE_SCROLL_X is sent from getView, and the other three from onClick.
     */
    public static final int CLICK_ITEM_CLOSE = 0x01;
    public static final int CLICK_ITEM_ORDER = 0x02;
    public static final int CACUATE_SCROLL_X = 0x04;
    public static final int CLICK_ITEM_CODE = 0x08;
    /**
     * Bundle keys: code and name go with click messages, and ITEMPOSITION goes with the
     * scroll-sync message.
     */
    public static String BUNDLE_KEY_CODE = "BUNDLE_KEY_CODE";
    public static String BUNDLE_KEY_NAME = "BUNDLE_KEY_NAME";
    public static String BUNDLE_KEY_ITEMPOSITION = "BUNDLE_KEY_ITEMPOSITION";

    private String TAG = "PositionAdapter";

    public PositionAdapter(Context context,ObserverHScrollView ll_head,Handler handler,boolean isMine)
    {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data=new ArrayList<>();
        this.handler=handler;
        this.isMine=isMine;
        this.headHScrollView=ll_head;

        Resources res=context.getResources();
        // Colours are resolved once here so that getView does not look them up for every row.
        redColor=res.getColor(R.color.stock_game_red);
        greenColor=res.getColor(R.color.stock_game_green);
        blackColor=res.getColor(R.color.stock_game_black);
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if(convertView==null)
        {
            vh=new ViewHolder();
            convertView=mInflater.inflate(R.layout.stock_game_position_item, null);
            vh.ll_stock=(LinearLayout)convertView.findViewById(R.id.ll_stock);
            vh.tv_stockName=(TextView)convertView.findViewById(R.id.tv_stockName);
            vh.tv_stockCode=(TextView)convertView.findViewById(R.id.tv_stockCode);
            vh.tv_nowPrice=(TextView)convertView.findViewById(R.id.tv_nowPrice);
            vh.tv_costPrice=(TextView)convertView.findViewById(R.id.tv_costPrice);
            vh.tv_equityCount=(TextView)convertView.findViewById(R.id.tv_equityCount);
            vh.tv_vendibilityCount=(TextView)convertView.findViewById(R.id.tv_vendibilityCount);
            vh.tv_totalStockValue=(TextView)convertView.findViewById(R.id.tv_totalStockValue);
            vh.tv_profitMoney=(TextView)convertView.findViewById(R.id.tv_profitMoney);
            vh.tv_profitRatio=(TextView)convertView.findViewById(R.id.tv_profitRatio);
            vh.ll_close=(LinearLayout)convertView.findViewById(R.id.ll_stock_game_close);
            vh.tv_close=(TextView)convertView.findViewById(R.id.tv_stock_game_close);
            vh.ll_order=(LinearLayout)convertView.findViewById(R.id.ll_stock_game_order);
            vh.tv_order=(TextView)convertView.findViewById(R.id.tv_stock_game_order);
            vh.scrollView=(ObserverHScrollView)convertView.findViewById(R.id.scrollView);

            vh.scrollView.setDisableTouchEvent(true);
            // The listener is added only when a row view is inflated, so each row view registers
            // once. For example, when the header moves to x=120, every registered row scroll view
            // gets smoothScrollTo(120, t).
            headHScrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(vh.scrollView));

            // The adapter handles clicks for all three views; onClick tells them apart by view id.
            vh.ll_stock.setOnClickListener(this);
            vh.ll_close.setOnClickListener(this);
            vh.ll_order.setOnClickListener(this);
            convertView.setTag(vh);
        }
        else
             vh=(ViewHolder)convertView.getTag();

        if(!data.isEmpty())
        {
            StockGamePositionBean item=data.get(position);
            // Views are recycled, so the position tag is rewritten on every bind and a reused row
            // reports its current position, not the one it was inflated for.
            vh.ll_stock.setTag(R.id.itemPositionTag, position);
            vh.tv_stockName.setText(item.getStockName());
            vh.tv_stockCode.setText(item.getStockCode());

            // State 1 shows a fixed label in black instead of the price. The profit block below
            // only recolours nowPrice when state is 0, so it does not override this label.
            if(item.getState()==1)//停牌
            {
                vh.tv_nowPrice.setText("停牌");
                vh.tv_nowPrice.setTextColor(blackColor);
            }
            else {
                vh.tv_nowPrice.setText(String.format(Locale.CHINA, "%.3f", item.getNowPrice()));
            }
            vh.tv_costPrice.setText(String.format(Locale.CHINA, "%.3f", item.getCostprice()));
            vh.tv_equityCount.setText(String.valueOf(item.getEquitycount()));
            vh.tv_vendibilityCount.setText(String.valueOf(item.getVendibilitycount()));
            // Market value is equity count times the current price, shown with two decimals. For
            // example, 300 × 12.345 gives "3703.50". The current price is used even when the stock
            // is in state 1.
            String totalValue=String.format(Locale.CHINA, "%.2f", item.getEquitycount()*item.getNowPrice());
            vh.tv_totalStockValue.setText(totalValue);
            vh.tv_profitMoney.setText(String.format(Locale.CHINA, "%.2f", item.getProfitMoney()));
            // The ratio is printed as stored, with three decimals and a "%" suffix. For example,
            // 2.5 becomes "2.500%".
            vh.tv_profitRatio.setText(String.format(Locale.CHINA, "%.3f", item.getProfitRatio())+"%");

            // The sign of the profit money picks the colour: red above zero, green below zero,
            // black at zero. Each branch sets every affected view because a recycled row may still
            // carry another row's colours.
            if(item.getProfitMoney()>0)//盈利
            {
                if(item.getState()==0)
                    vh.tv_nowPrice.setTextColor(redColor);
                vh.tv_profitMoney.setTextColor(redColor);
                vh.tv_profitRatio.setTextColor(redColor);
            }
            else if(item.getProfitMoney()<0)//亏损
            {
                if(item.getState()==0)
                    vh.tv_nowPrice.setTextColor(greenColor);
                vh.tv_profitMoney.setTextColor(greenColor);
                vh.tv_profitRatio.setTextColor(greenColor);
            }
            else {
                if (item.getState() == 0)
                    vh.tv_nowPrice.setTextColor(blackColor);
                vh.tv_profitMoney.setTextColor(blackColor);
                vh.tv_profitRatio.setTextColor(blackColor);
            }

            // isMine picks which pair of labels the close and order buttons show.
            if(isMine)
            {
                vh.tv_close.setText("平仓");
                vh.tv_order.setText("加仓");
            }
            else {
                vh.tv_close.setText("跟卖");
                vh.tv_order.setText("跟买");
            }
            // The buttons carry the same position tag as the row, so onClick can find the bean
            // from any of the three.
            vh.ll_close.setTag(R.id.itemPositionTag,position);
            vh.ll_order.setTag(R.id.itemPositionTag,position);

            // the row is out of sync with the header scroll position
            if(headHScrollView.getScrollX()!= vh.scrollView.getScrollX())
            {
                // The message carries only the row position, under BUNDLE_KEY_ITEMPOSITION, with
                // code CACUATE_SCROLL_X.
                Bundle bundle=new Bundle();
                bundle.putInt(BUNDLE_KEY_ITEMPOSITION,position);
                MessageTools.getInstance().sendMessage(handler,bundle, CACUATE_SCROLL_X);
            }
        }
        return convertView;
    }

    public List<StockGamePositionBean> getData() {
        return data;
    }

    /**
     * A null or empty batch is ignored. When isPullDown is 1, the batch is inserted at the front
     * with its order kept; any other value appends it. For example, data [A,B] with a pull-down
     * batch [C,D] becomes [C,D,A,B].
     */
    public void setData(int isPullDown,List<StockGamePositionBean> data) {
        if(data!=null&&!data.isEmpty())
        {
            if(isPullDown==1)//数据添加到列表开头
                this.data.addAll(0,data);
            else
                this.data.addAll(data);
        }
    }

    /**
     * Mirrors the header's scroll offset onto one row's scroll view.
     */
    private class OnScrollChangedListenerImp implements ObserverHScrollView.OnScrollChangedListener{
        ObserverHScrollView mScrollViewArg;

        public OnScrollChangedListenerImp(ObserverHScrollView scrollViewar) {
            mScrollViewArg = scrollViewar;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Both the horizontal and vertical offsets of the header are passed through.
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }

    @Override
    public void onClick(View view) {
        // The three cases differ only in the message code. The tag is unboxed to int, and the
        // position must still be a valid index into data when the click happens, or data.get
        // throws IndexOutOfBoundsException.
        switch (view.getId())
        {
            case R.id.ll_stock_game_close:
                int position = (int) view.getTag(R.id.itemPositionTag);
                StockGamePositionBean closeBean=data.get(position);
                Bundle bundle2=new Bundle();
                bundle2.putString(BUNDLE_KEY_CODE, closeBean.getStockCode());
                bundle2.putString(BUNDLE_KEY_NAME, closeBean.getStockName());
                MessageTools.getInstance().sendMessage(handler, bundle2, CLICK_ITEM_CLOSE);
                break;
            case R.id.ll_stock_game_order:
                position = (int) view.getTag(R.id.itemPositionTag);
                StockGamePositionBean orderBean=data.get(position);
                Bundle bundle3=new Bundle();
                bundle3.putString(BUNDLE_KEY_CODE,orderBean.getStockCode());
                bundle3.putString(BUNDLE_KEY_NAME, orderBean.getStockName());
                MessageTools.getInstance().sendMessage(handler, bundle3, CLICK_ITEM_ORDER);
                break;
            case  R.id.ll_stock:
                position = (int) view.getTag(R.id.itemPositionTag);
                StockGamePositionBean bean=data.get(position);
                Bundle bundle1=new Bundle();
                bundle1.putString(BUNDLE_KEY_CODE, bean.getStockCode());
                bundle1.putString(BUNDLE_KEY_NAME,bean.getStockName());
                MessageTools.getInstance().sendMessage(handler, bundle1, CLICK_ITEM_CODE);
                break;
        }
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    private class ViewHolder
    {
        TextView tv_stockName;
        TextView tv_stockCode;
        TextView tv_nowPrice;
        TextView tv_costPrice;
        TextView tv_equityCount;
        TextView tv_vendibilityCount;
        TextView tv_totalStockValue;
        TextView tv_profitMoney;
        TextView tv_profitRatio;
        TextView tv_close;
        TextView tv_order;
        LinearLayout ll_close;
        LinearLayout ll_order;
        LinearLayout ll_stock;
        ObserverHScrollView scrollView;
    }
}

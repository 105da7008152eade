/*
 * Backs an editable list of the stocks returned by the application's getMyStock and changes that
 * same list in place. Each row shows the name, the code before its first dot, a Hong Kong icon for
 * type 2, a selection image and a to-top button. The adapter is its own click listener. Tapping
 * the selection area adds or removes the stock in delList, which callers read through
 * getSelectedPositions. Tapping to-top sends TO_TOP to the handler and moves the row to index 0.
 * Views are recycled through ViewHolder.
 */
package com.lorleren.component;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.bean.StockBean;
import com.lorleren.mystock.R;
import com.lorleren.mystock.StockApplication;

import java.util.ArrayList;
import java.util.List;

public class MyStockEditListAdapter extends BaseAdapter implements View.OnClickListener {

    private Handler handler;
    private List<StockBean> myStockData;
    private LayoutInflater mInflater;
    private String DOT_SPARATOR = ".";
    /**
     * The message code handed to the handler when a row is moved to the top; the message carries
     * no position.
     */
    public static final int TO_TOP = 3;
    /**
     * Beans chosen in the selection area; getView redraws each row's selection image from this
     * list.
     */
    private List<StockBean> delList;

    static class ViewHolder {
        private ImageView iv_selection;
        private ImageView iv_stockIcon;
        private TextView tv_companyCode;
        private TextView tv_companyName;
        private LinearLayout ll_selection;
        private ImageView iv_toTop;
    }

    public MyStockEditListAdapter(Context context, Handler handler) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        delList = new ArrayList<>();
        // The application context must be a StockApplication, or this cast throws.
        myStockData = ((StockApplication) context.getApplicationContext()).getMyStock();
        this.handler = handler;
    }

    /**
     * Indices apply after removal, e.g. [A,B,C] with from=2 and to=0 gives [C,A,B]. This does not
     * refresh the list, so the caller must call notifyDataSetChanged. An out-of-range index
     * throws.
     */
    public void moveCheckState(int from, int to) {
        //取出from StockBean信息
        StockBean from_sb = myStockData.get(from);
        myStockData.remove(from);
        myStockData.add(to, from_sb);
    }

    @Override
    public int getCount() {
        return myStockData.size();
    }

    @Override
    public StockBean getItem(int position) {
        return myStockData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a stock's id changes when its row moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with no parent, so the XML root layout params are lost; the next lines set
            // match-parent width and wrap-content height instead.
            convertView = mInflater.inflate(R.layout.mystock_edit_item, null);
            viewHolder.iv_selection = (ImageView) convertView.findViewById(R.id.iv_selection);
            viewHolder.ll_selection = (LinearLayout) convertView.findViewById(R.id.ll_selection);
            viewHolder.tv_companyName = (TextView) convertView.findViewById(R.id.tv_stockName);
            viewHolder.tv_companyCode = (TextView) convertView.findViewById(R.id.tv_stockCode);
            viewHolder.iv_stockIcon = (ImageView) convertView.findViewById(R.id.iv_stockIcon);
            viewHolder.iv_toTop = (ImageView) convertView.findViewById(R.id.iv_toTop);
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //更新数据
        StockBean sb = myStockData.get(position);
        // Selection is found by matching this stock's code against each bean in delList.
        boolean isSelected = false;
        for (StockBean delStockBean : delList) {
            if (delStockBean.getCode() == sb.getCode()) {
                isSelected = true;
                break;
            }
        }

        if (isSelected) {
            viewHolder.iv_selection.setImageResource(R.drawable.ic_mystock_edit_selected);
        } else {
            viewHolder.iv_selection.setImageResource(R.drawable.ic_mystock_edit_unselected);
        }

        // The plain tag holds the checked flag and itemPositionTag holds the row index, and
        // onClick reads both. They are set again on every bind because recycled views carry stale
        // values.
        viewHolder.ll_selection.setTag(isSelected);

        viewHolder.ll_selection.setTag(R.id.itemPositionTag, position);
        viewHolder.ll_selection.setOnClickListener(this);

        viewHolder.tv_companyName.setText(sb.getName());
        String code = sb.getCode();
        // The code is cut at the first dot, e.g. "600000.SH" shows "600000". A code with no dot
        // gives -1 here, and substring then throws.
        int codeIndex = code.indexOf(DOT_SPARATOR);

        viewHolder.tv_companyCode.setText(code.substring(0, codeIndex));
        // Other types set the icon to GONE, which also resets a recycled row that last showed a
        // Hong Kong stock.
        if (sb.getStockType() == 2) {
            viewHolder.iv_stockIcon.setImageResource(R.drawable.ic_stocktype_hk);
            viewHolder.iv_stockIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iv_stockIcon.setVisibility(View.GONE);
        }

        viewHolder.iv_toTop.setTag(position);
        viewHolder.iv_toTop.setOnClickListener(this);
        return convertView;
    }

    public List<StockBean> getMyStockData() {
        return myStockData;
    }

    public List<StockBean> getSelectedPositions() {
        return delList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_selection:
                // Flips the stored flag, then adds the bean when it becomes checked and removes it
                // when it becomes unchecked. The refresh rebinds rows so the image matches
                // delList.
                int index = (int) v.getTag(R.id.itemPositionTag);
                StockBean sb = myStockData.get(index);
                boolean checkState = (boolean) v.getTag();
                v.setTag(!checkState);
                if (!checkState) {
                    delList.add(sb);
                } else {
                    delList.remove(sb);
                }
                notifyDataSetChanged();
                break;
            case R.id.iv_toTop:
                int position = (int) v.getTag();
                // Row 0 is already at the top, so no message is sent and nothing moves.
                if (position == 0) {
                    return;
                }
                handler.sendEmptyMessage(TO_TOP);
                moveCheckState(position, 0);
                notifyDataSetChanged();
                break;
        }
    }
}

/*
 * Lists seven fixed report reasons and keeps a single selection. getView shows the selected icon
 * on the row whose position equals selectedIndex. Tapping a row reads its tagged position, updates
 * selectedIndex and calls notifyDataSetChanged so that all rows redraw. Selection starts at 0 and
 * only takes tagged row positions, so getSelectedIndex returns an index from 0 to 6.
 */
package com.lorleren.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleren.mystock.R;

public class ReportReasonAdapter extends BaseAdapter implements View.OnClickListener {

    private String[] reasonValue;
    private int selectedIndex;
    private LayoutInflater mInflater;

    public ReportReasonAdapter(Context context)
    {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedIndex=0;
        // Array order defines the index returned by getSelectedIndex, so reordering entries
        // changes what each submitted index refers to.
        reasonValue=new String[]{"垃圾广告", "反动政治","色情暴力","抄袭侵权","不实信息","人身攻击或骚扰","其他"};
    }

    @Override
    public int getCount() {
        return reasonValue.length;
    }

    @Override
    public String getItem(int i) {
        return reasonValue[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if(convertView==null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.report_reason_item, null);
            vh.ll_reportReason=(ViewGroup)convertView.findViewById(R.id.ll_reportReason);
            vh.iv_reportReason = (ImageView) convertView.findViewById(R.id.iv_reportReason);
            vh.tv_reportReason= (TextView) convertView.findViewById(R.id.tv_reportReason);
            vh.ll_reportReason.setOnClickListener(this);
            convertView.setTag(vh);
        }
        else
            vh=(ViewHolder)convertView.getTag();

        // Both icons are set explicitly because a recycled row may still show another row's
        // selection state.
        if(selectedIndex==position)
            vh.iv_reportReason.setImageResource(R.drawable.ic_report_reason_selected);
        else
            vh.iv_reportReason.setImageResource(R.drawable.ic_report_reason);

        vh.tv_reportReason.setText(reasonValue[position]);
        // The position is stored on the clickable container for onClick to read back.
        vh.ll_reportReason.setTag(R.id.itemPositionTag, position);
        return convertView;
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    @Override
    public void onClick(View view) {
        int position=(Integer)view.getTag(R.id.itemPositionTag);
        // Tapping the already selected reason skips the refresh.
        if(position!=selectedIndex)//位置有变化就刷新
        {
            selectedIndex=position;
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        ViewGroup ll_reportReason;
        ImageView iv_reportReason;
        TextView tv_reportReason;
    }
}

/*
 * Supplies a one-row list that hosts a report form: a grid of reasons backed by one
 * ReportReasonAdapter and a submit button. On submit, onClick takes the selected reason index from
 * that adapter and the text of et_reportContent, found through the list view, and sends both to
 * the handler with ClickType_submit.
 */
package com.lorleren.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;

public class ReportListAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater mInflater;
    private ListView lv_content;
    /**
     * One reason adapter is kept for the adapter's lifetime, so the chosen reason survives rebinds
     * of the row.
     */
    private ReportReasonAdapter reasonAdapter;
    private boolean initReportReason;
    public static String BUNDLE_KEY_REPORTREASON="REPORTREASON";
    public static String BUNDLE_KEY_REPORTCONTENT="ReportCotnent";
    private Handler handler;
    public static final int ClickType_submit=0x00;

    public ReportListAdapter(Context context,ListView lv_content,Handler handler)
    {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        reasonAdapter=new ReportReasonAdapter(context);
        initReportReason=false;
        this.lv_content=lv_content;
        this.handler=handler;
    }

    @Override
    public int getCount() {
        // The list always has exactly one row.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder vh;
        if(convertView==null)
        {
            vh=new ViewHolder();
            convertView=mInflater.inflate(R.layout.report_item, null);
            vh.gv_reasonSelected=(InsertGridView)convertView.findViewById(R.id.gv_reportReason);
            vh.bt_reportSubmit=(Button) convertView.findViewById(R.id.bt_reportSubmit);
            convertView.setTag(vh);
            // A newly inflated row has no grid adapter yet, so the flag is cleared to attach it
            // below.
            initReportReason=false;
        }
        else
            vh=(ViewHolder)convertView.getTag();

        // The flag is cleared whenever a new row view is inflated, so the grid adapter is attached
        // once per row view.
        if(!initReportReason)
        {
            initReportReason=true;
            vh.gv_reasonSelected.setAdapter(reasonAdapter);
        }
        // The listener is set again on every bind, whether the row is new or reused.
        vh.bt_reportSubmit.setOnClickListener(this);

        return convertView;
    }


    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_REPORTREASON, reasonAdapter.getSelectedIndex());
        // The text field is looked up under lv_content rather than in the row, so et_reportContent
        // must be reachable from that list view when submit is tapped.
        EditText et_context=(EditText) lv_content.findViewById(R.id.et_reportContent);
        bundle.putString(BUNDLE_KEY_REPORTCONTENT, et_context.getText().toString());
        MessageTools.getInstance().sendMessage(handler,bundle,ClickType_submit);
    }

    private class ViewHolder {
        InsertGridView gv_reasonSelected;
        Button bt_reportSubmit;
    }
}

/*
 * Binds a list of SnsBean account entries to rows that show the platform name, the bound account
 * or "未绑定", and a separator. A bound row (non-empty account) gets the bound label color; other
 * rows get the unbound color. getView stores each row's position as a tag, and onClick reads that
 * tag to look the entry up again. onClick then sends BIND_SNS or UNBIND_SNS to the caller's
 * Handler with the entry's platform.
 */
package com.lorleren.component;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorleren.bean.SnsBean;
import com.lorleren.mystock.R;
import com.lorleren.tools.MessageTools;

import java.util.List;

/**
 * 账号管理控件适配器
 */
public class SnsListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * This is the caller's list itself, not a copy; getSnsList returns the same reference.
     */
    private List<SnsBean> snsList;
    private LayoutInflater mInflater;
    private Handler handler;

    //已绑定标签
    private int sns_bind_label_color;

    //未绑定标签
    private int sns_unbind_label_color;

    //绑定
    public static final int BIND_SNS=1;

    //解除绑定
    public static final int UNBIND_SNS=2;

    /**
     * Key for the platform value in the bundle that onClick sends.
     */
    public static String BUNDLE_KEY_PLATFORM="BUNDLE_KEY_PLATFORM";

    public SnsListAdapter(Context context, Handler handler, List<SnsBean> snsList) {
        this.snsList = snsList;
        mInflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        this.handler = handler;

        Resources res=context.getResources();
        sns_bind_label_color=res.getColor(R.color.sns_bind_label_color);
        sns_unbind_label_color=res.getColor(R.color.sns_unbind_label_color);
    }


    @Override
    public int getCount() {
        return snsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for positions at or past the end.
        return snsList.size() <= position ? null : snsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // New rows are inflated and their holders cached; the click listener is attached once per
        // inflated row.
        if (convertView == null) {
            vh=new ViewHolder();
            convertView = mInflater.inflate(R.layout.sns_list_item, null);

            vh.rl_snsItem=(LinearLayout)convertView.findViewById(R.id.rl_snsItem);
            vh.tv_snsName=(TextView)convertView.findViewById(R.id.tv_snsName);
            vh.tv_snsAccount=(TextView)convertView.findViewById(R.id.tv_snsAccount);
            vh.tv_separator=(TextView)convertView.findViewById(R.id.tv_separator);
            vh.rl_snsItem.setOnClickListener(this);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        if(!snsList.isEmpty()){
            SnsBean snsItem=snsList.get(position);
            vh.tv_snsName.setText(snsItem.getSnsName());
            // A non-empty account is what marks a row as bound, both here and in onClick.
            if(!TextUtils.isEmpty(snsItem.getSnsAccount())){
                vh.tv_snsAccount.setText(snsItem.getSnsAccount());
                vh.tv_snsName.setTextColor(sns_bind_label_color);
            }else{
                vh.tv_snsAccount.setText("未绑定");
                vh.tv_snsName.setTextColor(sns_unbind_label_color);
            }

            // Both branches are needed because recycled rows keep their previous visibility; only
            // the last row hides its separator.
            if(position==snsList.size()-1){
                vh.tv_separator.setVisibility(View.GONE);
            }else{
                vh. tv_separator.setVisibility(View.VISIBLE);
            }
            // Refreshed on every bind, because a recycled row can move to a new position.
            vh.rl_snsItem.setTag(R.id.itemPositionTag,position);

        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.rl_snsItem:
                //解绑或绑定
                int snsPosition=(Integer)v.getTag(R.id.itemPositionTag);
                // The account is checked again from the list at click time, so a click follows the
                // current data rather than what was last drawn.
                SnsBean snsBean=snsList.get(snsPosition);
                String snsAcount= snsBean.getSnsAccount();
                int clickType=BIND_SNS;


                // Example: an entry with a non-empty account sends UNBIND_SNS (2); an empty or
                // null account sends BIND_SNS (1).
                if(!TextUtils.isEmpty(snsAcount)) clickType=UNBIND_SNS;
                Bundle snsBundle=new Bundle();
                snsBundle.putInt(BUNDLE_KEY_PLATFORM,snsBean.getPlatForm());

                MessageTools.getInstance().sendMessage(handler,snsBundle,clickType);
                break;
        }

    }


    private class ViewHolder{
        LinearLayout rl_snsItem;
        TextView tv_snsName;
        TextView tv_snsAccount;
        TextView tv_separator;
    }

    public List<SnsBean> getSnsList() {
        return snsList;
    }
}

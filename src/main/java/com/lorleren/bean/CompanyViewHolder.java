/*
 * Adds the stock row, article row, KLineLayout, tab menu and price and state text views to the
 * references ArticleViewHolder holds; all of them are public fields assigned by callers.
 */
package com.lorleren.bean;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorleren.component.ArticleViewHolder;
import com.lorleren.component.KLineLayout;

public class CompanyViewHolder extends ArticleViewHolder {
    public RelativeLayout ll_stockItem;
    public LinearLayout ll_articleItem;
    public KLineLayout kll_kLineLayout;
    public LinearLayout ll_KLineTabMenu;
    public TextView tv_emptyTip;
    public TextView tv_stockState;
    public TextView tv_currentTime;
    public TextView tv_nowPrice;
    public TextView tv_czf;
    public TextView tv_zf;

}

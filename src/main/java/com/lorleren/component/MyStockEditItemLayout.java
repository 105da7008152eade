/*
 * A LinearLayout that declares Checkable, but its check methods keep no state. setChecked and
 * toggle do nothing, and isChecked always returns false. After inflation it keeps its first child
 * as dropView.
 */
package com.lorleren.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MyStockEditItemLayout extends LinearLayout implements Checkable{

    private ImageView dropView;
    private final static int CHECKABLE_LAYOUT_INDEX = 3;
    private final static int CHECKABLE_CHILD_INDEX = 0;
    private final static int CHECKABLE_SUBLAYOUT_INDEX = 0;

    public MyStockEditItemLayout(Context context) {
        super(context);
    }

    public MyStockEditItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 must be an ImageView, or this cast throws ClassCastException.
        dropView = (ImageView) getChildAt(0);
    }

    @Override
    public void setChecked(boolean checked) {

    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void toggle() {

    }
}

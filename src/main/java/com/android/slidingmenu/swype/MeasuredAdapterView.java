/*
 * Keeps the width and height measure specs from the last onMeasure call, so subclasses can read
 * them later through the two getters. It rejects setSelection by throwing
 * UnsupportedOperationException.
 */
package com.android.slidingmenu.swype;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.AdapterView;

abstract class MeasuredAdapterView<T extends Adapter> extends AdapterView<T> {

    private int widthSpec;

    private int heightSpec;

    public MeasuredAdapterView(Context context) {
        super(context);
    }

    public MeasuredAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuredAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getHeightMeasureSpec() {
        return heightSpec;
    }

    public int getWidthMeasureSpec() {
        return widthSpec;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The specs are stored after super.onMeasure, so the getters return 0 until the first
        // measure pass.
        widthSpec = widthMeasureSpec;
        heightSpec = heightMeasureSpec;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("Not supported");
    }
}

package com.zendeza.lite.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Holds what a list shows while it is empty: loading, no items, and so on.
 */
public class EmptyView extends FrameLayout {

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the content with the given layout, so findViewById then finds its views.
     */
    public void setViewById(int layoutId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }
}

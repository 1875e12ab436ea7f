/*
 * Reads raw touches on the list to spot a downward drag that begins while the first row sits at or
 * below the top padding. onTouchEvent stores the finger's y in downY on press, or on the first
 * move that finds the list at its top. On release it fires the listener if the drag was long
 * enough. The refreshing flag blocks repeat firing until the owner calls onRefreshComplete. Every
 * event still goes on to ListView, so normal scrolling is unchanged.
 */
package com.ixvefen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that calls its OnRefreshListener when the user drags the list down from its top. No
 * further refresh starts until onRefreshComplete() is called.
 */
public class PullToRefresh extends ListView {

    private static final int PULL_DISTANCE_DP = 60;

    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    /**
     * -1 marks that no pull is being tracked; ACTION_UP and ACTION_CANCEL both reset it.
     */
    private float downY = -1;

    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = atTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that starts further down counts once the list has scrolled to its top.
                if (downY < 0 && atTop()) {
                    downY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && atTop() && !refreshing && onRefreshListener != null
                        && event.getY() - downY > UiUtil.convertUnits(getContext(), PULL_DISTANCE_DP)) {
                    refreshing = true;
                    onRefreshListener.onRefresh();
                }
                downY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}

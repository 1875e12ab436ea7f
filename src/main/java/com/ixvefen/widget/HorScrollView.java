/*
 * Horizontal scroll view that ignores touch and trackball input, so its position changes only from
 * code. It never intercepts touches meant for its children, consumes none itself, and skips the
 * superclass handlers that would drag-scroll. It also takes itself out of focus traversal.
 */
package com.ixvefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorScrollView extends HorizontalScrollView{

    public HorScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
     }
    

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Asks the ancestors not to intercept the gesture, then returns false without calling
        // super, so no scrolling happens and the event is not consumed.
        requestDisallowInterceptTouchEvent(true);
        return false;
     }
    

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return false;
     }
    

    @Override    
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}

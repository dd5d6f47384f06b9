/*
 * While enabled, intercepts and consumes every touch, so the children receive none. While
 * disabled, it falls back to normal FrameLayout handling.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame with a glass pane over its children: while enabled it takes every touch, so the
 * children get none.
 */
public class GlassPaneFrameLayout extends FrameLayout {

    public GlassPaneFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting during a gesture makes the platform send ACTION_CANCEL to the child that
        // was already receiving it.
        return isEnabled() || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isEnabled() || super.onTouchEvent(event);
    }
}

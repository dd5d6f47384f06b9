/*
 * A View whose touch handling depends on a lock flag. Locked, it runs normal View touch handling,
 * so a set click listener fires on taps. Unlocked, it returns false before reaching super, so the
 * touch passes to the views below.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A see-through pane over other views. Locked, it takes every touch and reports taps to its
 * click listener; unlocked, touches pass through to the views below.
 */
public class GlassPaneView extends View {

    /**
     * Starts unlocked, as false.
     */
    private boolean locked;

    public GlassPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLockAndAcceptClicks(boolean lock) {
        locked = lock;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return locked && super.onTouchEvent(event);
    }
}

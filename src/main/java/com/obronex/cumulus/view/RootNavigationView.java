/*
 * Turns a horizontal scroll view into a three-page navigator: MENU at scroll 0, CIRCLE at the
 * glass pane's left edge, and ROOMS one rooms-view width further right. The page positions are
 * learned in onMeasure once the glass pane has a positive left edge; until then every screen maps
 * to scroll 0. After a drag, releasing snaps to the current page or the next one. While a snap is
 * in flight, touches are intercepted. The glass pane is locked on every screen but CIRCLE, and a
 * tap on it returns there.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.obronex.cumulus.core.StatusModel;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.GlassPaneView;

public class RootNavigationView extends HorizontalScrollView {

    public enum Screen {
        MENU, CIRCLE, ROOMS
    }

    private Screen active = Screen.CIRCLE;

    private int circleX;
    private int roomsX;
    private int viewWidth;

    /**
     * Scroll X of the page being shown or animated to; the swipe distance is measured from it.
     */
    private int targetScroll;
    private boolean snapping = false;

    private Runnable scrollListener;

    private GlassPaneView glassPane;

    public RootNavigationView(Context context) {
        super(context);
    }

    public RootNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RootNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void resetToCircle() {
        // MENU always falls back to CIRCLE without animation, while ROOMS is kept unless
        // StatusModel reports it is not available.
        if (active == Screen.MENU || !StatusModel.getInstance().isAvailable()) {
            navigateTo(Screen.CIRCLE, false);
        }
    }

    public Screen getActive() {
        return active;
    }

    public Runnable getOnScrollChangeListener() {
        return scrollListener;
    }

    public void setOnScrollChangeListener(Runnable scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onMeasure(
            int widthMeasureSpec,
            int heightMeasureSpec) {
        this.setHorizontalScrollBarEnabled(false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // circleX stays 0 until the glass pane has a positive left edge, so each measure pass
        // retries until the children have been laid out, and passes after that skip this block.
        if (circleX == 0) { // Not initialised yet
            Log.d("RootNavigationView", "onMeasure, initialising instance "
                    + System.identityHashCode(this));
            View roomsView = findViewById(R.id.roomoverview_listview);
            this.glassPane = (GlassPaneView) findViewById(R.id.glassPane);

            if (roomsView != null && glassPane != null && glassPane.getLeft() > 0) {
                Log.d("RootNavigationView", "onMeasure, initialising part 2");

                // The view starts on CIRCLE, so the pane starts unlocked, matching what navigateTo
                // would set.
                glassPane.setLockAndAcceptClicks(false);

                circleX = glassPane.getLeft();
                viewWidth = roomsView.getWidth();
                // For example, a glass pane left edge of 300 and a rooms width of 1080 give
                // circleX 300 and roomsX 1380.
                roomsX = circleX + viewWidth;

                bindButtons();

                Log.d("RootNavigationView", "Scroll to initial position");
                this.active = Screen.CIRCLE;
                this.targetScroll = scrollPositionFor(active);
                this.scrollTo(this.targetScroll, 0);
            }
        }
    }

    private void bindButtons() {
        findViewById(R.id.main_rooms_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(Screen.ROOMS, true);
            }
        });
        findViewById(R.id.main_menu_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(Screen.MENU, true);
            }
        });
        this.glassPane.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(Screen.CIRCLE, true);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a snap runs, every touch goes to this view, so children cannot start their own
        // gestures mid-animation.
        if (snapping) {
            Log.d("RootNavigationView", "onInterceptTouchEvent, snapping = true");
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (isEnabled()) {
            handled = super.onTouchEvent(ev);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                if (snapping) {
                    // Releasing during a snap restarts the scroll toward the current screen
                    // instead of judging a new swipe.
                    navigateTo(active, true);
                } else {
                    handleSwipeRelease(targetScroll - getScrollX());
                }
            }
        }
        return handled;
    }

    private void handleSwipeRelease(int diff) {
        // Snap it back!
        if (Math.abs(diff) < viewWidth / 8) {
            Log.d("RootNavigationView", "Slight swipe, snapping back.");
            smoothScrollTo(this.targetScroll, 0);
        } else {
            Log.d("RootNavigationView", "Real swipe, snapping to new position.");
            // A positive diff means the view sits left of its target, because the drag went toward
            // MENU, and from ROOMS that reaches CIRCLE. A negative diff moves right: MENU goes to
            // CIRCLE, and CIRCLE and ROOMS go to ROOMS.
            if (diff > 0) {
                // Snap one page left
                if (this.active == Screen.CIRCLE) {
                    navigateTo(Screen.MENU, true);
                } else {
                    navigateTo(Screen.CIRCLE, true);
                }
            } else {
                if (this.active == Screen.MENU) {
                    navigateTo(Screen.CIRCLE, true);
                } else {
                    navigateTo(Screen.ROOMS, true);
                }
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Only an exact match with targetScroll ends snapping; the listener below runs on every
        // scroll change, snapping or not.
        if (this.targetScroll == this.getScrollX()) {
            Log.d("RootNavigationView", "snap completed");
            snapping = false;
        }

        if (scrollListener != null) {
            scrollListener.run();
        }
    }


    /**
     * Navigate the view to a given position, one of the MENU, CIRCLE or ROOMS constants.
     *
     * @param position
     *         One of MENU, CIRCLE or ROOMS.
     * @param animated
     *         If true, animate the scrolling, otherwise jump directly.
     */
    public void navigateTo(Screen position, boolean animated) {
        // active and targetScroll change before scrolling, so onScrollChanged compares against the
        // new target; when the view is already there, snapping is not set.
        this.active = position;
        this.targetScroll = scrollPositionFor(position);

        if (getScrollX() != this.targetScroll) {
            snapping = true;
            if (animated) {
                smoothScrollTo(this.targetScroll, 0);
            } else {
                scrollTo(this.targetScroll, 0);
            }
        }

        // The pane lock is updated even when no scroll was needed; glassPane is null until
        // onMeasure has initialised.
        if (glassPane != null) {
            glassPane.setLockAndAcceptClicks(this.active != Screen.CIRCLE);
        }
    }

    public int scrollPositionFor(Screen screen) {
        switch (screen) {
            case MENU:
                return 0;
            case CIRCLE:
                return circleX;
            case ROOMS:
                return roomsX;
            default:
                return 0;
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previouslyFocusedRect) {
        // focus changes must not scroll the view
        return true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // focus changes must not scroll the view
    }

}

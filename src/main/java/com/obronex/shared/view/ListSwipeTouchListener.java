/*
 * Follows one gesture on a ListView row from ACTION_DOWN to ACTION_UP or ACTION_CANCEL.
 * startTracking picks the row under the finger if the callback allows dismissing it. MOVE turns
 * the gesture into a swipe once it is mainly horizontal. UP then either animates the row out and
 * reports its position through onDismiss, or slides it back. The fields describe only the gesture
 * in progress, and stopTracking resets them. The scroll listener from makeScrollListener stops new
 * tracking while the list is dragged.
 */
package com.obronex.shared.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe-to-dismiss for the rows of a ListView: a row dragged sideways follows the finger and
 * fades; let go past half its width, or flung sideways, it slides out and the callback removes
 * it. Set it as the list's touch listener, and makeScrollListener() as its scroll listener so
 * that no swipe starts while the list scrolls.
 */
public class ListSwipeTouchListener implements View.OnTouchListener {

    public interface SwipeCallback {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private static final long ANIMATION_MILLIS = 200;

    private final ListView listView;
    private final SwipeCallback callback;
    /**
     * Horizontal movement must exceed this distance before a swipe starts.
     */
    private final int slop;
    /**
     * Eight times the system's minimum fling speed, in pixels per second, so only a fast flick
     * counts as a fling.
     */
    private final int minFlingVelocity;

    /**
     * Set by the scroll listener. It blocks new tracking and further MOVE handling, but an UP is
     * still processed.
     */
    private boolean paused;
    private float downX;
    private float downY;
    /**
     * Set together with velocityTracker in startTracking and cleared together with it in
     * stopTracking, so it is non-null whenever velocityTracker is.
     */
    private View downView;
    private int downPosition;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public ListSwipeTouchListener(ListView listView, SwipeCallback callback) {
        this.listView = listView;
        this.callback = callback;
        ViewConfiguration config = ViewConfiguration.get(listView.getContext());
        slop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 8;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-dragged scroll pauses swiping. A fling after the finger lifts sets
                // paused back to false.
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!paused) {
                    startTracking(event);
                }
                // Returns false so the list still receives the down event for scrolling and
                // clicks.
                return false;

            case MotionEvent.ACTION_MOVE:
                // No row is being tracked, for example because the down missed every row or
                // canDismiss refused it.
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // For example, with a slop of 16, a move of dx 40 and dy 15 starts a swipe because
                // 15 is less than 20. A move of dx 40 and dy 25 does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Keeps ancestors of the list from intercepting the rest of the gesture.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list stops its own handling of this gesture (scroll, press, click)
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Alpha falls linearly with distance: moving half the row width gives 0.5, and
                    // the full width or more gives 0.
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / downView.getWidth()));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                // The unit 1000 makes getXVelocity report pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float distance = event.getRawX() - downX;
                float velocity = velocityTracker.getXVelocity();
                // For example, on a 1000 px row a 600 px drag dismisses. A 200 px drag to the
                // right dismisses only if the velocity is positive and above minFlingVelocity. A
                // fast fling against the drag direction never dismisses.
                boolean dismiss = swiping && (Math.abs(distance) > downView.getWidth() / 2
                        || (Math.abs(velocity) > minFlingVelocity && (velocity > 0) == (distance > 0)));
                if (dismiss) {
                    dismiss(downView, downPosition, distance > 0);
                } else if (swiping) {
                    slideBack(downView);
                }
                // UP is consumed only after a swipe, so a plain tap still reaches the list's click
                // handling.
                boolean consumed = swiping;
                stopTracking();
                return consumed;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled swipe puts the row back in place. Tracking is reset in every case.
                if (velocityTracker != null && swiping) {
                    slideBack(downView);
                }
                stopTracking();
                break;
        }
        return false;
    }

    private void startTracking(MotionEvent event) {
        Rect rect = new Rect();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // event.getX and getY are relative to the list, which matches the coordinates of the
        // children's hit rectangles.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                int position = listView.getPositionForView(child);
                // A touched row that cannot be dismissed still ends the search, so nothing is
                // tracked for this gesture.
                if (callback.canDismiss(position)) {
                    downView = child;
                    downPosition = position;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                return;
            }
        }
    }

    private void stopTracking() {
        if (velocityTracker != null) {
            // The tracker is returned to the platform pool and must not be used afterwards.
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downView = null;
        swiping = false;
    }

    private void slideBack(View row) {
        // Clears any dismiss listener left on the row's animator, so sliding back never reports a
        // dismissal.
        row.animate().translationX(0).alpha(1).setDuration(ANIMATION_MILLIS).setListener(null);
    }

    /**
     * Slides the row out, then hands its position to the callback and puts the row view back for
     * reuse.
     */
    private void dismiss(final View row, final int position, boolean toRight) {
        // Slides the row by its full width, in the direction of the drag.
        row.animate().translationX(toRight ? row.getWidth() : -row.getWidth()).alpha(0)
                .setDuration(ANIMATION_MILLIS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A view's animator keeps its listener, so it is cleared here to stop the
                        // row's next animation from running this callback again.
                        row.animate().setListener(null);
                        callback.onDismiss(listView, new int[]{position});
                        // Restored after onDismiss, so the view looks normal when the list reuses
                        // it for another row.
                        row.setTranslationX(0);
                        row.setAlpha(1);
                    }
                });
    }
}

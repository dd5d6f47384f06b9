/*
 * Turns a ListView into a three-row wheel: the constructor strips the divider, highlight,
 * scrollbar and overscroll, onMeasure sizes the list to three rows, and dispatchDraw fades the
 * outer rows into a colour. A scroll listener watches drags. When scrolling stops, settle lines
 * the top row up with a short smooth scroll, runs again when that scroll stops, and then posts
 * report, which clears scrolling and calls the listener after the delay.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A wheel of three rows over an adapter; the middle row holds the selection. setSelection(p)
 * puts item p in the top row, so item p + 1 is selected, and the listener is told the middle
 * item's position. Adapters put a blank item at each end, so that their first and last values
 * reach the middle row. When the user lets go, the wheel snaps to whole rows and, once it has
 * rested for the listener's delay, reports the selection. Selections set from code are not
 * reported.
 */
public class ScrollSelectorView extends ListView {

    public interface SelectionListener {
        void onSelectionChanged(int position);
    }

    public interface OnSelectionListener {
        void onSelected(int position);
    }

    private static final int ROWS = 3;

    private final Paint gradientPaint = new Paint();
    private int gradientColor = Color.TRANSPARENT;
    private int rowHeight;

    private SelectionListener listener;
    private long delayMillis;
    private boolean scrolling;
    private boolean snapping;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
            if (listener != null) {
                // ROWS / 2 is 1, so with item 40 in the top row the listener gets 41.
                listener.onSelectionChanged(getFirstVisiblePosition() + ROWS / 2);
            }
        }
    };

    public ScrollSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With no divider the rows stack with no gap, so three of them exactly fill the height
        // that onMeasure sets.
        setDivider(null);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A new drag cancels any report still waiting, and clearing snapping lets the next
                // idle start a fresh snap rather than treat a half-finished one as done.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    removeCallbacks(report);
                    scrolling = true;
                    snapping = false;
                } else if (scrollState == SCROLL_STATE_IDLE && scrolling) {
                    // Idle after a fling also lands here; idle while scrolling is false, as after
                    // a selection set from code, is ignored.
                    settle();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    /**
     * Snaps the nearest row to the top, then reports once the wheel has rested.
     */
    private void settle() {
        View top = getChildAt(0);
        if (top == null) {
            scrolling = false;
            return;
        }
        int offset = top.getTop() - getPaddingTop();
        // Example with no padding and rows 60 px high: with the top row at -40, 40 > 30, so the
        // next row is chosen and distance is 60 - 40 = 20; at -10 the row itself comes back with
        // distance -10.
        boolean nextRow = -offset > top.getHeight() / 2;
        int distance = nextRow ? top.getHeight() + offset : offset;
        // on a row boundary there is nothing to snap, and no scroll would come back here
        if (distance != 0 && !snapping) {
            // The smooth scroll ends in another idle, which calls settle again with snapping set,
            // so that second pass goes on below.
            snapping = true;
            smoothScrollBy(distance, 150);
            return;
        }
        snapping = false;
        // If the smooth scroll stopped off the boundary, the row is placed exactly; nextRow here
        // is judged from the new offset.
        if (offset != 0) {
            setSelectionFromTop(getFirstVisiblePosition() + (nextRow ? 1 : 0), 0);
        }
        postDelayed(report, delayMillis);
    }

    /**
     * True from the user's first scroll until the selection is reported.
     */
    public boolean isScrolling() {
        return scrolling;
    }

    public void setSelectionListener(SelectionListener listener, long delayMillis) {
        this.listener = listener;
        this.delayMillis = delayMillis;
    }

    /**
     * The wrapper calls listener without a check, so it must not be null.
     */
    public void setOnSelectionListener(final OnSelectionListener listener, long delayMillis) {
        setSelectionListener(new SelectionListener() {
            @Override
            public void onSelectionChanged(int position) {
                listener.onSelected(position);
            }
        }, delayMillis);
    }

    /**
     * The colour behind the wheel; the top and bottom rows fade into it.
     */
    public void setGradientColor(int color) {
        gradientColor = color;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Zero makes the next onMeasure take the new adapter's row height.
        rowHeight = 0;
        super.setAdapter(adapter);
    }

    /**
     * Three rows high, each as high as the adapter's first row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (rowHeight == 0 && adapter != null && adapter.getCount() > 0) {
            View row = adapter.getView(0, null, this);
            ViewGroup.LayoutParams params = row.getLayoutParams();
            if (params != null && params.height > 0) {
                rowHeight = params.height;
            } else {
                // With no fixed height, the row is measured at most as wide as the list and with
                // unbounded height, which gives its natural height.
                row.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                rowHeight = row.getMeasuredHeight();
            }
        }
        if (rowHeight > 0) {
            // Example: rows of 48 px with 8 px padding top and bottom give 3 * 48 + 16 = 160; with
            // no row height yet, the list keeps the size super measured.
            setMeasuredDimension(getMeasuredWidth(), ROWS * rowHeight + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int band = getHeight() / ROWS;
        if (band == 0 || gradientColor == Color.TRANSPARENT) {
            return;
        }
        // This is the same colour with alpha zero, so the fade thins the colour out rather than
        // blending towards black.
        int clear = gradientColor & 0x00FFFFFF;
        int bottom = getHeight();
        // The top band runs from full colour at the edge to clear at one third of the height; the
        // bottom band mirrors it.
        gradientPaint.setShader(new LinearGradient(0, 0, 0, band, gradientColor, clear, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), band, gradientPaint);
        gradientPaint.setShader(new LinearGradient(0, bottom - band, 0, bottom, clear, gradientColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, bottom - band, getWidth(), bottom, gradientPaint);
    }
}

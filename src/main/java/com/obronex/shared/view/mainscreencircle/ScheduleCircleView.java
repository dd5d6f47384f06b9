/*
 * Draws a 24-hour dial: a grey ring with a tick at midnight, one arc per schedule interval, the
 * override arc, and a dot for the current quarter hour. setNextState copies a CircleStateHolder's
 * values in one go, while the override interval and the two animatable properties, stretch and arc
 * alpha, are set separately. Every setter invalidates, and onDraw works the geometry out again
 * from the current size on each frame.
 */
package com.obronex.shared.view.mainscreencircle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obronex.devi.smartapp.R;
import com.obronex.shared.time.TimeInterval;

import java.util.Collections;
import java.util.List;

/**
 * The main screen's day circle: a ring with midnight at the top, today's at-home intervals as
 * arcs, the at-home override stretching out from its start, and a dot at the current quarter
 * hour. The arcs are red while the schedule runs (at home, away, asleep) and grey otherwise.
 */
public class ScheduleCircleView extends View {

    private final Paint passivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private final int activeColor;
    private final int passiveColor;
    private final int markerColor;
    private final float activeLineWidth;
    private final float midnightLineLength;

    private CircleState state = CircleState.UNKNOWN;
    private int quarterHour;
    private boolean allRoomsOff;
    private List<TimeInterval> intervals = Collections.emptyList();

    private TimeInterval atHomeModeInterval;
    private float atHomeModeStretch;
    /**
     * Starts at 1, so the arcs are opaque until an animation fades them.
     */
    private float activePeriodsAlpha = 1f;

    public ScheduleCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();
        activeColor = res.getColor(R.color.active_red);
        passiveColor = res.getColor(R.color.passive_grey);
        markerColor = res.getColor(R.color.text_black);
        activeLineWidth = res.getDimension(R.dimen.mainscreen_circle_active_line_width);
        midnightLineLength = res.getDimension(R.dimen.mainscreen_circle_midnightline_length);

        passivePaint.setStyle(Paint.Style.STROKE);
        passivePaint.setStrokeWidth(res.getDimension(R.dimen.mainscreen_circle_passive_line_width));
        passivePaint.setColor(passiveColor);

        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setStrokeWidth(activeLineWidth);
        activePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Takes the holder's values; they show from the next frame.
     */
    public void setNextState(CircleStateHolder holder) {
        state = holder.getActiveState();
        quarterHour = holder.getQuarterHour();
        allRoomsOff = holder.isAllRoomsOff();
        intervals = holder.getIntervals();
        invalidate();
    }

    /**
     * The at-home override, drawn over the schedule; null for none.
     */
    public void setAtHomeModeInterval(TimeInterval interval) {
        atHomeModeInterval = interval;
        invalidate();
    }

    /**
     * The share (0..1) of the at-home override interval drawn. ObjectAnimator animates it by
     * this name.
     */
    public void setAtHomeModeStretch(float stretch) {
        atHomeModeStretch = stretch;
        invalidate();
    }

    /**
     * The opacity (0..1) of the schedule's arcs. ObjectAnimator animates it by this name.
     */
    public void setActivePeriodsAlpha(float alpha) {
        activePeriodsAlpha = alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The ring is inset by the larger of the arc width and half the midnight tick, so neither
        // is clipped; a 300 x 200 view with 8 px arcs and a 20 px tick gives 100 - 10 = 90.
        float radius = Math.min(centerX, centerY) - Math.max(activeLineWidth, midnightLineLength / 2);
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        canvas.drawCircle(centerX, centerY, radius, passivePaint);
        // The tick is centred on the ring's top point and reaches half its length to each side.
        canvas.drawLine(centerX, centerY - radius - midnightLineLength / 2,
                centerX, centerY - radius + midnightLineLength / 2, passivePaint);

        // With all rooms off, or in any other state (vacation, pause, manual, unknown), the
        // schedule arcs turn grey.
        boolean scheduleRuns = !allRoomsOff
                && (state == CircleState.AT_HOME || state == CircleState.AWAY || state == CircleState.ASLEEP);
        activePaint.setColor(scheduleRuns ? activeColor : passiveColor);
        // Alpha is set after colour because setColor also replaces the alpha; 0.5 gives (int)
        // 127.5 = 127.
        activePaint.setAlpha((int) (255 * activePeriodsAlpha));
        for (TimeInterval interval : intervals) {
            drawArc(canvas, interval.start, interval.length);
        }

        if (atHomeModeInterval != null && atHomeModeStretch > 0) {
            // setColor resets the alpha set above, so the override arc takes activeColor's own
            // alpha, not activePeriodsAlpha.
            activePaint.setColor(activeColor);
            // Example: a 120-minute override at stretch 0.25 draws 30 minutes from its start.
            drawArc(canvas, atHomeModeInterval.start, atHomeModeInterval.length * atHomeModeStretch);
        }

        // The current time, clockwise from midnight at the top
        double angle = 2 * Math.PI * quarterHour / 96;
        // Example: quarter hour 24 gives an angle of pi/2, with sin 1 and cos 0, so the dot sits
        // at 3 o'clock, which is 06:00 on this dial; the dot turns red only at home.
        markerPaint.setColor(state == CircleState.AT_HOME ? activeColor : markerColor);
        canvas.drawCircle(centerX + (float) (Math.sin(angle) * radius),
                centerY - (float) (Math.cos(angle) * radius), activeLineWidth, markerPaint);
    }

    /**
     * Canvas angles start at 3 o'clock, so -90 puts minute 0 at the top.
     */
    private void drawArc(Canvas canvas, int startMinute, float lengthMinutes) {
        // Example: start minute 360 gives -90 + 90 = 0 degrees (3 o'clock), and 60 minutes sweep
        // 15 degrees; lengths are fractional so that stretched arcs grow smoothly.
        canvas.drawArc(bounds, -90 + 360f * startMinute / 1440, 360f * lengthMinutes / 1440, false, activePaint);
    }
}

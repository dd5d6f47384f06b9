/*
 * Draws one weekday's schedule as a 24-hour ring, with midnight at the top and time running
 * clockwise, and draws each interval of the working list as an arc that the user can edit by
 * touch. The view keeps two lists: scheduleList is the baseline that hasUnsavedChanges,
 * resetModeSchedules and the first half of the schedule animation read, and modeSchedules is the
 * working copy that taps, handle drags and deletions change, tidied by mergeIntervals. Each onDraw
 * first recomputes the radius and arc bounds in drawTicks, then ScheduleDrawer uses them, and up
 * to five TextView labels found in an ancestor view are refreshed. TouchHandler, attached by
 * setEditState(true), picks a handle or ring position on ACTION_DOWN, reshapes or pulls off the
 * held interval on ACTION_MOVE, and merges or deletes on release, while an ObjectAnimator fades
 * the centre time text. Minutes are mapped to 96 quarter-hour positions through shared sine and
 * cosine tables.
 */
package com.obronex.cumulus.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Times are minutes of the day, with 1440 standing for midnight as an end; every interval an edit
 * creates has mode AtHome.
 */
public class EditScheduleView extends View {

    /**
     * Read only by nearestQuarterIndex's filter.
     */
    public static int stepMinutes = 15;

    /**
     * Rebuilt by drawTicks on every draw from the current radius and read by drawArc, so within
     * onDraw the schedules must be drawn after the ticks.
     */
    private RectF scheduleBounds;

    /**
     * The centre comes from onSizeChanged. Radius is set only in drawTicks, as 80 percent of half
     * the canvas width. Handle hit tests, ring distance and handle drawing all read it, so it
     * stays 0 until the first draw.
     */
    private int centerX,
                centerY,
                radius;

    /**
     * Owns the TextViews that list the intervals; they are looked up lazily on the first draw or
     * the first setButtonAction call.
     */
    private IntervalLabels intervalLabels;

    /**
     * Recomputed on each draw. When true, the midnight line, hour labels and handles are hidden,
     * only every second tick is drawn and at a smaller size, and arcs use three quarters of the
     * normal stroke width.
     */
    private boolean compactMode = true;

    /**
     * Indices 0 to 95 hold the quarter-hour positions, while 96 and 97 hold the two midnight
     * variants used by minuteToIndex, so the arrays need 98 entries.
     */
    private final static float[] SIN_TABLE = new float[96 + 2],
                                 COS_TABLE = new float[96 + 2];

    static {
        // Filled once when the class loads, before any instance can draw or hit-test.
        initTables();
    }

    public Paint weekDayPaint;

    /**
     * drawArc changes the colour of activeLinePaint and handlePaint, and the stroke width of
     * activeLinePaint, for every arc. Their loaded settings are therefore only starting values.
     */
    private Paint tickPaint,
                  activeWeekDayPaint,
                  passiveLinePaint,
                  activeLinePaint,
                  hourTextPaint,
                  handlePaint,
                  dragTimePaint;

    private float activeLineWidth,
                  passiveLineWidth;

    private float midnightLineLength,
                  hourTextOffset,
                  hourTextSize,
                  dragTimeTextSize,
                  handleRadius;

    private final ScheduleDrawer drawer = new ScheduleDrawer();

    /**
     * modeSchedules is the working list that touch edits change; scheduleList is the baseline it
     * is compared with, reset from and animated from. The constructor stores the caller's list
     * itself as scheduleList, and commitModeSchedules replaces it with a copy.
     */
    private List<ModeSchedule> modeSchedules,
                               scheduleList;

    /**
     * Position of the held interval inside modeSchedules. ACTION_MOVE writes the reshaped interval
     * back there and ACTION_UP removes it from there; TouchHandler merges the list only on
     * release.
     */
    private int selectedIndex;
    /**
     * Non-null while a handle is held. Each move replaces it with a new ModeSchedule that is also
     * stored at selectedIndex, so the identity checks in drawSchedules and updateLabels still
     * match the list entry.
     */
    private ModeSchedule selectedInterval;

    /**
     * True when the held handle is the interval's start and false for its end. It decides which
     * bound a move changes and how midnight is printed in the centre text.
     */
    private boolean dragStart;

    /**
     * Minute under the finger for the held handle, shown in the centre. ACTION_DOWN sets it
     * unsnapped, and each move on the ring clamps or snaps it.
     */
    private int dragTime;

    /**
     * 0 is Monday through 6 Sunday, as getWeekDayString maps it; any other value is labelled na.
     */
    private int weekDay;

    /**
     * Pixel radius within which a touch grabs a handle or, near the ring, picks a quarter for a
     * new interval.
     */
    private int touchDistance;

    /**
     * Copy of the latest move made farther than deleteDistance from the ring. While it is set, the
     * held interval is drawn grey and shifted to follow the finger, and the centre time text fades
     * out. It is cleared when the finger comes back or on release.
     */
    private MotionEvent dragEvent;

    /**
     * Distance from the ring, inward or outward, past which a drag pulls the interval off and a
     * release deletes it.
     */
    private int deleteDistance;

    /**
     * True while the fade animation runs; this keeps the centre time text drawn after the handle
     * is let go or pulled off.
     */
    private boolean timeMarkerShown;

    /**
     * addIntervalAt refuses both new intervals and splits once modeSchedules holds this many
     * entries.
     */
    private int maxIntervals = 2;

    /**
     * While true, drawSchedules ignores the touch state and draws the transition from scheduleList
     * to modeSchedules, driven by scheduleAnimationFactor.
     */
    private boolean modeAnimating;
    /**
     * Read as a value from 0 to 1. Below 0.5 the baseline arcs shrink toward their midpoints; from
     * 0.5 the new arcs grow out of theirs. endScheduleAnimation sets it back to 0.
     */
    public float scheduleAnimationFactor = 0.0f;

    /**
     * copyFromState draws the weekday name in the active red; copyDestUnselectedState renders the
     * whole view in grey through an offscreen bitmap.
     */
    boolean copyFromState,
            copyDestUnselectedState;

    /**
     * Alpha of the centre time text, from 1 down to 0. The fade animator writes it through
     * setTimeMarkerAlpha, which it finds by property name, so the setter must keep that name.
     */
    private float timeMarkerAlpha = 1.0f;

    private TimeFormatter timeFormatter = new TimeFormatter();

    private Point dragOffset;

    /**
     * Takes the weekday, the baseline intervals and the cap on the number of intervals; paints and
     * sizes are loaded before anything can draw.
     */
    public EditScheduleView(Context context, int weekDay, List<ModeSchedule> scheduleList, int maxIntervals) {

        super(context);

        loadResources(getContext());

        this.weekDay = weekDay;

        this.scheduleList = scheduleList;
        // A fresh copy, so edits to the working list never reach the baseline until
        // commitModeSchedules.
        this.modeSchedules = copySchedules(scheduleList);
        this.maxIntervals = maxIntervals;
    }
    
    /**
     * Each call redraws, so a stepped animation shows every frame.
     */
    public void setScheduleAnimationFactor(float factor) {

        scheduleAnimationFactor = factor;

        invalidate();
    }
    
    public void setTimeMarkerAlpha(float alpha) {
        
        timeMarkerAlpha = alpha;
        
        invalidate();
    }
    
    /**
     * Discards edits by copying the baseline again.
     */
    public void resetModeSchedules() {
        
        modeSchedules = copySchedules(scheduleList);
        
        invalidate();
    }
    
    public boolean isCopyDestUnselectedState() {
        
        return copyDestUnselectedState;
    }
    
    public void setCopyDestUnselectedState(boolean copyDestUnselectedState) {

        this.copyDestUnselectedState = copyDestUnselectedState;
        
        invalidate();
    }
    
    /**
     * Replaces the working list with a copy of the target and switches drawing to the transition,
     * but does not redraw; the next setScheduleAnimationFactor call does. scheduleList stays as
     * the starting state.
     */
    public void setModeSchedulesForAnimation(List<ModeSchedule> modeSchedules) {

        modeAnimating = true;
        
        this.modeSchedules = copySchedules(modeSchedules);
    }
    
    /**
     * Runs when the fade ends. It restores full alpha for the next time the text appears and stops
     * drawing the text unless a handle is held on the ring.
     */
    public void resetTimeMarker() {

        timeMarkerAlpha = 1.0f;
        timeMarkerShown = false;
        
        invalidate();
    }
    
    /**
     * Returns drawing to the working list and the touch state.
     */
    public void endScheduleAnimation() {

        modeAnimating = false;
        
        scheduleAnimationFactor = 0.0f;
        
        invalidate();
    }
    
    public boolean isCopyFromState() {
        
        return copyFromState;
    }
    
    /**
     * Does not redraw; the colour changes on the next draw.
     */
    public void setCopyFromState(boolean copyState) {
        
        this.copyFromState = copyState;
    }
    
    public int getWeekDay() {
        
        return weekDay;
    }
    
    /**
     * Builds a new ModeSchedule for each element with the same mode, start and end, so the two
     * lists share no element objects. A null list throws NullPointerException from the loop.
     */
    private List<ModeSchedule> copySchedules(List<ModeSchedule> scheduleList) {
        
        List<ModeSchedule> copy = new ArrayList<ModeSchedule>();
        
        for (ModeSchedule schedule : scheduleList) {
            
            copy.add(new ModeSchedule(schedule.getMode(),
                                      schedule.getStart(),
                                      schedule.getEnd()));
        }
        
        return copy;
    }

    /**
     * getDimension returns pixels already scaled for the screen. The two distances are truncated
     * to int for comparison with pointDistance results.
     */
    private void loadResources(Context context) {

        Resources res = context.getResources();

        touchDistance = (int) res.getDimension (R.dimen.edit_schedule_handle_max_touch_distance);
        
        passiveLineWidth = res.getDimension (R.dimen.mainscreen_circle_passive_line_width);
        midnightLineLength = res.getDimension (R.dimen.mainscreen_circle_midnightline_length);

        activeLineWidth = res.getDimension (R.dimen.mainscreen_circle_active_line_width);

        hourTextOffset = res.getDimension (R.dimen.edit_schedule_hour_text_offset);
        handleRadius = res.getDimension (R.dimen.edit_schedule_handle_radius);

        hourTextSize = res.getDimension (R.dimen.edit_schedule_hour_text_size);
        dragTimeTextSize = res.getDimension (R.dimen.edit_schedule_drag_time_text_size);

        deleteDistance = (int) res.getDimension (R.dimen.edit_schedule_distance_from_cicle_for_delete);
        
        tickPaint = new Paint();
        tickPaint.setColor(res.getColor(R.color.text_black));
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.FILL);

        weekDayPaint = new Paint();
        weekDayPaint.setTextSize(res.getDimension(R.dimen.edit_schedule_weekday_text_size));
        weekDayPaint.setColor(getResources().getColor(R.color.text_black));
        weekDayPaint.setTextAlign(Paint.Align.CENTER);
        weekDayPaint.setAntiAlias(true);

        // Copies every setting of weekDayPaint, so only the colour differs.
        activeWeekDayPaint = new Paint(weekDayPaint);
        activeWeekDayPaint.setColor(getResources().getColor(R.color.active_red));

        passiveLinePaint = new Paint();
        passiveLinePaint.setAntiAlias(true);
        passiveLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        passiveLinePaint.setColor(res.getColor(R.color.passive_grey));
        passiveLinePaint.setStrokeWidth(passiveLineWidth);
        passiveLinePaint.setStrokeCap(Paint.Cap.ROUND);

        hourTextPaint = new Paint();
        hourTextPaint.setAntiAlias(true);
        hourTextPaint.setColor(res.getColor(R.color.text_black));
        hourTextPaint.setTextSize(hourTextSize);
        hourTextPaint.setTextAlign(Paint.Align.CENTER);

        // Same alignment and colour as the hour labels, with a larger size; its alpha is set again
        // on every draw of the time text.
        dragTimePaint = new Paint(hourTextPaint);
        dragTimePaint.setTextSize(dragTimeTextSize);

        activeLinePaint = new Paint();
        activeLinePaint.setColor(res.getColor(R.color.active_red));
        activeLinePaint.setStyle(Paint.Style.STROKE);
        activeLinePaint.setStrokeWidth(activeLineWidth);
        activeLinePaint.setAntiAlias(true);
        activeLinePaint.setStrokeCap(Paint.Cap.ROUND);

        // Copied from activeLinePaint but filled, so handles are solid dots.
        handlePaint = new Paint(activeLinePaint);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        intervalLabels = new IntervalLabels();
    }

    /**
     * Order matters here. drawTicks sets the radius and scheduleBounds that the arcs use, and the
     * offscreen bitmap must be fully painted before it is composited. The centre time text shows
     * while a handle is held on the ring or while the fade runs.
     */
    protected void onDraw (Canvas canvas) {

        Bitmap bitmap = null;
        Canvas bitmapCanvas = null;

        if (copyDestUnselectedState) {
            
            // Allocated on every frame while the grey state is on, at the size of the real canvas,
            // so the ring is laid out the same way.
            bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        }

        Canvas c = copyDestUnselectedState ? bitmapCanvas : canvas;
        
        // Compact when the view is scaled below 1 or is narrower than half the display width.
        compactMode =
                (getScaleX() < 1.0f) ||
                (getWidth() < getResources().getDisplayMetrics().widthPixels/2);

        drawTicks(c);
        
        drawWeekDay (c);
        
        if (!compactMode) {
            
            drawMidnightLine (c);
            drawHourLabels (c);
        }

        /*
         * Draw drag time if we are dragging or a while after dragging.
         */
        if ((dragEvent == null && selectedInterval != null) || timeMarkerShown)
            timeFormatter.drawTimeText (c, dragTime, !dragStart);
        
        // Needs the view to sit at least three parents deep, with the label TextViews inside that
        // ancestor. Only the first five intervals by start time get labels.
        intervalLabels.updateLabels();
        
        drawer.drawSchedules(c);

        // The bitmap holds the full frame, so the whole view is tinted in one pass.
        if (copyDestUnselectedState) 
            drawGrayscaleBitmap(canvas, bitmap);
    }

    /**
     * Each colour channel becomes 0.213 R + 0.715 G + 0.072 B plus half the source alpha, with
     * alpha unchanged, which gives a lightened grey. Opaque pure red 255,0,0 becomes about 182 in
     * every channel, and transparent pixels stay transparent.
     */
    private void drawGrayscaleBitmap(Canvas canvas, Bitmap bitmap) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[] {0.213f, 0.715f, 0.0720f, 0.5f, 0, 
                            0.213f, 0.715f, 0.0720f, 0.5f, 0, 
                            0.213f, 0.715f, 0.0720f, 0.5f, 0,
                                  0,        0,       0, 1f, 0 });
        
        ColorFilter filter = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }
    
    /**
     * true installs a new TouchHandler; false removes the listener, so touches fall through to the
     * view's default handling.
     */
    public void setEditState (boolean editState) {

        OnTouchListener editTouch = new TouchHandler ();

        setOnTouchListener (editState ? editTouch : null);
    }



    /**
     * Looks for an interval covering the tapped quarter. If one exists it is split there;
     * otherwise a one-hour interval starts there. At the cap nothing changes; for example, with a
     * cap of 2 and two intervals, a tap does nothing.
     */
    private void addIntervalAt(int quarterIndex) {

        ModeSchedule interval = findIntervalAt(quarterIndex);

        if (modeSchedules.size() < maxIntervals) {
            
            if (interval != null)
                splitInterval (interval, quarterIndex);

            else
                addNewInterval (quarterIndex);
        }
    }

    /**
     * Example: quarter 94 gives start 1410 and end 1470, clamped to 1440, so the new interval runs
     * from 23:30 to 24:00. Merging joins it with any interval it overlaps or touches, and the
     * caller redraws.
     */
    private void addNewInterval (int quarterIndex) {

        int start = quarterIndex * 15;
        int end = start + 60;
        
        end = end > 1440 ? 1440 : end;
        
        ModeSchedule interval = new ModeSchedule(ThermostatMode.AtHome, start, end);

        modeSchedules.add (interval);

        modeSchedules = mergeIntervals (modeSchedules);
    }

    /**
     * Leaves a 15 minute gap after the split point. For example, 480-720 tapped at quarter 40
     * becomes 480-600 and 615-720. Tapping exactly at the start yields a zero-length first part,
     * which mergeIntervals drops. The second part starts no later than the end, so a tap on the
     * end or the quarter before it yields a zero-length second part, dropped the same way.
     */
    private void splitInterval (ModeSchedule scheduleElement, int quarterIndex) {

        int splitAt = quarterIndex * 15;
        int start = scheduleElement.getStart();
        int end = scheduleElement.getEnd();

        ModeSchedule intervalOne = new ModeSchedule(ThermostatMode.AtHome, start, splitAt);

        // The gap matters because intervalsOverlap counts touching intervals as overlapping.
        // Without it, both parts would share the split minute and mergeIntervals would join them
        // back.
        int startOffs = Math.min (splitAt + 15, end);

        ModeSchedule intervalTwo = new ModeSchedule(ThermostatMode.AtHome, startOffs, end);

        modeSchedules.add(intervalOne);
        modeSchedules.add(intervalTwo);
        modeSchedules.remove(scheduleElement);

        modeSchedules = mergeIntervals (modeSchedules);

        invalidate();
    }


    /**
     * Returns the first interval in list order whose bounds, both inclusive, contain the quarter's
     * minute, or null. Quarter 48 is minute 720, which counts as inside 480-720.
     */
    private ModeSchedule findIntervalAt (int quarterIndex) {

        ModeSchedule result = null;

        int minute = quarterIndex * 15;

        for (ModeSchedule element : modeSchedules) {

            if (intervalContains (element, minute)) {

                result = element;
                break;
            }
        }

        return result;
    }

    /**
     * A start greater than the end is read as crossing midnight: 1380-60 contains 1410 and 30 but
     * not 600. A start equal to the end contains nothing.
     */
    private boolean intervalContains (ModeSchedule element, int minute) {

        boolean contains = false;

        int start = element.getStart();
        int end = element.getEnd();
        
        if (start < end) {
            
            contains = minute >= start && minute <= end;
        }
        
        else if (start > end) {
            
            contains = (minute >= start && minute <= 1440) || (minute <= end);
        }

        return contains;
    }

    /**
     * Each input interval removes every already kept interval it overlaps and folds it in, then
     * the result is kept if it has length. Folded intervals move to the end, so the order can
     * change. Example: for 480-600, 615-720, 590-620 the first two are kept; 590-620 then absorbs
     * 480-600 into 480-620, which absorbs 615-720, leaving one interval, 480-720. Merged results
     * get mode AtHome from unionInterval.
     */
    public static List<ModeSchedule> mergeIntervals (List<ModeSchedule> schedules) {

        List<ModeSchedule> realSchedules = new ArrayList<ModeSchedule> ();

        for (ModeSchedule element : schedules) {

            ModeSchedule toAdd = element;
            Iterator<ModeSchedule> i = realSchedules.iterator();

            while (i.hasNext()) {

                ModeSchedule existingElement = i.next();

                if (intervalsOverlap (existingElement, toAdd)) {

                    i.remove();
                    toAdd = unionInterval (toAdd, existingElement);
                }
            }

            if (hasDuration (toAdd))
                realSchedules.add (toAdd);
        }

        return realSchedules;
    }

    private static boolean hasDuration (ModeSchedule element) {

        return element.getStart() != element.getEnd();
    }

    /**
     * Takes the smaller start and the larger end, comparing them as plain numbers. The mode is
     * always AtHome, whatever the inputs.
     */
    public static ModeSchedule unionInterval (ModeSchedule scheduleOne, ModeSchedule scheduleTwo) {

        int start = scheduleOne.getStart();
        int end = scheduleOne.getEnd();

        if (scheduleTwo.getStart() < start)
            start = scheduleTwo.getStart();

        if (end < scheduleTwo.getEnd())
            end = scheduleTwo.getEnd();

        return new ModeSchedule(ThermostatMode.AtHome, start, end);
    }

    /**
     * Intervals that touch count as overlapping: 480-600 and 600-720 overlap, while 480-600 and
     * 615-720 do not. Bounds are compared as plain numbers, so an interval whose start is after
     * its end is not treated as wrapping.
     */
    public static boolean intervalsOverlap (ModeSchedule scheduleOne, ModeSchedule scheduleTwo) {

        boolean overlap = false;
        
        if (scheduleOne.getStart() <= scheduleTwo.getStart()) {

            if (scheduleTwo.getStart() <= scheduleOne.getEnd())
                overlap = true;
        }

        else if (scheduleOne.getStart() <= scheduleTwo.getEnd())
            overlap = true;

        return overlap;
    }

    /*
     * Midnight as a start maps to index 97 and as an end to index 96,
     * so both handles are drawn slightly apart.
     */
    private int minuteToIndex (int minute) {

        // Other minutes truncate to their quarter: 735 and 740 both give index 49. Without the
        // checks below, minute 1440 would give 0, the same index as a start at midnight.
        int index = (minute / 15) % 96;

        if (minute == 0)
            index = 97;

        if (minute == 1440)
            index = 96;

        return index;
    }

    /**
     * Measures the finger against every start and end handle, using minuteToIndex so that a
     * midnight start and a midnight end sit at separate points. On equal distance the later handle
     * wins, and an end beats its own start. Only when the best distance is below touchDistance
     * does it record the interval, the held bound, the unsnapped finger minute and dragOffset. The
     * scan rewrites selectedIndex either way.
     */
    private boolean findNearestHandle (MotionEvent event) {

        boolean found = false;

        selectedIndex = 0;

        int index = 0;

        int distance = Integer.MAX_VALUE;
        ModeSchedule selected = null;
        boolean dragStartPos = false;
        Point dragOffset = null;

        for (ModeSchedule s : modeSchedules) {

            int start = minuteToIndex (s.getStart());
            int end = minuteToIndex (s.getEnd());

            float tickStartX = centerX + (SIN_TABLE [start] * radius);
            float tickStartY = centerY - (COS_TABLE [start] * radius);

            int startDistance = pointDistance (tickStartX, tickStartY, event.getX(), event.getY());

            // d tracks the best distance so far. Equality with startDistance means this start is
            // at least as near as every handle before it.
            int d = Math.min (distance, startDistance);

            if (d == startDistance) {

                selected = s;
                selectedIndex = index;
                dragOffset = new Point((int)(event.getX() - tickStartX), (int)(event.getY() - tickStartY));
                dragStartPos = true;
            }

            float tickEndX = centerX + (SIN_TABLE [end] * radius);
            float tickEndY = centerY - (COS_TABLE [end] * radius);

            int endDistance = pointDistance (tickEndX, tickEndY, event.getX(), event.getY());

            d = Math.min (d, endDistance);

            if (d == endDistance) {

                selected = s;
                selectedIndex = index;
                dragOffset = new Point((int)(event.getX() - tickEndX), (int)(event.getY() - tickEndY));
                dragStartPos = false;
            }

            distance = d;

            index++;
        }

        if (distance < touchDistance) {

            found = true;

            selectedInterval = selected;
            
            dragStart = dragStartPos;

            dragTime = angleToMinute(event);
            
            this.dragOffset = dragOffset;
        }

        return found;
    }

    /**
     * Rounds to the nearest quarter: 487 is 32.47 quarters and gives 480, and 488 is 32.53 and
     * gives 495.
     */
    private int snapToQuarter (int minute) {

        return (int) (Math.round (minute / 15f) * 15f);
    }

    /**
     * Euclidean distance, truncated to whole pixels.
     */
    private int pointDistance (float ax, float ay, float bx, float by) {

        float dx = ax - bx;
        float dy = ay - by;

        return (int) Math.sqrt (Math.pow (dx, 2) + Math.pow (dy, 2));
    }
    
    /**
     * Centred on the top of the ring, half inside it and half outside.
     */
    private void drawMidnightLine (Canvas canvas) {

        float lineStart = centerY - radius - midnightLineLength/2;
        float lineEnd = centerY - radius + midnightLineLength/2;

        canvas.drawLine(centerX, lineStart, centerX, lineEnd, passiveLinePaint);
    }
    
    /**
     * Labels sit at the four points of the ring, just past the outer end of the midnight line: 24
     * at the top, 6 right, 12 bottom and 18 left. drawText takes a baseline, so adding half the
     * text height centres each label on its point.
     */
    private void drawHourLabels(Canvas canvas) {
        
        float labelDistance = radius + midnightLineLength / 2 + hourTextOffset;
        
        float yTop = centerY - labelDistance;
        float yBottom = centerY + labelDistance;
        float xLeft = centerX - labelDistance;
        float xRight = centerX + labelDistance;
        
        Rect bounds = new Rect();
        
        String _24 = "24";
        hourTextPaint.getTextBounds (_24, 0, _24.length(), bounds);
        
        canvas.drawText(_24, centerX, yTop + bounds.height()/2, hourTextPaint);

        bounds = new Rect();
        String _6 = "6";
        hourTextPaint.getTextBounds (_6, 0, _6.length(), bounds);

        canvas.drawText(_6, xRight, centerY + bounds.height()/2, hourTextPaint);

        bounds = new Rect();
        String _12 = "12";
        hourTextPaint.getTextBounds (_12, 0, _12.length(), bounds);
        
        canvas.drawText(_12, centerX, yBottom + bounds.height()/2, hourTextPaint);
        
        bounds = new Rect();
        String _18 = "18";
        hourTextPaint.getTextBounds (_18, 0, _18.length(), bounds);
        
        canvas.drawText(_18, xLeft, centerY + bounds.height()/2, hourTextPaint);
    }
    
    private void drawWeekDay (Canvas canvas) {
        
        String weekDayStr = getWeekDayString();
        
        Rect bounds = new Rect();
        
        Paint paint = copyFromState ? activeWeekDayPaint : weekDayPaint;

        paint.getTextBounds (weekDayStr, 0, weekDayStr.length(), bounds);
        
        canvas.drawText (weekDayStr, centerX, centerY + bounds.height()/2, paint);
    }

    private String getWeekDayString() {
        
        String weekDayStr = "na";
        
        if (weekDay == 0)
            weekDayStr = getResources().getString(R.string.schedule_monday_abbreviated);
        
        else if (weekDay == 1)
            weekDayStr = getResources().getString(R.string.schedule_tuesday_abbreviated);
        
        else if (weekDay == 2)
            weekDayStr = getResources().getString(R.string.schedule_wednesday_abbreviated);
        
        else if (weekDay == 3)
            weekDayStr = getResources().getString(R.string.schedule_thursday_abbreviated);
        
        else if (weekDay == 4)
            weekDayStr = getResources().getString(R.string.schedule_friday_abbreviated);
        
        else if (weekDay == 5)
            weekDayStr = getResources().getString(R.string.schedule_saturday_abbreviated);
        
        else if (weekDay == 6)
            weekDayStr = getResources().getString(R.string.schedule_sunday_abbreviated);

        return weekDayStr;
    }

    /**
     * Only the centre is set here; the radius depends on the canvas width and is set in drawTicks.
     */
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {

        super.onSizeChanged (w, h, oldw, oldh);

        this.centerX = w / 2;
        this.centerY = h / 2;
    }

    private RectF circleBounds (float radius) {

        float left = centerX - radius;
        float top = centerY - radius;
        float right = centerX + radius;
        float bottom = centerY + radius;

        return new RectF(left, top, right, bottom);
    }

    /*
     * One entry per quarter hour (2π / 96 apart), plus two slightly
     * offset entries for midnight as start (97) and as end (96).
     */
    private static void initTables () {

        // Screen positions use x = centre + sin * r and y = centre - cos * r, so index 0 is at the
        // top and the indices run clockwise. Index 97 lies just clockwise of the top and 96 just
        // before it.
        for (int i = 0; i < 96; i++) {

            SIN_TABLE [i] = (float) Math.sin(0.06544984694978735 * i);
            COS_TABLE [i] = (float) Math.cos(0.06544984694978735 * i);
        }

        SIN_TABLE [97] = (float) Math.sin(0.006544984694978735);
        COS_TABLE [97] = (float) Math.cos(0.006544984694978735);

        SIN_TABLE [96] = (float) Math.sin(6.2766403224846075);
        COS_TABLE [96] = (float) Math.cos(6.2766403224846075);
    }

    private void drawTicks (Canvas canvas) {

        // Only the canvas width sizes the ring; the height is not read.
        radius = (int) (0.80*canvas.getWidth()/2);

        scheduleBounds = circleBounds (radius);

        float tickRadius = compactMode ? passiveLineWidth/3 : passiveLineWidth/2;
        // Compact mode draws only the 48 half-hour ticks.
        int step = compactMode ? 2 : 1;
        
        for (int i = 0; i<96; i+=step) {
            
            float tickX = centerX + (SIN_TABLE [i] * radius);
            float tickY = centerY - (COS_TABLE [i] * radius);
            
            canvas.drawCircle(tickX, tickY, tickRadius, tickPaint);
        }
    }
    
    /**
     * Returns the live working list, not a copy.
     */
    public List<ModeSchedule> getModeScheduleList() {
        
        return modeSchedules;
    }
    
    /**
     * True when the working list differs from the baseline after both are sorted by start;
     * elements are compared with ModeSchedule.equals.
     */
    public boolean hasUnsavedChanges() {
        
        return !schedulesEqual(scheduleList, modeSchedules);
    }
    
    /**
     * Stores a copy, so later edits show up as unsaved again.
     */
    public void commitModeSchedules() {
        
        scheduleList = copySchedules(modeSchedules);
    }
    
    /**
     * Sorts both lists in place by start, then compares them with List.equals, so a call leaves
     * scheduleList and modeSchedules ordered by start.
     */
    private boolean schedulesEqual(List<ModeSchedule> one, List<ModeSchedule> two) {
        
        Comparator<ModeSchedule> comparator = new Comparator<ModeSchedule>() {

            @Override
            public int compare(ModeSchedule lhs, ModeSchedule rhs) {
                
                return new Integer(lhs.getStart()).compareTo(new Integer(rhs.getStart()));
            }
        };

        Collections.sort(one, comparator);
        Collections.sort(two, comparator);

        return one.equals(two);
    }
    
    /**
     * Binds the label views and wires the button found beside them. The action runs once per
     * press, on ACTION_DOWN, and every touch on the button is consumed. bindViews must have found
     * the button, otherwise actionButton is null here.
     */
    public void setButtonAction(final Runnable runnable) {
        
        intervalLabels.bindViews();

        intervalLabels.actionButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    runnable.run();

                return true;
            }
        });
    }
    
    public void toggleCopyDestUnselectedState() {

        copyDestUnselectedState = !copyDestUnselectedState;
        
        invalidate();
    }
    
    /**
     * Holds the canvas for the current draw and a reused Path, so its methods only work while
     * drawSchedules runs.
     */
    private class ScheduleDrawer {

        public void drawSchedules (Canvas canvas) {

            this.canvas = canvas;

            if (!modeAnimating) {

                for (ModeSchedule scheduleElement : modeSchedules) {

                    // Only an interval pulled off the ring is shifted. A handle dragged along the
                    // ring is drawn in place from its updated bounds.
                    boolean dragThis = dragEvent != null && (scheduleElement == selectedInterval);

                    Point offset = null;

                    if (dragThis) {

                        offset = dragHandlePoint ();
                        canvas.translate(offset.x, offset.y);
                    }

                    drawIntervalRange (scheduleElement.getStart(),
                                       scheduleElement.getEnd(),
                                       true,
                                       dragThis);

                    // Undoing the translation after each interval keeps the other intervals in
                    // place.
                    if (offset != null)
                        canvas.translate(-offset.x, -offset.y);
                }
            }

            else
                drawAnimatedSchedules();
        }
        
        /**
         * Example: 480-720 has a half-length of 120. At factor 0.25 the scaled factor is 0.5 and
         * the arc runs 540-660; at 0.5 it has shrunk to the point 600. The second half mirrors
         * this with modeSchedules, growing from each midpoint back to full length at 1. The values
         * are not snapped.
         */
        private void drawAnimatedSchedules() {

            if (scheduleAnimationFactor < 0.5) {

                List<ModeSchedule> resourceSchedule = scheduleList;

                float factor = scheduleAnimationFactor * 2;

                for (ModeSchedule schedule : resourceSchedule) {

                    int length = (schedule.getEnd()-schedule.getStart()) / 2;

                    int start = (int) (schedule.getStart() + factor * length);
                    int end = (int) (schedule.getEnd() - factor * length);

                    drawIntervalRange (start, end, false, false);
                }
            }

            else {

                List<ModeSchedule> targetSchedule = modeSchedules;

                float factor = (scheduleAnimationFactor - 0.5f) * 2;

                for (ModeSchedule schedule : targetSchedule) {

                    int length = (schedule.getEnd()-schedule.getStart()) / 2;

                    int start = (int) (schedule.getStart() + length - factor * length);
                    int end = (int) (schedule.getEnd() - length + factor * length);

                    drawIntervalRange (start, end, false, false);
                }
            }
        }

        /**
         * offset.x puts the held handle straight under the finger, and offset.y places it one
         * radius above the finger. Example: finger at y 500, handle at y 100, radius 200 gives
         * offset.y 200, so the handle is drawn at 300. An end at 1440 maps to index 0, at the top.
         */
        private Point dragHandlePoint () {

            Point offset = new Point();

            /*
             * The handle closest to the position where we pressed has
             * to stick to the finger.
             */
            int closestTimeQuarter =
                    dragStart ?
                        selectedInterval.getStart() / 15 :
                        selectedInterval.getEnd() / 15;

            float handleX = centerX + (SIN_TABLE [closestTimeQuarter % 96] * radius);
            float handleY = centerY - (COS_TABLE [closestTimeQuarter % 96] * radius);

            offset.x = (int) (dragEvent.getX() - handleX);
            offset.y = (int) (dragEvent.getY() - handleY) - radius;

            return offset;
        }

        private final Path arcPath = new Path ();
        private Canvas canvas;

        /**
         * With snap on, both bounds are drawn on the quarter grid.
         */
        private void drawIntervalRange (int start, int end, boolean snap, boolean dragged) {

            if (snap) {

                start = snapToQuarter (start);
                end = snapToQuarter (end);
            }

            drawArc (start, end, !compactMode, dragged);
        }
        
        /**
         * Android arcs start at 3 o'clock, so subtracting 90 degrees puts minute 0 at the top.
         * Example: 480-720 starts at 30 degrees and sweeps 60. The modulo turns a full 0-1440 day
         * into a zero sweep, which the next line restores to 360. An exception is logged and ends
         * the drawing of that arc.
         */
        private void drawArc(int start, int end, boolean showHandles, boolean dragged) {
            
            try {
                
                float arcStart = (-90 + (360f * (start%1440) / 1440f));
                float arcSize = 360f * ((end-start)%1440) / 1440f;
                
                arcSize = end-start == 1440 ? 360f : arcSize;

                arcPath.reset();
                arcPath.addArc(scheduleBounds, arcStart, arcSize);
                
                activeLinePaint.setColor(pickTextColor(dragged));
                activeLinePaint.setStrokeWidth(compactMode ? activeLineWidth*3/4 : activeLineWidth);
                this.canvas.drawPath(arcPath, activeLinePaint);
                
                if (showHandles) {
                    
                    handlePaint.setColor(pickTextColor(dragged));
                    
                    // Handle indices use the minute over 15, mod 96, so the midnight start and end
                    // handles of a full day share index 0.
                    drawHandle(start / 15 % 96);
                    drawHandle(end   / 15 % 96);
                }
            }
            
            catch (Exception e) {
                
                Log.e(EditScheduleView.class.getSimpleName(), "hmm", e);
            }
        }
        
        private void drawHandle(int index) {

            float handleX = centerX + (SIN_TABLE [index] * radius);
            float handleY = centerY - (COS_TABLE [index] * radius);

            canvas.drawCircle(handleX, handleY, handleRadius, handlePaint);
        }
    }
    
    private class TouchHandler implements OnTouchListener {
        
        private ObjectAnimator timeMarkerAnimator;

        public boolean onTouch (View v, MotionEvent event) {
            
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                
                // Cancelling the fade also runs its end listener, which resets the centre text.
                cancelAnimator();

                boolean editingHandle = findNearestHandle (event);

                if (!editingHandle) {

                    int eventQuarterIndex = nearestQuarterIndex(event);

                    // -1 means the touch was not near the ring.
                    if (eventQuarterIndex != -1) {

                        addIntervalAt(eventQuarterIndex);

                        invalidate();
                    }
                }

                // Returning false for a tap hands the event on to the view's own handling; true
                // keeps the gesture here for the drag.
                return editingHandle;
            }

            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                
                // Only a gesture that grabbed a handle is consumed.
                boolean consumed = selectedInterval != null;
                
                if (selectedInterval != null) {

                    // Releasing farther than deleteDistance from the ring deletes the held
                    // interval. A cancelled gesture ends the drag the same way but deletes nothing.
                    if (event.getAction() == MotionEvent.ACTION_UP && isBeyondDeleteDistance(event))
                        modeSchedules.remove(selectedIndex);

                    // A release on the ring starts the fade, so the final time stays visible
                    // briefly. An interval already pulled off started its fade when it left the
                    // ring.
                    if (dragEvent == null)
                        startTimeMarkerFade();
                }

                selectedInterval = null;

                // Merging here joins intervals that a drag made overlap and drops any squeezed to
                // zero length.
                modeSchedules = mergeIntervals(modeSchedules);

                invalidate();
                
                // Cleared after invalidate, which only schedules the redraw, so the next frame
                // already sees no pulled-off interval.
                dragEvent = null;
                
                return consumed;
            }

            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                
                boolean consumed = selectedInterval != null;
                
                if (selectedInterval != null) {

                    if (isBeyondDeleteDistance(event)) {

                        // The fade starts only on the first move off the ring.
                        if (dragEvent == null)
                            startTimeMarkerFade();

                        // obtain copies the event, because the framework may reuse the one passed
                        // in after dispatch.
                        dragEvent = MotionEvent.obtain(event);
                    }

                    else {

                        dragEvent = null;

                        dragTime = angleToMinute (event);

                        if (dragStart) {

                            int end = selectedInterval.getEnd();

                            // The start cannot pass the end. Dragging it backwards past midnight
                            // reads as a minute near 1440, larger than the end. If the start is
                            // within the first half hour it pins to 0; otherwise it pins to the
                            // end, leaving a zero-length interval that merging removes on release.
                            // Example: start 15, end 120 and the finger at minute 1430 give start
                            // 0.
                            if (dragTime > end) {

                                if (selectedInterval.getStart() <= 30)
                                    dragTime = 0;

                                else
                                    dragTime = end;
                            }

                            else
                                dragTime = snapToQuarter (dragTime);

                            selectedInterval = new ModeSchedule(ThermostatMode.AtHome,
                                                                dragTime,
                                                                end);
                        }

                        else {

                            // The same rule applies to the end. Past midnight the finger reads a
                            // small minute, below the start. An end at 1410 or later pins to 1440;
                            // otherwise it pins to the start. Example: start 1200, end 1425 and
                            // the finger at minute 10 give end 1440.
                            if (dragTime < selectedInterval.getStart()) {

                                if (selectedInterval.getEnd() >= 1410)
                                    dragTime = 1440;

                                else
                                    dragTime = selectedInterval.getStart();
                            }

                            else
                                dragTime = snapToQuarter (dragTime);

                            selectedInterval = new ModeSchedule(ThermostatMode.AtHome,
                                                                selectedInterval.getStart(),
                                                                dragTime);
                        }

                        // Stores the reshaped interval at the held position so that drawing and
                        // labels pick it up.
                        modeSchedules.set(selectedIndex, selectedInterval);
                    }

                    invalidate();
                }
                
                return consumed;
            }
            
            return false;
        }
        
        private void cancelAnimator() {
            
            if (timeMarkerAnimator != null) {

                timeMarkerAnimator.cancel();
                timeMarkerAnimator = null;
            }
        }
        
        /**
         * Animates timeMarkerAlpha from 1 to 0 over one second. onAnimationStart shows the text,
         * and onAnimationEnd calls resetTimeMarker to hide it and restore the alpha.
         */
        private void startTimeMarkerFade() {
            
            timeMarkerAnimator = new ObjectAnimator();
            
            timeMarkerAnimator.setPropertyName("timeMarkerAlpha");
            timeMarkerAnimator.setTarget(EditScheduleView.this);
            timeMarkerAnimator.setFloatValues(1.0f, 0.0f);
            timeMarkerAnimator.setDuration(1000);
            
            timeMarkerAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {

                    timeMarkerShown = true;
                    
                    invalidate();
                }
                
                @Override
                public void onAnimationEnd (Animator animation) {
                    
                    resetTimeMarker();
                }
            });

            timeMarkerAnimator.start();
        }

        /**
         * Measured from the ring, not the centre, so pulling far inward also counts.
         */
        private boolean isBeyondDeleteDistance (MotionEvent event) {

            return distanceFromCircle(event) > deleteDistance;
        }

        private int distanceFromCircle(MotionEvent event) {

            int centerDistance = pointDistance (event.getX(), event.getY(), centerX, centerY);
            int circleDistance = Math.abs (radius - centerDistance);

            return circleDistance;
        }

        /**
         * Only touches within touchDistance of the ring get an index. The nearest quarter passing
         * the stepMinutes filter wins, the later one on ties; otherwise the result is -1.
         */
        private int nearestQuarterIndex (MotionEvent event) {

            int eventQuarterIndex = -1;

            if (distanceFromCircle(event) < touchDistance) {

                eventQuarterIndex = 0;

                int distance = Integer.MAX_VALUE;

                for (int i=0; i<96; i++) {

                    if ((stepMinutes * i) % 15 == 0) {

                        float quarterX = centerX + (SIN_TABLE [i%96] * radius);
                        float quarterY = centerY - (COS_TABLE [i%96] * radius);

                        int thisDistance = pointDistance (quarterX, quarterY, event.getX(), event.getY());

                        distance = Math.min (thisDistance, distance);

                        if (distance == thisDistance)
                            eventQuarterIndex = i;
                    }
                }
            }

            return eventQuarterIndex;
        }
    }
    
    private class TimeFormatter {
        
        private StringBuilder builder = new StringBuilder ();

        /**
         * Called with !dragStart, so for an end handle midnight prints as 24:00 and for a start
         * handle as 00:00.
         */
        public void drawTimeText (Canvas canvas, int time, boolean startPosition) {
            
            String timeText = formatTime (time, startPosition);
            
            Rect bounds = new Rect();

            dragTimePaint.getTextBounds (timeText, 0, timeText.length(), bounds);

            dragTimePaint.setAlpha((int)(timeMarkerAlpha * 255));
            canvas.drawText (timeText, centerX, centerY + bounds.height()/2, dragTimePaint);
        }

        /**
         * Snaps the minute and wraps it at 1440, then pads both fields to two digits. 487 gives
         * 08:00 and 1440 gives 00:00; with startPosition true, 0 or 1440 gives 24:00. The shared
         * builder is emptied after each use.
         */
        private String formatTime (int minuteTime, boolean startPosition) {

            int time = snapToQuarter (minuteTime) % 1440;

            if (startPosition && time == 0)
                time = 1440;

            int hours = time / 60;
            int minutes = time - hours * 60;

            if (hours < 10)
                builder.append("0");

            builder.append (hours);
            builder.append (":");

            if (minutes < 10)
                builder.append("0");

            builder.append (minutes);

            String timeText = builder.toString();
            builder.setLength(0);

            return timeText;
        }
    }
    
    /**
     * Mirrors the working list into up to five TextViews beside the ring, sorted by start.
     */
    class IntervalLabels {
        
        TextView [] labelViews;
        
        View actionButton;
        
        /**
         * Looks the views up once, in the ancestor three parents up; getParent must not return
         * null on the way. If that ancestor is not a ViewGroup, labelViews stays null and the
         * lookup is tried again on the next call.
         */
        void bindViews() {
            
            if (labelViews == null) {

                ViewParent root = getParent().getParent().getParent();

                if (root instanceof ViewGroup) {

                    ViewGroup groupRoot = (ViewGroup) root;

                    labelViews = new TextView[5];

                    labelViews[0] = (TextView)groupRoot.findViewById(R.id.interval1Tv);
                    labelViews[1] = (TextView)groupRoot.findViewById(R.id.interval2Tv);
                    labelViews[2] = (TextView)groupRoot.findViewById(R.id.interval3Tv);
                    labelViews[3] = (TextView)groupRoot.findViewById(R.id.interval4Tv);
                    labelViews[4] = (TextView)groupRoot.findViewById(R.id.interval5Tv);

                    actionButton = groupRoot.findViewById(R.id.button);
                }
            }
        }
        
        /**
         * Sorts a copy, so the order of the working list, which selectedIndex relies on, stays
         * unchanged. Rows beyond the number of intervals are hidden, and an interval pulled off
         * the ring is shown grey.
         */
        void updateLabels() {
            
            bindViews();
            
            List<ModeSchedule> displaySchedules = new ArrayList<ModeSchedule> (modeSchedules);

            Collections.sort(displaySchedules, new Comparator<ModeSchedule>() {

                public int compare (ModeSchedule o1, ModeSchedule o2) {

                    return compareByStart(o1, o2);
                }

                public int compareByStart (ModeSchedule o1, ModeSchedule o2) {

                    // The subtraction cannot overflow for minute values from 0 to 1440.
                    return o1.getStart() - o2.getStart();
                }
            });
            
            for (int i = 0; i < labelViews.length; i++) {
                
                if (i < displaySchedules.size()) {
                    
                    labelViews[i].setVisibility(View.VISIBLE);
                    
                    ModeSchedule schedule = displaySchedules.get(i);
                    
                    labelViews[i].setText(formatInterval(schedule));

                    boolean highLight = dragEvent != null ? schedule == selectedInterval : false;
                    labelViews[i].setTextColor(pickTextColor(highLight));
                }
                
                else
                    labelViews[i].setVisibility(View.GONE);
            }
        }
        
        /**
         * The end uses the 24:00 form, so a full day reads 00:00 - 24:00.
         */
        private String formatInterval(ModeSchedule schedule) {

            String text = timeFormatter.formatTime(schedule.getStart(), false) + " - ";

            text += timeFormatter.formatTime(schedule.getEnd(), true);

            return text;
        }
    }
    
    /**
     * Turns the touch's angle around the centre into minutes clockwise from the top. Example:
     * straight right of the centre gives 360 and straight left gives 1080. A touch exactly above
     * the centre gives 0, and one exactly below, or on the centre itself, gives 720. The result is
     * truncated, not snapped.
     */
    private int angleToMinute (MotionEvent event) {

        int dx = (int) (event.getX() - centerX);
        int dy = -(int) (event.getY() - centerY);

        float angle = (float) (Math.PI / 2 - (dx == 0 ?
                (float) (dy > 0 ? Math.PI / 2 : 3 * Math.PI / 2) :
                (float) Math.atan2 (dy, dx)));

        angle = angle < 0 ? (float) (angle + 2 * Math.PI) : angle;
        
        double minutes = (angle * 1440f / (2 * Math.PI));

        return (int) minutes;
    }

    /**
     * Grey marks an interval pulled off the ring; red is the normal colour for arcs, handles and
     * labels.
     */
    private int pickTextColor(boolean dragThis) {

        Resources res = getResources();

        int color = dragThis ?
            res.getColor(R.color.timestamp_grey) :
            res.getColor(R.color.active_red);

        return color;
    }
}

/*
 * Lays out seven day views for a weekly schedule editor in a grid of three columns inside a
 * FrameLayout, placing each view with setX and setY rather than by gravity. addWeekdays recomputes
 * the static itemSize and itemPadding from the screen width, and getRowY and getColumnX read those
 * same statics. Positions are therefore only right after addWeekdays has run, and the sizes are
 * shared by every instance. VIEW_SIZE lets an animator resize a child square through its parent.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.widget.FrameLayout;

import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.devi.smartapp.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EditScheduleLayout extends FrameLayout {

    public static int itemSize = 300;
    public static int itemPadding = 50;

    public EditScheduleLayout(Context context) {
        super(context);
    }

    public void addWeekdays(Map<Integer, List<ModeSchedule>> schedules,
                            int maxIntervals) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        final Resources res = getContext().getResources();
        final float lineWith = res.getDimension(R.dimen.mainscreen_circle_passive_line_width);
        final float smallHandleRadius = res.getDimension(R.dimen.edit_schedule_handle_radius);

        //set base cell size to 30% of the screen width
        itemSize = (int) (screenWidth * 0.3);

        //set base padding to spread the 3 columns
        int spreadSpace = screenWidth - (itemSize * 3);
        // For a 1080 px wide screen, itemSize is 324, the spread is 1080 - 972 = 108, and the
        // padding is 108 / 6 = 18.
        itemPadding = spreadSpace / 6;

        Log.d("EditScheduleLayoutView", "addWeekdays: size=" + itemSize + ", padding=" + itemPadding + ", widthPixels=" + screenWidth);

        for (int day = 0; day < 7; day++) {
            List<ModeSchedule> daySchedules = schedules.get(day);
            // Days absent from the map get an empty list, so all seven views are always created.
            if (daySchedules == null) {
                daySchedules = Collections.emptyList();
            }
            View dayView = createDayView(day, daySchedules, maxIntervals);
            addView(dayView, itemSize, itemSize);
        }
    }

    public static final Property<View, Integer> VIEW_SIZE = new Property<View, Integer>(Integer.class, "viewSize") {
        @Override
        public void set(View view, Integer size) {
            writeSize(view, size);
        }

        public void writeSize(View view, Integer size) {
            // The cast requires the view's parent to be an EditScheduleLayout; any other parent
            // throws ClassCastException.
            EditScheduleLayout layout = (EditScheduleLayout) view.getParent();
            layout.setViewSize(view, size);
        }

        @Override
        public Integer get(View view) {
            return readSize(view);
        }

        public Integer readSize(View view) {
            return view.getLayoutParams().width;
        }

    };

    public void setViewSize(View view, int size) {
        // Fresh default params replace the old ones, so any gravity or margins set earlier are
        // dropped and only the square size is kept.
        LayoutParams layoutParams = generateDefaultLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;
        updateViewLayout(view, layoutParams);
    }

    private View createDayView(int dayOfWeek,
                               List<ModeSchedule> daySchedule,
                               int maxIntervals) {
        EditScheduleView dayView = new EditScheduleView(getContext(),
                dayOfWeek,
                daySchedule,
                maxIntervals);
        dayView.setX(getColumnX(dayOfWeek));
        dayView.setY(getRowY(dayOfWeek));
        return dayView;
    }

    public float getRowY(int dayOfWeek) {
        // dayOfWeek / 3 is integer division, so days 0 to 2 share row 0, days 3 to 5 share row 1,
        // and day 6 sits alone in row 2; with the 1080 px numbers, day 4 gets y = 1 * 342 = 342.
        return (dayOfWeek / 3) * (itemSize + itemPadding);
    }

    public float getColumnX(int dayOfWeek) {
        // The first column starts two paddings in; with the 1080 px numbers, day 4 is in column 1,
        // so x = 36 + 342 = 378.
        return itemPadding * 2 + (dayOfWeek % 3) * (itemSize + itemPadding);
    }
}

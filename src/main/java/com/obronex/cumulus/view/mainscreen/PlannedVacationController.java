/*
 * Drives the plan-vacation overlay. A range calendar picks the leave and return days, two hour
 * selectors set their hours, and the OK button turns the result into an away period on the
 * selected house. The leave and return Date fields are the shared state: initial loading, calendar
 * picks and selector changes all write them, and refreshLabels copies them into the text views. At
 * most one hour selector is attached to the layout at a time, toggled by tapping the time labels.
 * A valid confirmation is reported through PlanCallback.
 */
package com.obronex.cumulus.view.mainscreen;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.OverrideWindow;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.util.CumulusUtils;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.LoopingAdapter;
import com.obronex.shared.view.ScrollSelectorView;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PlannedVacationController {

    /**
     * Called after a valid plan has been passed to the house's schedule controller; it is not
     * called when validation fails.
     */
    public interface PlanCallback {
        void onConfirmed();
    }

    private final String TAG = "PlannedVacationController";
    private LinearLayout dateTimeSection;

    private ScrollSelectorView leaveSelector;
    private ScrollSelectorView returnSelector;
    private TextView leaveDateText;
    private TextView leaveTimeText;
    private TextView returnDateText;
    private TextView returnTimeText;
    private Activity activity;
    /**
     * Null until a day is picked or an existing vacation window is loaded; the hour selectors
     * ignore changes while their date is null.
     */
    private Date leaveDate;
    private Date returnDate;
    private View leavePlaceholder;
    private View leaveDetails;
    private View returnPlaceholder;
    private View returnDetails;
    /**
     * True while the matching selector is attached to dateTimeSection; the toggle methods keep at
     * most one of the two flags true.
     */
    private boolean leaveTimeExpanded = false;
    private boolean returnTimeExpanded = false;

    public PlannedVacationController(final MainActivity activity, final View overlayView, final PlanCallback callback) {
        this.activity = activity;

        final CalendarPickerView calendar = (CalendarPickerView) overlayView.findViewById(R.id.overlay_calendar_view);

        leavePlaceholder = overlayView.findViewById(R.id.calendar_leaving_placeholder_text);
        leaveDetails = overlayView.findViewById(R.id.calendar_leaving_details);

        leaveDateText = (TextView) overlayView.findViewById(R.id.calendar_leave_date_text);
        leaveTimeText = (TextView) overlayView.findViewById(R.id.calendar_leave_time_text);

        returnPlaceholder = overlayView.findViewById(R.id.calendar_returning_placeholder_text);
        returnDetails = overlayView.findViewById(R.id.calendar_returning_details);

        returnDateText = (TextView) overlayView.findViewById(R.id.calendar_return_date_text);
        returnTimeText = (TextView) overlayView.findViewById(R.id.calendar_return_time_text);

        // The pickers must exist before loadInitialDates, because updateSections sets the
        // selectors' positions.
        setupPickers(overlayView);
        loadInitialDates(calendar);

        calendar.setOnInvalidDateSelectedListener(null);
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

            @Override
            public void onDateUnselected(Date date) {
                // not used
            }

            // Each new day pick closes an open return selector, then recomputes both dates from
            // the calendar's selection, whose first and last entries are the range ends.
            @Override
            public void onDateSelected(Date date) {
                if (returnTimeExpanded) {
                    toggleReturnTime();
                }
                updateSections(calendar.getSelectedDates());
            }
        });

        final View okbutton = overlayView.findViewById(R.id.main_overlay_ok);
        okbutton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View view) {

                // A plan is valid only when both dates exist, leave is strictly before return, and
                // return is still in the future; the null check short-circuits before the
                // comparisons. For example, a single selected day gives both dates at 12:00, so
                // leave is not before return and the toast is shown.
                boolean change = true;

                if ((leaveDate == null) || (returnDate == null)) {
                    change = false;
                }
                final Date currentDate = new Date();

                change = (change && leaveDate.before(returnDate) && returnDate.after(currentDate));

                if (change) {
                    okbutton.setActivated(true);
                    House selectedHouse = HouseManager.getInstance().getSelectedHouse();
                    // Saves the range as an away period through a new schedule controller of the
                    // selected house, then notifies the caller.
                    selectedHouse.createScheduleController().setAwayPeriod(true, leaveDate, returnDate);
                    callback.onConfirmed();
                } else {
                    Toast.makeText(overlayView.getContext(), R.string.vacation_activate_plan_vacation_need_two_dates, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupPickers(View overlayView) {
        // One adapter of 24 hour labels feeds both selectors, each wrapped in its own
        // LoopingAdapter. The listeners reduce the selector index modulo 24 to get the hour, so
        // index 37 means hour 13.
        ArrayAdapter<String> items = new ArrayAdapter<String>(activity, R.layout.time_selector_item);
        items.addAll(buildHourList());

        dateTimeSection = (LinearLayout) overlayView.findViewById(R.id.date_time_section);

        leaveSelector = (ScrollSelectorView) overlayView.findViewById(R.id.leave_selector);
        leaveSelector.setGradientColor(overlayView.getResources().getColor(R.color.background_color));
        leaveSelector.setAdapter(new LoopingAdapter(items));
        leaveSelector.setSelectionListener(new ScrollSelectorView.SelectionListener() {

            @Override
            public void onSelectionChanged(int i) {
                if (leaveDate != null) {
                    // withHour keeps the day and minutes of the current date and replaces only the
                    // hour.
                    leaveDate = withHour(leaveDate, i % 24);
                    refreshLabels();
                }
            }
        }, 500L);

        returnSelector = (ScrollSelectorView) overlayView.findViewById(R.id.return_selector);
        returnSelector.setGradientColor(overlayView.getResources().getColor(R.color.background_color));
        returnSelector.setAdapter(new LoopingAdapter(items));
        returnSelector.setSelectionListener(new ScrollSelectorView.SelectionListener() {

            @Override
            public void onSelectionChanged(int i) {
                if (returnDate != null) {
                    returnDate = withHour(returnDate, i % 24);
                    refreshLabels();
                }
            }
        }, 500L);

        // Both selectors are taken out of the layout right after setup so they start collapsed;
        // the toggle methods add them back.
        dateTimeSection.removeView(leaveSelector);
        dateTimeSection.removeView(returnSelector);

        overlayView.findViewById(R.id.calendar_leave_time_text_wrapper).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleLeaveTime();
            }
        });

        overlayView.findViewById(R.id.calendar_return_time_text_wrapper).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleReturnTime();
            }
        });
    }

    /**
     * Closes the return selector first, then attaches or detaches the leave selector at index 1 of
     * the section and flips the flag.
     */
    private void toggleLeaveTime() {
        if (returnTimeExpanded) {
            toggleReturnTime();
        }

        if (!leaveTimeExpanded) {
            dateTimeSection.addView(leaveSelector, 1);
        } else {
            dateTimeSection.removeView(leaveSelector);
        }
        leaveTimeExpanded = !leaveTimeExpanded;
    }

    /**
     * Mirrors toggleLeaveTime, using index 2. Each toggle calls the other only when the other's
     * flag is set, and that call clears the flag, so the recursion stops after one step.
     */
    private void toggleReturnTime() {
        if (leaveTimeExpanded) {
            toggleLeaveTime();
        }

        if (!returnTimeExpanded) {
            dateTimeSection.addView(returnSelector, 2);
        } else {
            dateTimeSection.removeView(returnSelector);
        }
        returnTimeExpanded = !returnTimeExpanded;
    }

    /**
     * Prefills from an existing vacation window when the model has one; otherwise the calendar
     * starts with nothing selected. In both cases the last selectable day is one year from now.
     */
    private void loadInitialDates(CalendarPickerView calendar) {
        Date today = new Date();

        // Set it to the existing override or todays date
        OverrideWindow overrideWindow = StatusModel.getInstance().findVacationWindow();

        if (overrideWindow != null) {
            // thermostatTime below is the thermostat's current time plus the raw offset of its
            // time zone, which excludes daylight saving.
            Thermostat thermostat = (Thermostat) overrideWindow;

            // The range starts at the earlier of the window start and the thermostat's time, and ends one year from now.
            Date thermostatTime = new Date(thermostat.getCurrentTime() + thermostat.getTimeZone().getRawOffset());

            leaveDate = overrideWindow.getStartTime();
            returnDate = overrideWindow.getEndTime();
            List<Date> selectedDates = new ArrayList<Date>(2);
            selectedDates.add(leaveDate);
            selectedDates.add(returnDate);

            Calendar nextYear = Calendar.getInstance();
            nextYear.add(Calendar.YEAR, 1);

            // Starting the range at the earlier of the two keeps a window that began in the past
            // inside the selectable range.
            calendar.init(leaveDate.before(thermostatTime) ? leaveDate : thermostatTime, nextYear.getTime())
                    .inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(selectedDates);

            updateSections(selectedDates);
            refreshLabels();
        } else{
            // If there is no window, the range runs from today to one year ahead
            Thermostat thermostat = (Thermostat) HouseManager.getInstance().getSelectedHouse().getRoomList().get(0);

            Calendar max = Calendar.getInstance();
            max.add(Calendar.YEAR, 1);

            calendar.init(today, max.getTime()).inMode(CalendarPickerView.SelectionMode.RANGE);
            updateSections(Collections.<Date>emptyList());
            refreshLabels();
        }
    }

    /**
     * Translates the calendar selection into the two dates. An empty selection shows only the
     * leave placeholder, while the return placeholder keeps its space as INVISIBLE. Otherwise the
     * first and last selected days become leave and return, each keeping its existing hour or
     * taking 12 when still null. For example, a first pick of the 3rd to the 7th yields the 3rd at
     * 12:00 and the 7th at 12:00.
     */
    private void updateSections(List<Date> selection) {
        if (selection.size() == 0) {
            leavePlaceholder.setVisibility(View.VISIBLE);
            leaveDetails.setVisibility(View.GONE);
            returnPlaceholder.setVisibility(View.INVISIBLE);
            returnDetails.setVisibility(View.GONE);
        } else {
            leavePlaceholder.setVisibility(View.GONE);
            returnPlaceholder.setVisibility(View.GONE);

            leaveDetails.setVisibility(View.VISIBLE);
            returnDetails.setVisibility(View.VISIBLE);
            Date firstSelected = selection.get(0);
            Date lastSelected = selection.get(selection.size() - 1);
            leaveDate = withHour(firstSelected, (leaveDate != null) ? getHourOfDay(leaveDate) : 12);
            // The selector position is the hour plus a fixed offset, moved in step with the date
            // so the selector shows the same hour.
            leaveSelector.setSelection((getHourOfDay(leaveDate)) + (1073741807));

            returnDate = withHour(lastSelected, (returnDate != null) ? getHourOfDay(returnDate) : 12);
            returnSelector.setSelection(getHourOfDay(returnDate) + (1073741807));
        }

        refreshLabels();
    }

    /**
     * A null date leaves its labels unchanged.
     */
    private void refreshLabels() {
        if (leaveDate != null) {
            leaveDateText.setText(CumulusUtils.formatDate(leaveDate, activity));
            leaveTimeText.setText(formatTime(leaveDate));
        }
        if (returnDate != null) {
            returnDateText.setText(CumulusUtils.formatDate(returnDate, activity));
            returnTimeText.setText(formatTime(returnDate));
        }
    }

    private String formatTime(Date date) {
        return CumulusUtils.getTimeFormat(activity).format(date);
    }

    /**
     * Uses the default Calendar, so hours are in the device's time zone.
     */
    private int getHourOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    private Date withHour(Date date, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTime();
    }

    /**
     * Setting HOUR_OF_DAY to 24 on the lenient default Calendar rolls over to midnight of the next
     * day, so the list starts at 00:00 and steps one hour at a time; index h holds the label for
     * hour h in the app's time format.
     */
    private List<String> buildHourList() {
        List<String> hours = new ArrayList<String>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);

        for (int h = 0; h < 24; h++) {
            hours.add(formatTime(calendar.getTime()));
            calendar.add(Calendar.HOUR, 1);
        }
        return hours;
    }
}

/*
 * Lets the user view and edit a room's or living zone's weekly schedule, shown as a grid of
 * per-day views. onResume reads the room id from the launching intent, loads the week schedule
 * from the StatusModel singleton keeping only AtHome periods, and fills the grid. Tapping a day
 * moves its view into a second container and animates it up for editing. The OK item then saves
 * that day, or in copy mode copies it to the chosen days, and zoomOutOfDay returns the view to the
 * grid. The mode field decides what back presses, the OK item and model updates do, and a switch
 * turns manual mode on or off through a room or house controller.
 */
package com.obronex.cumulus.app.schedule;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obronex.cumulus.animation.AnimationEndAdapter;
import com.obronex.cumulus.app.CumulusBaseActivity;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.view.DrawableTint;
import com.obronex.cumulus.view.EditScheduleLayout;
import com.obronex.cumulus.view.EditScheduleView;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.DialogStyler;
import com.obronex.shared.view.GlassPaneFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EditScheduleActivity extends CumulusBaseActivity implements Marker {
	
	private static final String TAG = "EditScheduleActivity";
	
	/**
	 * WEEKLY_OVERVIEW and MANUAL are chosen by setManualEnabled, EDIT_DAILY by a day tap, and
	 * COPY_DAILY by startCopyMode.
	 */
	enum Mode {
		WEEKLY_OVERVIEW, EDIT_DAILY, COPY_DAILY, MANUAL
	}
	
	/**
	 * Set to WEEKLY_OVERVIEW in onCreate. onResume only builds the grid in that mode and finishes
	 * the activity in any other, so resuming while editing, copying or in manual mode closes the
	 * screen.
	 */
	private Mode mode;
	
	/**
	 * Read from the "individualroomid" extra and used to look up room in the model; livingZone
	 * caches room.isLivingZone() for the title.
	 */
	private int roomId;
	private Device room;
	private boolean livingZone;
	/**
	 * Week-day index of the day being edited; getDayTitle maps 0 to Monday through 6 to Sunday.
	 */
	private int selectedDay;
	/**
	 * The day view being edited or used as the copy source; set by DayClickListener and set to
	 * null again by backToWeeklyOverview and finishCopyMode.
	 */
	private EditScheduleView editingView;
	
	/**
	 * Created in onCreateOptionsMenu and hidden until a zoom-in finishes.
	 */
	private MenuItem okItem;
	
	/**
	 * dayGrid holds all the day views; editContainer holds only the day being zoomed. Both sit in
	 * middleLayout, and a view moves between them during zooms.
	 */
	private EditScheduleLayout dayGrid;
	private EditScheduleLayout editContainer;
	private GlassPaneFrameLayout middleLayout;
	private View copyBar;
	private View bottomLayout;

    private TextView subtitleView;
	
	private Switch manualSwitch;
	/**
	 * Kept so setManualEnabled can detach it around setChecked and attach it again afterwards.
	 */
	private CompoundButton.OnCheckedChangeListener switchListener;
	
	/**
	 * The zoom animation that is running, if any; a new zoom cancels it first, and it is set to
	 * null on end or cancel.
	 */
	private AnimatorSet currentAnimator;
	/**
	 * Created again on each resume and removed on pause.
	 */
	private StatusModel.StatusListener modelListener;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mode = Mode.WEEKLY_OVERVIEW;
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        setContentView(R.layout.edit_schedule);
        
        middleLayout = (GlassPaneFrameLayout) findViewById(R.id.middleView);
        subtitleView = (TextView) findViewById(R.id.textView);
        bottomLayout = findViewById(R.id.bottomLayout);
        copyBar = findViewById(R.id.copybar);
        manualSwitch = (Switch) bottomLayout.findViewById(R.id.switch1);

		Drawable switchThumb = getResources().getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
		DrawableTint.tintList(switchThumb, R.color.switch_tint_list);
		Drawable switchTrack = getResources().getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
		DrawableTint.tintList(switchTrack, R.color.switch_tint_list);
		manualSwitch.setThumbDrawable(switchThumb);
		manualSwitch.setTrackDrawable(switchTrack);

		ImageView home = (ImageView) findViewById(R.id.schedule_roomsettings_home);
		Drawable icon = getResources().getDrawable(R.drawable.ic_roomsettings_home);
		DrawableTint.tint(icon, R.color.active_red);
		home.setImageDrawable(icon);
        
        dayGrid = new EditScheduleLayout(this);
        editContainer = new EditScheduleLayout(this);
        
        middleLayout.addView(dayGrid);
        middleLayout.addView(editContainer);
        
        // Needed for the zoomed in view of a day to "pop up" over the rest
        setClipChildrenUpward(editContainer);
        
        // Stores the user's choice for refreshManualState, updates the grid at once, then sends it
        // to the house schedule controller for a living zone or to the room controller for any
        // other room.
        switchListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchChecked = isChecked;
				setManualEnabled(isChecked);
				if (room.isLivingZone()) {
					room.getHouse().createScheduleController().setWeeklySchedule(isChecked);
				} else {
					room.createRoomController().setWeeklyScheduleMode(isChecked);
				}
			}
		};
        manualSwitch.setOnCheckedChangeListener(switchListener);
    }
    
    @Override
    protected void onDisconnectedStateChanged(boolean connected) {
    	super.onDisconnectedStateChanged(connected);
    	
    	// Losing the connection closes the editor; reconnecting does not reopen it.
    	if (!connected) {
            finish();
        }
    }
	
	/**
	 * Clears clipChildren on vg and then on each ancestor ViewGroup in turn. The recursion stops
	 * at the first parent that is not a ViewGroup, which is logged.
	 */
	private void setClipChildrenUpward(ViewGroup vg) {
		Log.d(TAG, "setClipChildrenFalseForAllParents: setting clip children to false for " + vg);
		vg.setClipChildren(false);
		ViewParent parent = vg.getParent();
		if (parent instanceof ViewGroup) {
			setClipChildrenUpward((ViewGroup)parent);
		} else {
			Log.d(TAG, "setClipChildrenFalseForAllParents: parent was a " + parent + " :(");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reacts only to Rooms updates in overview or manual mode, and only when the room's Manual
		// state disagrees with the screen. Example: in WEEKLY_OVERVIEW the room turns Manual, so
		// true != false and the state is refreshed. Edit and copy modes ignore updates.
		modelListener = new StatusModel.StatusListener() {
			@Override
			public void onStatusChanged(StatusModel.StatusListener.UpdateType type) {
				if (type == StatusModel.StatusListener.UpdateType.Rooms && room != null
						&& (mode == Mode.WEEKLY_OVERVIEW || mode == Mode.MANUAL)
						&& (room.getThermostatMode() == ThermostatMode.Manual) != (mode == Mode.MANUAL)) {
					refreshManualState();
				}
			}
		};
		StatusModel.getInstance().addListener(modelListener);
		
		// The grid is built only when the model is available and the screen is in WEEKLY_OVERVIEW;
		// otherwise the activity finishes.
		if (StatusModel.getInstance().isAvailable()) {
			if (mode == Mode.WEEKLY_OVERVIEW) {
				copyBar.setVisibility(View.GONE);

				// readIntentArguments may call finish without stopping this method, so room can
				// still be null here; buildDayScheduleMap and the period limit below check for it.
				readIntentArguments();
				updateTitle();

				// load current schedule from the model
				Map<Integer, List<ModeSchedule>> map = buildDayScheduleMap();
				// Limit used when no room was found; otherwise the room's own limit replaces it.
				int maxPeriodsPerDay = 5;
				if (room != null) {
					Thermostat t = (Thermostat) room;
					maxPeriodsPerDay = t.getMaxPeriodsPerDay();
				}

				// Cleared so that each resume rebuilds the days instead of adding a second set.
				dayGrid.removeAllViews();

				// set up children
				dayGrid.addWeekdays(map, maxPeriodsPerDay);

				// Runs after addWeekdays because listeners attach only to children that already
				// exist.
				setDayClickListeners(dayGrid);

				refreshManualState();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Added again on the next resume.
		StatusModel.getInstance().removeListener(modelListener);
	}

	/**
	 * Last value the user set on the switch; only the switch listener writes it.
	 */
	private boolean switchChecked = false;
	
	/**
	 * Manual always enables manual mode; Vacation or Pause enable it only while switchChecked is
	 * set, since && binds tighter than ||. Any other mode turns it off. Example: Pause with the
	 * switch last turned off gives false.
	 */
	private void refreshManualState() {
		boolean manualEnabled = room.getThermostatMode() == ThermostatMode.Manual
				|| room.getThermostatMode() == ThermostatMode.Vacation && switchChecked
				|| room.getThermostatMode() == ThermostatMode.Pause && switchChecked;
		setManualEnabled(manualEnabled);
	}
	
	/**
	 * When enabled, every day view is put into its copy-destination-unselected state. The mode,
	 * middleLayout's enabled flag, the subtitle and the switch are then brought into line.
	 */
	private void setManualEnabled(boolean enabled) {
		for (int i = 0; i < dayGrid.getChildCount(); i ++) {
			EditScheduleView v = (EditScheduleView) dayGrid.getChildAt(i);
			v.setCopyDestUnselectedState(enabled);
		}
		mode = enabled ? Mode.MANUAL : Mode.WEEKLY_OVERVIEW;
		
		middleLayout.setEnabled(enabled);
		
		subtitleView.setText(enabled ? R.string.schedule_disable_manual_to_edit : R.string.schedule_weekly_schedule);
		
		// The listener is removed during setChecked so that this programmatic change does not
		// re-enter onCheckedChanged and send a controller command.
		manualSwitch.setOnCheckedChangeListener(null);
		manualSwitch.setChecked(enabled);
		manualSwitch.setOnCheckedChangeListener(switchListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_schedule, menu);
		okItem = menu.findItem(R.id.action_ok);
		// Stays hidden until showDayEditUi runs at the end of a zoom-in.
		okItem.setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * A missing intent, extras or room each log an error and call finish, but the caller keeps
	 * running.
	 */
	private void readIntentArguments() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
            if (extras != null) {
				roomId = extras.getInt("individualroomid");
				room = StatusModel.getInstance().getRoom(roomId);
				if (room != null) {
					livingZone = room.isLivingZone();
				} else {
					Log.e(TAG, "parseIntentArguments: null room");
					finish();
				}
			} else {
				Log.e(TAG, "parseIntentArguments: null extras");
				finish();
			}
		} else {
			Log.e(TAG, "parseIntentArguments: null intent");
			finish();
		}
	}

	/**
	 * Keys are day indexes 0, 1, 2… in the order of room.getSchedule(); seven day lists give keys
	 * 0 to 6. The map is empty when room or its schedule is null.
	 */
	private Map<Integer, List<ModeSchedule>> buildDayScheduleMap() {
		Map<Integer, List<ModeSchedule>> map = new HashMap<Integer, List<ModeSchedule>>();
		if (room != null) {
			List<List<ModeSchedule>> weekModeSchedules = room.getSchedule();
			if (weekModeSchedules != null) {
				List<List<ModeSchedule>> cleaned = cleanWeekSchedules(weekModeSchedules);
				int index = 0;
				for (List<ModeSchedule> day : cleaned) {
					map.put(index ++, day);
				}
			} else {
				Log.e(TAG, "getWeekDayToIntervalMap: weekSchedule is null");
			}
		} else {
			Log.e(TAG, "getWeekDayToIntervalMap: aEditingRoom is null");
		}
		return map;
	}
	
	/**
	 * Each day is copied into a new ArrayList before removal, so the room's own lists are not
	 * changed. Only AtHome periods survive; a day holding AtHome, Vacation, AtHome keeps its two
	 * AtHome entries.
	 */
	private List<List<ModeSchedule>> cleanWeekSchedules(List<List<ModeSchedule>> original) {
		List<List<ModeSchedule>> cleaned = new ArrayList<List<ModeSchedule>>();
		for (List<ModeSchedule> originalDay : original) {
			List<ModeSchedule> cleanDay = new ArrayList<ModeSchedule>(originalDay);
			cleaned.add(cleanDay);
			Iterator<ModeSchedule> it = cleanDay.iterator();
			while (it.hasNext()) {
				ModeSchedule mode = it.next();
				if (mode.getMode() != ThermostatMode.AtHome) {
					it.remove();
				}
			}
		}
		Log.d(TAG, "clean: " + original + "->" + cleaned);
		return cleaned;
	}

	/**
	 * A living zone gets a fixed title and any other room its name; with no room the activity
	 * finishes.
	 */
	private void updateTitle() {
		if (livingZone) {
			setTitle(R.string.living_zone);
		} else {
			if (room != null) {
				String title = room.getName();
				setTitle(title);
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Gives every child a fresh DayClickListener, replacing the toggle listeners that
	 * startCopyMode installs.
	 */
	private void setDayClickListeners(ViewGroup dayGrid) {
		View[] days = getChildViews(dayGrid);
		for (int i = 0; i < days.length; i ++) {
			EditScheduleView clockView = (EditScheduleView) days[i];
			days[i].setOnClickListener(new DayClickListener(clockView));
		}
	}
	
	/**
	 * A tap while EDIT_DAILY is ignored. From any other mode it records the day, hooks the view's
	 * button to startCopyMode, hides the bottom bar and zooms in; showDayEditUi runs only once the
	 * zoom has finished.
	 */
	private class DayClickListener implements View.OnClickListener {
		private final EditScheduleView clockView;
		
		public DayClickListener(EditScheduleView clockView) {
			this.clockView = clockView;
		}
		
		@Override
		public void onClick(final View weekDayView) {
			if (mode == Mode.EDIT_DAILY) {
				// already editing a day
			} else {
				mode = Mode.EDIT_DAILY;
				
				selectedDay = clockView.getWeekDay();
				editingView = clockView;
				editingView.setButtonAction(new Runnable() {
					@Override
					public void run() {
						startCopyMode();
					}
				});

				bottomLayout.setVisibility(View.GONE);
				
				Runnable onZoomed = new Runnable() {
					@Override
					public void run() {
						showDayEditUi();
						// set to 0 alpha so we can fade it in
						clockView.weekDayPaint.setAlpha(0);
					}
				};
				zoomIntoDay(weekDayView, onZoomed);
			}
		}
	}

	@Override
	public boolean consumeBackPress() {
		if (mode == Mode.EDIT_DAILY) {
			if (editingView != null && editingView.hasUnsavedChanges()) {
				confirmLeaveEditing();
			} else {
				backToWeeklyOverview();
			}
			return true;
		} else if (mode == Mode.WEEKLY_OVERVIEW) {
			finish();
			return true;
		} else if (mode == Mode.COPY_DAILY) {
			cancelCopyMode();
			return true;
		} else if (manualSwitch.isChecked()) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up goes through onBackPressed rather than finishing directly.
			onBackPressed();
			return true;
		case R.id.action_ok:
			// go back to weekly overview
			if (mode == Mode.EDIT_DAILY) {
				// The gap warning shows only if the room is a Thermostat with the warning enabled;
				// otherwise the day is saved even when entries are close.
				if (hasOverlappingIntervals() && room instanceof Thermostat && ((Thermostat)room).isScheduleGapWarningEnabled()) {
					warnSchedulesTooClose();
				} else {
					saveAndExit();
				}
			} else if (mode == Mode.COPY_DAILY) {
				// copyToDays must run first because finishCopyMode sets editingView to null.
				copyToDays();
				finishCopyMode();
			} else {
				Log.e(TAG, "onOptionsItemSelected: unhandled state " + mode);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void saveAndExit() {
		// Order matters: saving reads editingView, which backToWeeklyOverview then sets to null.
		saveRoomSchedules();
		backToWeeklyOverview();
	}
	
	/**
	 * OK saves anyway; Cancel closes the dialog and stays in day editing.
	 */
	private void warnSchedulesTooClose() {
		// pop up dialog
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(getString(R.string.schedules_too_close_warning))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveAndExit();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.show();
	}
	
	/**
	 * Called only from the OK action in EDIT_DAILY, where editingView is set.
	 */
	private boolean hasOverlappingIntervals() {
		List<ModeSchedule> modeSchedules = editingView.getModeScheduleList();
		Collections.sort(modeSchedules);
		for (int i = 0; i < modeSchedules.size()-1; i++) {
			ModeSchedule cur = modeSchedules.get(i);
			ModeSchedule next = modeSchedules.get(i+1);
			// Only neighbouring entries are compared, in order of start. It flags
			// any gap under 2*60 in the schedule's time units. Example: cur ends at 600 and next
			// starts at 700; 600 > 580, so the pair counts as too close. Empty or single-entry
			// lists return false.
			if (cur.getEnd() > next.getStart() - 2*60) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Target days are the source day plus each grid view that is neither unselected nor the copy
	 * source. Example: source Monday (0) with Wednesday and Friday toggled gives [0, 2, 4]. Each
	 * target animates towards the new schedule over 1500 ms while the controller receives the
	 * slots straight away.
	 */
	private void copyToDays() {
		List<ModeSchedule> modeSchedules = editingView.getModeScheduleList();
		List<Integer> toDays = new ArrayList<Integer>();
		toDays.add(selectedDay);
		List<Animator> animators = new ArrayList<Animator>();
		for (int i = 0; i < dayGrid.getChildCount(); i ++) {
			EditScheduleView v = (EditScheduleView) dayGrid.getChildAt(i);
			if (!v.isCopyDestUnselectedState() && !v.isCopyFromState()) {
				toDays.add(v.getWeekDay());
				v.setModeSchedulesForAnimation(modeSchedules);
				// ObjectAnimator finds the view's setScheduleAnimationFactor(float) setter by this
				// property name.
				animators.add(ObjectAnimator.ofFloat(v, "ScheduleAnimationFactor", 0, 1));
			}
		}
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animators);
		animatorSet.setDuration(1500);
		animatorSet.setInterpolator(new DecelerateInterpolator());
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// At the end every day view, not only the targets, ends its animation and commits
				// its schedules.
				for (int i = 0; i < dayGrid.getChildCount(); i ++) {
					EditScheduleView v = (EditScheduleView) dayGrid.getChildAt(i);
					v.endScheduleAnimation();
					v.commitModeSchedules();
				}
			}
		});
		animatorSet.start();
		// save room
		if (room != null) {
			if (room.isLivingZone()) {
				room.getHouse().createScheduleController().setTimeSlots(modeSchedules, toDays);
			} else {
				room.createRoomController().setTimeSlots(modeSchedules, toDays);
			}
		} else {
			// With no room nothing is sent, but the target animations have already started.
			return;
		}
		editingView.commitModeSchedules();
		
	}
	
	/**
	 * Throws away the editing view's uncommitted changes.
	 */
	private void cancelEditing() {
		editingView.resetModeSchedules();
	}
	
	/**
	 * Sends only the selected day's slots, through the same controller choice as copyToDays, then
	 * commits the view's schedules; with no room nothing happens.
	 */
	private void saveRoomSchedules() {
		if (room != null) {
			List<Integer> toDays = new ArrayList<Integer>();
			toDays.add(selectedDay);
			List<ModeSchedule> modeSchedules = editingView.getModeScheduleList();
			if (room.isLivingZone()) {
				room.getHouse().createScheduleController().setTimeSlots(modeSchedules, toDays);
			} else {
				room.createRoomController().setTimeSlots(modeSchedules, toDays);
			}
			editingView.commitModeSchedules();
		}
	}
	
	/**
	 * The dialog cannot be dismissed without a choice: OK saves and zooms out, Cancel discards the
	 * changes and zooms out.
	 */
	private void confirmLeaveEditing() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.schedule_back_dialog_title)
			.setCancelable(false)
			.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						saveAndExit();
					}
				})
			.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					cancelEditing();
					backToWeeklyOverview();
				}
			});
		
		AlertDialog alert = builder.create();
		alert.show();
		DialogStyler.style(alert, getResources());
	}
	
	private void cancelCopyMode() {
		// Mode is still COPY_DAILY here, so this simulated tap passes the listener's check, enters
		// EDIT_DAILY and zooms back into the source day. The copy flags are then cleared on every
		// view.
		new DayClickListener(editingView).onClick(editingView);
		editingView.setCopyFromState(false);
		for (int i = 0; i < dayGrid.getChildCount(); i ++) {
			EditScheduleView v = (EditScheduleView) dayGrid.getChildAt(i);
			v.setCopyDestUnselectedState(false);
			v.setCopyFromState(false);
		}
	}
	
	private void backToWeeklyOverview() {
		Log.d(TAG, "goFromEditDailyToWeeklyOverView: ");
		mode = Mode.WEEKLY_OVERVIEW;
		// zoomOutOfDay reads editingView synchronously, so editingView may be cleared only after
		// this call. mode is set first so the zoom-end check for WEEKLY_OVERVIEW can refresh the
		// manual state.
		zoomOutOfDay(editingView); // Animate out
		// Clears the copy flags that startCopyMode set on every day.
		for (int i = 0; i < dayGrid.getChildCount(); i ++) {
			EditScheduleView v = (EditScheduleView) dayGrid.getChildAt(i);
			v.setCopyDestUnselectedState(false);
			v.setCopyFromState(false);
		}
		editingView.setCopyFromState(false);
		// Restores the day listeners in case copy mode left toggle listeners on the views.
		setDayClickListeners(dayGrid);
		editingView = null;
		
		copyBar.setVisibility(View.GONE);
		okItem.setVisible(false);
		subtitleView.setText(R.string.schedule_weekly_schedule);
		
		bottomLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Like backToWeeklyOverview but without a zoom, since startCopyMode already zoomed out. It
	 * therefore calls refreshManualState directly instead of waiting for a zoom-end callback.
	 */
	private void finishCopyMode() {
		mode = Mode.WEEKLY_OVERVIEW;
		for (int i = 0; i < dayGrid.getChildCount(); i ++) {
			EditScheduleView v = (EditScheduleView) dayGrid.getChildAt(i);
			v.setCopyDestUnselectedState(false);
			v.setCopyFromState(false);
		}
		editingView.setCopyFromState(false);
		setDayClickListeners(dayGrid);
		editingView = null;

		copyBar.setVisibility(View.GONE);
		okItem.setVisible(false);
		subtitleView.setText(R.string.schedule_weekly_schedule);
		
		bottomLayout.setVisibility(View.VISIBLE);
		
		refreshManualState();
	}
	
	/**
	 * Every day, the source included, starts unselected with a listener that toggles it; the
	 * source is also marked as copy-from and zoomed out.
	 */
	private void startCopyMode() {
		int size = dayGrid.getChildCount();
		for (int i = 0; i < size; i ++) {
			final EditScheduleView v = (EditScheduleView) dayGrid.getChildAt(i);
			v.setCopyDestUnselectedState(true);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					v.toggleCopyDestUnselectedState();
				}
			});
		}
		
		editingView.setCopyFromState(true);
		zoomOutOfDay(editingView);
		
		// Set after zoomOutOfDay returns but before its animation ends, so the zoom-end check sees
		// COPY_DAILY and leaves the manual state alone.
		mode = Mode.COPY_DAILY;
		
		copyBar.setVisibility(View.GONE);
		subtitleView.setText(R.string.schedule_choose_copy);
	}

	/**
	 * Writes the extra that readIntentArguments reads; both must use the same key.
	 */
	public static void putRoomId(Intent intent, int roomId) {
		intent.putExtra("individualroomid", roomId);
	}

	/**
	 * Moves the zoomed day back from its edit position to its grid cell over 500 ms while fading
	 * its week-day label from 0 to 255. The grid then fades in, and the view moves back from
	 * editContainer into dayGrid.
	 */
	private void zoomOutOfDay(final View view) {
		Log.d(TAG, "zoomOutClock: ");
		
		// If there's an animation in progress, cancel it immediately and proceed.
		if (currentAnimator != null) {
			currentAnimator.cancel();
		}
		
		final EditScheduleView clockView = (EditScheduleView)view;

		clockView.setEditState(false);
		
		// Calculate the start bounds.
		final Rect startBounds = new Rect();
		
		// The end bounds are the coordinates in the un-zoomed layout
		final Rect finalBounds = new Rect();
		
		final Point globalOffset = new Point();

		// Extract the start bounds and offset from the view from which we're zooming out
		view.getGlobalVisibleRect(startBounds, globalOffset);
		
		// Extract the end bounds.
		finalBounds.left = (int)(dayGrid.getColumnX(editingView.getWeekDay()));
		finalBounds.top = (int)(dayGrid.getRowY(editingView.getWeekDay()));
		finalBounds.bottom = finalBounds.top + EditScheduleLayout.itemSize;
		finalBounds.right = finalBounds.left + EditScheduleLayout.itemSize;

		// Shifts the start rectangle by the view's own global offset.
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		
		// Animate position, size and week day label alpha in parallel.
		AnimatorSet set = new AnimatorSet();
		// The animated size runs from the view's current visible height to one grid cell.
		int startSize = startBounds.bottom - startBounds.top;
		int finalSize = EditScheduleLayout.itemSize;
		
		ObjectAnimator alphaAnimator = new ObjectAnimator();
		alphaAnimator.setPropertyName("Alpha");
		alphaAnimator.setTarget(clockView.weekDayPaint);
		alphaAnimator.setIntValues(0, 255);
		
		set.play(ObjectAnimator.ofFloat(view, View.X, startBounds.left, finalBounds.left))
			.with(ObjectAnimator.ofFloat(view, View.Y, startBounds.top, finalBounds.top))
			.with(ObjectAnimator.ofInt(view, EditScheduleLayout.VIEW_SIZE, startSize, finalSize))
			.with(alphaAnimator);
		set.setDuration(500);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				currentAnimator = null;

				// Fade the day grid back in
				Animation fadeInAnim = AnimationUtils.loadAnimation(
						view.getContext(), R.anim.fadein_250_delay_0);
				fadeInAnim.setAnimationListener(new AnimationEndAdapter() {
					@Override
					public void onAnimationStart(Animation animation) {
						// middleLayout is enabled only while the fade-in runs and disabled again
						// when it ends.
						middleLayout.setEnabled(true);
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						dayGrid.setVisibility(View.VISIBLE);
						editContainer.removeView(view);
						dayGrid.addView(view);
						
						middleLayout.setEnabled(false);
						if (mode == Mode.WEEKLY_OVERVIEW) {
							refreshManualState();
						}
					}
				});
				dayGrid.startAnimation(fadeInAnim);

				// In copy mode this replaces the source view's toggle listener, so tapping the
				// source starts a new edit rather than selecting it.
				view.setOnClickListener(new DayClickListener(clockView));
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				currentAnimator = null;
			}
		});
		set.start();
		currentAnimator = set;
	}
	
	/**
	 * Fades the grid out, then animates the view from its cell to the top of the grid at 90% of
	 * the grid width while fading its label from 255 to 0. When that ends, onDone runs and the
	 * view enters edit state.
	 */
	private void zoomIntoDay(final View view, final Runnable onDone) {
		// Stops taps on the zoomed day from starting another zoom. zoomOutOfDay attaches a fresh
		// DayClickListener when it returns.
		view.setOnClickListener(null);

		// The view moves into editContainer before it is measured, so the grid's fade-out does not
		// hide it.
		dayGrid.removeView(view);
		editContainer.addView(view);
		
		// If there's an animation in progress, cancel it immediately and proceed.
		if (currentAnimator != null) {
			currentAnimator.cancel();
		}
		
		// Calculate the start bounds.
		final Rect viewBounds = new Rect();
		
		// The end bounds are the bounds of the day grid
		final Rect finalBounds = new Rect();
		
		final Point globalOffset = new Point();

		// Extract the start bounds of the view being zoomed in
		view.getGlobalVisibleRect(viewBounds);
		
		// Extract the end bounds and the offset of the day grid
		dayGrid.getGlobalVisibleRect(finalBounds, globalOffset);
		// Both rectangles are shifted by the grid's global offset, so the animation values are
		// relative to the grid.
		viewBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		float finalWidth = finalBounds.width();
		float finalHeight = finalBounds.height();
		float viewWidth = viewBounds.width();
		float viewHeight = viewBounds.height();
		float finalAspectRatio = finalWidth / finalHeight;
		float viewAspectRatio = viewWidth / viewHeight;
		if (finalAspectRatio > viewAspectRatio) {
			finalHeight = viewHeight;
			finalWidth = finalHeight * viewAspectRatio;
		} else {
			finalWidth = viewWidth;
			finalHeight = finalWidth / viewAspectRatio;
		}
		
		final EditScheduleView clockView = (EditScheduleView) view;

		clockView.setPivotX(0);
		clockView.setPivotY(0);

		// Zoom to 90% of the grid width, centered horizontally
		double paddingMultiplier = 0.9;
		// Example: a grid 1000 px wide gives a size of 900 and a left edge of (1 − 0.9) × 1000 / 2
		// = 50; the top stays at the grid's top.
		final int scaledFinalHeight = (int)(finalBounds.width() * paddingMultiplier);
		finalBounds.left = (int)((1 - paddingMultiplier) * finalBounds.width() / 2.0);
		
		final Animation fadeOutAnim = AnimationUtils.loadAnimation(
				view.getContext(), R.anim.fadeout_250_delay_0);
		dayGrid.startAnimation(fadeOutAnim);
		fadeOutAnim.setAnimationListener(new AnimationEndAdapter() {
			public void onAnimationEnd(Animation ani) {
				dayGrid.setVisibility(View.INVISIBLE);

				// run animations
				AnimatorSet set = new AnimatorSet();
				ObjectAnimator alphaAnimator = new ObjectAnimator();
				alphaAnimator.setPropertyName("Alpha");
				alphaAnimator.setTarget(clockView.weekDayPaint);
				alphaAnimator.setIntValues(255, 0);
				

				set.play(ObjectAnimator.ofFloat(clockView, View.X, viewBounds.left, finalBounds.left))
					.with(ObjectAnimator.ofFloat(clockView, View.Y, viewBounds.top, finalBounds.top))
					.with(ObjectAnimator.ofInt(clockView, EditScheduleLayout.VIEW_SIZE, EditScheduleLayout.itemSize, scaledFinalHeight))
					.with(alphaAnimator);
				set.setDuration(500);
				set.setInterpolator(new DecelerateInterpolator());
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						currentAnimator = null;
						
						// onDone runs before edit state is switched on.
						onDone.run();

						clockView.setEditState(true);
					}
					@Override
					public void onAnimationCancel(Animator animation) {
						currentAnimator = null;
					}
				});
				set.start();
				currentAnimator = set;
			}
		});
	}
	
	/**
	 * Runs once the zoom-in ends: shows the OK item, the day's title and the copy bar.
	 */
	private void showDayEditUi() {
		okItem.setVisible(true);

        subtitleView.setText(getDayTitle());
		
		copyBar.setVisibility(View.VISIBLE);
	}
	
	private String getDayTitle() {
		String dayName = null;
		if (selectedDay == 0) {
			dayName = getResources().getString(R.string.schedule_monday);
		} else if (selectedDay == 1) {
			dayName = getResources().getString(R.string.schedule_tuesday);
		} else if (selectedDay == 2) {
			dayName = getResources().getString(R.string.schedule_wednesday);
		} else if (selectedDay == 3) {
			dayName = getResources().getString(R.string.schedule_thursday);
		} else if (selectedDay == 4) {
			dayName = getResources().getString(R.string.schedule_friday);
		} else if (selectedDay == 5) {
			dayName = getResources().getString(R.string.schedule_saturday);
		} else if (selectedDay == 6) {
			dayName = getResources().getString(R.string.schedule_sunday);
		}
		return dayName + " " + getResources().getString(R.string.schedule_daily_schedule);
	}
	
	/**
	 * Copies the group's children into an array in child-index order.
	 */
	private View[] getChildViews(ViewGroup group) {
		int size = group.getChildCount();
		View[] ret = new View[size];
		for (int i = 0; i < size; i ++) {
			ret[i] = group.getChildAt(i);
		}
		return ret;
	}
}

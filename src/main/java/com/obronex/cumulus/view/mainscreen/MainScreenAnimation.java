/*
 * Drives the main screen's schedule circle and its centre icons from the shared StatusModel. It
 * also runs the modal overlays that start or end at-home, vacation and pause modes, or resolve
 * living-zone differences. Model events enter through onModelUpdated, which either resets to a
 * dimmed default, runs a full launch animation, or animates a transition to the new controller
 * mode; it then pushes quarter-hour and slot data into the CircleStateHolder and refreshes the
 * mode buttons. A grace period in elapsed-realtime milliseconds blocks overlay taps and defers
 * model updates while animations run, and deferred work is posted on a main-looper Handler. Only
 * one overlay is held at a time in overlayHandler, and each dismiss path clears it, restores the
 * circle and navigation, and sets a short grace.
 */
package com.obronex.cumulus.view.mainscreen;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.animation.AnimationEndAdapter;
import com.obronex.cumulus.animation.ViewAnimations;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HeatingMode;
import com.obronex.cumulus.core.DominionHouse;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.LivingZoneSync;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.OverrideWindow;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.mdg.MessageBuilder;
import com.obronex.cumulus.util.CumulusUtils;
import com.obronex.cumulus.util.DominionRequest;
import com.obronex.cumulus.util.ScheduleControllerBase;
import com.obronex.cumulus.view.DrawableTint;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.time.TimeInterval;
import com.obronex.shared.view.BlurImageView;
import com.obronex.shared.view.mainscreencircle.CircleState;
import com.obronex.shared.view.mainscreencircle.CircleStateHolder;
import com.obronex.shared.view.mainscreencircle.ScheduleCircleView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Touches views directly and posts its delayed work to the main looper, so all of its methods
 * belong on the UI thread.
 */
public class MainScreenAnimation {

	private static final String TAG = "MainScreenAnimation";

    /**
     * Reused by currentQuarterHour for each conversion, so it keeps the house time and time zone
     * that were set last.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Main-looper handler, so both posted tasks below run on the UI thread and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted by scheduleDeferredUpdate when an update arrives during the grace period. It replays
     * the update as a SystemSchedule event, which passes every gate in onModelUpdated again and
     * may post itself once more.
     */
    private final Runnable showSystemScheduleTask = new Runnable() {
        public void run() {
            onModelUpdated(StatusModel.StatusListener.UpdateType.SystemSchedule);
        }
    };

    /**
     * Posted by scheduleResetAnimation 250 ms after updateCircleData sees the label change. It
     * redraws the title from the model and clears the pending flag, so a later change can schedule
     * another refresh.
     */
    private final Runnable resetAnimationTask = new Runnable() {
        public void run() {
            refreshModeLabel();
            delayedUpdatePending = false;
        }
    };

	/**
	 * The one open overlay, or null. While it is non-null, onModelUpdated skips animation and the
	 * show*Overlay methods close instead of open. Each dismiss sets it back to null.
	 */
	private OverlayCallback overlayHandler;

	// Set once the LivingOverlay has opened for the current living-zone differences.
	private boolean livingOverlayOffered;

	/**
	 * Controller mode the centre animation currently reflects; onModelUpdated animates only when
	 * the model's mode differs from it. The disconnected branch sets it to null, which
	 * applyControllerMode treats as UNKNOWN.
	 */
	private HeatingMode displayedControllerMode;


	/**
	 * Label last written to the title by refreshModeLabel. It stays null until the first refresh,
	 * so updateCircleData schedules no label reset before any mode is shown.
	 */
	private ModeLabel lastModeLabel;
	/**
	 * True while a resetAnimationTask is posted, so updateCircleData queues at most one label
	 * refresh at a time.
	 */
	private boolean delayedUpdatePending;

	private final RootNavigationView navigationView;
	private MainActivity activity;
	private final ScheduleCircleView scheduleCircle;
	/**
	 * Shared state handed to the circle through setNextState: the active state, quarter hour, slot
	 * intervals and all-rooms-off flag.
	 */
	private CircleStateHolder circleState = new CircleStateHolder();

	
	/**
	 * Elapsed-realtime millisecond until which overlay taps are ignored and model updates are
	 * deferred; 0 means no grace.
	 */
	private long graceUntil = 0;
	/**
	 * Set by onResume and cleared by onPause. While false, connected model updates are dropped
	 * rather than deferred.
	 */
	private boolean resumed;
	/**
	 * Elapsed-realtime millisecond until which the at-home stretch animator runs; until then
	 * updateCircleData leaves the stretch value to the animator.
	 */
	private long atHomeStretchUntil=0;

	

	/**
	 * The circle view is looked up once here; every other view is looked up from navigationView
	 * each time it is needed.
	 */
	MainScreenAnimation(RootNavigationView navigationView, MainActivity activity) {
		this.navigationView = navigationView;
		this.activity = activity;
		scheduleCircle = (ScheduleCircleView)navigationView.findViewById(R.id.schedule_view);
	}

	
	/**
	 * Runs the initial animation for the current controller mode
	 */
	void runInitialLaunchAnimation() {
		Log.d(TAG, "runInitialLaunchAnimation: ");

		// Also records displayedControllerMode as a side effect, so the next onModelUpdated sees
		// no mode change and does not run a second transition on top of this one.
		CircleState nextState = currentCircleState();

		// Holds off overlays and model updates while the launch animation chain plays.
		setGracePeriod(1900);
		
		circleState.setActiveState(nextState);

		// Restores full size and opacity, undoing the shrunk, half-transparent circle left by the
		// disconnected branch of onModelUpdated.
		scheduleCircle.setNextState(circleState);
		scheduleCircle.setScaleX(1);
		scheduleCircle.setScaleY(1);
		scheduleCircle.setAlpha(1);

		// With every room off, the centre icons are cleared and the second centre frame replaces
		// the first; no mode-specific animation runs.
		if (circleState.isAllRoomsOff()) {
			showCentreFrameOne();

			hideViewById(R.id.schedule_centerframe1);
			navigationView.findViewById(R.id.schedule_centerframe2).setVisibility(View.VISIBLE);
		} else {
			hideViewById(R.id.schedule_centerframe2);
			navigationView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);

			// Each start method hides the centre views, sets the mode's images and label, and
			// fades them in once the circle's own entry animation ends.
			switch (nextState) {
				case AT_HOME:
					startAtHome(navigationView, scheduleCircle, circleState);
					break;
				case AWAY:
					startAway(navigationView, scheduleCircle, circleState);
					break;
				case VACATION:
					startVacation(navigationView, scheduleCircle, circleState);
					break;
				case PAUSE:
					startPause(navigationView, scheduleCircle, circleState);
					break;
				case ASLEEP:
					startAsleep(navigationView, scheduleCircle, circleState);
					break;
				case MANUAL:
					startManual(navigationView, scheduleCircle, circleState);
					break;
				case UNKNOWN:
					resetCentreFrame(navigationView, scheduleCircle, circleState);
					break;
			}
		}
			
		// Runs after the active state is set, so the circle receives the current quarter hour,
		// slots and at-home band together with the new state.
		updateCircleData();
	}

	/**
	 * Resets the centre to an empty first frame: frame one shown, the overlay frame removed from
	 * layout, and every centre element hidden.
	 */
	private void showCentreFrameOne() {
		navigationView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
		navigationView.findViewById(R.id.main_overlay_frame).setVisibility(View.GONE);

		hideViewById(R.id.schedule_centerframe2);
		hideViewById(R.id.schedule_centerframe_house);
		hideViewById(R.id.schedule_centerframe_man);
		hideViewById(R.id.schedule_centerframe_tag);
		hideViewById(R.id.schedule_centerframe1_timer);
		hideViewById(R.id.schedule_centerframe_title);
	}

	private void hideViewById(int id) {
		hideView(navigationView.findViewById(id));
	}

	/**
	 * Clears any running view animation before hiding the view. INVISIBLE keeps the view's layout
	 * space, unlike GONE.
	 */
	private void hideView(View v) {
		v.clearAnimation();
		v.setVisibility(View.INVISIBLE);
	}

	private void resetCentreFrame(ViewGroup root, 	ScheduleCircleView circle,
			CircleStateHolder state) {
		showCentreFrameOne();
	}

	/**
	 * Maps the model's controller mode to a circle state and records the mode in
	 * displayedControllerMode. In AUTO the house mode decides: Away gives AWAY, AtHome gives
	 * AT_HOME, and anything else gives UNKNOWN. Unlisted controller modes also give UNKNOWN.
	 */
	private CircleState currentCircleState() {
		StatusModel ctrlStatus = StatusModel.getInstance();

		CircleState nextState;
		displayedControllerMode = ctrlStatus.getMode();

		switch(displayedControllerMode) {
			case AUTO:
				switch (ctrlStatus.getHouseMode()) {
					case Away:
						nextState = CircleState.AWAY;
						break;
					case AtHome:
						nextState = CircleState.AT_HOME;
						break;
					default:
						nextState = CircleState.UNKNOWN;
						break;
				}
				break;
			case AT_HOME_OVERRIDE:
				nextState = CircleState.AT_HOME;
				break;
			case VACATION:
				nextState = CircleState.VACATION;
				break;
			case PAUSE:
				nextState = CircleState.PAUSE;
				break;
			case MANUAL:
				nextState = CircleState.MANUAL;
				break;
			default:
				nextState = CircleState.UNKNOWN;
		}
		return nextState;
	}

	/**
	 * Pushes the current time slot and active intervals into circleState, and sets or clears the
	 * at-home override band. It also catches AUTO's own switches between at-home and away, which
	 * arrive without a controller-mode change.
	 */
	private void updateCircleData() {
		
		StatusModel ctrlStatus=StatusModel.getInstance();
		HeatingMode ctrlMode = ctrlStatus.getMode();

        // Must come first: currentAtHomeMinute below reads the quarter hour back from circleState.
        circleState.setQuarterHour(currentQuarterHour());

        List<TimeInterval> intervals = currentIntervals();
        circleState.setIntervals(intervals);

        // In override mode the band runs from the current quarter hour to the next slot boundary.
        // buildOverrideInterval may return null, and that value is handed to the circle as it is.
        if( ctrlMode==HeatingMode.AT_HOME_OVERRIDE) {
        	int atHomeMinutes=currentAtHomeMinute();
        	TimeInterval overrideInterval = buildOverrideInterval(atHomeMinutes, intervals);

            scheduleCircle.setAtHomeModeInterval(overrideInterval);

            // While the stretch animator from animateAtHomeStretch is still running, forcing 1
            // here would jump it to its end, so the value is left alone.
            if( !isAtHomeStretching() ) {
            	scheduleCircle.setAtHomeModeStretch(1);
            }
            
        } else {
        	// Outside override mode the band is collapsed to zero.
        	scheduleCircle.setAtHomeModeStretch(0);
        }
        
        // AUTO can flip between at-home and away as the schedule moves on. This animates that flip
        // even though the controller mode stayed AUTO, and keeps the shown state in step with it.
        if (ctrlMode == HeatingMode.AUTO) {
			CircleState activeState = circleState.getActiveState();
			ThermostatMode houseMode = ctrlStatus.getHouseMode();
			if ( houseMode == ThermostatMode.AtHome && activeState==CircleState.AWAY) {
                enterAtHomeAuto();
				circleState.setActiveState(CircleState.AT_HOME);
			} else if ( houseMode == ThermostatMode.Away && activeState==CircleState.AT_HOME ) {
			    enterAwayAuto();
				circleState.setActiveState(CircleState.AWAY);
			}
 		}
        
        // Builds a fresh label and, if it differs from the shown one, schedules a redraw in 250
        // ms. The pending flag keeps a burst of updates from stacking refreshes.
        if( lastModeLabel != null && !delayedUpdatePending) {
            ModeLabel modeLabel = buildModeLabel();
            if( modeLabel.text != lastModeLabel.text || modeLabel.textColor != lastModeLabel.textColor ) {
                scheduleResetAnimation(250);
            }
        }

        Log.d(TAG, "updateCircleData: setNextState("+circleState.getActiveState()+")");
        // The holder is handed over again and the view invalidated, so the circle redraws with the
        // updated data.
        scheduleCircle.setNextState(circleState);
	    scheduleCircle.invalidate();
	}



	/**
	 * Converts the selected house's clock, in that house's own time zone, to a quarter-hour index
	 * from 0 to 95. Example: 13:37 gives 37 + 60*13 = 817 minutes, and 817 / 15 = 54, which covers
	 * 13:30 to 13:44.
	 */
	private int currentQuarterHour() {
		House selectedHouse = HouseManager.getInstance().getSelectedHouse();
		calendar.setTimeInMillis(selectedHouse.getTimeMillis());
		calendar.setTimeZone(selectedHouse.getTimeZone());

		int minuteOfDay = (calendar.get(Calendar.MINUTE) + 60 * calendar
					.get(Calendar.HOUR_OF_DAY)) % (24 * 60);
		return minuteOfDay / 15;
	}

	/**
	 * Launch-time entry for manual mode. It hides house, man and title, then sets the manual icon
	 * and the label. After the circle's scale-in it fades in the title and the icon. The man view
	 * stays hidden.
	 */
	private void startManual(View rootView,
			ScheduleCircleView scheduleView, CircleStateHolder animationState) {
		final Context context = rootView.getContext();
		Log.d(TAG, "startManual");
		final ImageView house = (ImageView)rootView.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView)rootView.findViewById(R.id.schedule_centerframe_man);
		final TextView title = (TextView)rootView.findViewById(R.id.schedule_centerframe_title);

        house.setImageResource(R.drawable.ic_mode_manual);

		hideView(house);
		hideView(man);
		hideView(title);

		refreshModeLabel();

		Animation botAnim = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
		botAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				ViewAnimations.fadeInWith(title, R.anim.fadein_1000_delay_0);
				ViewAnimations.fadeInWith(house, R.anim.fadein_scaling_x85_400_manualmode);
			}
		});

		scheduleView.startAnimation( botAnim );
	}

	/**
	 * Transition into manual from another mode. It fades out whatever is shown and swaps the house
	 * icon once its fade-out ends. The title text is refreshed only after the old title has faded,
	 * so the text change is never seen.
	 */
	private void enterManual() {
		setGracePeriod(1900);
		Log.d(TAG, "enterManual");
		final ImageView house = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_man);
		final TextView title = (TextView)navigationView.findViewById(R.id.schedule_centerframe_title);
		final ImageView tag = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_tag);

		// Man and tag fade only if visible. Title and house always fade, and their returned
		// Animation objects carry the listeners that continue the chain.
		ViewAnimations.fadeOutIfVisible(man);
		ViewAnimations.fadeOutIfVisible(tag);
		Animation fadeOutAnim = ViewAnimations.fadeOut(title);
		Animation fadeHouseAnim = ViewAnimations.fadeOut(house);

		fadeHouseAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation anim) {
				house.setImageResource(R.drawable.ic_mode_manual);
				ViewAnimations.fadeInWith(house, R.anim.fadein_scaling_x85_400_manualmode);
			}
		});

		fadeOutAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				refreshModeLabel();
				ViewAnimations.fadeInWith(title, R.anim.fadein_250_delay_500);
			}
		});

	}


	/**
	 * Transition into pause. Besides the icon and title swap, it fades the circle's active periods
	 * out; enterAtHomeAuto and enterAwayAuto restore them later.
	 */
	private void enterPause() {
		setGracePeriod(1900);
		Log.d(TAG, "enterPause");

		final ImageView house = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_man);
		final TextView title = (TextView)navigationView.findViewById(R.id.schedule_centerframe_title);
		final ImageView tag = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_tag);

		final int animDuration = 250;
		int animStartDelay = 0;

		ViewAnimations.fadeOutIfVisible(man);
		ViewAnimations.fadeOutIfVisible(tag);
		Animation fadeOutAnim = ViewAnimations.fadeOut(title);
		final Animation fadeHouseAnim = ViewAnimations.fadeOut(house);

		// ObjectAnimator drives the circle's activePeriodsAlpha property through its setter, from
		// 1 to 0 over 250 ms, starting at once.
		ObjectAnimator dimmer = ObjectAnimator.ofFloat(scheduleCircle, "activePeriodsAlpha", 1f, 0.0f);
		dimmer.setDuration(animDuration);
		dimmer.setStartDelay(animStartDelay);
		dimmer.start();

		fadeHouseAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				house.setImageResource(R.drawable.ic_mode_pause);
				ViewAnimations.fadeInWith(house, R.anim.fadein_scaling_height_1000_delay_0);
			}
		});

		fadeOutAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				refreshModeLabel();
				ViewAnimations.fadeInWith(title, R.anim.fadein_1000_delay_0);
			}
		});
	}


	/**
	 * Transition into vacation. It fades out the current icons, shows the case icon, and animates
	 * the tag into place next to it.
	 */
	private void enterVacation() {
		setGracePeriod(1900);
		Log.d(TAG, "enterVacation");
		final Context context = navigationView.getContext();
		final ImageView house = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_man);
		final TextView title = (TextView)navigationView.findViewById(R.id.schedule_centerframe_title);

		final ImageView tag = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_tag);

		ViewAnimations.fadeOutIfVisible(man);
		ViewAnimations.fadeOutIfVisible(tag);
		Animation fadeOutAnim = ViewAnimations.fadeOut(title);
		Animation fadeHouseAnim = ViewAnimations.fadeOut(house);
		
		fadeHouseAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				house.setImageResource(R.drawable.ic_mode_vacation_case);
                ViewAnimations.fadeInWith(house, R.anim.fadein_250_delay_500);
				// The tag starts tilted by -55 degrees while it fades in. At the end the rotation
				// is reset to 0 and the rotate animation takes over from there.
				ViewAnimations.fadeInWith(tag , R.anim.fadein_250_delay_500)
                              .setAnimationListener(new AnimationEndAdapter() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        tag.setRotation(-55);
                                    }
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                          tag.setRotation(0);
                                          Animation anim = AnimationUtils.loadAnimation(context, R.anim.rotate_55_for_1000_delay_250);
                                          tag.startAnimation(anim);
                                    }
                              });
			}
		});

		fadeOutAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				refreshModeLabel();
				ViewAnimations.fadeInWith(title, R.anim.fadein_250_delay_500);
			}
		});
	}

	/**
	 * Transition into AUTO while at home. Tinted house and man icons replace the current ones, and
	 * the title follows after its own fade-out.
	 */
	private void enterAtHomeAuto() {
		setGracePeriod(1900);
        Log.d(TAG, "enterAtHomeAuto");
		final ImageView house = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_man);
		final TextView title = (TextView)navigationView.findViewById(R.id.schedule_centerframe_title);

		final ImageView tag = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_tag);

		ViewAnimations.fadeOutIfVisible(man);
		ViewAnimations.fadeOutIfVisible(tag);
		Animation fadeOutAnim = ViewAnimations.fadeOut(title);
		Animation fadeHouseAnim = ViewAnimations.fadeOut(house);

        // Coming from a state other than AT_HOME or AWAY, such as PAUSE where enterPause faded the
        // active periods to 0, the periods are held at 0 and faded back to 1 once the house icon
        // has faded out. Between AT_HOME and AWAY the periods are left as they are.
        CircleState active = circleState.getActiveState();
        final boolean animateAlpha = active != CircleState.AT_HOME && active != CircleState.AWAY;

        if( animateAlpha ) {
            scheduleCircle.setActivePeriodsAlpha(0.0f);
        }

		fadeHouseAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The drawables are fetched and tinted with the active red on each transition;
				// DrawableTint is given the colour resource id.
				Drawable houseDrawable = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_house);
				DrawableTint.applyTint(houseDrawable, R.color.active_red);
				house.setImageDrawable(houseDrawable);

				Drawable manDrawable = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_man);
				DrawableTint.applyTint(manDrawable, R.color.active_red);
				man.setImageDrawable(manDrawable);
			
				ViewAnimations.fadeInWith(house, R.anim.fadein_250_delay_500);
				ViewAnimations.fadeInWith(man, R.anim.fadein_250_delay_500);

                if( animateAlpha ) {
                    ObjectAnimator dimmer = ObjectAnimator.ofFloat(scheduleCircle, "activePeriodsAlpha", 0f, 1.0f);
                    dimmer.setDuration(250);
                    dimmer.setStartDelay(0);
                    dimmer.start();
                }
			}
		});

		fadeOutAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				refreshModeLabel();
				ViewAnimations.fadeInWith(title, R.anim.fadein_250_delay_500);
			}
		});
	}

    /**
     * Same sequence as enterAtHomeAuto, but with the untinted away icons.
     */
    private void enterAwayAuto() {
        setGracePeriod(1900);
        Log.d(TAG, "enterAwayAuto");
        final ImageView house = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_house);
        final ImageView man = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_man);
        final TextView title = (TextView)navigationView.findViewById(R.id.schedule_centerframe_title);

        final ImageView tag = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_tag);

        ViewAnimations.fadeOutIfVisible(man);
        ViewAnimations.fadeOutIfVisible(tag);
        Animation fadeOutAnim = ViewAnimations.fadeOut(title);
        Animation fadeHouseAnim = ViewAnimations.fadeOut(house);


        CircleState active = circleState.getActiveState();
        final boolean animateAlpha = active != CircleState.AT_HOME && active != CircleState.AWAY;

        if( animateAlpha ) {
            scheduleCircle.setActivePeriodsAlpha(0.0f);
        }

        fadeHouseAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                house.setImageResource(R.drawable.ic_mode_away_house);
                man.setImageResource(R.drawable.ic_mode_away_man);

                ViewAnimations.fadeInWith(house, R.anim.fadein_250_delay_500);
                ViewAnimations.fadeInWith(man, R.anim.fadein_250_delay_500);

                if( animateAlpha ) {
                    ObjectAnimator dimmer = ObjectAnimator.ofFloat(scheduleCircle, "activePeriodsAlpha", 0f, 1.0f);
                    dimmer.setDuration(250);
                    dimmer.setStartDelay(0);
                    dimmer.start();
                }
            }
        });

        fadeOutAnim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                refreshModeLabel();
                ViewAnimations.fadeInWith(title, R.anim.fadein_250_delay_500);
            }
        });
    }

	/**
	 * Walks the list in order and returns the first interval that either starts at or after
	 * atMinute or still contains it; returns null if none does. Example with slots (360,120) for
	 * 06:00-08:00 and (1020,240) for 17:00-21:00: minute 420 returns the first slot, minute 600
	 * the second, and minute 1320 returns null.
	 */
	private TimeInterval findIntervalAt(int atMinute, List<TimeInterval> intervals) {
		for( TimeInterval interval : intervals) {
			if( interval.start >= atMinute ) {
				return interval;
			}
			// Reached only when the interval starts before atMinute. It matches if its end lies
			// past atMinute, so an interval ending exactly at atMinute is skipped.
			if( interval.start + interval.length > atMinute ) {
				return interval;
			}
		}
		return null;
	}

	/**
	 * This returns the start minute of the interval found by findIntervalAt. If no interval is
	 * found, it returns 1440, the end of the day.
	 */
	private int nextIntervalStart( int atMinute, List<TimeInterval> intervals ) {
		TimeInterval interval = findIntervalAt(atMinute, intervals);
		return interval != null ? interval.start : 1440;
	}

	/**
	 * The active slots of the selected house, as minute-of-day intervals.
	 */
	private List<TimeInterval> currentIntervals() {
        HouseManager houseManager = HouseManager.getInstance();
        House selectedHouse = houseManager.getSelectedHouse();
        return selectedHouse.getActiveSlots();
	}

	/**
	 * Start of the current quarter hour in minutes of the day. It reads circleState, so
	 * setQuarterHour must have run first.
	 */
	private int currentAtHomeMinute() {
		return circleState.getQuarterHour()*15;
	}

	/**
	 * Returns the off-time span the override should fill. If atHomeMinute comes before the slot
	 * found, the span runs up to that slot. If atHomeMinute lies inside a slot, the span runs from
	 * that slot's end to the next slot's start. With slots (360,120) and (1020,240): minute 600
	 * gives (600,420), minute 420 gives (480,540), and minute 1320 takes the no-slot branch and
	 * gives (1320,120).
	 */
	private TimeInterval buildOverrideInterval(int atHomeMinute, List<TimeInterval> intervals ) {
		TimeInterval currentInterval = findIntervalAt(atHomeMinute, intervals);
		if( currentInterval != null ) {
			if (currentInterval.start > atHomeMinute) {
				return new TimeInterval(atHomeMinute, currentInterval.start - atHomeMinute);
			} else {
				int endOfCurrentInterval = currentInterval.start + currentInterval.length;
                int minuteAfterCurrentInterval = nextIntervalStart(endOfCurrentInterval, intervals);
				// There is no gap, and null is returned, if the next slot starts exactly at this
				// slot's end. The same happens if the slot runs to 1440, because nextIntervalStart
				// then returns 1440.
				if( minuteAfterCurrentInterval > endOfCurrentInterval ) {
					return new TimeInterval(endOfCurrentInterval, minuteAfterCurrentInterval - endOfCurrentInterval);
				}
			}
		} else if (atHomeMinute < 1440) {
			// we have push an override into a off-slot from e.g. 23:45 until 23:59.
			return new TimeInterval(atHomeMinute, 1440 - atHomeMinute);
		}
		return null;
	}

	/**
	 * Caps the stretch window at 2 s from now; isAtHomeStretching compares against this value.
	 */
	private void setAtHomeStretchUntil(int remainingMillis) {
        if( remainingMillis > 2000) {
            remainingMillis = 2000;
        }
		atHomeStretchUntil = SystemClock.elapsedRealtime() + remainingMillis;
	}

	/**
	 * Animates the at-home stretch over the given interval
	 *
	 * @param durationMillis requested duration in ms, clamped to 100..1500ms
	 */
	private void animateAtHomeStretch( int durationMillis, TimeInterval stretchInterval) {
		if (durationMillis < 100) {
			durationMillis = 100;
		} else if( durationMillis > 1500) {
			durationMillis = 1500;
		}
        // The band is reset to zero width and given its interval before the animator starts, so it
        // grows from nothing.
        scheduleCircle.setAtHomeModeStretch(0);
        scheduleCircle.setAtHomeModeInterval(stretchInterval);

        // ObjectAnimator drives atHomeModeStretch from 0 to 1 through the view's setter, starting
        // 200 ms later.
        ObjectAnimator stretchAnimator = ObjectAnimator.ofFloat(scheduleCircle, "atHomeModeStretch", 0f, 1.0f);
        // The clamped value is tripled and then capped at 500 ms. enterAtHomeOverride passes the
        // interval length in minutes. For 420: it stays 420, becomes 1260, and is capped to 500.
        // For 45: it is raised to 100 and gives 300. Any value of 167 or more ends at 500.
        final int oneshotDuration = durationMillis * 3;
        int animationDuration = oneshotDuration <= 500 ? oneshotDuration : 500;
        stretchAnimator.setDuration(animationDuration);
        stretchAnimator.setStartDelay(200);
        stretchAnimator.start();

        // The grace and the stretch window both cover the animation length; the 200 ms start delay
        // is not added to either.
        setGracePeriod(animationDuration);
        setAtHomeStretchUntil(animationDuration);
	}


	/**
	 * Launch entry for asleep: sets the moon icon and label. The title fades in first, and the
	 * icon's own animation starts only after the title fade ends.
	 */
	private void startAsleep(View rootView,
			ScheduleCircleView scheduleView, CircleStateHolder animationState) {
		final Context context = rootView.getContext();
		Log.d(TAG, "startAsleep");

		final ImageView house = (ImageView)rootView.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView)rootView.findViewById(R.id.schedule_centerframe_man);
		final TextView title = (TextView)rootView.findViewById(R.id.schedule_centerframe_title);

		hideView(house);
		hideView(man);
		hideView(title);

		house.setImageResource(R.drawable.ic_mode_sleep);
		refreshModeLabel();

		Animation botAnim = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
		botAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
                ViewAnimations.fadeInWith(title, R.anim.fadein_1000_delay_0).setAnimationListener( new AnimationEndAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						ViewAnimations.fadeInWith(house, R.anim.fadein_asleep_moon);
					}
				});
			}
		});

		scheduleView.startAnimation( botAnim );

	}

	/**
	 * Launch entry for pause. The dimmed timer is hidden along with the other centre views, and
	 * finishPauseStart fills in the rest after the circle's scale-in.
	 */
	private void startPause(View rootView,
			ScheduleCircleView scheduleView, CircleStateHolder animationState) {
		final Context context = rootView.getContext();
		Log.d(TAG, "startPause");

		final ImageView man = (ImageView)rootView.findViewById(R.id.schedule_centerframe_man);
		final ImageView house = (ImageView)rootView.findViewById(R.id.schedule_centerframe_house);
		final TextView title = (TextView)rootView.findViewById(R.id.schedule_centerframe_title);
		final TextView dimmedTimer = (TextView) rootView.findViewById(R.id.schedule_centerframe1_timer);

		hideView(dimmedTimer);
		hideView(man);
		hideView(house);
		hideView(title);

		Animation botAnim = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
		botAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				finishPauseStart(title, house, dimmedTimer);
			}
		});

		scheduleView.startAnimation( botAnim );

	}
	/**
	 * Sets the pause icon and the label, then fades the title and the icon in together.
	 */
	private void finishPauseStart(TextView title, ImageView house, TextView dimmedTimer) {
		Context context = house.getContext();

		house.setImageResource(R.drawable.ic_mode_pause);
		refreshModeLabel();
		ViewAnimations.fadeInWith(title, R.anim.fadein_1000_delay_0);
		ViewAnimations.fadeInWith(house, R.anim.fadein_scaling_height_1000_delay_0);
	}

	/**
	 * Launch entry for away; the image swap and fades happen in finishAwayStart after the circle's
	 * scale-in.
	 */
	private void startAway(View rootView, ScheduleCircleView scheduleView,
			CircleStateHolder circleState) {
		final Context context = rootView.getContext();
		Log.d(TAG, "startAway");

		final ImageView house = (ImageView)rootView.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView)rootView.findViewById(R.id.schedule_centerframe_man);
		final TextView title = (TextView)rootView.findViewById(R.id.schedule_centerframe_title);

		hideView(house);
		hideView(man);
		hideView(title);

		Animation botAnim = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
		botAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				finishAwayStart(house, man, title);
			}
		});

		scheduleView.startAnimation( botAnim );
	}

	/**
	 * Title and house fade in together; the man follows once the house fade ends.
	 */
	private void finishAwayStart(ImageView house, final ImageView man,
			TextView title) {
		Context context = house.getContext();
		house.setImageResource(R.drawable.ic_mode_away_house);
		man.setImageResource(R.drawable.ic_mode_away_man);
		refreshModeLabel();
		ViewAnimations.fadeInWith(title, R.anim.fadein_1000_delay_0);
		ViewAnimations.fadeInWith(house, R.anim.fadein_1000_delay_0).setAnimationListener( new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				ViewAnimations.fadeInWith(man, R.anim.fadein_1000_delay_250);
			}
		});
	}

	
	/**
	 * Launch entry for vacation. It sets the case and tag images and writes the label and the
	 * vacation dates into the title. The tag is animated from -55 degrees back through the rotate
	 * animation.
	 */
	private void startVacation(View rootView,
			final ScheduleCircleView scheduleCircleView, CircleStateHolder circleState) {
		final Context context = rootView.getContext();
		Log.d(TAG, "startVacation");

		final ImageView house = (ImageView)rootView.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView)rootView.findViewById(R.id.schedule_centerframe_man);
		final ImageView tag = (ImageView)rootView.findViewById(R.id.schedule_centerframe_tag);
		final TextView title = (TextView)rootView.findViewById(R.id.schedule_centerframe_title);

		hideView(man);
		hideView(house);
		hideView(tag);
		hideView(title);

		house.setImageResource(R.drawable.ic_mode_vacation_case);
		tag.setImageResource(R.drawable.ic_mode_vacation_tag);

		refreshModeLabel();
		showVacationDates();
		Animation botAnim = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
		botAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				tag.setRotation(-55);
				ViewAnimations.fadeInWith(title, R.anim.fadein_1000_delay_0);
				ViewAnimations.fadeInWith(house, R.anim.fadein_1000_delay_0);
				ViewAnimations.fadeInWith(tag , R.anim.fadein_1000_delay_0)
				.setAnimationListener(new AnimationEndAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						tag.setRotation(0);
						Animation anim = AnimationUtils.loadAnimation(context, R.anim.rotate_55_for_1000_delay_250);
						tag.startAnimation(anim);
					}
				});
			}
		});

		scheduleCircleView.startAnimation( botAnim );
	}

	
	/**
	 * Writes the vacation window's start and end dates, one per line, into the title. Without a
	 * vacation window the title is left unchanged.
	 */
	private void showVacationDates() {
		StatusModel ctrlState = StatusModel.getInstance();

		OverrideWindow vacationWindow = ctrlState.findVacationWindow();
		if (vacationWindow != null) {
			DateFormat dateFormat = CumulusUtils.getDateFormat(navigationView
					.getContext());
			String vacationDates = dateFormat.format(vacationWindow
					.getStartTime())
					+ "\n" + dateFormat.format(vacationWindow.getEndTime());
			TextView title = (TextView) navigationView
					.findViewById(R.id.schedule_centerframe_title);
			title.setText(vacationDates);
		}
	}

	/**
	 * Launch entry for AT_HOME, reached for AUTO at home and for an at-home override. It shows the
	 * tinted house and man: title and house fade in together, and the man follows.
	 */
	private void startAtHome(View view, ScheduleCircleView scheduleCircleView,
			CircleStateHolder state) {
		final Context context = view.getContext();
		Log.d(TAG, "startAtHome");

		final ImageView house = (ImageView) view.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView) view.findViewById(R.id.schedule_centerframe_man);
		final TextView title = (TextView) view.findViewById(R.id.schedule_centerframe_title);

		hideView(house);
		hideView(man);
		hideView(title);

		Drawable houseDrawable = view.getResources().getDrawable(R.drawable.ic_mode_home_house);
		DrawableTint.applyTint(houseDrawable, R.color.active_red);
		house.setImageDrawable(houseDrawable);

		Drawable manDrawable = view.getResources().getDrawable(R.drawable.ic_mode_home_man);
		DrawableTint.applyTint(manDrawable, R.color.active_red);
		man.setImageDrawable(manDrawable);
		
		refreshModeLabel();

		Animation botAnim = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
		botAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				ViewAnimations
						.fadeInWith(title, R.anim.fadein_1000_delay_0);
				
				ViewAnimations
						.fadeInWith(house, R.anim.fadein_1000_delay_0)
						.setAnimationListener(new AnimationEndAdapter() {
							@Override
							public void onAnimationEnd(Animation animation) {
								ViewAnimations.fadeInWith(man,
										R.anim.fadein_1000_delay_250);
							}
						});
			}
		});

		scheduleCircleView.startAnimation(botAnim);
	}

	/**
	 * Builds the title's text and colour from the model. It starts as black "Unknown", which stays
	 * for unlisted controller modes and for AUTO with any house mode other than Away or AtHome.
	 * At-home labels are red and all others black.
	 */
	private ModeLabel buildModeLabel() {
		final StatusModel ctrlState = StatusModel.getInstance();

		HeatingMode ctrlMode = ctrlState.getMode();
		ThermostatMode houseMode = ctrlState.getHouseMode();
		ModeLabel label;
		Context context = navigationView.getContext();
        label = new ModeLabel(context.getResources().getColor(R.color.text_black), "Unknown");

		switch(ctrlMode) {
			case AUTO:
				switch (houseMode) {
				case Away:
                    label.textColor = context.getResources().getColor(R.color.text_black);
                    label.text = context.getResources().getString(R.string.mode_away);
					break;
				case AtHome:
                    label.textColor = context.getResources().getColor(R.color.text_red);
                    label.text = context.getResources().getString(R.string.mode_at_home);
					break;
				}
				break;
			case AT_HOME_OVERRIDE:
                label.textColor = context.getResources().getColor(R.color.text_red);
                label.text = context.getResources().getString(R.string.mode_at_home);
				break;
			case VACATION:
                label.textColor = context.getResources().getColor(R.color.text_black);
                label.text = context.getResources().getString(R.string.mode_vacation);
				break;
			case PAUSE:
                label.textColor = context.getResources().getColor(R.color.text_black);
                label.text = context.getResources().getString(R.string.mode_pause);
				break;
			case MANUAL:
                label.textColor = context.getResources().getColor(R.color.text_black);
                label.text = context.getResources().getString(R.string.mode_manual);
				break;
		}

		// A vacation window replaces the text in every mode but keeps the chosen colour. For
		// example, an at-home override with a vacation window shows the two dates in red.
		OverrideWindow vacationWindow = ctrlState.findVacationWindow();
		if (vacationWindow != null) {
			DateFormat dateFormat = CumulusUtils.getDateFormat(navigationView.getContext());
            label.text = dateFormat.format(vacationWindow.getStartTime())
					+ "\n" + dateFormat.format(vacationWindow.getEndTime());
		}

		return label;
	}

	/**
	 * Stores the label so updateCircleData can later tell whether the model's label has moved on
	 * from what is shown.
	 */
	private void refreshModeLabel() {
        lastModeLabel = buildModeLabel();
		TextView title = (TextView) navigationView.findViewById(R.id.schedule_centerframe_title);
        title.setTextColor(lastModeLabel.textColor);
        title.setText(lastModeLabel.text);
	}

	/**
	 * Closes the open overlay, if any. Modes other than AUTO and MANUAL get their selected button
	 * through applyControllerMode, while AUTO and MANUAL get the plain button set from
	 * applyModeButtonState. The mode is read from the model, not from displayedControllerMode.
	 * dismiss then clears overlayHandler.
	 */
	public void closeOverlay() {
		if (overlayHandler != null) {
			if (StatusModel.getInstance().getMode() != HeatingMode.AUTO
					&& StatusModel.getInstance().getMode() != HeatingMode.MANUAL) {
				applyControllerMode();
			} else {
				applyModeButtonState();
			}
			overlayHandler.dismiss();
		}
	}

	/**
	 * All three buttons inactive and disabled, but still shown; fadeInIfHidden brings back any
	 * button an overlay faded out.
	 */
	protected void disableModeButtons() {
		final View homeButtonView = navigationView.findViewById(R.id.btn_mode_home);
		final View vacationButtonView = navigationView.findViewById(R.id.btn_mode_vacation);
		final View pauseButtonView = navigationView.findViewById(R.id.btn_mode_pause);

		homeButtonView.setActivated(false);
		vacationButtonView.setActivated(false);
		pauseButtonView.setActivated(false);

		homeButtonView.setEnabled(false);
		vacationButtonView.setEnabled(false);
		pauseButtonView.setEnabled(false);
		showModeButtons(homeButtonView, vacationButtonView, pauseButtonView);
	}

	private void showModeButtons(View homeButtonView, View vacationButtonView, View pauseButtonView) {
		ViewAnimations.fadeInIfHidden(homeButtonView);
		ViewAnimations.fadeInIfHidden(vacationButtonView);
		ViewAnimations.fadeInIfHidden(pauseButtonView);
	}

	/**
	 * With a vacation window, only the vacation button is usable; otherwise all three are.
	 */
	protected void applyModeButtonState() {
		StatusModel ctrlState = StatusModel.getInstance();
		if (ctrlState.hasVacationWindow()) {
			enableVacationOnly();
		} else {
			enableAllModeButtons();
		}
	}

	protected void enableAllModeButtons() {
		final View homeButtonView = navigationView.findViewById(R.id.btn_mode_home);
		final View vacationButtonView = navigationView.findViewById(R.id.btn_mode_vacation);
		final View pauseButtonView = navigationView.findViewById(R.id.btn_mode_pause);

		homeButtonView.setActivated(false);
		vacationButtonView.setActivated(false);
		pauseButtonView.setActivated(false);

		homeButtonView.setEnabled(true);
		vacationButtonView.setEnabled(true);
		pauseButtonView.setEnabled(true);
		showModeButtons(homeButtonView, vacationButtonView, pauseButtonView);
	}

	/**
	 * Only vacation enabled, none shown as selected.
	 */
	protected void enableVacationOnly() {
		final View homeButtonView = navigationView.findViewById(R.id.btn_mode_home);
		final View vacationButtonView = navigationView.findViewById(R.id.btn_mode_vacation);
		final View pauseButtonView = navigationView.findViewById(R.id.btn_mode_pause);

		homeButtonView.setActivated(false);
		vacationButtonView.setActivated(false);
		pauseButtonView.setActivated(false);

		homeButtonView.setEnabled(false);
		vacationButtonView.setEnabled(true);
		pauseButtonView.setEnabled(false);
		showModeButtons(homeButtonView, vacationButtonView, pauseButtonView);
	}

	/**
	 * Vacation shown as selected and the only enabled button, so a tap opens the vacation overlay
	 * in its deactivate form.
	 */
	protected void enableVacationSelected() {
		final View homeButtonView = navigationView.findViewById(R.id.btn_mode_home);
		final View vacationButtonView = navigationView.findViewById(R.id.btn_mode_vacation);
		final View pauseButtonView = navigationView.findViewById(R.id.btn_mode_pause);

		homeButtonView.setActivated(false);
		vacationButtonView.setActivated(true);
		pauseButtonView.setActivated(false);

		homeButtonView.setEnabled(false);
		vacationButtonView.setEnabled(true);
		pauseButtonView.setEnabled(false);
		showModeButtons(homeButtonView, vacationButtonView, pauseButtonView);
	}

	/**
	 * Home shown as selected and the only enabled button.
	 */
	protected void enableHomeSelected() {
		final View homeButtonView = navigationView.findViewById(R.id.btn_mode_home);
		final View vacationButtonView = navigationView.findViewById(R.id.btn_mode_vacation);
		final View pauseButtonView = navigationView.findViewById(R.id.btn_mode_pause);

		homeButtonView.setActivated(true);
		vacationButtonView.setActivated(false);
		pauseButtonView.setActivated(false);

		homeButtonView.setEnabled(true);
		vacationButtonView.setEnabled(false);
		pauseButtonView.setEnabled(false);
		showModeButtons(homeButtonView, vacationButtonView, pauseButtonView);

	}

	/**
	 * Pause shown as selected and the only enabled button.
	 */
	protected void enablePauseSelected() {
		final View homeButtonView = navigationView.findViewById(R.id.btn_mode_home);
        final View vacationButtonView = navigationView.findViewById(R.id.btn_mode_vacation);
		final View pauseButtonView = navigationView.findViewById(R.id.btn_mode_pause);

		homeButtonView.setActivated(false);
		vacationButtonView.setActivated(false);
		pauseButtonView.setActivated(true);

		homeButtonView.setEnabled(false);
		vacationButtonView.setEnabled(false);
		pauseButtonView.setEnabled(true);
		showModeButtons(homeButtonView, vacationButtonView, pauseButtonView);
	}

	public boolean hasOverlay() {
		return this.overlayHandler != null;
	}

	/**
	 * Marks the screen resumed before replaying a SystemSchedule update, because onModelUpdated
	 * drops connected updates while not resumed. An overlay left open is closed first, so the
	 * update is not skipped because of it.
	 */
	public void onResume() {
		resumed=true;

		if( hasOverlay() ) {
			closeOverlay();
		}
		onModelUpdated(StatusModel.StatusListener.UpdateType.SystemSchedule);
	}

    /**
     * Closes any overlay, then clears the grace. Clearing it last also drops the 600 ms grace that
     * dismiss has just set, so the next resume is not held back.
     */
    public void onPause() {
    	resumed=false;

		if( hasOverlay() ) {
			closeOverlay();
		}

        clearGracePeriod();
    }

	/**
	 * Disables the root navigation view while an overlay is shown; enableNavigation undoes this on
	 * dismiss.
	 */
	private void disableNavigation() {
		View v = navigationView.findViewById(R.id.main_root_navigation_view);
		v.setEnabled(false);
	}

	private void enableNavigation() {
		View v = navigationView.findViewById(R.id.main_root_navigation_view);
		v.setEnabled(true);
	}

	/**
	 * A tap toggles: it closes an open overlay of any kind, or opens the at-home one. Taps inside
	 * the grace period are ignored, and opening sets a 700 ms grace, so a quick second tap cannot
	 * close the overlay it has just opened.
	 */
	public void showAtHomeOverlay(MainActivity mainActivity) {
		if( isGraceOver() ) {
			if (overlayHandler != null) {
				closeOverlay();
			} else {
				overlayHandler = new AtHomeOverlay(mainActivity, scheduleCircle, navigationView);
			}
		}
	}

	/**
	 * Same toggle as showAtHomeOverlay, for the vacation overlay.
	 */
	public void showVacationOverlay(MainActivity mainActivity) {
		if( isGraceOver() ) {
			if (overlayHandler != null) {
				closeOverlay();
			} else {
				overlayHandler = new VacationOverlay(mainActivity, scheduleCircle, navigationView);
			}
		}
	}

	/**
	 * Same toggle as showAtHomeOverlay, for the pause overlay.
	 */
	public void showPauseOverlay(MainActivity mainActivity) {
		if( isGraceOver() ) {
			if (overlayHandler != null) {
				closeOverlay();
			} else {
				overlayHandler = new PauseOverlay(mainActivity, scheduleCircle, navigationView);
			}
		}
	}

	/**
	 * The grace runs from now and is capped at 2000 ms. A later call replaces the earlier end
	 * rather than extending it, so a shorter call can shorten a running grace.
	 */
	public void setGracePeriod(long delayMillis) {
		if( delayMillis>2000L ) {
			delayMillis=2000L;
		}
		graceUntil = SystemClock.elapsedRealtime() + delayMillis;
	}

	/**
	 * True only strictly after graceUntil; after clearGracePeriod it is over at once.
	 */
	public boolean isGraceOver() {
		return SystemClock.elapsedRealtime() > graceUntil;
	}
	
	/**
	 * Includes the end instant itself, unlike isGraceOver.
	 */
	private boolean isAtHomeStretching() {
		return SystemClock.elapsedRealtime() <= atHomeStretchUntil;
	}

	public void clearGracePeriod() {
		graceUntil = 0;
	}

    /**
     * Central entry for model events. Without a connection, or with auto inactive, it shows the
     * dimmed default. Otherwise the event must pass several gates; it then runs either a full
     * launch animation or a mode transition, updates the circle and buttons, and may open the
     * living-zone overlay.
     */
    public void onModelUpdated(StatusModel.StatusListener.UpdateType eventType) {
		Log.d(TAG, "modelUpdated, eventType=" + eventType);

		// Clearing the flag once the differences are gone lets a later set of differences open the
		// overlay again.
		if( !StatusModel.getInstance().hasLivingZoneDifference() ) {
			livingOverlayOffered = false;
		}

        // This branch runs even while paused or with an overlay open. It clears the centre,
        // forgets the displayed mode, disables the buttons, and shrinks and half-fades the circle.
        // Setting UNKNOWN makes the next accepted update run the full launch animation.
        if (eventType == StatusModel.StatusListener.UpdateType.NO_CONNECTION || !StatusModel.getInstance().isAutoActive()) {
			setGracePeriod(1000);

            showCentreFrameOne();

            /* restore to default state */
			displayedControllerMode = null;
			disableModeButtons();
			circleState.setActiveState(CircleState.UNKNOWN);
            scheduleCircle.setScaleX(0.75f);
            scheduleCircle.setScaleY(0.75f);
            scheduleCircle.setAlpha(0.5f);
            scheduleCircle.setNextState(circleState);
            scheduleCircle.invalidate();
        } else {
			// Gates, in order: not resumed, or model unavailable, drops the event. An open overlay
			// drops it too. An active grace defers it until the grace ends.
			if( !resumed) {
				Log.d(TAG, "modelUpdated ignored due to backgrounded, eventType=" + eventType);
				return;
			}

			if( !StatusModel.getInstance().isAvailable() ) {
				Log.d(TAG, "modelUpdated ignored due to startup state being invalid, eventType=" + eventType);
				return;
			}

			if( overlayHandler != null) {
				// no animation due to modal dialog
				Log.d(TAG, "modelUpdated ignored due to non-null overlayHandler, eventType=" + eventType);
				return;
			}
			if( !isGraceOver() ) {
				// Only logged. The deferred task replays a SystemSchedule update, so the event's
				// own type is not kept.
				long remainingGrace = graceUntil - SystemClock.elapsedRealtime();
				Log.d(TAG, "Ignoring due to grace period update of type "+eventType + "grace remaining: " + remainingGrace);
				scheduleDeferredUpdate();
				return;
			}

			// A first accepted update (state UNKNOWN), or a change in all-rooms-off, runs the
			// launch animation instead of a transition. The buttons are then set from the mode the
			// launch has just recorded.
			boolean allRoomsOff = StatusModel.getInstance().allRoomsOff();
			if( circleState.getActiveState() == CircleState.UNKNOWN || allRoomsOff != circleState.isAllRoomsOff() ) {
				circleState.setAllRoomsOff(allRoomsOff);

                runInitialLaunchAnimation();
                applyControllerMode();
                return;
			}

            Log.d(TAG, "Reacting to model update of type "+eventType);

            StatusModel statusModel = StatusModel.getInstance();

            HeatingMode newCtrlMode = statusModel.getMode();
            CircleState shownState = circleState.getActiveState();

            Log.d(TAG, "modelUpdated: ctrlMode=" + newCtrlMode + ", circleState=" + shownState + ", displayedControllerMode=" + displayedControllerMode);
            // Example: displayed AUTO with the model now in PAUSE runs enterPause and sets the
            // state to PAUSE. An unchanged mode skips this block and only refreshes the data
            // below.
            if( newCtrlMode != displayedControllerMode) {
                Log.d(TAG, "modelUpdated: animating ctrlMode=" + newCtrlMode + ", state.getActiveState()=" + circleState.getActiveState());

                // Drops a pending label refresh, since the transition's own title fade calls
                // refreshModeLabel.
                cancelPendingUpdate();

                switch (newCtrlMode) {
                    case AUTO:
                        // AUTO picks its animation from the room status at the current quarter
                        // hour. Any other status leaves the shown state and icons as they were.
                        switch( statusModel.getRoomStatus(circleState.getQuarterHour())) {
                            case AtHome:
                                enterAtHomeAuto();
                                circleState.setActiveState(CircleState.AT_HOME);
                            break;
                            case Away:
                                enterAwayAuto();
                                circleState.setActiveState(CircleState.AWAY);
                            break;
                        }
                    break;
                    case AT_HOME_OVERRIDE:
                        enterAtHomeOverride();
                        circleState.setActiveState(CircleState.AT_HOME);
                        break;
                    case VACATION:
                        enterVacation();
                        circleState.setActiveState(CircleState.VACATION);
                        break;
                    case PAUSE:
                        enterPause();
                        circleState.setActiveState(CircleState.PAUSE);
                        break;
                    case MANUAL:
                        enterManual();
                        circleState.setActiveState(CircleState.MANUAL);
                        break;
                    default:
                        Log.e(TAG, "No handling of switch to mode " + newCtrlMode);
                }
            }
            // Recorded even when no case matched, so the same mode does not enter the transition
            // block again on the next update.
            displayedControllerMode = newCtrlMode;
            applyControllerMode();

			updateCircleData();

            // A LivingOverlay opens after any accepted update when no overlay is shown, the model
            // reports living-zone differences, and the circle screen is active. It opens once for the same
            // differences, so once closed it stays closed until they clear.
            if( overlayHandler==null && !livingOverlayOffered && StatusModel.getInstance().hasLivingZoneDifference() && navigationView.getActive() == RootNavigationView.Screen.CIRCLE) {
                overlayHandler = new LivingOverlay(activity, scheduleCircle, navigationView);
                livingOverlayOffered = true;
            }
		}
	}

    /**
     * Any mode not listed falls back to applyModeButtonState. A mode reset to null counts as
     * UNKNOWN.
     */
    private void applyControllerMode() {
        switch(displayedControllerMode == null ? HeatingMode.UNKNOWN : displayedControllerMode) {
            case UNKNOWN:
                disableModeButtons();
                break;
            case AT_HOME_OVERRIDE:
                enableHomeSelected();
                break;
            case VACATION:
                enableVacationSelected();
                break;
            case PAUSE:
                enablePauseSelected();
                break;
            default:
                applyModeButtonState();
        }
    }

	/**
	 * Transition into an at-home override. It animates the band from now to the next slot
	 * boundary, then swaps to the tinted home icons in the same way as enterAtHomeAuto.
	 */
	private void enterAtHomeOverride() {
		setGracePeriod(1900);
		Log.d(TAG, "enterAtHomeOverride");

		final ImageView house = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_house);
		final ImageView man = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_man);
		final TextView title = (TextView)navigationView.findViewById(R.id.schedule_centerframe_title);
		final ImageView tag = (ImageView)navigationView.findViewById(R.id.schedule_centerframe_tag);

		// When buildOverrideInterval finds no gap and returns null, no band animation runs.
		int minute = currentAtHomeMinute();
		TimeInterval overrideInterval = buildOverrideInterval(minute, currentIntervals());
        if( overrideInterval != null) {
        	animateAtHomeStretch(overrideInterval.length, overrideInterval);
        	// the stretch's shorter grace would cut short the fades below
        	setGracePeriod(1900);
        }

		ViewAnimations.fadeOutIfVisible(man);
		ViewAnimations.fadeOutIfVisible(tag);
		Animation fadeOutAnim = ViewAnimations.fadeOut(title);
		Animation fadeHouseAnim = ViewAnimations.fadeOut(house);

		fadeHouseAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				Drawable houseDrawable = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_house);
				DrawableTint.applyTint(houseDrawable, R.color.active_red);
				house.setImageDrawable(houseDrawable);

				Drawable manDrawable = navigationView.getResources().getDrawable(R.drawable.ic_mode_home_man);
				DrawableTint.applyTint(manDrawable, R.color.active_red);
				man.setImageDrawable(manDrawable);

				ViewAnimations.fadeInWith(house, R.anim.fadein_250_delay_500);
				ViewAnimations.fadeInWith(man, R.anim.fadein_250_delay_500);
			}
		});

		fadeOutAnim.setAnimationListener(new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd(Animation animation) {
				refreshModeLabel();
				ViewAnimations.fadeInWith(title, R.anim.fadein_250_delay_500);
			}
		});

	}

    /**
     * Pairs the text and colour that updateCircleData compares against lastModeLabel.
     */
    private class ModeLabel {
        public int textColor;
        public String text;

        public ModeLabel(int textColor, String text) {
            this.textColor = textColor;
            this.text = text;
        }
    }

    /**
     * Posts the replay for the moment the current grace ends, or at once if it has already ended.
     * Removing the earlier post first keeps at most one replay pending.
     */
    private void scheduleDeferredUpdate() {
		long now = SystemClock.elapsedRealtime();
		long delay = graceUntil - now;
        if( delay < 0 ) {
            delay = 0;
        }

        handler.removeCallbacks(showSystemScheduleTask);
        handler.postDelayed(showSystemScheduleTask, delay);
    }

    /**
     * Replaces any pending reset, so the title refresh happens once, the given delay after the
     * latest change.
     */
    private void scheduleResetAnimation(long delay) {
        handler.removeCallbacks(resetAnimationTask);
        handler.postDelayed(resetAnimationTask, delay);
        delayedUpdatePending=true;
    }

	/**
	 * Called before a mode transition; the transition's own title fade refreshes the label.
	 */
	private void cancelPendingUpdate() {
        delayedUpdatePending = false;
        handler.removeCallbacks(resetAnimationTask);
	}

	/**
	 * Overlay for the vacation button. It offers to start vacation now or to open the planner, or
	 * to end a running or planned vacation.
	 */
	private class VacationOverlay extends BaseOverlay {

		protected VacationOverlay(MainActivity mainActivity,
				ScheduleCircleView screenCircle, ViewGroup screenRoot) {
			super(mainActivity, screenCircle, screenRoot);
		}

		@Override
		protected void hideModeButtons() {
			// Leaves the vacation button visible; showOverlayButtons marks it activated.
			ViewAnimations.fadeOut(overlayContainer.findViewById(R.id.btn_mode_home));
			ViewAnimations.fadeOut(overlayContainer.findViewById(R.id.btn_mode_pause));
		}

		@Override
		protected void showOverlayButtons() {
			super.showOverlayButtons();
			final StatusModel statusModel = StatusModel.getInstance();
			
			// With a vacation window already set, the activate path shows the
			// end-of-planned-vacation text instead. The right button opens the planner in both
			// cases.
			if (statusModel.hasVacationWindow()) {
				headingView.setText(R.string.vacation_deactivate_vacation);
				summaryView.setText(R.string.vacation_deactivate_planned_confirmation_tagline);
				leftButton.setText(R.string.yes);
			} else {
				headingView
						.setText(R.string.vacation_activate_vacation);
				summaryView.setText(vacationDescription());
				leftButton.setText(R.string.yes);
			}

            rightButton.setText(R.string.vacation_activate_plan_vacation);
            Drawable planner = overlayContainer.getResources().getDrawable(R.drawable.ic_dialog_planner);
            DrawableTint.applyTintList(planner, R.color.button_tint_list);

            rightButton.setCompoundDrawablesWithIntrinsicBounds( null, planner, null, null );
			overlayContainer.findViewById(R.id.btn_mode_vacation).setActivated( true );
		}

		/**
		 * Joins two description strings around the model's vacation temperature text, with the
		 * second string on a new line.
		 */
		private String vacationDescription() {
			final String description = resources
					.getString(
							R.string.vacation_activate_confirmation_description);
			final String description2 = resources
					.getString(
							R.string.vacation_activate_confirmation_description2);
			return description + " " + StatusModel.getInstance().getVacationTemperatureText() + "\n" + description2;
		}

		@Override
		protected void showDeactivateContent() {
			headingView.setText(R.string.vacation_deactivate_vacation);
			summaryView.setText(R.string.vacation_deactivate_confirmation_tagline);
			leftButton.setText(R.string.yes);
		}

		@Override
		public void onLeftClick() {
			// dismiss runs before the command, so the overlay is gone and overlayHandler is null
			// when the controller call is made.
			dismiss();
			final StatusModel statusModel = StatusModel.getInstance();
	
			// With a vacation window present, the left button always turns vacation off.
			// Otherwise it toggles according to deactivating.
			if (statusModel.hasVacationWindow()) {
				HouseManager.getInstance().getSelectedHouse().createScheduleController().setAwayPeriod(false, null, null);
			} else {
				HouseManager.getInstance().getSelectedHouse().createScheduleController().setAwayPeriod(!deactivating, null, null);
			}
		}

		@Override
		public void onRightClick() {
			showPlannedVacation();
		}

		/**
		 * Swaps the overlay's content for the planner layout. The controller's confirm callback
		 * and the cancel button both close the overlay through closeOverlay.
		 */
		private void showPlannedVacation() {
			contentFrame.removeAllViews();
			View plannedVacation = inflater.inflate(
					R.layout.fragment_main_overlay_planned_vacation,
					contentFrame, true);
			new PlannedVacationController(activity, plannedVacation,
					new PlannedVacationController.PlanCallback() {
						@Override
						public void onConfirmed() {
							closeOverlay();
						}
					});
			contentFrame.findViewById(R.id.main_overlay_cancel)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							closeOverlay();
						}
					});
			contentFrame.findViewById(R.id.main_overlay_close)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
		}
	}

	/**
	 * Overlay for the home button. Activation first asks which rooms to switch to temporary home;
	 * deactivation ends temporary home for the house.
	 */
	private class AtHomeOverlay extends BaseOverlay {

		protected AtHomeOverlay(MainActivity mainActivity,
				ScheduleCircleView screenCircle, ViewGroup screenRoot) {
			super(mainActivity, screenCircle, screenRoot);
		}

		@Override
		protected void hideModeButtons() {
			ViewAnimations.fadeOut(overlayContainer.findViewById(R.id.btn_mode_vacation));
			ViewAnimations.fadeOut(overlayContainer.findViewById(R.id.btn_mode_pause));
		}

		@Override
		protected void showOverlayButtons() {
			super.showOverlayButtons();
			headingView.setText(R.string.at_home_activate_at_home);
			final StatusModel statusModel = StatusModel.getInstance();
			// Uses the quarter hour last stored by updateCircleData. If the room status is already
			// at home, the prolong text is shown; otherwise the begin-now text.
			final int quarterHour = circleState.getQuarterHour();
			final int confirmationTitle;
			if (statusModel.isAtHome(quarterHour)) {
				confirmationTitle = R.string.at_home_activate_confirmation_title_prolong;
			} else {
				confirmationTitle = R.string.at_home_activate_confirmation_title_begin_now;
			}
			summaryView.setText(confirmationTitle);
			leftButton.setText(R.string.yes);
            rightButton.setVisibility(View.GONE);
			overlayContainer.findViewById(R.id.btn_mode_home).setActivated(true);
		}

		@Override
		protected void showDeactivateContent() {
			headingView.setText(R.string.at_home_deactivate_at_home);
			summaryView.setText(R.string.at_home_deactivate_confirmation_tagline);
			leftButton.setText(R.string.yes);
			rightButton.setVisibility(View.GONE);
		}
	
		@Override
		public void onLeftClick() {
			// When not deactivating, the room list is shown. When deactivating, temporary home is
			// ended for the house and the overlay closes.
			if( !deactivating ) {
				showRoomSelection();
			} else {
				HouseManager.getInstance().getSelectedHouse().createScheduleController().setTemporaryHome(false);
				dismiss();
			}
		}
	
		/**
		 * Replaces the confirmation content with a room list. OK is enabled only while at least
		 * one room is checked, through onSelectionChanged.
		 */
		private void showRoomSelection() {
			contentFrame.removeAllViews();
			inflater.inflate(R.layout.fragment_main_overlay_rooms, contentFrame, true);
	
			final View okButton = contentFrame.findViewById(R.id.main_overlay_ok);
	
			ListView roomsListView = (ListView) contentFrame.findViewById(R.id.overlay_rooms_list);
	
			final RoomSelectionAdapter roomsAdapter = new RoomSelectionAdapter(inflater) {
				@Override
				protected void onSelectionChanged(boolean hasCheckedItems) {
					okButton.setEnabled(hasCheckedItems);
				}
			};
			roomsListView.setAdapter(roomsAdapter);
	
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					okButton.setActivated(true);
					// The living-zone choice is read before dismiss. Each checked room then gets
					// temporary home mode, and if the living zone was checked the house schedule
					// controller gets it too.
					boolean atHomeWasSelected = roomsAdapter.isLivingZoneChecked();
					dismiss();
					for (Device r : roomsAdapter.getCheckedRooms()) {
						r.createRoomController().setTemporaryHomeMode(true);
					}
					if (atHomeWasSelected) {
						HouseManager.getInstance().getSelectedHouse().createScheduleController().setTemporaryHome(true);
					}
				}
			});
			contentFrame.findViewById(R.id.main_overlay_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeOverlay();
				}
			});
			contentFrame.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	
		@Override
		public void onRightClick() {
		}
	}

	/**
	 * Overlay for the pause button: its left button turns frost protection on, or off when
	 * deactivating.
	 */
	private class PauseOverlay extends BaseOverlay {
		protected PauseOverlay(MainActivity mainActivity, ScheduleCircleView screenCircle, ViewGroup screenRoot) {
			super(mainActivity, screenCircle, screenRoot);
		}

		@Override
		protected void hideModeButtons() {
			ViewAnimations.fadeOut(overlayContainer.findViewById(R.id.btn_mode_vacation));
			ViewAnimations.fadeOut(overlayContainer.findViewById(R.id.btn_mode_home));
		}

		@Override
		protected void showOverlayButtons() {
			super.showOverlayButtons();
			
			headingView.setText( R.string.pause_activate_pause );
			summaryView.setText( R.string.pause_activate_confirmation_description );
			leftButton.setText( R.string.yes );
			leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
            rightButton.setText(R.string.pause_activate_1hour_button);
            Drawable boost = overlayContainer.getResources().getDrawable(R.drawable.ic_dialog_boost);
            DrawableTint.applyTintList(boost, R.color.button_tint_list);
            rightButton.setCompoundDrawablesWithIntrinsicBounds( null, boost, null, null );
			overlayContainer.findViewById(R.id.btn_mode_pause).setActivated( true );
		}

		@Override
		protected void showDeactivateContent() {
			headingView.setText(R.string.pause_deactivate_pause);
			summaryView.setText(R.string.pause_deactivate_confirmation_tagline);
			leftButton.setText(R.string.yes);
			rightButton.setVisibility(View.GONE);
		}


		@Override
		public void onLeftClick() {
			togglePause();
		}

		@Override
		public void onRightClick() {
		}

		/**
		 * Closes first, then sends setFrostProtection(true) to pause or setFrostProtection(false)
		 * to end it.
		 */
		private void togglePause() {
			dismiss();
			HouseManager.getInstance().getSelectedHouse().createScheduleController().setFrostProtection(!deactivating);
		}
	}

	/**
	 * Common overlay setup. It inflates the shared layout into the overlay frame, wires the close,
	 * left and right buttons, and blurs a screenshot of the circle. It then hides the circle and
	 * the banner and chooses the activate or deactivate content. Subclasses supply which mode
	 * buttons to hide, the texts and the button actions.
	 */
	private abstract class BaseOverlay implements OverlayCallback {
		final MainActivity activity;
		final ScheduleCircleView circleView;
		final ViewGroup overlayContainer;
		final Context context;
		final Resources resources;
		final LayoutInflater inflater;
		final ViewGroup contentFrame;
		final BlurImageView blurView;
		final TextView headingView;
		final TextView summaryView;
		final ViewGroup buttonsFrame;
		final Button leftButton;
		final Button rightButton;
		/**
		 * True when the current state is one the overlay would end: house mode AtHomeOverride, or
		 * any controller mode other than AUTO and MANUAL.
		 */
		final boolean deactivating;

		protected BaseOverlay(final MainActivity mainActivity, ScheduleCircleView screenCircle, ViewGroup screenRoot) {
			this.activity = mainActivity;
			this.circleView = screenCircle;
			this.overlayContainer = screenRoot;

			context = overlayContainer.getContext();
			resources = context.getResources();
			inflater = LayoutInflater.from(context);
			contentFrame = (ViewGroup) overlayContainer.findViewById(R.id.main_overlay_frame);
			// Old overlay content is removed before the shared layout is added, so the view
			// lookups below find only this overlay's views.
			contentFrame.removeAllViews();
			inflater.inflate( R.layout.fragment_main_overlay, contentFrame, true);

			blurView = (BlurImageView)overlayContainer.findViewById(R.id.blurred_schedule_view);
			headingView = (TextView) overlayContainer.findViewById(R.id.main_overlay_heading);
			summaryView = (TextView) overlayContainer.findViewById(R.id.main_overlay_summary);

			buttonsFrame = (ViewGroup) overlayContainer.findViewById(R.id.main_overlay_buttons_frame);
			leftButton = (Button)buttonsFrame.findViewById(R.id.main_overlay_left_btn);
            Drawable runButton = overlayContainer.getResources().getDrawable(R.drawable.ic_dialog_run);
            DrawableTint.applyTintList(runButton, R.color.button_tint_list);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(null, runButton, null, null);
            rightButton = (Button)buttonsFrame.findViewById(R.id.main_overlay_right_btn);

			overlayContainer.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeOverlay();
				}
			});
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLeftClick();
				}
			});
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRightClick();
				}
			});

			// The screenshot is recycled as soon as the blur view has been given it.
			Bitmap scaledScreenshot= ViewAnimations.captureScreenshot(mainActivity, screenCircle);
			blurView.setBitmapToBlur(scaledScreenshot);
			scaledScreenshot.recycle();

			// hideModeButtons, showDeactivateContent and showOverlayButtons are called from this
			// constructor, before any subclass constructor body runs, so their overrides may use
			// only the base fields assigned above.
			hideModeButtons();
			
			// hide the alert banner while the overlay is shown
			ViewAnimations.fadeOut(overlayContainer.findViewById(R.id.mainscreen_alert_banner_frame));

			ViewAnimations.fadeOut(screenCircle);

			HeatingMode currentControllerMode = StatusModel.getInstance().getMode();
			// Example: VACATION gives true and shows the deactivate text. AUTO with house mode
			// AtHome gives false. AUTO with house mode AtHomeOverride gives true.
			deactivating = !(StatusModel.getInstance().getHouseMode() != ThermostatMode.AtHomeOverride &&
							(currentControllerMode == HeatingMode.AUTO ||
									 currentControllerMode == HeatingMode.MANUAL));

			if( deactivating ) {
				showDeactivateContent();
			} else {
				showOverlayButtons();
			}

			ViewAnimations.fadeInWith(contentFrame, R.anim.fadein_1000_delay_0);

			disableNavigation();

			// Back presses are routed to closeOverlay while the overlay is shown; dismiss clears
			// this again.
			mainActivity.setBackAction(new Runnable() {
				@Override
				public void run() {
					closeOverlay();
				}
			});

			// Short grace, so the tap that opened the overlay cannot close it at once.
			setGracePeriod(700);
		}

		protected void showOverlayButtons() {
			summaryView.setVisibility(View.VISIBLE);
			buttonsFrame.setVisibility(View.VISIBLE);

			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);

			leftButton.setActivated(false);
		}

		protected abstract void hideModeButtons();
		protected abstract void showDeactivateContent();

		protected abstract void onLeftClick();
		public abstract void onRightClick();

		@Override
		public void dismiss() {
			// Undoes the constructor: sets a 600 ms grace, hides the blur, fades the content out
			// and the circle in, and refreshes the model. It then re-enables navigation and clears
			// the overlay slot and the back action.
			setGracePeriod(600);

			blurView.hideBlur();
	
			ViewAnimations.fadeOutWith(contentFrame, R.anim.fadeout_500_delay_0);
			ViewAnimations.fadeIn(circleView);
			StatusModel.getInstance().refresh();

			enableNavigation();

			overlayHandler = null;
			activity.setBackAction(null);
		}
	}

	/**
	 * Lets overlayHandler hold either overlay family; dismiss is all that closeOverlay needs from
	 * it.
	 */
	private interface OverlayCallback {
		void dismiss();
	}

	/**
	 * This overlay lists living-zone options for the current connection: grouped room schedules,
	 * cloud control modes, or vacation ranges. It only fills the list when the selected house is a
	 * DominionHouse.
	 */
	private class LivingOverlay implements OverlayCallback {
		final MainActivity activity;
		final ScheduleCircleView circleView;
		final ViewGroup container;
		final Context context;
		final Resources resources;
		final LayoutInflater inflater;
		final ViewGroup overlayFrame;
		final BlurImageView blurView;
		final TextView headerView;
		final TextView summaryView;
		private final LinearLayout contentFrame;

		/**
		 * Same screen setup as BaseOverlay, but with the living-zone layout and all three mode
		 * buttons hidden. It has no activate or deactivate path.
		 */
		protected LivingOverlay(final MainActivity activity, ScheduleCircleView circleView, ViewGroup container) {
            this.activity = activity;
			this.circleView = circleView;
			this.container = container;

			context = container.getContext();
			resources = context.getResources();
			inflater = LayoutInflater.from(context);
			overlayFrame = (ViewGroup) container.findViewById(R.id.main_overlay_frame);
			overlayFrame.removeAllViews();
			inflater.inflate(R.layout.fragment_living_overlay, overlayFrame, true);

			blurView = (BlurImageView) container.findViewById(R.id.blurred_schedule_view);
			headerView = (TextView) container.findViewById(R.id.living_overlay_header);
            summaryView = (TextView) container.findViewById(R.id.living_overlay_summary);
			contentFrame = (LinearLayout) container.findViewById(R.id.living_overlay_content_frame);

			container.findViewById(R.id.living_overlay_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeOverlay();
				}
			});

			Bitmap scaledScreenshot = ViewAnimations.captureScreenshot(activity, circleView);
			blurView.setBitmapToBlur(scaledScreenshot);
			scaledScreenshot.recycle();

			// hide mode buttons
			ViewAnimations.fadeOut(container.findViewById(R.id.btn_mode_home));
			ViewAnimations.fadeOut(container.findViewById(R.id.btn_mode_vacation));
			ViewAnimations.fadeOut(container.findViewById(R.id.btn_mode_pause));

			// hide the alert banner while the overlay is shown
			ViewAnimations.fadeOut(container.findViewById(R.id.mainscreen_alert_banner_frame));

			ViewAnimations.fadeOut(circleView);

			ViewAnimations.fadeInWith(overlayFrame, R.anim.fadein_1000_delay_0);

			disableNavigation();

			activity.setBackAction(new Runnable() {
				@Override
				public void run() {
					closeOverlay();
				}
			});

			setGracePeriod(700);

			House house = HouseManager.getInstance().getSelectedHouse();
			// Only one kind of difference is listed. Schedule differences win over state
			// differences, which win over vacation differences.
			if( house instanceof DominionHouse ) {
				if( StatusModel.getInstance().isScheduleDifferent() ) {
                    summaryView.setText(R.string.livingzone_overlay_schedule_description);

					DominionHouse mdgHouse = (DominionHouse)house;

					// Rooms are grouped using their schedule as the map key, so living-zone rooms
					// with equal schedule lists share one row, with their names one per line.
					// HashMap gives no fixed row order.
					Map<List<List<ModeSchedule>>, String> roomsBySchedule = new HashMap<List<List<ModeSchedule>>, String>();
					for (Thermostat room : mdgHouse.getRooms()) {
						if( house.isRemovable( room ) && room.isLivingZone() ) {
							String current = roomsBySchedule.get(room.getSchedule());
							if( current == null ) {
								current = "";
							} else {
								current = current + "\n";
							}
							roomsBySchedule.put(room.getSchedule(), current+room.getName());
						}
					}

					for (Map.Entry<List<List<ModeSchedule>>, String> entry : roomsBySchedule.entrySet()) {
						addOptionRow(entry.getValue(), roomsClickListener(entry.getKey()));
					}
				} else if( StatusModel.getInstance().isStateDifferent() ) {
                    summaryView.setText(R.string.livingzone_overlay_state_description);
                    // Each of these four rows sends one control mode to the living zone through
                    // modeClickListener.
                    addOptionRow(context.getString(R.string.livingzone_overlay_state_manual),modeClickListener( DominionRequest.ControlMode.WEEKLY_SCHEDULE_OFF ));
					addOptionRow(context.getString(R.string.livingzone_overlay_state_scheduled),modeClickListener( DominionRequest.ControlMode.WEEKLY_SCHEDULE_ON ));
					addOptionRow(context.getString(R.string.livingzone_overlay_state_temporary),modeClickListener( DominionRequest.ControlMode.TEMPORARY_HOME_ON ));
					addOptionRow(context.getString(R.string.livingzone_overlay_state_pause),modeClickListener( DominionRequest.ControlMode.FROST_PROTECTION_ON ));
				} else if( StatusModel.getInstance().isVacationDifferent() ){
                    summaryView.setText(R.string.livingzone_overlay_vacation_description);

					// A set of (start, end) pairs, so rooms with the same vacation times share one
					// row. A final row turns vacation off.
					Set<Pair<Date, Date>> roomsByVacationTimes = new HashSet<Pair<Date, Date>>();

					for (Thermostat room : ((DominionHouse) house).getRooms()) {
						if( house.isRemovable( room ) && room.isScheduleActive() && room.isActive() ) {
							roomsByVacationTimes.add(new Pair<Date, Date>(room.getStartTime(), room.getEndTime()));
						}
					}

					DateFormat dateFormat = CumulusUtils.getDateFormat(context);
					DateFormat timeFormat = CumulusUtils.getTimeFormat(context);

					for( Pair<Date, Date> key : roomsByVacationTimes ) {
						addOptionRow(formatVacationRange(key, dateFormat, timeFormat), vacationClickListener(key));
					}
					addOptionRow(context.getString(R.string.livingzone_overlay_vacation_disabled), vacationClickListener(null));
				}
			}
		}

		/**
		 * Formats "start - end", each side as date and time. A missing side becomes empty, and
		 * with both missing the plain vacation label is used.
		 */
		private String formatVacationRange(Pair<Date, Date> key, DateFormat dateFormat, DateFormat timeFormat) {
			if( key.first == null && key.second == null ) {
				return context.getString(R.string.mode_vacation);
			}
			String from = key.first != null ? dateFormat.format(key.first)+" "+timeFormat.format(key.first) : "";
			from += " - ";
			String to = key.second != null ? dateFormat.format(key.second)+" "+timeFormat.format(key.second) : "";
			return from + to;
		}

		/**
		 * Sets the chosen schedule for the living zone, sends it, closes the overlay and asks
		 * LivingZoneSync to sync.
		 */
		private View.OnClickListener roomsClickListener(final List<List<ModeSchedule>> schedules) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// schedules must be non-empty, because get(0) below throws on an empty list.
					ScheduleControllerBase livingZone = HouseManager.getInstance().getSelectedHouse().createScheduleController();
					livingZone.setSchedule(schedules);
					// setTimeSlots sends each living-zone room's whole week: the one just set on it.
					livingZone.setTimeSlots(schedules.get(0), Collections.singletonList(0));
					closeOverlay();
					LivingZoneSync.scheduleSync();
				}
			};
		}

		/**
		 * A null pair stands for the vacation-off row and turns vacation off. Otherwise the pair's
		 * dates set the away period.
		 */
		private View.OnClickListener vacationClickListener(final Pair<Date, Date> dates) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( dates == null ) {
						HouseManager.getInstance().getSelectedHouse().createScheduleController().setAwayPeriod(false, null, null);
					} else {
						HouseManager.getInstance().getSelectedHouse().createScheduleController().setAwayPeriod(true, dates.first, dates.second);
					}
					closeOverlay();
					LivingZoneSync.scheduleSync();
				}
			};
		}

		/**
		 * inflate with a parent and no attach flag attaches the row, so the new row is the last
		 * child of contentFrame.
		 */
		private void addOptionRow(String title, View.OnClickListener tapListener) {
			inflater.inflate( R.layout.living_overlay_item, contentFrame);
			View group = contentFrame.getChildAt( contentFrame.getChildCount()-1 );
			((TextView)group.findViewById(R.id.textView)).setText(title);
			group.setOnClickListener(tapListener);
		}

		/**
		 * Builds one message that first clears frost protection and temporary home, adds
		 * WEEKLY_SCHEDULE_ON before TEMPORARY_HOME_ON, and then writes the chosen mode. The enum's
		 * ordinal is the value written, so reordering ControlMode changes what is sent.
		 */
		private View.OnClickListener modeClickListener(final DominionRequest.ControlMode mode) {
			return new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageBuilder cmd = new MessageBuilder();
					cmd.writeByte( CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_CONTROL_MODE.id, DominionRequest.ControlMode.FROST_PROTECTION_OFF.ordinal());
					cmd.writeByte( CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_CONTROL_MODE.id, DominionRequest.ControlMode.TEMPORARY_HOME_OFF.ordinal());
					if( mode == DominionRequest.ControlMode.TEMPORARY_HOME_ON ) {
						cmd.writeByte( CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_CONTROL_MODE.id, DominionRequest.ControlMode.WEEKLY_SCHEDULE_ON.ordinal());
					}
					cmd.writeByte( CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_CONTROL_MODE.id, mode.ordinal());
					DominionRequest.sendToLivingZone(cmd);
					closeOverlay();
					LivingZoneSync.scheduleSync();
				}
			};
		}

		@Override
		public void dismiss() {
			// Same teardown as BaseOverlay.dismiss, applied to the living-zone frame.
			setGracePeriod(600);

			blurView.hideBlur();

			ViewAnimations.fadeOutWith(overlayFrame, R.anim.fadeout_500_delay_0);
			ViewAnimations.fadeIn(circleView);
			StatusModel.getInstance().refresh();

			enableNavigation();

			overlayHandler = null;
			activity.setBackAction(null);
		}
	}

}

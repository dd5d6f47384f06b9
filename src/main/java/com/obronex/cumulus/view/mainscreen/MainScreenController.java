/*
 * Wires up the app's main screen. It looks up the views inside the root navigation view and routes
 * presses on two glass panes to the troubleshooting screen or to the rooms and menu screens. It
 * opens the schedule, status, settings and help destinations from buttons and menu items. It
 * registers itself with the StatusModel singleton and redraws the alert count, alert banner,
 * system name and vacation icon when updates arrive. A scroll listener on the navigation view
 * keeps the connection-lost banner and the alert icon in step with the horizontal scroll position.
 * The owner calls onPause, reload, setConnected and dispose as its own state changes.
 */
package com.obronex.cumulus.view.mainscreen;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.StatusActivity;
import com.obronex.cumulus.app.TroubleShootActivity;
import com.obronex.cumulus.app.schedule.ScheduleActivity;
import com.obronex.cumulus.app.settings.SettingsActivity;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.StatusModel.StatusListener;
import com.obronex.cumulus.core.StatusModel.StatusListener.UpdateType;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.view.DrawableTint;
import com.obronex.cumulus.view.MainMenuController;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.cumulus.view.RootNavigationView.Screen;
import com.obronex.cumulus.view.RoomsOverlayController;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.mainscreencircle.ScheduleCircleView;

/**
 * Receives StatusModel updates through onStatusChanged once the constructor has registered it;
 * dispose is the matching unregister.
 */
public class MainScreenController implements StatusListener {

    private final RootNavigationView rootNavigation;
    private final RoomsOverlayController overlayController;
    private final TextView alertButton;
    private final MainMenuController menuView;
    private final ImageButton vacationButton;
    private final View connectionLostBanner;
    private final View alertBanner;
    private final TextView systemNameView;
    private final MainActivity mainActivity;

    /**
     * Drives the animated overlays behind the home, vacation and pause buttons, and is handed
     * every status update before this controller does its own redrawing.
     */
    private final MainScreenAnimation modeController;
    /**
     * Transparent view whose presses are inspected by the shared gesture listener; the rooms list
     * has its own glass pane wired to the same listener.
     */
    private final View glassPane;

    public MainScreenController(final MainActivity activity, final RootNavigationView navigation) {
        mainActivity = activity;
        rootNavigation = navigation;
        alertButton = (TextView) navigation.findViewById(R.id.main_menu_button_alert);

        // The notification drawable is tinted red and used as the alert button's background, while
        // showAlertCount writes the count as the button's text.
        final Drawable notificationImage = navigation.getResources().getDrawable(R.drawable.ic_notification);
        DrawableTint.tint(notificationImage, R.color.active_red);
        alertButton.setBackground(notificationImage);
        systemNameView = (TextView) navigation.findViewById(R.id.main_screen_system_name);
        menuView = new MainMenuController((LinearLayout) navigation.findViewById(R.id.main_menu));
        overlayController = new RoomsOverlayController(activity, navigation);

        // Hook up global gestures
        connectionLostBanner = activity.findViewById(R.id.connection_lost_banner);

        glassPane = navigation.findViewById(R.id.glassPane);
        final View roomsButton = navigation.findViewById(R.id.main_rooms_button);
        final View menuButton = navigation.findViewById(R.id.main_menu_button);

        // One listener instance serves both glass panes. The checks run in order: a press on the
        // connection-lost banner opens troubleshooting; otherwise a press on the rooms or menu
        // button navigates there unless that screen is already active. Returning false leaves the
        // event to the normal touch handling.
        View.OnTouchListener gestureListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isTouchInside(connectionLostBanner, event)) {
                    Log.d("MainScreenController", "onTouch: inside conn-lost " + event.toString());

                    Intent mainIntent = new Intent(activity, TroubleShootActivity.class);
                    activity.startActivity(mainIntent);
                    return true;
                } else if (isTouchInside(roomsButton, event) && navigation.getActive() != Screen.ROOMS) {
                    navigation.navigateTo(Screen.ROOMS, true);
                    return true;
                } else if (isTouchInside(menuButton, event) && navigation.getActive() != Screen.MENU) {
                    navigation.navigateTo(Screen.MENU, true);
                    return true;
                }
                return false;
            }

            // Hit test in raw screen coordinates against the view's on-screen rectangle, done only
            // for ACTION_DOWN, so moves and releases never match and a gesture triggers at most
            // once. Left and top edges are exclusive: for a 50x40 view at (100, 200), a press at
            // (120, 230) is inside and one at (100, 230) is not.
            private boolean isTouchInside(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float x = event.getRawX();
                    float y = event.getRawY();

                    int[] viewPosition = new int[2];
                    view.getLocationOnScreen(viewPosition);

                    if (x > viewPosition[0] && x - viewPosition[0] < view.getWidth()
                            && y > viewPosition[1] && y - viewPosition[1] < view.getHeight()) {
                        return true;
                    }
                }
                return false;
            }

        };

        glassPane.setOnTouchListener(gestureListener);
        final View roomsGlassPane = navigation.findViewById(R.id.roomoverview_listview_glasspane);
        roomsGlassPane.setOnTouchListener(gestureListener);

        // End of gesture handling

        StatusModel.getInstance().addListener(this);

        // Add the animated selection of modes to the mainscreen
        modeController = new MainScreenAnimation(navigation, activity);
        // Puts the mode animation into its disconnected state before any real status has been
        // received; later status updates replace it.
        modeController.onModelUpdated(UpdateType.NO_CONNECTION);
        final View btn_mode_home = navigation.findViewById(R.id.btn_mode_home);
        btn_mode_home.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                modeController.showAtHomeOverlay(activity);
            }
        });

        vacationButton = (ImageButton) navigation.findViewById(R.id.btn_mode_vacation);
        vacationButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                modeController.showVacationOverlay(activity);
            }
        });

        final View btn_mode_pause = navigation.findViewById(R.id.btn_mode_pause);
        btn_mode_pause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                modeController.showPauseOverlay(activity);
            }
        });

        ScheduleCircleView schedule = (ScheduleCircleView) navigation.findViewById(R.id.schedule_view);
        schedule.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onScheduleClicked();
            }
        });

        alertBanner = navigation.findViewById(R.id.mainscreen_alert_banner_frame);
        alertBanner.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openStatusActivity(activity);
            }
        });
        // Stays hidden until refresh finds at least one notification; INVISIBLE keeps its layout
        // space, unlike GONE.
        alertBanner.setVisibility(View.INVISIBLE);

        // Items are compared against the static items exposed by MainMenuController. Status and
        // schedule open only while MdgProxy reports availability. Otherwise those items fall
        // through to the last branch and just return to the circle screen, as any unmatched item
        // does. Settings and help open regardless of connection.
        menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Look up the actual item.
                boolean isConnected = MdgProxy.isAvailable();
                if (isConnected && ((parent.getItemAtPosition(position)).equals(MainMenuController.statusItem))) {
                    openStatusActivity(activity);
                } else if ((parent.getItemAtPosition(position)).equals(MainMenuController.settingsItem)) {
                    Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(settingsIntent);
                } else if (isConnected && ((parent.getItemAtPosition(position)).equals(MainMenuController.scheduleItem))) {
                    openScheduleActivity(activity);
                } else if ((parent.getItemAtPosition(position)).equals(MainMenuController.helpItem)) {
                    openFaqPage();
                } else {
                    navigation.navigateTo(Screen.CIRCLE, true);
                }

            }
        });

        // Closing the menu returns to the circle, asks the activity to reset its connection state
        // and also closes the rooms overlay.
        menuView.setOnCloseListener(new Runnable() {
            @Override
            public void run() {
                navigation.navigateTo(Screen.CIRCLE, true);
                activity.resetConnectionState();
                overlayController.close();
            }
        });

        // The connection-lost banner starts hidden
        setConnected(true);

        // Fills in the alert count, alert banner and system name from the current model and
        // account state.
        refresh();

        // Runs on every scroll change of the navigation view; threshold is the scroll offset of
        // the circle screen.
        navigation.setOnScrollChangeListener(new Runnable() {

            @Override
            public void run() {
                final int x = navigation.getScrollX();
                final int threshold = navigation.scrollPositionFor(Screen.CIRCLE);

                // Any position at or to the left of the circle offset tells the rooms overlay that
                // the circle has been reached.
                if (x <= threshold) {
                    overlayController.onCircleReached();
                }

                // Move the connection-lost banner along while scrolling away from the circle
                if (x < threshold) {
                    // The banner is shifted right by the distance scrolled short of the circle: a
                    // threshold of 400 and x of 100 give a translation of 300, and at or past the
                    // circle it returns to 0.
                    connectionLostBanner.setTranslationX(threshold - x);
                } else {
                    connectionLostBanner.setTranslationX(0);
                }

                // The alert icon fades in as the scroll position moves past the circle
                if (alertButton.getVisibility() != View.GONE) {
                    // Alpha ramps linearly from 0 at 60% of the threshold to 1 at the threshold,
                    // then is clamped to 0..1. With a threshold of 400: x 240 gives (600 - 600) /
                    // 400 = 0, x 320 gives 200 / 400 = 0.5, and x 400 or more gives 1. A GONE
                    // button, meaning no notifications, is left alone.
                    float diff = (x * 2.5f - 1.5f * threshold);
                    float alpha = diff / threshold;
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    if (alpha > 1.0f) {
                        alpha = 1.0f;
                    }
                    alertButton.setAlpha(alpha);
                }
            }
        });
    }

    /**
     * Starts the Schedule Activity
     */
    private void openScheduleActivity(MainActivity activity) {
        Intent scheduleIntent = new Intent(activity, ScheduleActivity.class);
        activity.startActivity(scheduleIntent);
    }

    /**
     * Opens the help URL from the string resources with ACTION_VIEW, so whichever app handles that
     * link shows it.
     */
    private void openFaqPage() {
        //Start web page for help section
        String faqurl = rootNavigation.getResources().getString(R.string.http_app_faq);
        Intent gotoFaq = new Intent(Intent.ACTION_VIEW, Uri.parse(faqurl));
        mainActivity.startActivity(gotoFaq);
    }

    /**
     * Taps on the schedule circle go straight to the schedule activity, with no availability
     * check, unlike the schedule menu item.
     */
    private void onScheduleClicked() {
        openScheduleActivity(mainActivity);
    }

    /**
     * Stops the mode animation and collapses the house list in the menu when the activity pauses.
     */
    public void onPause() {
        modeController.onPause();
        menuView.collapseHouses();
    }

    /**
     * Unregisters this controller and the menu from the StatusModel singleton and releases the
     * rooms overlay.
     */
    public void dispose() {
        StatusModel.getInstance().removeListener(this);
        StatusModel.getInstance().removeListener(menuView);
        overlayController.release();
    }

    private void openStatusActivity(MainActivity activity) {
        Intent statusIntent = new Intent(activity, StatusActivity.class);
        activity.startActivity(statusIntent);
    }

    /**
     * Every update goes to the mode animation first; the switch then picks which parts of this
     * screen to redraw.
     */
    @Override
    public void onStatusChanged(UpdateType updateType) {
        // Update the animation overlays
        modeController.onModelUpdated(updateType);

        switch (updateType) {
            case NO_CONNECTION:
                // Marks the menu as disconnected, then continues into the Notifications case to
                // refresh the alert views and system name.
                menuView.refresh(false);
                // falls through
            case Notifications:
                refresh();
                break;
            // Only override-mode changes touch the vacation icon; other update types, such as
            // SystemSchedule, reach only the mode animation.
            case OverrideModes:
                updateVacationButton();
                break;
        }
    }

    private void updateVacationButton() {
        // The vacation button shows the plan variant only when a vacation window is present.
        boolean hasVacationWindow = StatusModel.getInstance().hasVacationWindow();
        vacationButton.setImageDrawable(mainActivity.getResources().getDrawable(hasVacationWindow ? R.drawable.btn_mode_vacation_plan : R.drawable.btn_mode_vacation));
    }

    /**
     * Recomputes the alert icon, alert banner and system name from current state; it does not
     * touch the vacation icon or the menu.
     */
    public void refresh() {
        showAlertCount(StatusModel.getInstance().getNotificationCount());
        updateAlertBanner();
        // If you are demoing you still need to see your system name.
        updateSystemNameVisibility();
    }

    private void updateSystemNameVisibility() {

        // The name shows when at least one house exists or demo mode is on: 0 houses with demo
        // active shows it, and 0 houses without demo hides it.
        final int houseCount = AccountManager.getInstance().getCount();
        boolean isDemoActive = MdgProxy.isDemoActive();

        if (houseCount <= 0 && !isDemoActive) {
            systemNameView.setVisibility(View.INVISIBLE);
        } else {
            systemNameView.setVisibility(View.VISIBLE);
            systemNameView.setText(getSystemName());
        }
    }

    /**
     * Zero or negative counts hide the button with GONE, which also makes the scroll listener stop
     * adjusting its alpha.
     */
    private void showAlertCount(int count) {
        if (count > 0) {
            alertButton.setVisibility(View.VISIBLE);
            alertButton.setText((count + ""));
        } else {
            alertButton.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the connection-lost banner and passes the state to the menu. The system name is
     * written into the banner only when it is shown, so it reflects the house selected at that
     * moment.
     */
    public void setConnected(boolean connected) {
        if (connected) {
            connectionLostBanner.setVisibility(View.GONE);
        } else {
            connectionLostBanner.setVisibility(View.VISIBLE);

            final TextView nameOfLocation = (TextView) connectionLostBanner.findViewById(R.id.connection_lost_name_of_system);
            nameOfLocation.setText(getSystemName());
        }
        menuView.refresh(connected);
    }

    /**
     * Reads the name of the house currently selected in HouseManager, so a house must be selected
     * when this runs.
     */
    private String getSystemName() {
        House selectedHouse = HouseManager.getInstance().getSelectedHouse();
        return selectedHouse.getName();
    }

    /**
     * Resumes the mode animation, redraws the alert views and system name, then branches on
     * connection state. With a live control connection, the menu is enabled and the model is asked
     * to refresh. With no model data, the screen is put into the no-connection state. Otherwise,
     * the cached model is shown by replaying a SystemSchedule update.
     */
    public void reload() {
        modeController.onResume();

        refresh();

        // Setup the correct controls
        if (MdgProxy.isControlConnected()) {
            menuView.refresh(true);
            StatusModel.getInstance().refresh();
        } else if (!StatusModel.getInstance().isAvailable()) {
            onStatusChanged(UpdateType.NO_CONNECTION);
        } else {
            menuView.refresh(true);
            onStatusChanged(UpdateType.SystemSchedule);
        }
    }

    /**
     * Uses the same notification count rule as the alert icon, so the banner and the icon appear
     * together.
     */
    private void updateAlertBanner() {
        boolean hasAlarms = StatusModel.getInstance().getNotificationCount() > 0;
        alertBanner.setVisibility(hasAlarms ? View.VISIBLE : View.INVISIBLE);
    }
}

/*
 * Builds a read-only diagnostics page for the thermostat held by the hosting
 * IndividualRoomActivity. onCreateView binds the nine text views. onResume needs them bound: it
 * re-checks that the room is still a thermostat in the selected house, then fills each view with
 * label: value lines built from the thermostat's getters and resource strings. The static helpers
 * hold no state and turn raw numbers into display text: epoch time, signal strength, runtime
 * seconds, schedule minutes and scanned network records. A debug-only section lists networks read
 * from the device's connection model.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.core.DeviceConnection;
import com.obronex.cumulus.core.DeviceDataModel;
import com.obronex.cumulus.core.DominionMapping;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.NotificationItem;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.core.ProtocolConstants;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.devi.smartapp.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Read-only diagnostics screen for one thermostat. Each section is rebuilt as plain text from the
 * thermostat's current values every time onResume runs.
 */
public class AdvancedReadingsFragment extends Fragment {
    /**
     * Set from the activity's room in each onResume and read by the rest of that method; it stays
     * null until an onResume passes its checks.
     */
    private Thermostat mThermostat;

    /**
     * All of these views are bound in onCreateView, and onResume writes one block of
     * newline-separated label: value lines into each of them.
     */
    private TextView mAppVersionView;
    private TextView mSoftwareView;
    private TextView mWifiView;
    private TextView mTemperatures;
    private TextView mSetpoints;
    private TextView mConfiguration;
    private TextView mSchedulesView;
    private TextView mStatisticsView;
    private TextView mVariousSettings;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        // Without this call the fragment would not receive onOptionsItemSelected, so the up arrow
        // enabled above would never reach the handler below.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow arrives as android.R.id.home and is handled like the back key; every other
        // item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        final View v = inflater.inflate(R.layout.fragment_advanced_readings, container, false);
        mAppVersionView = (TextView) v.findViewById(R.id.advanced_readings_app_version);
        mSoftwareView = (TextView) v.findViewById(R.id.advanced_readings_software);
        mTemperatures = (TextView) v.findViewById(R.id.advanced_readings_temperatures);
        mConfiguration = (TextView) v.findViewById(R.id.advanced_readings_configuration);
        mSetpoints = (TextView) v.findViewById(R.id.advanced_readings_setpoints);
        mVariousSettings = (TextView) v.findViewById(R.id.advanced_readings_various_settings);
        mSchedulesView = (TextView) v.findViewById(R.id.advanced_readings_schedule);
        mStatisticsView = (TextView) v.findViewById(R.id.advanced_readings_statistics);
        mWifiView = (TextView) v.findViewById(R.id.advanced_readings_wifi);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The room is re-read on every resume, so returning to this screen reflects the activity's
        // current room.
        final Device device = ((IndividualRoomActivity) getActivity()).getRoom();
        // If the room is missing, is not a thermostat or is no longer in the selected house's room
        // list, the whole activity is finished and nothing below runs.
        if (device == null || !(device instanceof Thermostat)
                || !HouseManager.getInstance().getSelectedHouse().getRoomList().contains(device)) {
            getActivity().finish();
            return;
        } else {
            mThermostat = (Thermostat) device;
        }

        // One shared format with exactly two decimals in the default locale, so 21.5 becomes 21.50
        // with the locale's separator; every temperature below uses it.
        final NumberFormat niceFormat = DecimalFormat.getNumberInstance();
        niceFormat.setMaximumFractionDigits(2);
        niceFormat.setMinimumFractionDigits(2);

        // These settings are read directly, so this method expects getFloorSpec to return a value;
        // they drive the room-regulation check and the configuration block.
        final FirstUseState.SetupSettings settings = mThermostat.getFloorSpec();

        final String appVersion = getString(R.string.appversion);
        final StringBuilder appVersionOutput = new StringBuilder();
        appVersionOutput.append(appVersion);
        appVersionOutput.append(": ");
        // The version text is a literal appended after the localized label and is not read from
        // the package.
        appVersionOutput.append("1.0.8");
        mAppVersionView.setText(appVersionOutput);

        final Long serialNumberValue = mThermostat.getSerialNumber();
        String serialNumberOutput;
        // A missing serial shows the not-applicable string. Otherwise the number is left-padded
        // with zeros to eight characters, so 12345 becomes 00012345, and longer numbers stay
        // unchanged.
        if (serialNumberValue == null) {
            serialNumberOutput = getString(R.string.not_applicable);
        } else {
            serialNumberOutput = serialNumberValue.toString();
            while (serialNumberOutput.length() < 8) {
                serialNumberOutput = "0" + serialNumberOutput;
            }
        }

        // The zone's raw offset is passed in milliseconds; formatTime converts it to minutes.
        String roomCurrentTimeOutput = formatTime(mThermostat.getCurrentTime(), mThermostat.getTimeZone().getRawOffset());

        final String firmwareVersion = getString(R.string.software_version);
        final String hardwareModel = getString(R.string.hardware_ware);
        final String serialNumber = getString(R.string.serial_number);
        final String wifiSignalStrength = getString(R.string.wifi_signal_strength);
        final String currentTime = getString(R.string.advanced_reading_time);

        // Firmware version and build number are joined with a dot, so firmware 2 and build 15
        // appear as 2.15.
        final StringBuilder softwareOutput = new StringBuilder();
        softwareOutput.append(firmwareVersion);
        softwareOutput.append(": ");
        softwareOutput.append(mThermostat.getFirmwareVersion());
        softwareOutput.append(".");
        softwareOutput.append(mThermostat.getBuildNumber());
        softwareOutput.append("\n");
        softwareOutput.append(hardwareModel);
        softwareOutput.append(": ");
        softwareOutput.append(mThermostat.getHardwareVersion());
        softwareOutput.append("\n");
        softwareOutput.append(serialNumber);
        softwareOutput.append(": ");
        softwareOutput.append(serialNumberOutput);
        softwareOutput.append("\n");
        softwareOutput.append(wifiSignalStrength);
        softwareOutput.append(": ");
        softwareOutput.append(formatWifiSignal(mThermostat.getWifiStrength()));
        softwareOutput.append("\n");
        softwareOutput.append(currentTime);
        softwareOutput.append(": ");
        softwareOutput.append(roomCurrentTimeOutput);

        mSoftwareView.setText(softwareOutput);

        // Under room regulation the floor reading and both floor limits are shown as disabled
        // instead of numbers.
        final boolean roomRegulation = settings.controlMode == FirstUseState.ControlModeType.ROOM;

        final Device.AlarmType[] alarms = mThermostat.getAlarms();

        final StringBuilder temperaturesOutput = new StringBuilder();
        temperaturesOutput.append(getString(R.string.advanced_readings_temperatures_room));
        temperaturesOutput.append(": ");
        temperaturesOutput.append(niceFormat.format(mThermostat.getRoomTemperature()));
        temperaturesOutput.append("\n");
        temperaturesOutput.append(getString(R.string.advanced_readings_temperatures_floor));
        temperaturesOutput.append(": ");
        // When the thermostat is not in room regulation and getAlarms returns any alarm, the
        // header text of the first alarm replaces the floor reading.
        temperaturesOutput.append(roomRegulation ?
                getString(R.string.advanced_readings_disabled) :
                (alarms.length==0 ?
                        niceFormat.format(mThermostat.getFloorTemperature()) :
                        getString(NotificationItem.getHeaderResIdFor(alarms[0]))
                )
        );

        mTemperatures.setText(temperaturesOutput);

        // The output value is formatted by FirstUseState.formatOutput with the context, not by
        // niceFormat.
        final int output = settings.output;

        final StringBuilder configurationOutput = new StringBuilder();
        configurationOutput.append(getString(R.string.setup_input_regulation_header));
        configurationOutput.append(": ");
        // Each setup enum is turned into a string resource id by its FirstUseState helper and then
        // resolved to text.
        configurationOutput.append(getString(FirstUseState.controlModeStringId(settings.controlMode)));
        configurationOutput.append("\n");
        configurationOutput.append(getString(R.string.setup_input_sensor_header));
        configurationOutput.append(": ");
        configurationOutput.append(getString(FirstUseState.sensorTypeStringId(settings.sensorType)));
        configurationOutput.append("\n");
        configurationOutput.append(getString(R.string.setup_input_flooring_header));
        configurationOutput.append(": ");
        configurationOutput.append(getString(FirstUseState.floorTypeStringId(settings.floorType)));
        configurationOutput.append("\n");
        configurationOutput.append(getString(R.string.setup_input_roomtype_header));
        configurationOutput.append(": ");
        configurationOutput.append(getString(FirstUseState.roomTypeStringId(settings.roomType)));
        configurationOutput.append("\n");
        configurationOutput.append(getString(R.string.setup_input_output_header));
        configurationOutput.append(": ");
        configurationOutput.append(FirstUseState.formatOutput(getContext(), output));

        mConfiguration.setText(configurationOutput);

        // Labels and getters pair as comfort-home, economy-away, away-vacation and frost-pause;
        // modeNameResource uses the same naming, so change both together.
        final StringBuilder setpointsOutput = new StringBuilder();
        setpointsOutput.append(getString(R.string.advanced_readings_setpoint_comfort));
        setpointsOutput.append(": ");
        setpointsOutput.append(niceFormat.format(mThermostat.getHomeTemperature()));
        setpointsOutput.append("\n");
        setpointsOutput.append(getString(R.string.advanced_readings_setpoint_economy));
        setpointsOutput.append(": ");
        setpointsOutput.append(niceFormat.format(mThermostat.getAwayTemperature()));
        setpointsOutput.append("\n");
        setpointsOutput.append(getString(R.string.advanced_readings_setpoint_away));
        setpointsOutput.append(": ");
        setpointsOutput.append(niceFormat.format(mThermostat.getVacationTemperature()));
        setpointsOutput.append("\n");
        setpointsOutput.append(getString(R.string.advanced_readings_setpoint_frost));
        setpointsOutput.append(": ");
        setpointsOutput.append(niceFormat.format(mThermostat.getPauseTemperature()));
        setpointsOutput.append("\n");
        setpointsOutput.append(getString(R.string.advanced_readings_setpoint_min_floor));
        setpointsOutput.append(": ");
        setpointsOutput.append(roomRegulation ? getString(R.string.advanced_readings_disabled)
                : niceFormat.format(mThermostat.getMinFloorTemperature()));
        setpointsOutput.append("\n");
        setpointsOutput.append(getString(R.string.advanced_readings_setpoint_max_floor));
        setpointsOutput.append(": ");
        setpointsOutput.append(roomRegulation ? getString(R.string.advanced_readings_disabled)
                : niceFormat.format(mThermostat.getMaxFloorTemperature()));

        mSetpoints.setText(setpointsOutput);

        final int thermostatModeName = modeNameResource(mThermostat.getThermostatMode());

        final StringBuilder settingsOutput = new StringBuilder();
        settingsOutput.append(getString(R.string.advanced_readings_mode));
        settingsOutput.append(": ");
        settingsOutput.append(getString(thermostatModeName));
        settingsOutput.append("\n");
        settingsOutput.append(getString(R.string.advanced_readings_away));
        settingsOutput.append(": ");
        // The line labelled away reports isScheduleActive, the min floor line reports
        // isFloorLimitEnabled, and the breakout line reports isBoostActive.
        settingsOutput.append(getString(mThermostat.isScheduleActive() ? R.string.advanced_readings_enabled : R.string.advanced_readings_disabled));
        settingsOutput.append("\n");
        settingsOutput.append(getString(R.string.advanced_readings_min_floor));
        settingsOutput.append(": ");
        settingsOutput.append(getString(mThermostat.isFloorLimitEnabled() ? R.string.advanced_readings_enabled : R.string.advanced_readings_disabled));
        settingsOutput.append("\n");
        settingsOutput.append(getString(R.string.advanced_reading_breakout));
        settingsOutput.append(": ");
        settingsOutput.append(getString(mThermostat.isBoostActive() ? R.string.advanced_readings_enabled : R.string.advanced_readings_disabled));

        mVariousSettings.setText(settingsOutput);

        // Indexes 0 to 6 are read as Monday to Sunday, so the list must hold at least seven day
        // lists or get throws.
        final List<List<ModeSchedule>> schedules = mThermostat.getSchedule();

        final StringBuilder scheduleOutput = new StringBuilder();
        scheduleOutput.append(getString(R.string.schedule_monday_abbreviated));
        scheduleOutput.append(": ");
        scheduleOutput.append(formatPeriods(schedules.get(0)));
        scheduleOutput.append("\n");
        scheduleOutput.append(getString(R.string.schedule_tuesday_abbreviated));
        scheduleOutput.append(": ");
        scheduleOutput.append(formatPeriods(schedules.get(1)));
        scheduleOutput.append("\n");
        scheduleOutput.append(getString(R.string.schedule_wednesday_abbreviated));
        scheduleOutput.append(": ");
        scheduleOutput.append(formatPeriods(schedules.get(2)));
        scheduleOutput.append("\n");
        scheduleOutput.append(getString(R.string.schedule_thursday_abbreviated));
        scheduleOutput.append(": ");
        scheduleOutput.append(formatPeriods(schedules.get(3)));
        scheduleOutput.append("\n");
        scheduleOutput.append(getString(R.string.schedule_friday_abbreviated));
        scheduleOutput.append(": ");
        scheduleOutput.append(formatPeriods(schedules.get(4)));
        scheduleOutput.append("\n");
        scheduleOutput.append(getString(R.string.schedule_saturday_abbreviated));
        scheduleOutput.append(": ");
        scheduleOutput.append(formatPeriods(schedules.get(5)));
        scheduleOutput.append("\n");
        scheduleOutput.append(getString(R.string.schedule_sunday_abbreviated));
        scheduleOutput.append(": ");
        scheduleOutput.append(formatPeriods(schedules.get(6)));

        mSchedulesView.setText(scheduleOutput);

        final StringBuilder statsOutput = new StringBuilder();
        statsOutput.append(getString(R.string.advanced_readings_operations_time));
        statsOutput.append(": ");
        // Runtime and relay-on time are passed as seconds to formatUptime; the relay shift count
        // is appended as is.
        statsOutput.append(formatUptime(mThermostat.getSystemRuntime()));
        statsOutput.append("\n");
        statsOutput.append(getString(R.string.advanced_readings_relay_on_time));
        statsOutput.append(": ");
        statsOutput.append(formatUptime(mThermostat.getRelayOnTime()));
        statsOutput.append("\n");
        statsOutput.append(getString(R.string.advanced_readings_relay_shifts));
        statsOutput.append(": ");
        statsOutput.append(mThermostat.getRelayCount());

        mStatisticsView.setText(statsOutput);

        // Only debug builds with connection info for this thermostat fill and show the network
        // list. A debug build without that info leaves the view as the layout set it, and release
        // builds hide it.
        if (CumulusApplication.isDebugBuild()) {
            final DeviceConnection peer = ConnectManager.getInstance().getPeerInfo(mThermostat.getIdentifier());
            if (peer != null) {
                final StringBuilder wifi = new StringBuilder();
                // The two leading blank lines separate the list from the text above it in the same
                // view.
                wifi.append("\n\n");
                wifi.append(formatWifiNetworks(peer.getModel()));
                mWifiView.setText(wifi);
                mWifiView.setVisibility(View.VISIBLE);
            }
        } else {
            mWifiView.setVisibility(View.GONE);
        }
    }

    /**
     * The epoch-millisecond time is formatted in the device's default time zone and locale. The
     * raw offset is only appended, in whole minutes, and is not applied: 3600000 ms gives (60),
     * and 90000 ms truncates to (1).
     */
    public static String formatTime(final long time, final int rawOffset) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time))
                + " (" + rawOffset / 1000 / 60 + ")";
    }

    /**
     * The raw value gets the suffix db with no scaling, so -67 becomes -67db.
     */
    public static String formatWifiSignal(final int rssi) {
        final StringBuilder sb = new StringBuilder();
        sb.append(rssi);
        sb.append("db");
        return sb.toString();
    }

    public static String formatWifiNetworks(final DeviceDataModel model) {
        // each pair holds the keys of a scanned network's SSID and its signal strength
        final Pair<Integer, Integer>[] networks = new Pair[]{
                new Pair(ProtocolConstants.INSTANCE.scanSsid0, ProtocolConstants.INSTANCE.scanStrength0),
                new Pair(ProtocolConstants.INSTANCE.scanSsid1, ProtocolConstants.INSTANCE.scanStrength1),
                new Pair(ProtocolConstants.INSTANCE.scanSsid2, ProtocolConstants.INSTANCE.scanStrength2),
                new Pair(ProtocolConstants.INSTANCE.scanSsid3, ProtocolConstants.INSTANCE.scanStrength3),
                new Pair(ProtocolConstants.INSTANCE.scanSsid4, ProtocolConstants.INSTANCE.scanStrength4),
                new Pair(ProtocolConstants.INSTANCE.scanSsid5, ProtocolConstants.INSTANCE.scanStrength5),
                new Pair(ProtocolConstants.INSTANCE.scanSsid6, ProtocolConstants.INSTANCE.scanStrength6),
                new Pair(ProtocolConstants.INSTANCE.scanSsid7, ProtocolConstants.INSTANCE.scanStrength7),
                new Pair(ProtocolConstants.INSTANCE.scanSsid8, ProtocolConstants.INSTANCE.scanStrength8),
                new Pair(ProtocolConstants.INSTANCE.scanSsid9, ProtocolConstants.INSTANCE.scanStrength9)
        };
        StringBuilder sb = new StringBuilder();
        // The header line is always written, so when no network qualifies the result is just that
        // line.
        sb.append("Wi-Fi from thermostat:\n");
        for (final Pair<Integer, Integer> pair : networks) {
            final String ssid = DominionMapping.decodeString(model.getValue(ProtocolConstants.INSTANCE.wifiType, pair.first));
            final byte[] strength = model.getValue(ProtocolConstants.INSTANCE.wifiType, pair.second);
            // A network is listed only when both values exist under the wifi type key, its SSID
            // decodes to non-null, and its strength is exactly one byte.
            if (ssid != null && strength != null && strength.length == 1) {
                sb.append("ssid: ");
                sb.append(ssid);
                sb.append(" - ");
                sb.append("strength: ");
                // The byte is appended as a signed Java byte, so 0xC0 appears as -64.
                sb.append(strength[0]);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Splits seconds into 365-day years, then days, hours and minutes, and drops the leftover
     * seconds. For example, 90061 seconds gives 0 years, 1 day, 1 hour and 1 minute, shown as
     * 00-01 01:01.
     */
    public static String formatUptime(final long seconds) {
        final long years = seconds / (365 * 24 * 60 * 60);
        final long daysSeconds = seconds - (365 * 24 * 60 * 60) * years;
        final long days = daysSeconds / (24 * 60 * 60);
        final long hoursSeconds = daysSeconds - (24 * 60 * 60) * days;
        final long hours = hoursSeconds / (60 * 60);
        final long minutesSeconds = hoursSeconds - (60 * 60) * hours;
        final long minutes = minutesSeconds / 60;

        final StringBuilder sb = new StringBuilder();
        appendTwoDigits(years, sb);
        sb.append("-");
        // Days can reach 364, which prints with three digits because only values below 10 are
        // padded.
        appendTwoDigits(days, sb);
        sb.append(" ");
        appendTwoDigits(hours, sb);
        sb.append(":");
        appendTwoDigits(minutes, sb);
        return sb.toString();
    }

    private static void appendTwoDigits(final long count, final StringBuilder sb) {
        // Only single digits get a leading zero: 7 gives 07, while 42 and 123 are appended as they
        // are.
        if (count < 10) {
            sb.append("0");
        }
        sb.append(count);
    }

    public static String formatPeriods(final List<ModeSchedule> periods) {
        final StringBuilder sb = new StringBuilder();
        for (final ModeSchedule p : periods) {
            // The separator goes before every period except the first; this test works because
            // each formatted period is non-empty. An empty list gives an empty string.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(formatPeriod(p));
        }
        return sb.toString();
    }

    private static String formatPeriod(final ModeSchedule p) {
        // Only the end time treats 0 as midnight, so a start of 1320 and an end of 0 give
        // 22:00-24:00.
        return formatMinutes(p.getStart(), false) + "-" + formatMinutes(p.getEnd(), true);
    }

    // an end time of 0 minutes is shown as 24:00
    private static String formatMinutes(int m, final boolean assume24) {
        final StringBuilder sb = new StringBuilder();
        if (assume24 && m == 0) {
            m = 24 * 60;
        }
        // The value is minutes since midnight split into hours and remainder, so 450 gives 07:30;
        // 1440 or more shows hours above 23.
        final int hours = m / 60;
        final int minutes = m - hours * 60;
        if (hours < 10) {
            sb.append("0");
        }
        sb.append(hours);
        sb.append(":");
        if (minutes < 10) {
            sb.append("0");
        }
        sb.append(minutes);
        return sb.toString();
    }

    private int modeNameResource(final ThermostatMode mode) {
        // AtHome maps to comfort, Away to economy, Vacation to away and Pause to frost protection,
        // matching the setpoint labels; any mode not listed shows not applicable.
        switch (mode) {
            case AtHome: return R.string.advanced_readings_mode_comfort;
            case Away: return R.string.advanced_readings_mode_economy;
            case Configuring: return R.string.advanced_readings_mode_configuring;
            case Manual: return R.string.advanced_readings_mode_manual;
            case Vacation: return R.string.advanced_readings_mode_away;
            case Fatal: return R.string.advanced_readings_mode_fatal;
            case Pause: return R.string.advanced_readings_mode_frost_protection;
            case Off: return R.string.advanced_readings_mode_off;
            case AtHomeOverride: return R.string.advanced_readings_mode_temporary;
            default:
                return R.string.not_applicable;
        }
    }

}

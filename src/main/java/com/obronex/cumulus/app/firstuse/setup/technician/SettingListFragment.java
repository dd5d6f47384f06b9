/*
 * Lets a technician pick one installation setting, chosen by SettingType, from a single-choice
 * list and hands the updated settings back. The fragment arguments carry the current settings, the
 * setting type and two flags. onCreate decodes them and takes the listeners from either the parent
 * fragment or the activity. onCreateView fills the header, description and help overlay texts and
 * builds the list. Its rows hold Integer values: string resource ids for most types and raw output
 * numbers for OUTPUT. On next, the checked row is turned back into a setting, combined with the
 * other current values into a new SetupSettings, and reported before navigation moves on.
 */
package com.obronex.cumulus.app.firstuse.setup.technician;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.firstuse.setup.BaseSetupListener;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.flow.DialogHelper;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.List;

public class SettingListFragment extends Fragment implements NavigationListener {
    private ListView settingsList;
    private NavigationListener navigationListener;
    /**
     * Receives the new settings in onNext, always before navigationListener is told to move on.
     */
    private BaseSetupListener technicianListener;
    private SettingsListener.SettingType settingType;
    /**
     * Decoded from the arguments in onCreate and used as the base that collectSettings builds
     * from, where only the field for settingType is replaced.
     */
    private FirstUseState.SetupSettings settings;
    private RelativeLayout infoOverlay;
    /**
     * Shared by the close button and the overlay itself; giving the overlay a click listener makes
     * it consume taps, so they do not reach the list beneath.
     */
    private final View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.close_button) {
                infoOverlay.setVisibility(View.GONE);
            } else if (view.getId() == R.id.info_overlay) {
                // Clicks on the overlay itself are ignored
            }
        }
    };
    /**
     * Given to the bottom bar as its help action and only makes the overlay visible; the overlay's
     * texts were already set in onCreateView.
     */
    private final Runnable overlayShowTask = new Runnable() {
        @Override
        public void run() {
            infoOverlay.setVisibility(View.VISIBLE);
        }
    };
    /**
     * True only when newInstance was called with isBreakout, and it decides whether the room
     * control mode is offered.
     */
    private boolean isBreakout;

    /**
     * Packs everything into the arguments Bundle so the fragment can be recreated. The settings go
     * in their int-array form and the setting type as its enum ordinal, which onCreate maps back
     * through values(). This only round-trips while SettingType keeps the same constant order.
     */
    public static SettingListFragment newInstance(FirstUseState.SetupSettings settings, SettingsListener.SettingType settingType, boolean isNested, boolean isBreakout) {
        Bundle arguments = new Bundle();
        arguments.putIntArray("Settings", settings.toIntArray());
        arguments.putInt("SETTING", settingType.ordinal());
        arguments.putBoolean("nestedFragment", isNested);
        arguments.putBoolean("isBreakout", isBreakout);
        SettingListFragment fragment = new SettingListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Read here, before any view exists, because updateList and collectSettings both need
        // these settings.
        settings = FirstUseState.SetupSettings.fromIntArray(arguments.getIntArray("Settings"));
        settingType = SettingsListener.SettingType.values()[arguments.getInt("SETTING")];
        isBreakout = arguments.getBoolean("isBreakout", false);

        boolean isNested = arguments.getBoolean("nestedFragment", false);
        // Resolved in onCreate, after the arguments are read, because the nested flag that picks
        // the host comes from them.
        resolveHost(isNested);
    }

    private void resolveHost(boolean isNested) {
        // When nested, the listeners come from the parent fragment, otherwise from the activity. Whichever is used must
        // implement both NavigationListener and BaseSetupListener.
        Object host = isNested ? getParentFragment() : getActivity();
        try {
            navigationListener = (NavigationListener) host;
            technicianListener = (BaseSetupListener) host;
        } catch (ClassCastException e) {
            // Either failing cast is rethrown with the host in the message, so a parent or
            // activity lacking an interface stops creation at once.
            throw new ClassCastException(host + " must implement TechnicianListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_list, container, false);
        BottomBar bottomBar = new BottomBar(view, this);
        bottomBar.setHelpAction(overlayShowTask);

        settingsList = (ListView) view.findViewById(R.id.settings_list);
        infoOverlay = (RelativeLayout) view.findViewById(R.id.info_overlay);
        TextView infoSubHeader = (TextView) view.findViewById(R.id.info_subheader);
        TextView infoDescription = (TextView) view.findViewById(R.id.info_description);
        View closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(overlayClickListener);
        infoOverlay.setOnClickListener(overlayClickListener);

        // The help overlay reuses the header string as its subheader and puts the per-type help
        // text below it.
        infoSubHeader.setText(headerText());
        infoDescription.setText(helpText());

        // Must run after settingsList is found above, since it sets the adapter and the checked
        // row on it.
        updateList();

        TextView header = (TextView) view.findViewById(R.id.header_text);
        header.setText(headerText());
        TextView description = (TextView) view.findViewById(R.id.description_text);
        description.setText(descriptionText());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void updateList() {
        ArrayAdapter<Integer> adapter;
        Integer currentValueId;

        // Each case pairs the option list with the saved value in the same form the rows hold, so
        // getPosition can find it. OUTPUT rows are raw numbers, so the saved number is used
        // directly.
        switch (settingType) {
            case CONTROL_MODE:
                adapter = controlModeAdapter();
                currentValueId = FirstUseState.controlModeStringId(settings.controlMode);
                break;
            case FLOOR:
                adapter = flooringAdapter();
                currentValueId = FirstUseState.floorTypeStringId(settings.floorType);
                break;
            case OUTPUT:
                adapter = outputAdapter();
                currentValueId = settings.output;
                break;
            case ROOM:
                adapter = roomAdapter();
                currentValueId = FirstUseState.roomTypeStringId(settings.roomType);
                break;
            case SENSOR:
                adapter = sensorAdapter();
                currentValueId = FirstUseState.sensorTypeStringId(settings.sensorType);
                break;
            case TIMER:
                adapter = timerAdapter();
                currentValueId = FirstUseState.timerTypeStringId(settings.timer);
                break;
            default:
                // A SettingType with no case here aborts view creation with this exception.
                throw new IllegalArgumentException("Unsuported settings supplied: " + settingType);
        }

        settingsList.setAdapter(adapter);
        // getPosition compares with equals, so Integer values match by value, and an absent value
        // gives -1. For example, a saved OUTPUT of 150 gives position 3 (rows 0, 100, 125, 150),
        // while 110 is not a row and falls back to row 0, which is output 0.
        int checkedPosition = adapter.getPosition(currentValueId);
        if (checkedPosition > -1 && checkedPosition < adapter.getCount()) {
            settingsList.setItemChecked(checkedPosition, true);
        } else {
            // The fallback always checks a row, which collectSettings relies on when it reads
            // getCheckedItemPosition. For CONTROL_MODE, an id not among the offered rows falls
            // here too; the room entry, for one, is only listed when isBreakout is true.
            settingsList.setItemChecked(0, true);
        }
    }

    /**
     * The order of rows here is the order shown. Selection is matched by id, not position, so
     * reordering rows does not change which value is saved.
     */
    private ResourceAdapter roomAdapter() {
        ArrayList<Integer> rooms = new ArrayList<>();
        rooms.add(R.string.setup_installation_room_type_bathroom);
        rooms.add(R.string.setup_installation_room_type_bedroom);
        rooms.add(R.string.setup_installation_room_type_living_room);
        rooms.add(R.string.setup_installation_room_type_kitchen);
        return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, rooms);
    }

    private ResourceAdapter flooringAdapter() {
        ArrayList<Integer> floorings = new ArrayList<>();
        floorings.add(R.string.setup_installation_flooring_type_tiles);
        floorings.add(R.string.setup_installation_flooring_type_hardwood);
        floorings.add(R.string.setup_installation_flooring_type_laminate);
        floorings.add(R.string.setup_installation_flooring_type_carpet);
        return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, floorings);
    }

    private ValueAdapter outputAdapter() {
        ArrayList<Integer> outputs = new ArrayList<>();
        outputs.add(0);
        // The list holds 0, then 100 to 3675 in steps of 25 (144 values), then 6375, for 146 rows
        // in all.
        for (int i = 100; i <= 3675; i += 25) {
            outputs.add(i);
        }
        outputs.add(6375);
        // Uses ValueAdapter because these rows are numbers to format, not string ids.
        return new ValueAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, outputs);
    }

    private ResourceAdapter controlModeAdapter() {
        ArrayList<Integer> controlModes = new ArrayList<>();
        controlModes.add(R.string.setup_installation_control_mode_floor);
        controlModes.add(R.string.setup_installation_control_mode_floor_room);

        // Without breakout, only the two floor-based modes are listed.
        if (isBreakout)
            controlModes.add(R.string.setup_installation_control_mode_room);
       return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, controlModes);
    }

    private ResourceAdapter sensorAdapter() {
        ArrayList<Integer> sensors = new ArrayList<>();
        sensors.add(R.string.setup_installation_floor_sensor_aube_10k);
        sensors.add(R.string.setup_installation_floor_sensor_devi_15k);
        sensors.add(R.string.setup_installation_floor_sensor_eberle_33k);
        sensors.add(R.string.setup_installation_floor_sensor_ensto_47k);
        sensors.add(R.string.setup_installation_floor_sensor_fenix_10k);
        sensors.add(R.string.setup_installation_floor_sensor_oj_12k);
        sensors.add(R.string.setup_installation_floor_sensor_raychem_10k);
        sensors.add(R.string.setup_installation_floor_sensor_teplolux_6k8);
        sensors.add(R.string.setup_installation_floor_sensor_warmup_12k);
        return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, sensors);
    }

    private ResourceAdapter timerAdapter() {
        ArrayList<Integer> timerTypes = new ArrayList<>();
        timerTypes.add(R.string.setup_installation_timer_on);
        timerTypes.add(R.string.setup_installation_timer_off);
        return new ResourceAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, timerTypes);
    }

    /**
     * headerText, descriptionText and helpText share this switch shape. A type with no case yields
     * an empty string here, whereas updateList throws.
     */
    private String headerText() {
        int stringId;
        switch (settingType) {
            case CONTROL_MODE:
                stringId = R.string.setup_input_regulation_header;
                break;
            case FLOOR:
                stringId = R.string.setup_input_flooring_header;
                break;
            case OUTPUT:
                stringId = R.string.setup_input_output_header;
                break;
            case ROOM:
                stringId = R.string.setup_input_roomtype_header;
                break;
            case SENSOR:
                stringId = R.string.setup_input_sensor_header;
                break;
            case TIMER:
                stringId = R.string.setup_input_timer_header;
                break;
            default:
                return "";
        }

        return getResources().getString(stringId);
    }

    private String descriptionText() {
        int stringId;
        switch (settingType) {
            case CONTROL_MODE:
                stringId = R.string.setup_input_regulation_description;
                break;
            case FLOOR:
                stringId = R.string.setup_input_flooring_description;
                break;
            case OUTPUT:
                stringId = R.string.setup_input_output_description;
                break;
            case ROOM:
                stringId = R.string.setup_input_roomtype_description;
                break;
            case SENSOR:
                stringId = R.string.setup_input_sensor_description;
                break;
            case TIMER:
                stringId = R.string.setup_input_timer_description;
                break;
            default:
                return "";
        }

        return getResources().getString(stringId);
    }

    private String helpText() {
        int stringId;
        switch (settingType) {
            case CONTROL_MODE:
                stringId = R.string.setup_technician_help_control;
                break;
            case FLOOR:
                stringId = R.string.setup_technician_help_flooring;
                break;
            case OUTPUT:
                stringId = R.string.setup_technician_help_output;
                break;
            case ROOM:
                stringId = R.string.setup_technician_help_room;
                break;
            case SENSOR:
                stringId = R.string.setup_technician_help_sensor;
                break;
            case TIMER:
                stringId = R.string.setup_technician_help_timer;
                break;
            default:
                return "";
        }

        return getResources().getString(stringId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            // The menu help shows the same header and help strings as the overlay in the layout,
            // but in a dialog.
            DialogHelper.showIconDialog(getActivity(), R.drawable.ic_action_install, headerText(), helpText());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNext() {
        // The order matters: the new settings are reported first, then navigation proceeds. When
        // nested in SettingOverviewFragment, its onResult stores them and its onNext rebuilds the
        // overview from that stored copy. With the calls swapped, the overview would show stale
        // values.
        FirstUseState.SetupSettings newSettings = collectSettings();
        technicianListener.onResult(newSettings);
        navigationListener.onNext();
    }

    /**
     * Starts from every current field and replaces only the one for settingType. For example, on a
     * ROOM list with the kitchen row checked, the value is that row's string id and
     * roomTypeFromStringId turns it into the room type. The other five fields pass through
     * unchanged.
     */
    private FirstUseState.SetupSettings collectSettings() {
        FirstUseState.FloorType floor = settings.floorType;
        FirstUseState.RoomType room = settings.roomType;
        FirstUseState.SensorType sensor = settings.sensorType;
        FirstUseState.ControlModeType controlMode = settings.controlMode;
        FirstUseState.TimerType timer = settings.timer;
        int output = settings.output;
        // The item is an Integer for both adapter kinds. The position comes from the row that
        // updateList checked or the user changed.
        Integer value = (Integer)settingsList.getAdapter().getItem(settingsList.getCheckedItemPosition());
        switch (settingType) {
            case CONTROL_MODE:
                controlMode = FirstUseState.controlModeFromStringId(value);
                break;
            case FLOOR:
                floor = FirstUseState.floorTypeFromStringId(value);
                break;
            case OUTPUT:
                // Unboxed directly, because output rows hold numbers rather than string ids.
                output = value;
                break;
            case ROOM:
                room = FirstUseState.roomTypeFromStringId(value);
                break;
            case SENSOR:
                sensor = FirstUseState.sensorTypeFromStringId(value);
                break;
            case TIMER:
                timer = FirstUseState.timerTypeFromStringId(value);
                break;
        }
        return new FirstUseState.SetupSettings(timer, floor, room, sensor, controlMode, output);
    }

    @Override
    public void onBack() {
        // Back does not report the selection, so a changed row is dropped.
        navigationListener.onBack();
    }

    /**
     * Renders numeric rows through FirstUseState.formatOutput while still storing the raw Integer,
     * so getPosition and getItem stay numeric.
     */
    private static class ValueAdapter extends ArrayAdapter<Integer> {
        public ValueAdapter(Context context, int resource, List<Integer> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast relies on simple_list_item_single_choice having a TextView (a
            // CheckedTextView) as its root.
            TextView view = (TextView) super.getView(position, convertView, parent);
            Integer value = getItem(position);
            view.setText(FirstUseState.formatOutput(getContext(), value));
            return view;
        }
    }

    /**
     * Stores string resource ids and turns each into text only when its row is drawn, so the ids
     * remain what selection matches on.
     */
    private static class ResourceAdapter extends ArrayAdapter<Integer> {
        public ResourceAdapter(Context context, int resource, List<Integer> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Resources resources = view.getResources();
            view.setText(resources.getString(getItem(position)));

            return view;
        }
    }
}

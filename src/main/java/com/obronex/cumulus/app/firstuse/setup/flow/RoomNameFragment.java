/*
 * Collects a room name during setup and rejects names that are empty, longer than 32 UTF-8 bytes
 * after trimming, or already used by a room in the chosen house. Callbacks are resolved in
 * onCreate from either the parent fragment or the activity, depending on the nested argument set
 * by newInstance. The BottomBar sends next and back to this fragment. Next passes the name to
 * onRoomNameChanged and moves on only when validation passes, while back just hides the keyboard
 * and forwards.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.TechnicianListener;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.DialogStyler;

import java.nio.charset.Charset;

/**
 * Room name fragment - select name
 */
public class RoomNameFragment extends Fragment implements View.OnClickListener, NavigationListener {

    private EditText roomNameField;

    /**
     * Flow stage
     */
    private NavigationListener listener;

    /**
     * Callback
     */
    private TechnicianListener callback;

    /**
     * unpack parameters and resolve activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resolve callbacks
        Bundle args = getArguments();
        // getArguments() must be non-null here, which newInstance ensures; a missing nested flag
        // counts as false.
        boolean nested = args.getBoolean("nested", false);

        resolveCallbacks(nested);
    }

    private void resolveCallbacks(boolean nested) {

        Object parent = null;
        if (nested)
        {
            // When nested, the enclosing fragment gets the navigation and name callbacks instead
            // of the activity.
            parent = getParentFragment();
        } else
        {
            parent = getActivity();
        }
        try {
            // Both casts use the same object, so it must implement NavigationListener and
            // TechnicianListener. A null parent casts without error and leaves both fields null.
            listener = (NavigationListener) parent;
            callback = (TechnicianListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent
                    + " must implement CreateGroupListener");
        }
    }

    public static RoomNameFragment newInstance(String roomName, Integer houseId, boolean nested) {
        Bundle args = new Bundle();
        args.putString("roomName", roomName);
        // houseId is left out when null, and getInt then yields 0 for the room lookup.
        if (houseId != null)
        {
            args.putInt("houseId", houseId);
        }
        args.putBoolean("nested", nested);

        RoomNameFragment fragment = new RoomNameFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_phase_one_name_room, container, false);
        new BottomBar(result, this);

        // field
        roomNameField = (EditText) result.findViewById(R.id.room_name_field);

        result.findViewById(R.id.edit_btn).setOnClickListener(this);

        Bundle args = getArguments();
        String roomName = args == null ? null :
                args.getString("roomName");

         // An empty or missing name leaves the field as the layout defines it.
         if (roomName != null && !roomName.equals(""))
        {
            roomNameField.setText(roomName);
        }

        return result;
    }

    private boolean validateRoomName(boolean showErrors)
    {
        // get name
        String name = roomNameField.getText().toString().trim();

        // Leading and trailing spaces are trimmed before any check, so "  Kitchen " is tested and
        // stored as "Kitchen".
        boolean emptyName = name.length() == 0;
        boolean longName = name.getBytes(Charset.forName("UTF-8")).length > 32;
        boolean nameInUse = false;

        // The room lookup runs only after the length checks pass. Each device from loadRooms is
        // cast to Thermostat and compared by exact, case-sensitive name.
        if (!emptyName && !longName)
        {
            // name in use, iterate over the names of the house's thermostats
            for (Device device : AccountManager.getInstance().loadRooms(getArguments().getInt("houseId")))
            {
                if (name.equals(((Thermostat) device).getName()))
                {
                    nameInUse = true;
                    break;
                }
            }
        }

        // general violation
        boolean errors = emptyName || longName || nameInUse;

        if(!errors)
        {
            // store and proceed
            callback.onRoomNameChanged(name);
        }
        else if (showErrors)
        {
            // handle input errors
            int message = emptyName ? R.string.setup_name_must_be_supplied :
                    longName ? R.string.setup_name_max_length : R.string.setup_name_already_exists;

            // Errors are reported in order of priority: empty, then too long, then already in use.
            // Only one message is shown per attempt.
            Toast.makeText(getActivity(),
                    getResources().getString(message),
                    Toast.LENGTH_SHORT).show();
        }
        // True only when onRoomNameChanged received the trimmed name.
        return !errors;
    }

    @Override
    public void onNext() {

        // hide keyboard
        DialogStyler.hideKeyboard(getActivity(), roomNameField);

         // validate
        if(validateRoomName(true)) {

            // forward
            listener.onNext();
        }
    }

    @Override
    public void onBack() {
        // hide keyboard
        DialogStyler.hideKeyboard(getActivity(), roomNameField);

        // Back does no validation, so text typed on this screen is not passed to the callback.
        listener.onBack();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.edit_btn)
        {
            // Clearing does not notify the callback; the empty field then fails validation on the
            // next press of next.
            roomNameField.setText("");
        }
    }
}

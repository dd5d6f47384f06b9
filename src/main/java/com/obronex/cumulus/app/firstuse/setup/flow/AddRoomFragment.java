/*
 * Collects a name for a new house during setup, prefilled from the "roomName" argument and
 * validated when onNext is called. onCreate binds the navigation and TechnicianListener callbacks
 * to one parent object, so the arguments bundle from newInstance must exist before onCreate runs.
 * onNext hides the keyboard and runs validateRoomName, which on success passes the trimmed name to
 * createHouse. Only after that does it forward onNext to the bound listener. onBack forwards
 * straight away, and the clear button empties the field.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.TechnicianListener;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.DialogStyler;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

/**
 * Name entry step. On Continue, a valid name goes to createHouse before navigation moves on.
 */
public class AddRoomFragment extends Fragment implements View.OnClickListener, NavigationListener {
    /**
     * Both listener fields hold the same parent object, cast to each interface in bindListener.
     */
    private NavigationListener listener;
    private TechnicianListener createGroupListener;
    private EditText roomNameField;
    private List<String> suggestions;

    AdapterView.OnItemClickListener suggestionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            String suggestedWord = suggestions.get(position);
            roomNameField.setText(suggestedWord);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "nested" flag stored by newInstance picks which parent, the parent fragment or the activity, receives the
        // callbacks.
        bindListener(getArguments().getBoolean("nested", false));
    }

    /**
     * When nested is true the fragment must be added as a child of a fragment that implements both
     * interfaces; otherwise the host activity must implement both. A parent missing either
     * interface fails here at creation time.
     */
    private void bindListener(boolean nested) {
        Object parent;
        if (nested) {
            parent = getParentFragment();
        } else {
            parent = getActivity();
        }
        try {
            listener = (NavigationListener) parent;
            createGroupListener = (TechnicianListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent +
                    " must implement CreateGroupListener");
        }
    }

    /**
     * Use this factory to build the fragment, because onCreate reads getArguments() without a null
     * check and would fail on a bare constructor.
     */
    public static AddRoomFragment newInstance(String roomName, boolean nested) {
        Bundle args = new Bundle();
        args.putString("roomName", roomName);
        args.putBoolean("nested", nested);

        AddRoomFragment fragment = new AddRoomFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_house, container, false);

        new BottomBar(view, this);

        roomNameField = (EditText) view.findViewById(R.id.room_name_field);
        final View cleanBtn = view.findViewById(R.id.edit_btn);
        cleanBtn.setOnClickListener(this);

        // if roomName comes as argument
        String roomName = null;
        Bundle arg = getArguments();
        if (arg != null)
            roomName = arg.getString("roomName");

        // A null or empty argument leaves the field as inflated, so the layout's own initial
        // content shows.
        if (roomName != null && !roomName.equals("")) {
            roomNameField.setText(roomName);
        }

        return view;
    }

    /**
     * Returns true only for a trimmed name that is non-empty, at most 32 UTF-8 bytes, and unlike
     * every existing house name. For example, "  Kitchen " becomes "Kitchen", which is 7 bytes and
     * passes unless a house named exactly "Kitchen" exists.
     */
    private boolean validateRoomName(boolean showInvalidMessage) {
        String groupName = roomNameField.getText().toString().trim();

        boolean emptyName = groupName.length() == 0;
        // The limit counts encoded bytes, not characters: 17 letters such as "é" take 2 bytes
        // each, giving 34 bytes, so that name fails.
        boolean longName = groupName.getBytes(Charset.forName("UTF-8")).length > 32;

        boolean nameExists = false;
        // The duplicate scan runs only for names that passed the first two checks. It uses exact,
        // case-sensitive equals, so "kitchen" does not clash with "Kitchen".
        if (!emptyName && !longName) {
            Set<House> homes = HouseManager.getInstance().getHouses();
            for (House home : homes) {
                if (groupName.equals(home.getName())) {
                    nameExists = true;

                    break;
                }
            }
        }

        boolean nameError = emptyName || longName || nameExists;
        // A passing name is sent to createHouse here, so every successful validation also creates
        // the group.
        if (!nameError) {
            createGroupListener.createHouse(groupName);
        }
        else if (showInvalidMessage) {

            // Only one message is shown, chosen in this priority: empty, then too long, then
            // duplicate.
            int errorMessage;
            if (emptyName) {
                errorMessage = R.string.setup_name_must_be_supplied;
            } else if (longName) {
                errorMessage = R.string.setup_name_max_length;
            }
            else {
                errorMessage = R.string.setup_name_already_exists;
            }

            Toast.makeText(getActivity(), getResources().getString(errorMessage), Toast.LENGTH_SHORT).show();
        }

        return !nameError;
    }

    @Override
    public void onNext() {
        // The keyboard is hidden whether or not validation passes. A failing name keeps the user
        // on this step, because listener.onNext is skipped.
        DialogStyler.hideKeyboard(getActivity(), roomNameField);
        if (validateRoomName(true)) {
            listener.onNext();
        }
    }

    @Override
    public void onBack() {
        DialogStyler.hideKeyboard(getActivity(), roomNameField);
        listener.onBack();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_btn) {
            roomNameField.setText("");
        }
    }
}

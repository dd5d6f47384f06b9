/*
 * Collects a network name (SSID) during setup, checks that it is non-empty and at most 32 UTF-8
 * bytes, and hands the encoded bytes to TechnicianListener.onSsidBytes before forwarding onNext.
 * As with the room step, the "nested" argument decides whether the parent fragment or the activity
 * receives both callbacks. Any prefill value is stored under the "roomName" key. Because onCreate
 * reads arguments without a null check, the fragment should be built with newInstance.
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
import com.obronex.devi.smartapp.R;

import java.nio.charset.Charset;

public class CustomSsidFragment extends Fragment implements View.OnClickListener, NavigationListener {
    private NavigationListener listener;
    private TechnicianListener createGroupListener;
    private EditText ssidField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag set by newInstance picks the parent fragment or the activity as the target of
        // both callbacks.
        bindListener(getArguments().getBoolean("nested", false));
    }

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

    public static CustomSsidFragment newInstance(String ssid, boolean nested) {
        Bundle args = new Bundle();
        // The SSID is stored under "roomName" because onCreateView reads that same key back; the
        // two must change together.
        args.putString("roomName", ssid);
        args.putBoolean("nested", nested);

        CustomSsidFragment fragment = new CustomSsidFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_ssid, container, false);

        new BottomBar(view, this);

        ssidField = (EditText) view.findViewById(R.id.ssid_field);
        final View cleanBtn = view.findViewById(R.id.edit_btn);
        cleanBtn.setOnClickListener(this);

        // if ssid comes as argument
        String ssid = null;
        Bundle arg = getArguments();
        if (arg != null)
            ssid = arg.getString("roomName");

        if (ssid != null && !ssid.equals("")) {
            ssidField.setText(ssid);
        }

        return view;
    }

    /**
     * Returns true and sends the bytes only for a trimmed, non-empty SSID of at most 32 UTF-8
     * bytes. For example, "HomeNet" is 7 bytes and passes. A 33-character ASCII name is 33 bytes
     * and fails.
     */
    private boolean validateSsid(boolean showInvalidMessage) {
        String ssidStr = ssidField.getText().toString().trim();

        boolean emptyName = ssidStr.length() == 0;
        // Leading and trailing spaces are dropped before measuring, so they are also absent from
        // the bytes sent on.
        boolean longName = ssidStr.getBytes(Charset.forName("UTF-8")).length > 32;

        boolean nameError = emptyName || longName;
        // onSsidBytes runs on every passing validation, before onNext moves on.
        if (!nameError) {
            // The bytes are encoded from the same trimmed string that was measured, so the array
            // handed over is never longer than 32.
            byte[] ssid = ssidStr.getBytes(Charset.forName("UTF-8"));
            createGroupListener.onSsidBytes(ssid);
        }
        else if (showInvalidMessage) {

            int errorMessage;
            // An empty field takes priority over the length message; only one toast is shown.
            if (emptyName) {
                errorMessage = R.string.setup_ssid_must_be_supplied;
            } else  {
                errorMessage = R.string.setup_ssid_max_length;
            }

            Toast.makeText(getActivity(), getResources().getString(errorMessage), Toast.LENGTH_SHORT).show();
        }

        return !nameError;
    }

    @Override
    public void onNext() {
        // A failing SSID keeps the user on this step, since listener.onNext is skipped.
        if (validateSsid(true)) {
            listener.onNext();
        }
    }

    @Override
    public void onBack() {
        listener.onBack();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_btn) {
            ssidField.setText("");
        }
    }
}

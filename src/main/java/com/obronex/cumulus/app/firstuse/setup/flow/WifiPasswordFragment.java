/*
 * Collects the Wi-Fi password for setup and hands it to a TechnicianListener resolved in onCreate
 * from either the parent fragment or the activity. The BottomBar sends next and back to this
 * fragment. Next checks only the length, against a limit that depends on the firmware version
 * LocalConnectManager reports, and moves on only after the password is passed on. An empty
 * password is allowed and is reported as null. Back forwards without validating.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.LocalConnectManager;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.TechnicianListener;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.DialogStyler;

public class WifiPasswordFragment extends Fragment implements View.OnClickListener, NavigationListener {


    /**
     * Flow stage
     */
    private NavigationListener listener;

    /**
     * Callback
     */
    private TechnicianListener callback;


    /**
     * Password field
     */
    private EditText wifiPasswordField;

    public WifiPasswordFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * unpack parameters and resolve activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resolve callbacks
        Bundle args = getArguments();
        // Arguments come from newInstance. A missing nested flag counts as false, and the
        // callbacks then come from the activity.
        boolean nested = args.getBoolean("nested", false);

        resolveCallbacks(nested);
    }

    private void resolveCallbacks(boolean nested) {

        Object parent = null;
        if (nested)
        {
            parent = getParentFragment();
        } else
        {
            parent = getActivity();
        }
        try {
            // The parent must implement both listener types; a failed cast is rethrown with the
            // parent's description.
            listener = (NavigationListener) parent;
            callback = (TechnicianListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent
                    + " must implement CreateGroupListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_setup_wifi_password, container, false);

        // field
        wifiPasswordField = (EditText) result.findViewById(R.id.wifi_password);
        // A null or empty stored password leaves the field as the layout defines it.
        String wifiPwd = getArguments().getString("wifiPassword");
        if (wifiPwd != null && !wifiPwd.equals(""))
        {
            wifiPasswordField.setText(wifiPwd);
        }

        result.findViewById(R.id.edit_btn).setOnClickListener(this);

        new BottomBar(result, this);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public static Fragment newInstance(String wifiPassword, boolean nested) {

        Bundle args = new Bundle();
        args.putString("wifiPassword", wifiPassword);
        args.putBoolean("nested", nested);

        Fragment fragment = new WifiPasswordFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private boolean validatePassword(boolean showErrors) {

        // get password
        String wifiPassword = wifiPasswordField.getText().toString();

        LocalConnectManager lcm = LocalConnectManager.getInstance();

        boolean errors;

        // Firmware reported as older than (0, 1, 28) gets the shorter limit.
        boolean legacyFw = lcm.isFirmwareOlderThan(0, 1, 28);
        // always check, just show differently
        errors = wifiPassword.length() > (legacyFw ? 32 : 63);


        // Example: a 40-character password fails with legacy firmware (limit 32) and passes
        // otherwise (limit 63). Length is counted in chars, and an empty field reaches
        // onPasswordChanged as null.
        if(!errors) {

            // store and proceed
            callback.onPasswordChanged(wifiPassword.length() > 0 ? wifiPassword : null);
        } else if(showErrors){

            // handle input errors
            int message = legacyFw ? R.string.setup_password_max_length : R.string.setup_password_max_length_long;

            // The message matches the limit that was applied: the short text for legacy firmware
            // and the long text otherwise.
            Toast.makeText(getActivity(),
                    message,
                    Toast.LENGTH_SHORT).show();
        }

        // True only when the password was within the limit and was passed to the callback.
        return !errors;
    }

    @Override
    public void onNext() {

        // hide keyboard
        DialogStyler.hideKeyboard(getActivity(), wifiPasswordField);

        // validate
        if(validatePassword(true)) {

            // forward
            listener.onNext();
        }
    }

    @Override
    public void onBack() {

        // hide keyboard
        DialogStyler.hideKeyboard(getActivity(), wifiPasswordField);

        // Back skips validation, so an edited password is not passed to the callback.
        listener.onBack();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.edit_btn)
        {
            // After clearing, the next accepted press of next reports null as the password.
            wifiPasswordField.setText("");
        }
    }
}

/*
 * Lets a technician type a hex code for the setup settings on a custom hex keyboard. Pressing the
 * keyboard's OK button hides the keyboard and shows a checkmark or a delete icon, depending on
 * whether FirstUseState.fromHexCode accepts the text. Tapping the field brings the keyboard back.
 * onNext parses the text again and, if it is valid, hands the text and decoded settings to the
 * setup listener before forwarding navigation. onBack is passed straight to the host.
 */
package com.obronex.cumulus.app.firstuse.setup.technician;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.CustomHexKeyboardView;
import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.firstuse.FirstUseState.SetupSettings;
import com.obronex.cumulus.app.firstuse.setup.BaseSetupListener;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

public class TechnicianEnterHexFragment extends Fragment implements View.OnClickListener, NavigationListener {

    private NavigationListener navigationListener;
    private BaseSetupListener technicianListener;

    private SetupSettings settings;
    private CustomHexKeyboardView hexKeyboard;
    private EditText hexCodeEdit;
    private ImageView editButton;

    /**
     * The settings are stored as an int array only when they are non-null. The embedded flag picks
     * whether the listeners come from the parent fragment or from the activity.
     */
    public static TechnicianEnterHexFragment newInstance(SetupSettings settings, boolean embedded) {
        Bundle args = new Bundle();
        if(settings != null) {
            args.putIntArray("settings", settings.toIntArray());
        }
        args.putBoolean("nestedFragment", embedded);
        TechnicianEnterHexFragment fragment = new TechnicianEnterHexFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Reads back the settings given to newInstance; the "settings" key is absent when null was
        // passed.
        settings = SetupSettings.fromIntArray(args.getIntArray("settings"));
        initListeners(args.getBoolean("nestedFragment", false));
    }

    private void initListeners(boolean embedded) {
        // When embedded the target is the parent fragment, otherwise the activity. It must
        // implement both interfaces, or onCreate throws ClassCastException.
        Object target = (embedded ? this.getParentFragment() : this.getActivity());
        try {
            navigationListener = (NavigationListener) target;
            technicianListener = (BaseSetupListener) target;
        } catch (ClassCastException e) {
            throw new ClassCastException(target.toString() + " must implement TechnicianListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_setup_technician_enter_hex, container, false);

        hexKeyboard = (CustomHexKeyboardView) view.findViewById(R.id.custom_hex_keyboard);
        // The keyboard's positive button reports to onClick, where it is recognized by the
        // buttonOK id.
        hexKeyboard.setPositiveOnClickListener(TechnicianEnterHexFragment.this);
        editButton = (ImageView) view.findViewById(R.id.edit_btn);
        editButton.setOnClickListener(this);

        hexCodeEdit = (EditText) view.findViewById(R.id.enter_hex_code_edit_text);

        InputFilter[] filters = new InputFilter[1];
        // This upper-cases typed input. getHexText upper-cases again, so parsing does not depend
        // on this filter.
        filters[0] = new InputFilter.AllCaps();

        hexCodeEdit.setFilters(filters);
        hexCodeEdit.setOnClickListener(TechnicianEnterHexFragment.this);
        hexCodeEdit.requestFocus();

        // Passes this fragment, not the host, as the bar's NavigationListener.
        new BottomBar(view, this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonOK) {
            hexKeyboard.setVisibility(View.GONE);
            FirstUseState.SetupSettings settings = getSettingsFromHex();
            if (settings != null) {
                // Only the icon reflects validity here. The decoded settings are discarded and
                // decoded again in onNext.
                editButton.setImageResource(R.drawable.ic_checkmark);
            } else {
                editButton.setImageResource(R.drawable.btn_delete);
            }
        } else if (v.getId() == R.id.enter_hex_code_edit_text) {
            hexKeyboard.setVisibility(View.VISIBLE);
            // Tapping the field makes an earlier checkmark stale, so the icon returns to delete.
            editButton.setImageResource(R.drawable.btn_delete);
        } else if (v.getId() == R.id.edit_btn) {
            // Clears the text without changing the keyboard visibility or the icon.
            hexCodeEdit.setText("");
        }
    }

    /**
     * Returns null for any code that fails to decode. IllegalArgumentException is treated as
     * ordinary bad input and not logged; any other exception is logged.
     */
    private SetupSettings getSettingsFromHex() {
        final String hexText = getHexText();
        try {
            return FirstUseState.fromHexCode(hexText);
        } catch (IllegalArgumentException e) {
            // Ignored silently
        } catch (Exception e) {
            Log.e("TechnicianEnterHex", "getSettingsFromHexaCode failed", e);
        }
        return null;
    }

    @Override
    public void onNext() {
        // The text is parsed afresh, so edits made after OK are still checked.
        SetupSettings settings = getSettingsFromHex();
        if (settings != null) {
            // The listener receives the code and the settings before onNext is forwarded.
            technicianListener.onNamedResult(getHexText(), settings);
            navigationListener.onNext();
        } else {
            // On invalid input nothing is forwarded and only a short toast is shown.
            Toast.makeText(getActivity(), R.string.setup_technician_hex_not_valid, Toast.LENGTH_SHORT).show();
        }
    }

    private String getHexText() {
        return hexCodeEdit.getText().toString().trim().toUpperCase();
    }

    @Override
    public void onBack() {
        navigationListener.onBack();
    }
}

/*
 * Collects the phone name in the setup flow and hands it to the host activity, which must
 * implement both NavigationListener and CreateGroupListener. The BottomBar sends next and back to
 * this fragment, and both hide the keyboard and check the field first. A name goes to
 * onNameChanged only when it is non-empty and at most 32 UTF-8 bytes. Next moves the flow on only
 * when the name is valid, while back always moves back.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.CreateGroupListener;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.DialogStyler;

import java.nio.charset.Charset;

public class PhoneNameFragment extends Fragment implements View.OnClickListener, NavigationListener {

    /**
     * Flow stage
     */
    private NavigationListener listener;

    /**
     * Callback
     */
    private CreateGroupListener callback;

    /**
     * Phone name field
     */
    private EditText phoneNameField;


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Both casts target the same host, and the first one that fails is rethrown with the
        // host's description.
        try {
            listener = (NavigationListener) activity;
            callback = (CreateGroupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CreateGroupListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach and set again on the next attach.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_phase_one_name_phone, container, false);
        new BottomBar(result, this);

        Bundle args = getArguments();
        // The fragment can be created without arguments, so a null bundle is handled like a
        // missing name.
        String phoneName = args == null ? null : args.getString("phoneName");

        // field
        phoneNameField = (EditText) result.findViewById(R.id.phone_name_field);

        result.findViewById(R.id.edit_btn).setOnClickListener(this);

        // A missing or empty name leaves the field blank; any other value is shown for editing.
        if (phoneName == null || phoneName.equals(""))
        {
            phoneNameField.setText("");
        }
        else
        {
            phoneNameField.setText(phoneName);
        }

        return result;
    }

    private boolean validateName(boolean showErrors) {

        // get name
        String name = phoneNameField.getText().toString();

        boolean emptyName = name.length() == 0;
        // The limit counts encoded bytes, not characters. A name of 11 characters that take 3
        // bytes each in UTF-8 is 33 bytes and is rejected, while 32 ASCII characters pass.
        boolean longName = name.getBytes(Charset.forName("UTF-8")).length > 32;

        // general violation
        boolean errors = emptyName || longName;

        // onNameChanged is reached only with a valid name, on both the next and the previous path.
        if(!errors) {

            // store and proceed
            callback.onNameChanged(name);
        } else if(showErrors) {

            // handle input errors
            int message = emptyName ? R.string.setup_name_must_be_supplied :
                    R.string.setup_name_max_length;

            // Only one problem is reported: an empty name gets the must-be-supplied text, and
            // otherwise the max-length text.
            Toast.makeText(getActivity(),
                    getResources().getString(message),
                    Toast.LENGTH_SHORT).show();
        }

        // True only when the name was accepted and passed to the callback.
        return !errors;
    }

    @Override
    public void onNext() {

        // hide keyboard
        DialogStyler.hideKeyboard(getActivity(), phoneNameField);

        // validate
        if(validateName(true)) {

            // forward
            listener.onNext();
        }
    }

    @Override
    public void onBack() {

        // hide keyboard
        DialogStyler.hideKeyboard(getActivity(), phoneNameField);

        // validate
        validateName(false);

        // forward
        this.listener.onBack();
    }

    /**
     * Stores the name under the key that onCreateView reads; a null name shows as a blank field.
     */
    public static Fragment newInstance(String phoneName) {

        Bundle args = new Bundle();
        args.putString("phoneName", phoneName);

        Fragment fragment = new PhoneNameFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onClick(View v) {
        // The edit button only clears the field; the cleared text is checked on the next press of
        // next or back.
        if (v.getId() == R.id.edit_btn)
        {
            phoneNameField.setText("");
        }
    }
}

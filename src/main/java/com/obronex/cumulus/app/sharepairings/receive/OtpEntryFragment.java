/*
 * OTP entry screen that checks the typed code before it passes it on. The fragment acts as its own
 * bottom-bar listener, so Next and Back first run local work: a length check and hiding the
 * keyboard. After that the code goes to the host through ReceiveListener, and navigation is
 * forwarded through NavigationListener.
 */
package com.obronex.cumulus.app.sharepairings.receive;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.DialogStyler;

public class OtpEntryFragment extends Fragment implements NavigationListener {

    private NavigationListener navigationListener;
    private EditText otpField;
    private ReceiveListener receiveListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            navigationListener = (NavigationListener) context;
            // Both casts are done on the same host; if either fails, the same rethrown exception
            // results, even though its message names only NavigationListener.
            receiveListener = (ReceiveListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.sharepairings_entercode, container, false);
        otpField = (EditText) view.findViewById(R.id.enterCodeEditText);
        otpField.requestFocus();

        // Passing this instead of the host routes bar taps through onNext/onBack below.
        BottomBar bb = new BottomBar(view, this);

        return view;
    }

    @Override
    public void onNext() {
        final String otp = otpField.getText().toString();

        // The code must be exactly 7 characters; for example "123456" shows a toast and nothing is
        // forwarded.
        if (otp.length() != 7) {
            Toast.makeText(getActivity(), R.string.share_house_receive_otp_length_error, Toast.LENGTH_SHORT).show();
            return;
        }

        DialogStyler.hideKeyboard(getActivity(), otpField);
        // setOtp must run before navigationListener.onNext(), because the host's next step pairs
        // using the stored code.
        receiveListener.setOtp(otp);
        navigationListener.onNext();
    }

    @Override
    public void onBack() {
        DialogStyler.hideKeyboard(getActivity(), otpField);
        navigationListener.onBack();
    }
}

/*
 * Shows a thermostat's energy use over seven days, thirty days and all time, plus a button
 * carrying a Wi-Fi signal icon that opens AdvancedReadingsFragment. onCreateView binds the views.
 * onResume then checks the activity's room in the same way as the advanced screen.
 * updateConsumption turns each consumption count, treated as seconds, into kWh using the
 * configured output, and updateIcon picks the signal icon.
 */
package com.obronex.cumulus.app.individualroom;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.util.CumulusUtils;
import com.obronex.devi.smartapp.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Implements the click listener itself, and onClick filters clicks by view id.
 */
public class ConsumptionFragment extends Fragment implements View.OnClickListener {

    private Thermostat mThermostat;

    private TextView mSevenDayView;
    private TextView mThirtyDayView;
    private TextView mAllTimeView;
    private TextView mAdvancedReadingsButtonView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_consumption, container, false);
        ((TextView)v.findViewById(R.id.consumption_header).findViewById(R.id.textView)).setText(getString(R.string.consumption_header));
        mSevenDayView = (TextView) v.findViewById(R.id.seven_day_value);
        mThirtyDayView = (TextView) v.findViewById(R.id.thirty_day_value);
        mAllTimeView = (TextView) v.findViewById(R.id.all_time_value);
        mAdvancedReadingsButtonView = (TextView) v.findViewById(R.id.advanced_readings);
        mAdvancedReadingsButtonView.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Device device = ((IndividualRoomActivity) getActivity()).getRoom();
        // Any failed condition finishes the activity, so the update methods below only run with a
        // valid thermostat.
        if (device == null || !(device instanceof Thermostat)
                || !HouseManager.getInstance().getSelectedHouse().getRoomList().contains(device)) {
            getActivity().finish();
            return;
        } else {
            mThermostat = (Thermostat) device;
        }

        updateConsumption();
        updateIcon();
    }

    private void updateConsumption() {
        final FirstUseState.SetupSettings settings = mThermostat.getFloorSpec();
        // All three values are shown only when settings exist and the output is between 100 and
        // 3675 inclusive; otherwise each shows not applicable.
        if (settings != null && settings.output>= 100 && settings.output <= 3675) {
            final int output = settings.output;
            mSevenDayView.setText(formatEnergy(mThermostat.getConsumption7Days(), output));
            mThirtyDayView.setText(formatEnergy(mThermostat.getConsumption30Days(), output));
            mAllTimeView.setText(formatEnergy(mThermostat.getConsumptionTotal(), output));
        } else {
            mSevenDayView.setText(R.string.not_applicable);
            mThirtyDayView.setText(R.string.not_applicable);
            mAllTimeView.setText(R.string.not_applicable);
        }
    }

    private void updateIcon() {
        // The value from getWifiStrength is mapped to a percentage and then to a signal icon shown at
        // the end of the advanced readings button.
        final int signalPercentage = CumulusUtils.rssiToPercent(mThermostat.getWifiStrength());
        final int signalIconId = CumulusUtils.wifiSignalIcon(signalPercentage);
        final Drawable image = ContextCompat.getDrawable(getActivity(), signalIconId);
        mAdvancedReadingsButtonView.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
    }

    public static String formatEnergy(final long seconds, final int output) {
        // Output is used as watts: seconds become hours, times watts, divided by 1000. For
        // example, 36000 seconds at 1500 gives 10 × 1500 / 1000, shown as 15.00 kWh.
        final double kWh = seconds / 3600.0 * output / 1000.0;

        // A new two-decimal format in the default locale is built on each call.
        final NumberFormat niceFormat = DecimalFormat.getNumberInstance();
        niceFormat.setMaximumFractionDigits(2);
        niceFormat.setMinimumFractionDigits(2);

        return niceFormat.format(kWh) + " kWh";
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.advanced_readings) {
            ((IndividualRoomActivity) getActivity()).showFragment(new AdvancedReadingsFragment(), true);
        }
    }
}

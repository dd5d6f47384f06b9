/*
 * Hosts a two-level settings screen in a child container: an overview built as
 * TechnicianSettingsFragment, and, after onSettingSelected, a SettingListFragment for one setting.
 * detailShown tracks which level is visible. onNext and onBack from the nested list return to the
 * overview, while at overview level they pass on to the activity. Results from the nested list are
 * stored here and forwarded to the activity's BaseSetupListener.
 */
package com.obronex.cumulus.app.firstuse.setup.technician;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.firstuse.setup.BaseSetupListener;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

public class SettingOverviewFragment extends Fragment implements SettingsListener, NavigationListener {
    private FirstUseState.SetupSettings settings;
    private BaseSetupListener technicianListener;
    private NavigationListener navigationListener;
    /**
     * True only while a nested SettingListFragment is showing, and showOverview clears it.
     */
    private boolean detailShown = false;
    private boolean breakoutMode;

    public static SettingOverviewFragment newInstance(FirstUseState.SetupSettings settings, boolean isBreakoutMode, boolean hideTimer) {
        Bundle arguments = new Bundle();
        arguments.putIntArray("settings", settings.toIntArray());
        arguments.putBoolean("breakout", isBreakoutMode);
        arguments.putBoolean("hideTimer", hideTimer);
        SettingOverviewFragment fragment = new SettingOverviewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_overview, container, false);
        Bundle arguments = getArguments();
        // Settings and the breakout flag are reread from the arguments each time the view is
        // built, and the child is reset to the overview.
        settings = FirstUseState.SetupSettings.fromIntArray(arguments.getIntArray("settings"));
        breakoutMode = arguments.getBoolean("breakout", false);

        showOverview();
        return view;
    }

    /**
     * Builds the overview from the current settings field, so it reflects the last onResult.
     * hideTimer is copied through from this fragment's own arguments.
     */
    public void showOverview() {
        detailShown = false;
        TechnicianSettingsFragment fragment = new TechnicianSettingsFragment();
        Bundle arguments = new Bundle();
        arguments.putIntArray("settings", settings.toIntArray());
        arguments.putBoolean("breakout", breakoutMode);
        arguments.putBoolean("hideTimer", getArguments().getBoolean("hideTimer", false));
        fragment.setArguments(arguments);
        showFragment(fragment);
    }

    @Override
    public void onNext() {
        if (detailShown) {
            showOverview();
        } else {
            navigationListener.onNext();
        }
    }

    @Override
    public void onBack() {
        if (detailShown) {
            showOverview();
        } else {
            navigationListener.onBack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationListener = (NavigationListener) context;
            technicianListener = (BaseSetupListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TechnicianListener");
        }
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace keeps one child at a time in the container. commitAllowingStateLoss lets this
        // run even after state was saved, though such a transaction may then be lost on restore.
        transaction.replace(R.id.setting_overview_container, fragment, fragment.toString()).setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onResult(FirstUseState.SetupSettings settings) {
        // Stored first so that the onNext that follows from the nested list rebuilds the overview
        // with the new values.
        this.settings = settings;
        technicianListener.onResult(settings);
    }

    @Override
    public void onNamedResult(String hexa, FirstUseState.SetupSettings settings) {
        // Always throws, because this screen accepts only unnamed results.
        throw new UnsupportedOperationException("Not allowed to set hexa");
    }

    @Override
    public void onSettingSelected(SettingType settingType) {
        detailShown = true;
        // Passed as nested, so the list resolves its listeners through the parent fragment instead of
        // the activity.
        // breakoutMode decides whether the ROOM control mode is offered.
        showFragment(SettingListFragment.newInstance(settings, settingType, true, breakoutMode));
    }
}

/*
 * Shows a cloud-error screen whose header and body text come from newInstance arguments. Its
 * bottom bar offers retry, an optional back button, and a help link to proceed anyway. Every
 * choice goes to the host activity: retry and proceed are reported as CloudErrorListener results,
 * and back as NavigationListener.onBack. Both listeners are bound in onAttach, before the view and
 * its bottom bar exist.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.CloudErrorListener;
import com.obronex.devi.smartapp.R;

public class CloudErrorFragment extends Fragment implements NavigationListener {

    private NavigationListener parentListener;
    private CloudErrorListener navigationListener;
    private boolean showBackButton;

    /**
     * header and body are string resource ids, later passed to TextView.setText(int), not literal
     * text.
     */
    public static CloudErrorFragment newInstance(int header, int body, boolean showBackButton) {
        Bundle args = new Bundle();
        args.putInt("header", header);
        args.putInt("body", body);
        args.putBoolean("showBack", showBackButton);

        CloudErrorFragment fragment = new CloudErrorFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_error_no_mdg, container, false);

        Bundle args = getArguments();
        ((TextView)view.findViewById(R.id.header)).setText(args.getInt("header"));
        ((TextView)view.findViewById(R.id.body)).setText(args.getInt("body"));
        // showBackButton is read here, so onBack called before the view is created sees false and
        // does nothing.
        showBackButton = args.getBoolean("showBack");

        // The left button is visible only when showBack was true. The right button becomes retry,
        // and the help text becomes the proceed-anyway link that runs the action below.
        new BottomBar(view, this)
                .setLeftVisible(showBackButton)
                .setHelpText(R.string.setup_error_proceed_anyways)
                .setRightText(R.string.setup_error_retry_connect)
                .setHelpAction(new Runnable() {
                    @Override
                    public void run() {
                        navigationListener.onResult(CloudErrorListener.NavigationAction.PROCEED_TO_APP);
                    }
                });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement both interfaces. onNext and the help action use
            // CloudErrorListener, and onBack uses NavigationListener.
            parentListener = (NavigationListener) context;
            navigationListener = (CloudErrorListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public void onNext() {
        navigationListener.onResult(CloudErrorListener.NavigationAction.RETRY_CLOUD_CONNECT);
    }

    @Override
    public void onBack() {
        // Back is ignored when the back button was configured hidden.
        if(showBackButton) {
            parentListener.onBack();
        }
    }
}

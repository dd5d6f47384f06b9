/*
 * Shows the Wi-Fi networks known to LocalConnectManager as a list, plus one last row for typing
 * another network by hand, and reports the user's choice to a hook object. The hook is the parent
 * fragment in nested mode and the activity otherwise, and it must implement both
 * NavigationListener and TechnicianListener. The list rows and onNext index into the same networks
 * list, so a row position equals a list index and the extra row sits at networks.size(). A
 * previously chosen SSID passed in the arguments is preselected by comparing its UTF-8 bytes with
 * each entry's raw SSID bytes.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.LocalConnectManager;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.TechnicianListener;
import com.obronex.cumulus.util.CumulusUtils;
import com.obronex.devi.smartapp.R;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The first phase of the MDG setup flow, input connection info for the User AP wifi.
 *
 * */
public class WifiSelectionFragment extends Fragment implements NavigationListener {

    /**
     * Used both to decode each entry's SSID bytes for display and to encode the saved SSID for
     * comparison, so the two sides use the same encoding.
     */
    public static final Charset SSID_CHARSET = Charset.forName("UTF-8");

    //hooks
    private NavigationListener listener;
    /**
     * Receives the chosen SSID bytes or the manual-entry action; it is the same object as
     * listener, cast to a second interface.
     */
    private TechnicianListener wifiListener;

    /**
     * Set in onCreateView, so onNext must not run before the view has been created.
     */
    private List<LocalConnectManager.NetworkEntry> networks;

    private ListView networkList;

    public WifiSelectionFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is used without a null check, so the fragment must be built through
        // newInstance or be given an equivalent Bundle.
        boolean nestedMode = getArguments().getBoolean("nested", false);
        attachListeners(nestedMode);
    }

    /**
     * Defines what navigation will look/act like, depending on nested mode
     *  */
    private void attachListeners(boolean nestedMode) {
        // The nested flag picks the object that receives navigation and results; the cast below
        // needs it to implement both listener interfaces, or a ClassCastException carrying the
        // hook's description is thrown.
        Object hook = nestedMode? getParentFragment() : getActivity();
        try {
            listener = (NavigationListener)hook;
            wifiListener = (TechnicianListener)hook;
        } catch (ClassCastException ex) {
            throw new ClassCastException(hook + " must implement CreateGroupListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View out = inflater.inflate(R.layout.fragment_phase_one_wifi_setup, container, false);

        Bundle arguments = getArguments();
        String oldSsid = arguments.getString("wifiSsid");

        // The bottom bar is built over the inflated view with this fragment passed in; onNext and
        // onBack below are this fragment's NavigationListener callbacks.
        new BottomBar(out, this);

        // A read-only view over the manager's list; the adapter, the preselection loop and onNext
        // all read it, so their positions stay in step.
        networks = Collections.unmodifiableList(LocalConnectManager.getInstance().getNetworkList());
        BaseAdapter networkAdapter = new BaseAdapter() {

            private LayoutInflater inflater = LayoutInflater.from(getActivity());

            @Override
            public Object getItem(int position) {
                return getNetworkEntry(position);
            }

            // one extra row for entering another network manually
            @Override
            public int getCount() {
                // With three networks the count is 4, and position 3 is the manual-entry row that
                // getView handles in its else branch.
                return networks.size() + 1;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean hasStableIds() {
                // Ids are the row positions, which stay stable as long as the networks list is not
                // changed while it is shown.
                return true;
            }

            public LocalConnectManager.NetworkEntry getNetworkEntry(int position) {
                return networks.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled: a view is inflated only when the ListView has none to reuse,
                // and the cast below expects the item layout's root to be a TextView.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.wifi_network_list_item, parent, false);
                }
                TextView textView = (TextView) convertView;
                final int drawable;

                if (position < networks.size()) {
                    final LocalConnectManager.NetworkEntry entry = getNetworkEntry(position);
                    String ssid;
                    try {
                        // Any failure while decoding the raw bytes falls back to the literal "???"
                        // so a bad SSID still yields a row.
                        ssid = new String(entry.ssid, SSID_CHARSET);
                    } catch (Exception ex) {
                        ssid = "???";
                    }

                    textView.setText(ssid);
                    drawable = CumulusUtils.wifiSignalIcon(entry.signal);
                }
                else {
                    // This is the extra last row, shown with the no-signal icon because it stands
                    // for no scanned network.
                    textView.setText(R.string.setup_input_ssid_other_button);
                    drawable = R.drawable.wifi_signal_strength_none;
                }

                textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), drawable), null,null,null);

                return convertView;
            }
        };

        networkList = (ListView) out.findViewById(R.id.wifi_list);
        networkList.setAdapter(networkAdapter);

        // A null SSID means nothing is preselected; otherwise each entry whose bytes equal the
        // saved SSID's UTF-8 bytes is marked checked.
        if (oldSsid != null) {
            // mark current ssid by default, if valid.
            byte[] oldSsidBytes = oldSsid.getBytes(SSID_CHARSET);
            for (int i = 0; i < networks.size(); i++) {
                LocalConnectManager.NetworkEntry n = networks.get(i);
                if (Arrays.equals(n.ssid, oldSsidBytes)) {
                    networkList.setItemChecked(i, true);
                }
            }
        }

        return out;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * ssid may be null, which means nothing is preselected. The keys must match the ones read
     * back in attachListeners and when the view is created.
     */
    public static Fragment newInstance(String ssid, boolean isNested) {
        Bundle arguments = new Bundle();
        arguments.putString("wifiSsid", ssid);
        arguments.putBoolean("nested", isNested);

        WifiSelectionFragment output = new WifiSelectionFragment();
        output.setArguments(arguments);
        return output;
    }

    @Override
    public void onNext() {
        // INVALID_POSITION means no row is checked, and in that case Next does nothing.
        int position = networkList.getCheckedItemPosition();
        if (position != ListView.INVALID_POSITION) {
            if (position < networks.size()) {
                // The SSID bytes are reported before the hook's onNext, so the next step already
                // has them.
                wifiListener.onSsidBytes(networks.get(position).ssid);
                listener.onNext();
            }
            else {
                // The manual row only raises MANUAL_WIFI; listener.onNext is not called on this
                // path.
                wifiListener.onSetupAction(TechnicianListener.SetupAction.MANUAL_WIFI);
            }
        }
    }

    @Override
    public void onBack() {
        listener.onBack();
    }
}

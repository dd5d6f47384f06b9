package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;

/**
 * Fragment for removing phones
 */
public class RemovePairingFragment extends Fragment implements NavigationListener {

    /**
     * Flow stage
     */
    private NavigationListener listener;

    /**
     * Callback
     */
    private SetupListener callback;

    private ListView pairingList;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            listener = (NavigationListener) activity;
            callback = (SetupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CreateGroupListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_setup_remove_pairing, container, false);

        ArrayList<String> phoneNames = new ArrayList<>();
        String[] names = getArguments().getStringArray("pairingNames");
        // The key "paringIds" is spelled the same in newInstance and onNext(); all three must match.
        String[] ids = getArguments().getStringArray("paringIds");

        if (names == null || ids == null)
        {
            throw new NullPointerException("Names and ids must be supplied");
        }
        // A row shows the name, or the id when that name is null. Both arrays share the same
        // index, and newInstance enforces equal lengths.
        for (int i = 0; i < names.length; i++)
        {
            if (names[i] != null)
            {
                phoneNames.add(names[i]);
            } else
            {
                phoneNames.add(ids[i]);
            }
        }

        final ArrayAdapter phoneAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, phoneNames);

        pairingList = (ListView) result.findViewById(R.id.phone_list);
        pairingList.setAdapter(phoneAdapter);

        new BottomBar(result, this);

        // The first row is preselected so onNext() has a checked position to read.
        pairingList.setItemChecked(0, true);
        return result;
    }


    /**
     * onNext() does not advance the flow itself. It hands the id at the checked row to the callback.
     */
    @Override
    public void onNext() {

        callback.onPairingCodeEntered(getArguments().getStringArray("paringIds")[pairingList.getCheckedItemPosition()]);
    }

    @Override
    public void onBack() {
        listener.onBack();
    }

    /**
     * Creates a new fragment instance. Note that name and id must have same length and index.
     */
    public static Fragment newInstance(String[] names, String[] ids) {

        // Equal lengths keep names and ids aligned by index. A null array fails here on its
        // length.
        if (names.length != ids.length)
        {
            throw new IllegalArgumentException("Names and ids length must match");
        }
        Bundle args = new Bundle();
        args.putStringArray("pairingNames", names);
        args.putStringArray("paringIds", ids);

        Fragment fragment = new RemovePairingFragment();
        fragment.setArguments(args);

        return fragment;
    }
}

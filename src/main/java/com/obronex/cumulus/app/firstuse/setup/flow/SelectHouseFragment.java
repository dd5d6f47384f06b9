/*
 * Shows the user's houses as a single-choice list and reports the chosen house id to the setup
 * flow. Ids and names are kept in two parallel lists filled from HouseManager, and the names list
 * also backs the adapter, so a row position indexes both. The first choice comes from the houseId
 * argument, then the houseName argument, then the first row. Taps update selectedHouseId, and
 * onNext passes it to the callback before moving on. With no houses, the fragment at once requests
 * the add-house action.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.TechnicianListener;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Select house fragment - pick the house
 */
public class SelectHouseFragment extends Fragment implements View.OnClickListener, NavigationListener {

    /**
     * Flow stage
     */
    private NavigationListener listener;

    /**
     * Callback
     */
    private TechnicianListener callback;
    private ArrayAdapter houseAdapter;
    /**
     * Kept in the same order as houseNames, so row i of the list is house houseIds.get(i).
     */
    private List<Integer> houseIds = new ArrayList<>();
    private List<String> houseNames = new ArrayList<>();
    /**
     * Stays -1 until a house is selected, and remains -1 when there are no houses.
     */
    private int selectedHouseId = -1;

    /**
     * unpack parameters and resolve activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resolve callbacks
        Bundle args = getArguments();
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
            listener = (NavigationListener) parent;
            callback = (TechnicianListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent
                    + " must implement CreateGroupListener");
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_setup_phase_one_select_house, container, false);

        // The adapter wraps houseNames itself, so refilling that list and notifying the adapter
        // updates the rows.
        houseAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, houseNames);

        ListView houseList = (ListView)result.findViewById(R.id.house_list);
        houseList.setAdapter(houseAdapter);
        houseList.setOnItemClickListener(itemClickListener);

        new BottomBar(result, this);

        // Must run after the adapter is created, because loadHouses notifies it.
        loadHouses();

        result.findViewById(R.id.btn_add).setOnClickListener(this);

        if (houseIds.isEmpty())
        {
            // An empty house list requests the add-house action while this view is still being
            // built.
            callback.onSetupAction(TechnicianListener.SetupAction.ADD_HOUSE);
        } else
        {
            houseList.setItemChecked(0, true);
            selectedHouseId = houseIds.get(0);

            // check arguments
            Bundle args = getArguments();
            String houseName = args == null ? null : args.getString("houseName");
            int houseId = -1;
            if (args != null)
            {
                // A missing houseId reads as -1, which matches a row only if a house has that id.
                houseId = args.getInt("houseId", -1);
            }
            int pos = 0;
            // Example: ids [4, 7], names ["Home", "Cabin"], no houseId and houseName "Cabin". -1
            // is not among the ids and "Cabin" is at index 1, so row 1 is checked and
            // selectedHouseId becomes 7.
            if (houseIds.contains(houseId))
            {
                pos = houseIds.indexOf(houseId);
            } else if (houseNames.contains(houseName))
            {
                pos = houseNames.indexOf(houseName);
            }
            houseList.setItemChecked(pos, true);
            selectedHouseId = houseIds.get(pos);
        }
        return result;
    }


    /**
     * Loads houses into the house list.
     */
    private void loadHouses()
    {
        // Both lists are cleared and filled together so their indices stay aligned.
        houseIds.clear();
        houseNames.clear();

        for(House house : HouseManager.getInstance().getAllHouses())
        {
            houseIds.add(house.getHouseId());
            houseNames.add(house.getName());
        }

        houseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNext() {

        // forward
        callback.setHouseId(selectedHouseId);
        // The id is handed over before moving on; with no houses loaded it is still -1.
        listener.onNext();
    }

    @Override
    public void onBack() {
        listener.onBack();
    }

    /**
     * A null id is left out of the bundle, so onCreateView falls back to matching by name.
     */
    public static Fragment newInstance(Integer selectedHouseId, String selectedHouseName, boolean nested) {
        Bundle args = new Bundle();
        args.putString("houseName", selectedHouseName);
        if (selectedHouseId != null)
        {
            args.putInt("houseId", selectedHouseId);
        }
        args.putBoolean("nested", nested);

        Fragment fragment = new SelectHouseFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_add)
        {
            callback.onSetupAction(TechnicianListener.SetupAction.ADD_HOUSE);
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            // A row position maps straight into houseIds, because both lists follow HouseManager's
            // order.
            selectedHouseId = houseIds.get(position);
        }
    };
}

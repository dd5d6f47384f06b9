/*
 * Shows the pairings of the selected house's devices and lets the user delete them with a delayed,
 * undoable commit. Confirming the dialog moves a row into pendingDeletions, drops it from the
 * adapter and shows an undo popup. The undo button clears that list and reloads the rows from the
 * devices. Revoking happens only in onStop, which hides the popup, revokes each pending pairing,
 * then opens first-use setup if the account is no longer registered. Deletion is wired up only
 * when the selected house is enabled.
 */
package com.obronex.cumulus.app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.setup.flow.DialogHelper;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsShowPairingsActivity extends android.support.v7.app.AppCompatActivity implements Marker {

    /**
     * Rows already taken out of the list but not yet revoked. Undo empties this list; onStop
     * revokes every entry and empties it.
     */
    private List<Pairing> pendingDeletions = new ArrayList<>();
    private PairingListAdapter pairingAdapter;
    private UndoPopup undoPopup;
    /**
     * Used only to call loadPairings, which reads none of this instance's fields.
     */
    Pairing pairings = new Pairing();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_edit_locations);
        setTitle(R.string.settings_paired_devices);

        final TextView textOnTop = (TextView) findViewById(R.id.description_text);
        textOnTop.setText(R.string.settings_edit_devices_explanation_android);

        undoPopup = new UndoPopup();
        undoPopup.createPopup();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        final ListView listView = (ListView) findViewById(R.id.list);
        // ArrayAdapter keeps this list as its backing store, and refreshAdapter then clears and
        // refills it from a fresh load.
        List<Pairing> paired = pairings.loadPairings();
        pairingAdapter = new PairingListAdapter(paired);

        refreshAdapter();

        listView.setAdapter(pairingAdapter);

        // For a disabled house the list gets no click handler and the explanation text is hidden,
        // so nothing can be deleted.
        if (HouseManager.getInstance().getSelectedHouse().isEnabled()) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Pairing item = pairingAdapter.getItem(position);
                    // Header rows ignore clicks, and the active pairing cannot be deleted; it only
                    // raises a toast.
                    if (item != null && !item.isHeader()) {
                        if(item.isSelf()){
                            Toast.makeText(SettingsShowPairingsActivity.this, R.string.settings_paired_devices_error_cant_delete_self, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The row leaves the list at once but is not revoked yet; the
                                    // popup text counts pendingDeletions, so the add must come
                                    // before showAtAnchor.
                                    pendingDeletions.add(item);
                                    pairingAdapter.remove(item);
                                    undoPopup.showAtAnchor(listView.getWidth(), listView);
                                }
                            }

                        };
                        DialogHelper.showChoiceDialog(SettingsShowPairingsActivity.this, -1,
                                getString(R.string.settings_paired_devices_dialog_header),
                                getString(R.string.settings_paired_devices_dialog_description),
                                getString(R.string.ok), clickListener);
                    }

                }
            });
        } else {
            textOnTop.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void revokePairing(Pairing item) {
        item.revoke();
    }

    public void refreshAdapter() {
        // Reloads from the devices, so rows that are only pending come back; undo depends on this
        // after clearing pendingDeletions.
        pairingAdapter.clear();
        pairingAdapter.addAll(pairings.loadPairings());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The popup is closed first, then pending deletions are revoked, and only then is
        // registration checked.
        hideUndoPopup();
        commitPendingDeletions();
        openFirstUseIfUnpaired();
    }

    private void openFirstUseIfUnpaired() {
        if (!AccountManager.getInstance().isRegistered()) {
            Intent intent = new Intent(this, FirstUseActivity.class);
            // These flags clear the existing task, so first-use setup becomes the only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void commitPendingDeletions() {
        for (Pairing pairing : pendingDeletions) {
            revokePairing(pairing);
        }
        // Cleared after revoking so a later onStop does not revoke the same pairings again.
        pendingDeletions.clear();
    }

    public void hideUndoPopup() {
        if (undoPopup.popup.isShowing()) {
            undoPopup.popup.dismiss();
        }
    }

    public class PairingListAdapter extends ArrayAdapter<Pairing> {
        private final List<Pairing> items;
        /**
         * Constant values, so getView can use them as switch case labels.
         */
        private final int groupViewType = 0;
        private final int itemViewType = 1;

        public PairingListAdapter(List<Pairing> paired) {
            super(SettingsShowPairingsActivity.this, R.layout.settings_list_item, paired);
            // Shares the list passed to the superclass, so clear, addAll and remove done through
            // the adapter also show in items, which getView reads.
            this.items = paired;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("SettingsShowPairingsActivity", "getView: " + position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Get the data item for this position
            Pairing item = items.get(position);

            // Inflate the layout matching the row's view type
            switch (getItemViewType(position)) {
                // convertView is always replaced by a freshly inflated layout for the row's type,
                // since header and pairing rows use different layouts.
                case groupViewType:
                    convertView = inflater.inflate(R.layout.settings_group_item, parent, false);
                    break;
                case itemViewType:
                    convertView = inflater.inflate(R.layout.settings_list_item, parent, false);
                    break;
            }

            // Lookup view for data population
            TextView tvName = (TextView) convertView.findViewById(R.id.textView);

            // Populate the data into the template view using the data object
            tvName.setText(item.getName());
            // Return the completed view to render on screen

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Header rows get the group layout; every other row gets the list-item layout.
            return !getItem(position).isHeader() ? itemViewType : groupViewType;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns.
            return 2;
        }
    }

    class UndoPopup {
        private TextView undoText;
        private Button undoButton;
        private PopupWindow popup;
        private float density;

        public void createPopup() {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.undo_popup, null);
            undoButton = (Button) layout.findViewById(R.id.undo);
            undoButton.setOnClickListener(new UndoClickListener());

            undoText = (TextView) layout.findViewById(R.id.text);

            // Created with focusable false, so it does not take input focus from the activity.
            popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setAnimationStyle(R.style.undo_fade_animation);

            density = getResources().getDisplayMetrics().density;
        }


        private void updateMessage() {
            String message = null;

            // Three pending rows give the plural message formatted with 3, one gives the singular
            // message, and none leaves the text null.
            if (pendingDeletions.size() > 1)
                message = getResources().getString(R.string.settings_edit_location_pairings_deleted, pendingDeletions.size());
            else if (pendingDeletions.size() >= 1)
                message = getResources().getString(R.string.settings_edit_location_pairing_deleted);

            undoText.setText(message);
        }

        private void updateButton() {
            String caption;

            // More than one pending row gives the undo-all caption, since one press restores them
            // all.
            if (pendingDeletions.size() > 1)
                caption = getResources().getString(R.string.undo_all);
            else
                caption = getResources().getString(R.string.undo);

            undoButton.setText(caption);
        }

        public void showAtAnchor(int anchorWidth, View anchor) {
            updateButton();
            updateMessage();

            float bottomOffset = getResources().getDimension(R.dimen.undo_bottom_offset);

            // Width is the smaller of 400 dp in pixels and 90% of the anchor width: at density 2
            // with a 1000 px list, min(800, 900) gives 800 px.
            undoPopup.popup.setWidth((int) Math.min(density * 400, 0.9f * anchorWidth));
            // Centered horizontally at the bottom of the window, raised by the configured offset.
            popup.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, (int) bottomOffset);
        }

    }

    private class UndoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Nothing has been revoked yet, so clearing the pending list and reloading brings
            // every removed row back.
            pendingDeletions.clear();
            refreshAdapter();
            if (undoPopup.popup.isShowing()) {
                undoPopup.popup.dismiss();
            }

        }
    }
}

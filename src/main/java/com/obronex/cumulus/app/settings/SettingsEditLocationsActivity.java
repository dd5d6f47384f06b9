/*
 * Lists entries from a LocationSource chosen by the edit_type extra, lets the user rename one
 * through a validating dialog, and deletes entries by swiping. Swiped entries leave the adapter at
 * once but are only held in deletedLocations. An undo popup can restore them by reloading from the
 * source; otherwise onStop calls discard on each. After that, onStop sends the user to first use,
 * clearing the task, if the account is not registered. Renames go straight to the source and then
 * reload the list.
 */
package com.obronex.cumulus.app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.DialogStyler;
import com.obronex.shared.view.ListSwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsEditLocationsActivity extends android.support.v7.app.AppCompatActivity implements Marker {

    /**
     * Built with the activity; each showRenameDialog call builds and shows a new dialog.
     */
    private RenameDialog renameDialog = new RenameDialog();
    private LocationAdapter adapter;
    private LocationSource locationSource;
    private UndoPopup undoPopup;
    /**
     * Entries swiped away but not yet deleted. Undo clears this list, and commitDeletions applies
     * and clears it.
     */
    private List<LocationSource> deletedLocations = new ArrayList<LocationSource>();
    /**
     * Set from the edit_type extra in onCreate, where 1 and 2 pick the source and 0 throws.
     */
    private int editType = 0;

    /**
     * Supplies the entries to list, and each entry renames or deletes itself. findConflicts returns
     * string resource ids of problems; null or an empty list means the name is accepted.
     */
    public interface LocationSource {

        /**
         * When using this source to rename a location, this validates another name for the location
         */
        List<Integer> findConflicts(String forName);

        String getName();

        void setName(String forName);

        List<LocationSource> loadLocations();

        /**
         * Called only from commitDeletions in this activity, once per swiped entry that was not
         * undone.
         */
        void discard();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_edit_locations);

        undoPopup = new UndoPopup();
        undoPopup.init();

        // Get list to display, based on input in Extra in the passed intent
        editType = getIntent().getExtras().getInt("edit_type");
        // getInt yields 0 when the extra is absent, so a missing edit_type ends here in an
        // exception.
        if (editType == 0) {
            throw new RuntimeException("No edit type was found");
        } else if (editType == 1) {
            setTitle(R.string.settings_edit_locations);
            locationSource = new DeviceItem();
        } else if (editType == 2) {
            setTitle(R.string.settings_edit_houses);
            locationSource = new LocationItem();
        }

        // Set up a 'back' button on action bar at top of screen
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        final ListView listView = (ListView) findViewById(R.id.list);

        // The adapter starts empty; refreshList fills it from the source, and only then is it set
        // on the list view.
        adapter = new LocationAdapter(new ArrayList<LocationSource>());
        refreshList();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                LocationSource loc = adapter.getItem(i);
                // Edit type 3 disables renaming
                if (editType != 3) {
                    renameDialog.showRenameDialog(loc);
                }
            }
        });

        // Swipe an entry away to delete it
        ListSwipeTouchListener swipeTouchListener = new ListSwipeTouchListener(listView, new ListSwipeTouchListener.SwipeCallback() {
            @Override
            public void onDismiss(ListView view, int[] reverseSortedPositions) {
                // Positions arrive in descending order, so removing one entry does not shift the
                // positions still to be handled. Example: dismissing 2 and 5 removes 5 first,
                // leaving index 2 pointing at the same entry.
                for (int pos : reverseSortedPositions) {
                    LocationSource entry = adapter.getItem(pos);
                    deletedLocations.add(entry);
                    adapter.remove(entry);
                }
                // The popup message and button label count everything swiped since the last commit
                // or undo, not just this swipe.
                undoPopup.showAt(listView.getWidth(), listView);
            }

            @Override
            public boolean canDismiss(int position) {
                return true;
            }
        });
        listView.setOnTouchListener(swipeTouchListener);
        listView.setOnScrollListener(swipeTouchListener.makeScrollListener());
    }

    /**
     * Deletion is left to the entry itself; this screen only calls discard.
     */
    private void deleteLocation(LocationSource deletedLocation) {
        deletedLocation.discard();
    }

    /**
     * Rebuilds the rows from the source. Undo relies on this: swiped entries are not discarded
     * until commit, so they load again.
     */
    public void refreshList() {
        adapter.clear();
        adapter.addAll(locationSource.loadLocations());
    }

    // Handle 'back' button on the action bar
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

    @Override
    protected void onStop() {
        super.onStop();

        // The popup closes first, then pending deletions are applied, so leaving the screen ends
        // the chance to undo; the registration check runs only after the discard calls.
        dismissUndoPopup();
        commitDeletions();

        checkFirstUse();
    }

    private void checkFirstUse() {

        // When the account is not registered, first use starts as the root of a new task,
        // replacing this screen and everything beneath it.
        if (! AccountManager.getInstance().isRegistered()) {
            // Go to across-the-board first-use screen
            Intent intent = new Intent(SettingsEditLocationsActivity.this, FirstUseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Applies every pending swipe in the order swiped, then empties the list so a later stop does
     * not discard them twice.
     */
    private void commitDeletions() {
        for (LocationSource loc : deletedLocations) {
            deleteLocation(loc);
        }
        deletedLocations.clear();
    }


    /**
     * Dismisses only when the popup is showing; pending deletions are left as they are.
     */
    public void dismissUndoPopup() {
        if (undoPopup.popupWindow.isShowing()) {
            undoPopup.popupWindow.dismiss();
        }
    }

    /**
     * Undo drops every pending deletion, not just the last swipe, and reloads the list from the
     * source to bring them back.
     */
    private class UndoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            deletedLocations.clear();
            refreshList();
            if (undoPopup.popupWindow.isShowing()) {
                undoPopup.popupWindow.dismiss();
            }
        }
    }

    /**
     * Holds the undo popup built once in onCreate; showAt refreshes its text from deletedLocations
     * each time it is shown.
     */
    class UndoPopup {
        private Button undoButton;
        private TextView messageText;
        private PopupWindow popupWindow;
        private float density;

        public void init() {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View undoLayout = inflater.inflate(R.layout.undo_popup, null);

            undoButton = (Button)undoLayout.findViewById(R.id.undo);
            undoButton.setOnClickListener(new UndoClickListener());

            messageText = (TextView)undoLayout.findViewById(R.id.text);

            // The last argument, false, makes the popup non-focusable, so it does not take input
            // focus from the activity.
            popupWindow = new PopupWindow(undoLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popupWindow.setAnimationStyle(R.style.undo_fade_animation);

            // Kept to convert the 400 dp width cap to pixels in showAt.
            density = getResources().getDisplayMetrics().density;
        }

        /**
         * Example: three pending deletions format the plural string with 3, one uses the singular
         * string, and none leaves the text null, so it shows as empty.
         */
        private void updateMessage() {

            String message = null;

            if (deletedLocations.size() > 1) {
                message = getResources().getString(R.string.settings_edit_location_pairings_deleted, deletedLocations.size());
            }
            else if (deletedLocations.size() >= 1) {
                message = getResources().getString(R.string.settings_edit_location_pairing_deleted);
            }
            messageText.setText(message);
        }

        /**
         * The 'undo all' label shows only when more than one deletion is pending.
         */
        private void updateButtonLabel() {

            String label = null;

            if (deletedLocations.size() > 1) {
                label = getResources().getString(R.string.undo_all);
            }
            else {
                label = getResources().getString(R.string.undo);
            }

            undoButton.setText(label);
        }

        /**
         * Width is the smaller of 400 dp and 90% of the list width. Example: density 2 and a 1080
         * px list give min(800, 972) = 800 px; a 720 px list gives min(800, 648) = 648 px.
         */
        public void showAt(int parentWidth, View anchor) {
            updateButtonLabel();
            updateMessage();

            float bottomMargin = getResources().getDimension(R.dimen.undo_bottom_offset);

            // 400 dp is the most you would like to see this... 5% on each side
            undoPopup.popupWindow.setWidth((int)Math.min(400 * density, parentWidth * 0.9f));
            // The popup sits at the bottom centre of the anchor's window, raised by the
            // undo_bottom_offset dimension in pixels.
            popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)bottomMargin );
        }
    }

    class RenameDialog {

        /**
         * Creates a new dialog on each call, prefilled with the current name and with all of it
         * selected.
         */
        public void showRenameDialog(final LocationSource location) {

            final InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsEditLocationsActivity.this, R.style.AppTheme_RenameAlertDialog);
            builder.setTitle(R.string.settings_edit_location_rename);

            final EditText input = new EditText(builder.getContext());
            input.setText(location.getName());

            int blackTextColor = ContextCompat.getColor(SettingsEditLocationsActivity.this, R.color.text_black);
            input.setTextColor(blackTextColor);

            builder.setView(input);

            // Set up the buttons
            builder.setNegativeButton(R.string.cancel, null);
            // Neither button gets a listener here. The OK handler is attached in onShow so that a
            // click with conflicts keeps the dialog open, which the builder's own handler would
            // not do.
            builder.setPositiveButton(R.string.ok, null);

            input.selectAll();
            input.requestFocus();

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {

                    AlertDialog dialog = (AlertDialog) dialogInterface;
                    Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The trimmed text is what gets validated; saveName trims again before
                            // storing, so both steps see the same name.
                            String newName = input.getText().toString().trim();
                            List<Integer> messages = location.findConflicts(newName);

                            // Conflicts show as an error on the field plus a toast, and the dialog
                            // stays open; a null or empty list saves and closes.
                            if (messages != null && messages.size() > 0) {
                                input.setError(buildErrorMessage(messages));

                                Toast.makeText(SettingsEditLocationsActivity.this, "Error 123", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                saveName(location, input.getText());
                                dialogInterface.dismiss();
                            }
                        }
                    });
                }
            });

            // Asks for the keyboard to open with the dialog; this is set before show().
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            dialog.show();

            DialogStyler.styleDialog(dialog, getResources());
        }

        /**
         * The source stores the new name, then the whole list reloads to show it.
         */
        private void saveName(LocationSource location, Editable newName) {
            Log.d("SettingsEditLocationsActivity", "saveName: " + newName);

            location.setName(newName.toString().trim());
            refreshList();
        }

        /**
         * Expects at least one message, which the caller ensures; the message strings are joined
         * with a blank line between each pair.
         */
        private String buildErrorMessage(List<Integer> messages) {

            StringBuilder b = new StringBuilder();
            b.append(getResources().getString(messages.get(0)));
            for (int i = 1; i < messages.size(); i++) {
                b.append("\n\n" + getResources().getString(messages.get(i)));
            }
            return b.toString();
        }
    }

    /**
     * Shows each entry's name in a fresh settings_list_item row; the locations field is the same
     * list the adapter holds, so clear, addAll and remove are reflected in getView.
     */
    public class LocationAdapter extends ArrayAdapter<LocationSource> {

        private final ArrayList<LocationSource> locations;

        public LocationAdapter(ArrayList<LocationSource> locations) {
            super(SettingsEditLocationsActivity.this, R.layout.settings_list_item, locations);

            // Sorts the list passed in at construction by name, ignoring case.
            Collections.sort(locations, new Comparator() {
                @Override
                public int compare(Object o, Object t1) {
                    return compareLocations((LocationSource)o, (LocationSource)t1);

                }

                public int compareLocations(LocationSource myDisplay, LocationSource dispToBeMatched) {
                    String lhs = myDisplay.getName();
                    String rhs = dispToBeMatched.getName();
                    if (lhs != null && rhs != null) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                    // When either name is null, 1 is returned, ranking the first argument after
                    // the second.
                    return 1;
                }
            });
            this.locations = locations;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LocationSource location = locations.get(position);
            view = inflater.inflate(R.layout.settings_list_item, parent, false);
            TextView titleView = (TextView)view.findViewById(R.id.textView);
            titleView.setText(location.getName());

            return view;
        }
    }
}

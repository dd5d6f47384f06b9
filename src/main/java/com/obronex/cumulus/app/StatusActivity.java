/*
 * Activity that lists the current notifications from the StatusModel singleton, grouped under
 * header rows for their devices. An "everything ok" view shows when the list is empty. The
 * activity listens for model changes only between onResume and onPause, and closes itself on
 * resume if the model is not available. Each update rebuilds the adapter's rows: one item row per
 * notification and one header row per distinct device. The rows are then sorted by device
 * position, so each header comes just before the items that share its position.
 */
package com.obronex.cumulus.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.NotificationItem;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StatusActivity extends android.support.v7.app.AppCompatActivity
        implements StatusModel.StatusListener, Marker {

    private ListView listView;

    private StatusActivity.StatusAdapter adapter;
    private List<NotificationItem> statuses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setTitle(R.string.system_status_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The first list is loaded here, so the screen is filled before the listener is registered
        // in onResume.
        statuses = StatusModel.getInstance().getNotifications();
        adapter = new StatusAdapter();
        adapter.setStatuses(statuses);
        listView = (ListView) findViewById(R.id.status_list);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setEmptyView(findViewById(R.id.status_everything_ok));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (StatusModel.getInstance().isAvailable()) {
            // Registering in onResume and removing in onPause keeps the model from calling back
            // into a paused activity.
            StatusModel.getInstance().addListener(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatusModel.getInstance().removeListener(this);
    }

    @Override
    public void onStatusChanged(UpdateType updateType) {
        // Only notification updates rebuild the list; other update types are ignored.
        if (updateType == UpdateType.Notifications) {
            statuses = StatusModel.getInstance().getNotifications();
            adapter.setStatuses(statuses);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class StatusAdapter extends BaseAdapter {

        /**
         * getItemViewType returns these values, so they must stay between 0 and getViewTypeCount
         * minus one, which is 0 or 1.
         */
        public int TYPE_HEADER = 0;
        public int TYPE_ITEM = 1;

        private List<StatusRow> rows = new ArrayList<>();

        private LayoutInflater inflater;

        public StatusAdapter() {
            inflater = LayoutInflater.from(StatusActivity.this);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which matches BaseAdapter's default of no stable ids.
            return 0;
        }

        /**
         * A new view is inflated for every row and convertView is never reused, so a recycled view
         * can never carry over content from another row type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final StatusRow statusRow = rows.get(position);
            View v;
            if (statusRow.status != null) {
                NotificationItem status = statusRow.status;

                v = inflater.inflate(R.layout.systemstatus_list_item, parent, false);

                TextView title = (TextView) v.findViewById(R.id.item_title);
                title.setText(status.getHeaderResId());

                TextView subTitle = (TextView) v.findViewById(R.id.item_subtitle);
                subTitle.setText(status.getDescriptionResId());

            } else if (statusRow.header != null) {
                v = inflater.inflate(R.layout.list_item_header, parent, false);
                TextView headerText = (TextView) v.findViewById(R.id.header_text);
                headerText.setText(statusRow.header.getName());
            } else {
                v = null;
            }
            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 2; // header rows and item rows
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).header != null ? TYPE_HEADER : TYPE_ITEM;
        }

        /**
         * Updates the view with a new list of notifications. The list will be sorted so groups
         * (based on device position in the system) are followed by notifications for devices within
         * these groups.
         *
         * @param statuses list of current notifications
         */
        public void setStatuses(List<NotificationItem> statuses) {

            // Item rows are added before header rows, but the sort below decides the final order.
            rows.clear();
            rows.addAll(buildItemRows(statuses));
            // Headers come from a HashSet, so several notifications for equal devices produce a
            // single header row.
            rows.addAll(buildHeaderRows(statuses));

            Collections.sort(rows, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareRows((StatusRow) lhs, (StatusRow) rhs);
                }

                // Header-against-item pairs compare by position, and ties are broken so the header
                // sorts first. Example: a header at position 2 against an item whose device is at
                // position 2 gives -1; against an item at position 5 it gives -3.
                public int compareRows(StatusRow aRow, StatusRow bRow) {
                    int result;
                    if (aRow.header != null && bRow.header == null) {
                        result = aRow.header.getPosition() - bRow.status.getDevice().getPosition();
                        if (result == 0) {
                            result = -1;
                        }
                    } else if (aRow.header == null && bRow.header != null) {
                        result = aRow.status.getDevice().getPosition() - bRow.header.getPosition();
                        if (result == 0) {
                            result = 1;
                        }
                    } else if (bRow.header != null && aRow.header != null) {
                        result = aRow.header.getPosition() - bRow.header.getPosition();
                    } else {
                        // Two items with equal device positions compare as 0. Collections.sort is
                        // stable, so they keep the order they had in the notification list.
                        result = aRow.status.getDevice().getPosition() - bRow.status.getDevice().getPosition();
                    }
                    return result;
                }
            });
            // Notifying after the rows are rebuilt makes the ListView query getCount and getView
            // again.
            notifyDataSetChanged();
        }

        private Collection<? extends StatusRow> buildHeaderRows(List<NotificationItem> statuses) {
            // Sized by the notification count, which is the most distinct devices the
            // notifications can name.
            Set<StatusRow> headers = new HashSet<>(statuses.size());
            for (NotificationItem status : statuses) {
                headers.add(new StatusRow(status.getDevice()));
            }
            return headers;
        }

        private Collection<? extends StatusRow> buildItemRows(List<NotificationItem> statuses) {
            List<StatusRow> rows = new ArrayList<>(statuses.size());
            for (NotificationItem status : statuses) {
                rows.add(new StatusRow(status));
            }
            return rows;
        }

        /**
         * Each row is either a device header or a notification item. equals and hashCode cover
         * both fields, so the header set merges rows for equal devices.
         */
        private class StatusRow {

            final Device header;
            final NotificationItem status;

            public StatusRow(Device header) {
                this.header = header;
                this.status = null;
            }

            public StatusRow(NotificationItem status) {
                this.header = null;
                this.status = status;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                StatusRow statusRow = (StatusRow) o;

                if (header != null ? !header.equals(statusRow.header) : statusRow.header != null) {
                    return false;
                }
                return !(status != null ? !status.equals(statusRow.status) : statusRow.status != null);
            }

            @Override
            public int hashCode() {
                int result = header != null ? header.hashCode() : 0;
                result = 31 * result + (status != null ? status.hashCode() : 0);
                return result;
            }
        }
    }
}

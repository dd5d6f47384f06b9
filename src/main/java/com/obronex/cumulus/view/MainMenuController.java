/*
 * Drives the side menu inside the given LinearLayout: a list of menu rows with badges and enabled
 * states, and a collapsible house picker shown under the house title. The controller registers
 * itself with StatusModel when built. Each status update calls refresh, which sets the enabled
 * flags and badge on the shared static MenuItem objects and rebinds the rows. Opening the picker
 * reloads the houses from HouseManager, sorted by name and without the selected one. Tapping a
 * house selects and reconnects it, updates the title, runs the close listener and collapses the
 * picker.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.StatusModel.StatusListener;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MainMenuController implements StatusListener {

    /**
     * These items are static, so their badgeCount and enabled values are shared by every
     * controller and carry over between instances.
     */
    public static final MenuItem statusItem = new MenuItem(R.drawable.ic_menu_status, R
            .string.mainmenu_status);
    public static final MenuItem scheduleItem = new MenuItem(R.drawable.ic_menu_schedule,
                                                               R.string.mainmenu_schedule);
    public static final MenuItem settingsItem = new MenuItem(R.drawable.ic_menu_settings,
                                                               R.string.mainmenu_settings);
    public static final MenuItem devicesItem = new MenuItem(R.drawable.ic_menu_devices, R
            .string.mainmenu_on_off_devices);
    public static final MenuItem newsItem = new MenuItem(R.drawable.ic_menu_news, R.string
            .mainmenu_news);
    public static final MenuItem helpItem = new MenuItem(R.drawable.ic_menu_news, R.string
            .mainmenu_help);

    private String TAG = MainMenuController.class.getSimpleName();
    private final LinearLayout container;
    private final ListView menuList;
    private final MenuItemAdapter menuAdapter;
    private final LayoutInflater inflater;
    private final View houseDivider;
    private final TextView houseTitle;
    private final HouseManager houseManager;

    /**
     * Run after a house is picked, before the picker collapses.
     */
    private Runnable closeListener;

    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Delay in milliseconds before the caret icon changes, taken from the platform short animation
     * time.
     */
    private int animTime;

    /**
     * True while houseList is attached to the container; toggleHouses flips it.
     */
    private boolean expanded = false;

    private ListView houseList;

    /**
     * Backs HouseAdapter and is indexed by list position, so selectHouse reads the same list the
     * picker rows show.
     */
    private List<House> houses = new ArrayList<>();

    public MainMenuController(LinearLayout container) {
        this.container = container;

        houseManager = HouseManager.getInstance();
        menuList = (ListView) this.container.findViewById(R.id.main_menu_listview);

        animTime = container.getResources().getInteger(android.R.integer.config_shortAnimTime);

        houseList = new ListView(container.getContext(), null);
        houseList.setPadding(0, 0, 0, (int) container.getResources()
                .getDimension(R.dimen.main_menu_house_element_padding_tb));
        houseList.setAdapter(new HouseAdapter());
        // The picker is expanded whenever one of its rows can be tapped, so toggleHouses here
        // collapses it, after selectHouse has already run the close listener.
        houseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long
                    id) {
                selectHouse(position);
                toggleHouses(true);
            }
        });

        houseDivider = container.findViewById(R.id.main_menu_house_divider);
        houseTitle = (TextView) this.container.findViewById(R.id.main_menu_house_title);
        houseTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A title tap opens the picker when it is closed and closes it when it is open.
                MainMenuController.this.toggleHouses(true);
            }
        });

        menuAdapter = new MenuItemAdapter(buildMenuItems());

        // The inflater is assigned before setAdapter, and rows are only bound through the
        // adapters, so it is ready by the first bind.
        inflater = (LayoutInflater) menuList.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        StatusModel.getInstance().addListener(this);

        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // Taps on disabled rows are ignored: the outer listener is not told and the row is
                // not activated.
                if (menuAdapter.getItemAt(position).enabled) {
                    if(itemClickListener != null) {
                        itemClickListener.onItemClick(listView, view, position, id);
                    }
                    view.setActivated(true);
                }
            }
        });

        // Runs last because refresh reads houseTitle, houseDivider and menuAdapter; passing false
        // keeps status, schedule and devices disabled until system info arrives.
        refresh(false);
    }

    private void selectHouse(int position) {
        // The position indexes houses, which holds the houses other than the selected one, in the
        // same order as the picker rows.
        houseManager.selectHouse(houses.get(position).getHouseId());
        houseManager.reconnectSelectedHouse();

        updateHouseTitle();

        if (closeListener != null) {
            closeListener.run();
        }
    }

    private void reloadHouses() {
        // HouseAdapter reads this list directly and no notifyDataSetChanged is issued, so the list
        // is refilled only here, just before the picker is attached.
        houses.clear();
        houses.addAll(houseManager.getHouses());

        Collections.sort(houses, new Comparator<House>() {
            public int compare(House o1, House o2) {
                return compareHouses(o1, o2);
            }

            public int compareHouses(House house1, House house2) {
                String name1 = house1.getName();
                String name2 = house2.getName();

                if (name1 != null && name2 != null) {
                    // Names are compared ignoring case, so attic sorts before Barn.
                    return name1.compareToIgnoreCase(name2);
                }
                return 1;
            }
        });

        // the selected house is not listed among the alternatives
        House hiddenHouse = houseManager.getSelectedHouse();
        if(hiddenHouse != null) {
            // Removing through the iterator avoids ConcurrentModificationException, and every
            // house with the selected ID is removed, not just the first.
            for(Iterator<House> it = houses.iterator(); it.hasNext(); ) {
                if(it.next().getHouseId() == hiddenHouse.getHouseId()) {
                    it.remove();
                }
            }
        }
    }

    private void updateHouseTitle() {
        House selectedHouse = houseManager.getSelectedHouse();
        // With no selected house, the title keeps its previous text.
        if (selectedHouse != null) {
            houseTitle.setText(selectedHouse.getName());
        }
    }

    @Override
    public void onStatusChanged(StatusListener.UpdateType updateType) {
        // A lost connection disables the data-dependent items and system info enables them; any
        // other update type leaves the menu unchanged.
        if (updateType == StatusListener.UpdateType.NO_CONNECTION) {
            refresh(false);
        } else if (updateType == StatusListener.UpdateType.SystemInfo) {
            refresh(true);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void setOnCloseListener(Runnable closeListener) {
        this.closeListener = closeListener;
    }

    public void collapseHouses() {
        // Collapses without animation, so the caret is reset at once; does nothing if the picker
        // is already closed.
        if (expanded) {
            toggleHouses(false);
        }
    }

    /**
     * Expanding reloads the houses first so the list is current, then inserts it as the
     * container's second child. The caret changes after animTime when animating, and at once
     * on a non-animated collapse. expanded flips last.
     */
    private void toggleHouses(boolean animate) {
        if (expanded) {
            container.removeView(houseList);
            if (animate) {
                houseTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        houseTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_caret_down_expand, 0);
                    }
                }, animTime);
            } else {
                houseTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_caret_down_expand, 0);
            }
        } else {
            reloadHouses();
            container.addView(houseList, 1);
            // Expanding without animation leaves the caret as it is; the only non-animated caller,
            // collapseHouses, only ever collapses.
            if (animate) {
                houseTitle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        houseTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_caret_down_collapse, 0);
                    }
                }, animTime);
            }
        }
        expanded = !expanded;
    }

    public void refresh(boolean systemInfoReceived) {
        int notificationCount = StatusModel.getInstance().getNotificationCount();
        // For example, three notifications give the status row a badge reading 3, and zero hides
        // the badge.
        statusItem.badgeCount = notificationCount;

        // The count includes the selected house, so the title and divider appear only when there
        // is at least one other house to switch to.
        final boolean multipleHouses = HouseManager.getInstance().getHouses().size() > 1;
        if (multipleHouses) {
            houseTitle.setVisibility(View.VISIBLE);
            houseDivider.setVisibility(View.VISIBLE);
        } else {
            houseTitle.setVisibility(View.GONE);
            houseDivider.setVisibility(View.GONE);
        }

        // bindMenuItem reads these flags, so the notifyDataSetChanged below is needed for the rows
        // to show them.
        statusItem.enabled = systemInfoReceived;
        scheduleItem.enabled = systemInfoReceived;
        devicesItem.enabled = systemInfoReceived;
        menuAdapter.notifyDataSetChanged();
        updateHouseTitle();
    }

    private List<MenuItem> buildMenuItems() {
        // This order is the row order, and menu click positions index into it.
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(statusItem);
        items.add(scheduleItem);
        items.add(settingsItem);
        items.add(helpItem);
        return items;
    }

    private View bindMenuItem(MenuItem item, View contentView, ViewGroup parent) {
        // Recycled rows are reused, and every field below is set on each bind, so no state carries
        // over from the row's previous item.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.main_menu_item, parent, false);
        }

        TextView textView = (TextView) contentView.findViewById(R.id.mainmenu_text);
        ImageView imageView = (ImageView) contentView.findViewById(R.id.mainmenu_icon);
        TextView alertView = (TextView) contentView.findViewById(R.id.mainmenu_alert);

        Drawable drawable = contentView.getResources().getDrawable(R.drawable.ic_notification);
        DrawableTint.applyTint(drawable, R.color.active_red);
        alertView.setBackground(drawable);
        textView.setText(item.titleRes);
        imageView.setImageResource(item.iconRes);
        DrawableTint.applyTintList(imageView.getDrawable(), R.color.tint_list);

        if (item.badgeCount > 0) {
            alertView.setText(item.badgeCount + "");
            alertView.setVisibility(View.VISIBLE);
        } else {
            alertView.setVisibility(View.GONE);
        }

        // Clearing activated on every bind drops the highlight set by the click listener once the
        // list rebinds.
        contentView.setActivated(false);
        textView.setEnabled(item.enabled);
        imageView.setEnabled(item.enabled);

        return contentView;
    }

    /**
     * Holds a row's icon and title resources plus the mutable badge and enabled state that refresh
     * updates.
     */
    public static class MenuItem {
        public final int iconRes;
        public final int titleRes;
        public int badgeCount = 0;
        public boolean enabled = true;

        public MenuItem(int icon, int title) {
            this.iconRes = icon;
            this.titleRes = title;
        }
    }

    private class MenuItemAdapter extends BaseAdapter {

        private List<MenuItem> items;

        public MenuItemAdapter(List<MenuItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Typed access, used by the click listener to check enabled before forwarding.
         */
        public MenuItem getItemAt(int position) {
            return this.items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {
            MenuItem item = getItemAt(i);
            return bindMenuItem(item, contentView, viewGroup);
        }
    }

    private class HouseAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return MainMenuController.this.houses.size();
        }

        @Override
        public Object getItem(int i) {
            return MainMenuController.this.houses.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row IDs are positions in houses, so they change whenever the list is reloaded.
            return i;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {
            if (contentView == null) {
                contentView = MainMenuController.this.inflater.inflate(R.layout.main_menu_house_item, viewGroup, false);
            }

            String houseName = MainMenuController.this.houses.get(i).getName();

            TextView textView = (TextView) contentView.findViewById(R.id.house_text);
            textView.setText(houseName);

            return contentView;
        }
    }
}

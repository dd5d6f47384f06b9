/*
 * Describes one entry of the system status list: either an alarm of a given type on a device or a
 * lost connection to it. It supplies the string resources for its header and description and a
 * sort order by device name, then kind.
 */
package com.obronex.cumulus.core;

import android.util.Log;

import com.obronex.devi.smartapp.R;

import java.text.Collator;
import java.util.Comparator;

public class NotificationItem {
    /**
     * Orders by device name with the default locale's Collator, then by NotificationType order, so
     * for one device an alarm sorts before a lost connection.
     */
    public static final Comparator<NotificationItem> BY_LOCATION_THEN_TYPE = new Comparator<NotificationItem>() {
        @Override
        public int compare(NotificationItem lhs, NotificationItem rhs) {
            return NotificationItem.compareItems(lhs, rhs);
        }
    };
    private final Device device;
    private final NotificationType type;
    private final Device.AlarmType alarmType;

    public int getDescriptionResId() {
        // Checked before the switch because lost-connection items have a null alarmType, and a
        // switch on a null enum throws NullPointerException.
        if(type == NotificationType.LostConnection) {
            return R.string.system_status_lost_connection_description;
        }

        switch (alarmType) {
            case OVERHEAT:
                return R.string.system_status_alarm_overheat_description;
            case DISCONNECTED:
                return R.string.system_status_alarm_disconnected_description;
            case SHORT_CIRCUITED:
                return R.string.system_status_alarm_short_circuit_description;
            case UNRECOVERABLE:
                return R.string.system_status_alarm_unrecoverable_description;
            // 0 is not a valid resource id, so it signals that no text exists for this alarm type.
            default:
                Log.d("NotificationItem", "Unknown alarm in system status");
                return 0;
        }
    }

    public int getHeaderResId() {
        if(type == NotificationType.LostConnection) {
            return R.string.system_status_lost_connection_header;
        }

        return getHeaderResIdFor(alarmType);
    }

    /**
     * Static so a header can be looked up from an alarm type alone; a null type throws
     * NullPointerException in the switch.
     */
    public static int getHeaderResIdFor(Device.AlarmType alarmType) {
        switch (alarmType) {
            case OVERHEAT:
                return R.string.system_status_alarm_overheat_header;
            case DISCONNECTED:
                return R.string.system_status_alarm_disconnected_header;
            case SHORT_CIRCUITED:
                return R.string.system_status_alarm_short_circuit_header;
            case UNRECOVERABLE:
                return R.string.system_status_alarm_unrecoverable_header;
            default:
                Log.d("NotificationItem", "Unknown alarm in system status");
                return 0;
        }
    }

    public NotificationItem(Device device, Device.AlarmType alarmType) {
        this.device = device;
        this.alarmType = alarmType;
        type = NotificationType.Alarm;
    }

    public NotificationItem(Device device) {
        this.device = device;
        type = NotificationType.LostConnection;
        alarmType = null;
    }

    public Device getDevice() {
        return device;
    }

    private static int compareItems(NotificationItem lhs, NotificationItem rhs) {
        // A Collator is fetched on each comparison, so the order follows the current default
        // locale.
        Collator collator = Collator.getInstance();
        int diff = collator.compare(lhs.device.getName(), rhs.device.getName());
        if(diff == 0) {
            diff = lhs.type.compareTo(rhs.type);
        }

        return diff;
    }

    public enum NotificationType {
        Alarm,
        LostConnection
    }
}

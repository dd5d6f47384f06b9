/*
 * Holds one row of either schedule list: a zone header, a single room, or a combined list of
 * rooms. The constructor used decides which field is set, and the other two stay null. ORDER sorts
 * rows so a Living header comes first, then any combined row, then each zone's header ahead of
 * that zone's rooms, with zones by name and rooms by position.
 */
package com.obronex.cumulus.app.schedule;

import com.obronex.cumulus.core.Device;

import java.util.Comparator;
import java.util.List;

class ScheduleItem {
    public static final Comparator<ScheduleItem> ORDER = new Comparator<ScheduleItem>() {
        @Override
        public int compare(ScheduleItem lhs, ScheduleItem rhs) {
            return compareItems(lhs, rhs);
        }

        public int compareItems(ScheduleItem lhs, ScheduleItem rhs) {

            // Checked before the combined-row rule, so the Living header outranks even the
            // combined row.
            if (lhs.zone != null && "Living".equals(lhs.zone)) {
                return -1;
            }

            if (rhs.zone != null && "Living".equals(rhs.zone)) {
                return 1;
            }


            if (lhs.rooms != null) {
                return -1;
            }
            if (rhs.rooms != null) {
                return 1;
            }

            if (lhs.zone != null && rhs.zone == null) {
                // A header against a room of the same zone compares equal by name, so the fixed -1
                // puts the header first; the mirror case below returns 1.
                int result = lhs.zone.compareTo(rhs.room.getZone());
                if (result != 0) {
                    return result;
                }
                return -1;
            }

            if (lhs.zone == null && rhs.zone != null) {
                int result = lhs.room.getZone().compareTo(rhs.zone);
                if (result != 0) {
                    return result;
                }
                return 1;
            }

            if (rhs.zone != null && lhs.zone != null) {
                return lhs.zone.compareTo(rhs.zone);
            }

            int result = lhs.room.getZone().compareTo(rhs.room.getZone());
            if (result != 0) {
                return result;
            }

            return lhs.room.getPosition() - rhs.room.getPosition();

        }
    };
    Device room;
    String zone;
    List<Device> rooms;

    @Override
    public String toString() {
        return "Item{" +
                "zone='" + zone + '\'' +
                ", room=" + room +
                ", rooms=" + rooms +
                '}';
    }

    public ScheduleItem(Device room) {
        this.room = room;
    }

    public ScheduleItem(List<Device> rooms) {
        this.rooms = rooms;
    }

    public ScheduleItem(String zone) {
        this.zone = zone;
    }
}

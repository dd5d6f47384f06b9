package com.obronex.cumulus.util;

import com.obronex.cumulus.core.ModeSchedule;

import java.util.List;

final class PacketBuilder {

    /**
     * Lays out seven days of periodsPerDay start/end pairs, two bytes per slot, one day after
     * another, starting at slot index offset. periodsPerDay 2 gives 4 bytes a day, 28 in all. Slots
     * missing from a day stay zero, and the list must hold at least seven days.
     */
    byte[] buildWeekPackets(List<List<ModeSchedule>> weeklyPrograms, int periodsPerDay, int offset) {
        final int entrySize = 2 * periodsPerDay;
        final int messageSize = entrySize * 7;
        byte[] data = new byte[messageSize];
        for (int dayOfWeekIndex = 0; dayOfWeekIndex<7; ++dayOfWeekIndex) {
            int weekOffset = dayOfWeekIndex*entrySize;
            final List<ModeSchedule> dayList = weeklyPrograms.get(dayOfWeekIndex);
            for (int i=0; i<periodsPerDay; ++i) {
                int scheduleIndex = offset + i;
                if (scheduleIndex<dayList.size()) {
                    final ModeSchedule entry = dayList.get(scheduleIndex);
                    data[weekOffset+2*i+0] = encodeTime(entry.getStart());
                    data[weekOffset+2*i+1] = encodeTime(entry.getEnd());
                }
            }
        }
        return data;
    }

    // hour in the low bits, quarter of the hour from bit 5, top bit always set
    private static byte encodeTime(int minutesSinceMidnight) {
        // Minutes round down to a quarter. 6:40 (400) encodes like 6:30: 6 | 2<<5 | 0x80 = 0xC6.
        byte startHour = (byte)(minutesSinceMidnight / 60);
        byte startMinutes = (byte)(minutesSinceMidnight%60 / 15);
        byte slot = 0;
        slot |= startHour << 0;
        slot |= startMinutes << 5;
        slot |= 0x1 << 7;
        return slot;
    }

}

/*
 * Checks whether the living-zone thermostats of the selected house agree on schedule, vacation
 * window, time zone and pause, override and manual state, and reports the differences to
 * StatusModel. scheduleSync clears the reported differences and debounces: each call cancels the
 * running check and reposts the one Runnable instance 2 s later on the main thread. run then
 * starts a fresh background task on the thread pool, and its onPostExecute publishes results only
 * if it is still the latest task. When time zones differ, a message carrying the offset table is
 * sent to the living-zone rooms.
 */
package com.obronex.cumulus.core;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.setup.technician.SettingsHelper;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.mdg.MessageBuilder;

import java.util.Date;
import java.util.List;

public class LivingZoneSync implements Runnable {
    /**
     * Bound to the main looper, so run, and with it the write of task and the start of each check,
     * happen on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The Runnable that scheduleSync posts and removes; removeCallbacks matches this same object,
     * which lets repeated calls collapse into one run.
     */
    private static final LivingZoneSync INSTANCE = new LivingZoneSync();
    private final String tag;
    private LivingZoneSync.LivingZoneSyncTask task;

    public LivingZoneSync() {
        tag = "LivingZoneSync";
    }

    public static void scheduleSync() {
        if(!"dna".equals("dominion")) {
            // Differences are cleared at once, so the status shows none while a check is pending.
            StatusModel.getInstance().setLivingZoneDifferences(false, false, false);
            if(INSTANCE.task != null) {
                // cancel() sets the flag the room loop polls; cancel(false) marks the AsyncTask
                // cancelled without interrupting it, so AsyncTask skips its onPostExecute.
                INSTANCE.task.cancel();
                INSTANCE.task.cancel(false);
            }

            handler.removeCallbacks(INSTANCE);
            // Example: calls at 0 ms and 1500 ms leave a single run at 3500 ms.
            handler.postDelayed(INSTANCE, 2000L);
        }
    }

    @Override
    public void run() {
        // task is replaced before the new task starts, so the identity check in onPostExecute
        // rejects any older task that still finishes.
        task = new LivingZoneSync.LivingZoneSyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private class LivingZoneSyncTask extends AsyncTask<Void, Void, Void> {
        private boolean cancelled;
        private boolean pauseChanged;
        private boolean scheduleChanged;
        private boolean overrideChanged;
        private boolean vacationChanged;
        private boolean manualChanged;
        private boolean timezoneChanged;
        private MessageBuilder message;

        private LivingZoneSyncTask() {
            cancelled = false;
            scheduleChanged = false;
            timezoneChanged = false;
            vacationChanged = false;
            pauseChanged = false;
            overrideChanged = false;
            manualChanged = false;
            message = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("LivingZoneSync", "Starting check of living zone");
            if(MdgProxy.isDemoActive()) {
                Log.d("LivingZoneSync", "Not checking living zone in demo mode");
                return null;
            } else if(!MdgProxy.isControlConnected()) {
                Log.d("LivingZoneSync", "Not doing any work as we are not connected to MDG");
                return null;
            } else {
                House selectedHouse = HouseManager.getInstance().getSelectedHouse();
                // With no selection or a house without rooms the check is skipped, and
                // onPostExecute then publishes all-false differences.
                if(selectedHouse != null && !selectedHouse.getRoomList().isEmpty()) {
                    // Only DominionHouse exposes getRooms; any other House type is left unchecked.
                    if(!(selectedHouse instanceof DominionHouse)) {
                        Log.d("LivingZoneSync", "Not doing anything as not dominion house...");
                        return null;
                    }

                    // Each last value is the reference that the next room is compared with; null,
                    // or -1 for the time zone, means no room has been seen yet.
                    List<List<ModeSchedule>> lastSchedule = null;
                    Boolean lastVacation = null;
                    Long lastVacationStart = null;
                    Long lastVacationEnd = null;
                    Boolean lastProgram = null;
                    Boolean lastOverride = null;
                    Boolean lastManual = null;
                    int lastTimeZone = -1;

                    for(Thermostat room : ((DominionHouse)selectedHouse).getRooms()) {
                        if(this.cancelled) {
                            Log.d("LivingZoneSync", "Synchronization has been invalidated, stopping");
                            return null;
                        }

                        // Only monitored living-zone rooms are compared; other rooms neither set
                        // nor change any reference.
                        if(selectedHouse.isMonitored(room) && room.isLivingZone()) {
                            List<List<ModeSchedule>> schedule = room.getSchedule();
                            // On a mismatch the earlier schedule is kept as the reference, so
                            // later rooms are still compared with it. A room with a null schedule
                            // is not compared and sets the reference to null, so the next room
                            // starts a fresh comparison.
                            if(lastSchedule != null && schedule != null && !lastSchedule.equals(schedule)) {
                                this.scheduleChanged = true;
                                schedule = lastSchedule;
                            }

                            // Raw offsets are compared in milliseconds, so daylight saving plays
                            // no part; after a mismatch the earlier offset stays the reference.
                            int timeZone = room.getTimeZone().getRawOffset();
                            if(lastTimeZone != -1 && timeZone != lastTimeZone) {
                                this.timezoneChanged = true;
                                timeZone = lastTimeZone;
                            }

                            boolean vacation = room.isScheduleActive();
                            Date start = room.getStartTime();
                            Date end = room.getEndTime();
                            // The vacation flags are compared first, and dates only when this room
                            // agrees with the reference and is on vacation, with a missing date
                            // counting as -1. Example: two rooms on vacation ending at different
                            // times set vacationChanged, and one room on and one off set it
                            // through the flag alone.
                            if(lastVacation != null && lastVacation.booleanValue() != vacation) {
                                this.vacationChanged = true;
                            } else {
                                lastVacation = vacation;
                                if(vacation) {
                                    long startMillis = start == null?-1L:start.getTime();
                                    if(lastVacationStart != null && lastVacationStart.longValue() != startMillis) {
                                        this.vacationChanged = true;
                                    } else {
                                        lastVacationStart = Long.valueOf(startMillis);
                                    }

                                    long endMillis = end == null?-1L:end.getTime();
                                    if(lastVacationEnd != null && lastVacationEnd.longValue() != endMillis) {
                                        this.vacationChanged = true;
                                    } else {
                                        lastVacationEnd = Long.valueOf(endMillis);
                                    }
                                }
                            }

                            ThermostatMode mode = room.getThermostatMode();
                            // Only these five modes take part; a room in any other mode leaves the
                            // state references untouched. Pause, AtHomeOverride and Manual are
                            // each tracked as a separate yes or no, so AtHome in one room and
                            // Manual in another sets only manualChanged.
                            if(mode == ThermostatMode.Manual || mode == ThermostatMode.AtHome || mode == ThermostatMode.Away || mode == ThermostatMode.Pause || mode == ThermostatMode.AtHomeOverride) {
                                boolean program = mode == ThermostatMode.Pause;
                                if(lastProgram != null && lastProgram.booleanValue() != program) {
                                    this.pauseChanged = true;
                                } else {
                                    lastProgram = program;
                                }

                                boolean override = mode == ThermostatMode.AtHomeOverride;
                                if(lastOverride != null && lastOverride.booleanValue() != override) {
                                    this.overrideChanged = true;
                                } else {
                                    lastOverride = override;
                                }

                                boolean manual = mode == ThermostatMode.Manual;
                                if(lastManual != null && lastManual.booleanValue() != manual) {
                                    this.manualChanged = true;
                                } else {
                                    lastManual = manual;
                                }
                            }

                            // The references move to this room's values, which after a mismatch
                            // are the earlier values put back above.
                            lastTimeZone = timeZone;
                            lastSchedule = schedule;
                        }
                    }

                    // The message is only built here; it is sent from onPostExecute on the main
                    // thread.
                    if(this.timezoneChanged) {
                        byte[] offsets = SettingsHelper.getOffsetTable();
                        this.message = new MessageBuilder();
                        this.message.writeBytes(CommandType.Domain.DOMINION_SYSTEM.id, CommandType.Attribute.SYSTEM_TIME_OFFSET_TABLE.id, offsets);
                    }

                    return null;
                } else {
                    Log.d("LivingZoneSync", "No house or empty house selected.");
                    return null;
                }
            }
        }

        /**
         * The room loop checks this flag between rooms, so a room already being compared still
         * finishes.
         */
        public void cancel() {
            this.cancelled = true;
        }

        @Override
        protected void onPostExecute(Void x) {
            // Results of a task that a later run has replaced are dropped.
            if(LivingZoneSync.this.task == this) {
                if(this.message != null) {
                    House selectedHouse = HouseManager.getInstance().getSelectedHouse();
                    if(selectedHouse instanceof DominionHouse) {
                        Log.d("LivingZoneSync", "Updating timezone for all living zone thermostats");

                        // The message goes to every living-zone room of the current selection,
                        // whether monitored or not.
                        for(Thermostat room : ((DominionHouse)selectedHouse).getRooms()) {
                            if(room.isLivingZone()) {
                                ConnectManager.getInstance().sendMessage(room.getIdentifier(), this.message);
                            }
                        }
                    }
                }

                // The three mode flags are reported as a single state difference.
                boolean stateChanged = this.pauseChanged || this.overrideChanged || this.manualChanged;
                Log.d("LivingZoneSync", "Setting living zone differences: schedule=" + this.scheduleChanged + " vacation=" + this.vacationChanged + " state=" + stateChanged);
                StatusModel.getInstance().setLivingZoneDifferences(this.scheduleChanged, this.vacationChanged, stateChanged);
            }

        }
    }
}

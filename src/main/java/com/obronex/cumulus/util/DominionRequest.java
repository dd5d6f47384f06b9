/*
 * Queues attribute writes per target device and sends them as one MessageBuilder packet per
 * target. Each typed setter gets its packet from getOrCreatePacket, which starts a new packet when
 * none is pending or when the write would push the current one past 500 bytes. Creating a packet
 * posts flushRunnable to the main looper, so writes made before that runnable runs are batched and
 * then sent through ConnectManager. The static helpers build one-off messages and broadcast or
 * send them at once, bypassing the pending map.
 */
package com.obronex.cumulus.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MessageBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DominionRequest {
    private static DominionRequest INSTANCE = new DominionRequest();

    /**
     * Bound to the main looper, so flushRunnable always runs on the main thread after the current
     * message finishes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            if (!pendingPackets.isEmpty()) {
                Log.d("DominionRequest", "Sending pending packets. packets=" + pendingPackets.size());
                // The keys are copied first because flushPacket removes entries from
                // pendingPackets, which would break iteration over the live key set.
                List<String> targets = new ArrayList<>(pendingPackets.keySet());
                for (String target: targets) {
                    flushPacket(target);
                }
                if (!pendingPackets.isEmpty()) {
                    throw new IllegalStateException("Not all pending packets were sent");
                }
            }
        }
    };

    /**
     * Holds at most one unsent packet per target id. An entry is created in getOrCreatePacket and
     * removed only by flushPacket.
     */
    private Map<String, MessageBuilder> pendingPackets = new HashMap<>();

    public static DominionRequest getInstance() {
        return INSTANCE;
    }

    /**
     * size is the value's payload length. The extra 5 bytes are headroom for the entry's header.
     * Example: a 480-byte packet plus a string of 20 bytes (size 21) gives 480+5+21 = 506 > 500,
     * so the pending packet is sent now and the string starts a fresh one.
     */
    private MessageBuilder getOrCreatePacket(String target, int size) {
        MessageBuilder pkt = pendingPackets.get(target);
        if (pkt != null) {
            if (pkt.toByteArray().length+5+size > 500) {
                flushPacket(target);
                pkt = null;
            }
        }
        if (pkt == null) {
            pkt = new MessageBuilder();
            pendingPackets.put(target, pkt);
            // Posted on each new packet; a later run that finds the map empty does nothing.
            handler.post(flushRunnable);
        }
        return pkt;
    }

    private void flushPacket(String target) {
        MessageBuilder pkt = pendingPackets.remove(target);
        // The entry is removed even when target is null, so a packet queued under a null id is
        // dropped, not sent.
        if (pkt != null && target!=null) {
            ConnectManager.getInstance().sendMessage(target, pkt);
        }
    }

    void setDouble(String target, CommandType.Domain domain, CommandType.Attribute attribute, double value) {
        // The value is sent in hundredths, truncated toward zero: 21.5 becomes 2150, 21.999
        // becomes 2199.
        getOrCreatePacket(target, 2).writeShort(domain.id, attribute.id, (int) (value * 100));
    }

    void setBoolean(String target, CommandType.Domain domain, CommandType.Attribute attribute, boolean value) {
        getOrCreatePacket(target, 1).writeByte(domain.id, attribute.id, value ? 1 : 0);
    }

    public void setByte(String target, CommandType.Domain domain, CommandType.Attribute attribute, byte value) {
        getOrCreatePacket(target, 1).writeByte(domain.id, attribute.id, value);
    }

    void setString(String target, CommandType.Domain domain, CommandType.Attribute attribute, String value) {
        // Encoded as UTF-8, so size checks count bytes, not characters.
        setBytes(target, domain, attribute, value.getBytes(Charset.forName("UTF-8")));
    }

    void setBytes(String target, CommandType.Domain domain, CommandType.Attribute attribute, byte[] bytes) {
        // The size passed on is one more than the payload length.
        getOrCreatePacket(target, bytes.length + 1).writeBytes(domain.id, attribute.id, bytes);
    }

    public static void sendSoftwareUpdateCheck() {
        MessageBuilder msg = new MessageBuilder();
        msg.writeByte(CommandType.Domain.SOFTWAREUPDATE.id, CommandType.Attribute.SOFTWAREUPDATE_CHECK_FOR_UPDATE.id, 1);
        CumulusApplication.isDebugBuild();
        ConnectManager.getInstance().broadcastMessage(msg);
    }

    /**
     * Asks the devices to log until the given number of days from now.
     */
    public static void setLoggingDays(int days) {
        // The L suffixes keep the multiply in long. 60 days is 5,184,000,000 ms, which would
        // overflow an int.
        long until = System.currentTimeMillis() + days * 24L * 3600000L;
        Date d = new Date(until);

        MessageBuilder msg = new MessageBuilder();
        msg.writeDateTime(CommandType.Domain.DOMINION_SYSTEM.id, CommandType.Attribute.SYSTEM_MDG_LOG_UNTIL.id, d);
        ConnectManager.getInstance().broadcastMessage(msg);
    }

    /**
     * Each constant's ordinal is the byte sent as SCHEDULER_CONTROL_MODE, so the order is part of
     * the message format: WEEKLY_SCHEDULE_ON is 0 and TEMPORARY_HOME_OFF is 7. Reordering or
     * inserting constants changes what devices receive.
     */
    public enum ControlMode {
        WEEKLY_SCHEDULE_ON,
        WEEKLY_SCHEDULE_OFF,
        OFF_STATE_ON,
        OFF_STATE_OFF,
        FROST_PROTECTION_ON,
        FROST_PROTECTION_OFF,
        TEMPORARY_HOME_ON,
        TEMPORARY_HOME_OFF;
    }

    /**
     * Sends one message straight to each living-zone room of the selected house, without the
     * per-target batching.
     */
    public static void sendToLivingZone(MessageBuilder msg) {
        for (Device device : HouseManager.getInstance().getSelectedHouse().getRoomList()) {
            if (device.isLivingZone()) {
                // Every living-zone room gets the same msg object, and each room is cast to
                // Thermostat.
                ConnectManager.getInstance().sendMessage(((Thermostat) device).getIdentifier(), msg);
            }
        }
    }
}

/*
 * Reads and revokes the pairings stored on each device of the selected house. loadPairings returns
 * a flat list: for each device, a header entry with the device name and identifier, followed by
 * one entry per pairing slot whose id and description attributes are both present in the peer's
 * data model. Each non-header entry keeps the raw id bytes as its key and the device identifier as
 * locationId. revoke uses both to send a revoke message to that device. isSelf and revoke use the
 * same key byte range, and equals compares the header flag and key bytes.
 */
package com.obronex.cumulus.app.settings;

import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.DeviceDataModel;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.util.CumulusUtils;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.mdg.MessageBuilder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Pairing {
    private String name;
    private byte[] key;
    /**
     * True for the per-device header rows, which are built with a null key.
     */
    private boolean header;
    private String locationId;
    /**
     * Maps each of the ten pairing-slot id attributes to its description attribute; loadPairings
     * walks its key set, and HashMap gives no fixed slot order.
     */
    public static final Map<CommandType.Attribute, CommandType.Attribute> descriptionsById = new HashMap<>();

    static {
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_0_ID, CommandType.Attribute.MDG_PAIRING_0_DESCRIPTION);
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_1_ID, CommandType.Attribute.MDG_PAIRING_1_DESCRIPTION);
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_2_ID, CommandType.Attribute.MDG_PAIRING_2_DESCRIPTION);
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_3_ID, CommandType.Attribute.MDG_PAIRING_3_DESCRIPTION);
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_4_ID, CommandType.Attribute.MDG_PAIRING_4_DESCRIPTION);
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_5_ID, CommandType.Attribute.MDG_PAIRING_5_DESCRIPTION);
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_6_ID, CommandType.Attribute.MDG_PAIRING_6_DESCRIPTION);
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_7_ID, CommandType.Attribute.MDG_PAIRING_7_DESCRIPTION);
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_8_ID, CommandType.Attribute.MDG_PAIRING_8_DESCRIPTION);
        descriptionsById.put(CommandType.Attribute.MDG_PAIRING_9_ID, CommandType.Attribute.MDG_PAIRING_9_DESCRIPTION);
    }

    Pairing() {
    }

    Pairing(String name, byte[] key, String locationId, boolean header) {
        this.name = name;
        this.key = key;
        this.locationId = locationId;
        this.header = header;
    }

    public List<Pairing> loadPairings()
    {
        List<Pairing> items = new ArrayList<>();
        List<Device> devices = HouseManager.getInstance().getSelectedHouse().getRoomList();
        for (Device device : devices) {
            // Every device in the selected house is cast to Thermostat to read the identifier used
            // for the peer lookup and for revoking.
            String identifier = ((Thermostat) device).getIdentifier();

            // The header goes in before its device's pairings and is listed even when none follow.
            items.add(new Pairing(device.getName(), null, identifier, true));

            DeviceDataModel deviceDataModel = ConnectManager.getInstance().getPeerInfo(identifier).getModel();
            // Without a data model for the peer, only the header appears for this device.
            if (deviceDataModel != null) {
                CommandType.Domain mdg = CommandType.Domain.MDG;
                for (CommandType.Attribute id : descriptionsById.keySet()) {
                    CommandType.Attribute description = descriptionsById.get(id);
                    byte[] idBytes = deviceDataModel.getValue(mdg.id, id.id);
                    byte[] descriptionBytes = deviceDataModel.getValue(mdg.id, description.id);
                    // A slot is listed only when both its id and its description are set.
                    if (idBytes != null && descriptionBytes != null) {
                        // Stays null, skipping the slot, when the description has no text byte or
                        // its first text byte is zero.
                        String decoded = null;
                        // First byte holds the text length, the text starts at the second byte
                        if (descriptionBytes.length > 1 && descriptionBytes[1] != 0) {
                            // The length byte is read unsigned and clamped to the bytes present: a
                            // 5-byte array whose length byte is 10 decodes 4 bytes.
                            int length = Math.min(descriptionBytes[0] & 0xFF, descriptionBytes.length - 1);
                            decoded = new String(descriptionBytes, 1, length, Charset.forName("UTF-8"));
                        }
                        if (decoded != null) {
                            items.add(new Pairing(decoded, idBytes, identifier, false));

                        }
                    }

                }
            }
        }

        return items;
    }

    public void revoke() {
        if (!isSelf()) {
            final MessageBuilder messageBuilder = new MessageBuilder();
            // The payload is the key from its second byte to the end; the first key byte is not
            // sent. It is sent to the device named by locationId, and the active pairing itself is
            // never revoked.
            messageBuilder.writeBytesRange(CommandType.Domain.MDG.id, CommandType.Attribute.MDG_REVOKE_SPECIFIC_PAIRING.id, key, 1, key.length - 1);
            ConnectManager.getInstance().sendMessage(locationId, messageBuilder);
        }
    }

    public String getName() {
        return name;
    }

    public boolean isSelf() {
        // Compares the hex form of the same key range that revoke sends, the second byte onward,
        // with the active id.
        return MdgProxy.getActiveId().equals(CumulusUtils.toHexString(getKey(), 1, getKey().length - 1));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Pairing) {
            Pairing other = (Pairing) obj;
            // A header and a pairing entry never compare equal.
            if (header != other.header)
                return false;

            byte[] otherKey = other.getKey();
            if (otherKey.length != key.length)
                return false;

            // Compares every byte without stopping early; the result is true only if the lengths
            // match and all bytes match.
            boolean res = true;
            for (int i = 0; i < otherKey.length; ++i) {
                res &= key[i] == otherKey[i];
            }
            return res;
        }
        return false;
    }

    public byte[] getKey() {
        return key;
    }

    public boolean isHeader() {
        return header;
    }
}

package com.obronex.cumulus.core;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.obronex.cumulus.util.CumulusUtils;

/**
 * Model object holding the values parsed from the protocol messages received from a device.
 */
public class DeviceDataModel {

    private int byteCount = 0;


    private SparseArray<byte[]> payloads;
    private SparseBooleanArray validKeys;

    public DeviceDataModel() {
        payloads = new SparseArray<>(128);
        validKeys = new SparseBooleanArray(128);
    }

    /**
     * Append the supplied binary data to this data model, storing every contained value under its
     * domain and key.
     *
     * @param data           data to be parsed, can contain varying number of configuration protocol messages
     * @param skipBytes number of leading bytes to skip before parsing
     */
    public void appendBytes(byte[] data, int skipBytes) {
        // The skipped leading bytes are not counted.
        byteCount += (data.length - skipBytes);

        int pos = skipBytes;
        // The loop ends because parseMessage always moves forward. On malformed input it returns
        // data.length, which drops the rest of the buffer.
        while (pos < data.length) {
            pos = parseMessage(data, pos);
        }


        Log.d("DeviceDataModel", "BytesReceivedCount=" + byteCount);
    }

    /**
     * Each message is a 4-byte header followed by its value, and the method returns the start of
     * the next message. For example, bytes 02 34 12 01 followed by one value byte give domain 2,
     * key 0x1234, length 1, and the next message starts at posStart + 5.
     */
    public int parseMessage(byte[] buffer, int posStart) {
        int posNext = posStart;

        if (posStart < 0 || buffer.length - posStart < 4) {
            Log.w("DeviceDataModel", "Incomplete message header at " + posStart + ", length " + buffer.length);
            return buffer.length;
        }

        // header: domain byte, 16-bit little-endian key, value length byte
        int domain = buffer[posNext++];
        int group = (buffer[posNext++] & 0xFF) | 0;
        group = ((buffer[posNext++] & 0xFF) << 8) | group;
        int valueBytes = buffer[posNext++] & 0xFF;
        if (valueBytes > buffer.length - posNext) {
            Log.w("DeviceDataModel", (domain & 0xFF) + ", " + group + ": value length " + valueBytes + " exceeds remaining " + (buffer.length - posNext));
            return buffer.length;
        }
        Log.d("DeviceDataModel", (domain & 0xFF) + ", " + group + ": " + valueBytes + ". " + formatValue(buffer, posNext, valueBytes));
        storeValue(domain, group, buffer, posNext, valueBytes);

        return posStart + (valueBytes + 4);
    }

    private String formatValue(byte[] buffer, int posNext, int valueBytes) {

        // One-byte and two-byte values are logged as unsigned little-endian decimals; longer
        // values are logged as hex.
        if (valueBytes == 1) {
            return Integer.toString(buffer[posNext] & 0xFF);
        } else if (valueBytes == 2) {

            int value = buffer[posNext] & 0xFF;
            value += (buffer[posNext + 1] & 0xFF) << 8;
            return Integer.toString(value);
        } else {
            return CumulusUtils.toHexString(buffer, posNext, valueBytes);
        }
    }

    /**
     * Copies the bytes, so later changes to the source buffer do not affect the stored value. A
     * repeated domain and key overwrites the earlier value.
     */
    public void storeValue(int domain, int key, byte[] values, int start, int length) {
        int lookupKey = toKey(domain, key);
        byte[] storedValues = new byte[length];
        System.arraycopy(values, start, storedValues, 0, length);
        payloads.put(lookupKey, storedValues);
        validKeys.put(lookupKey, true);
    }

    public void forEachValid(ValueConsumer consumer) {
        for (int i = 0; i < validKeys.size(); i++) {
            int commandKey = validKeys.keyAt(i);
            consumer.accept((commandKey >> 16) & 0xFF, 0xFFFF & commandKey, payloads.get(commandKey));
        }
    }

    /**
     * Includes values dropped by clear(), which only resets the valid set.
     */
    public void forEachStored(ValueConsumer consumer) {
        for (int i = 0; i < payloads.size(); i++) {
            int storedKey = payloads.keyAt(i);
            consumer.accept((storedKey >> 16) & 0xFF, 0xFFFF & storedKey, payloads.get(storedKey));
        }
    }


    public boolean hasValue(int domain, int parameterKey) {
        return validKeys.indexOfKey(toKey(domain, parameterKey)) > -1;
    }

    public interface ValueConsumer {
        void accept(int domain, int key, byte[] values);
    }

    /**
     * Stored payloads stay in place, so getValue, size and forEachStored still see them. hasValue
     * and forEachValid do not.
     */
    public void clear() {
        validKeys.clear();
    }

    /**
     * @param domain domain the queried register belongs to
     * @param key    key of the register within its domain
     * @return value of the requested register as bytes
     */
    public byte[] getValue(int domain, int key) {
        return payloads.get(toKey(domain, key));
    }

    public int size() {
        return payloads.size();
    }

    /**
     * @param domain domain the queried register belongs to
     * @param key    key of the register within its domain
     */
    private int toKey(int domain, int key) {
        // The key takes bits 0 to 15 and the domain bits 16 to 23. For example, domain 2 and key
        // 0x1234 give 0x021234, which the forEach methods split back the same way.
        int i = key & 0xFFFF | 0;
        i = ((domain & 0xFF) << 16) | i;
        return i;
    }
}

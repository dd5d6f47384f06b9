/*
 * Holds one thermostat's installation settings as enums plus integer values, and converts them
 * between four forms: an int array for a bundle, the wizard info bytes, a 24-digit installer hex
 * code, and string resource ids for lists. Each enum's declaration order is the storage format,
 * because every form stores ordinals and every text array lists its ids in enum order. fromHexCode
 * is built on encodeString and fromBytes, so a code's first five bytes have the wizard info
 * layout.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;

import com.obronex.devi.smartapp.R;

/**
 * The installation settings of a thermostat (sensor, control mode, floor, room, output, timer)
 * and how they travel: to and from the device's wizard info, and through a bundle.
 */
public class FirstUseState {

    /**
     * Ordinals 0 to 8 are stored and sent. Adding or moving a constant changes the meaning of
     * saved settings and codes, and SENSOR_TEXTS must follow the change.
     */
    public enum SensorType {
        DEVI_15K, AUBE_10K, EBERLE_33K, ENSTO_47K, FENIX_10K, OJ_12K, RAYCHEM_10K, TEPLOLUX_6K8, WARMUP_12K
    }

    public enum ControlModeType {
        ROOM, FLOOR, ROOM_AND_FLOOR
    }

    public enum FloorType {
        TILES, HARDWOOD, LAMINATE, CARPET
    }

    public enum RoomType {
        LIVINGROOM, BATHROOM, BEDROOM, KITCHEN
    }

    public enum TimerType {
        ON, OFF
    }

    /**
     * One set of installation settings. In breakout mode the setpoints are given too, in half
     * degrees.
     */
    public static class SetupSettings {
        public TimerType timer;
        public FloorType floorType;
        public RoomType roomType;
        public SensorType sensorType;
        public ControlModeType controlMode;
        /** Output in W. */
        public int output;
        /**
         * fromBytes leaves this false and the setpoints at 0; fromHexCode sets it to true and
         * fills the setpoints in.
         */
        public boolean breakout;
        /**
         * The five setpoints each range from 0 to 255 when read from a code, since each one is
         * stored as a single byte.
         */
        public int comfort;
        public int economy;
        public int frost;
        public int floorComfort;
        public int maxFloor;

        /**
         * breakout and the setpoints are not parameters, so they stay false and 0 until they are
         * set.
         */
        public SetupSettings(TimerType timer, FloorType floorType, RoomType roomType, SensorType sensorType,
                             ControlModeType controlMode, int output) {
            this.timer = timer;
            this.floorType = floorType;
            this.roomType = roomType;
            this.sensorType = sensorType;
            this.controlMode = controlMode;
            this.output = output;
        }

        /**
         * Twelve ints in a fixed order that fromIntArray reads by position: five ordinals, output,
         * breakout as 1 or 0, then the five setpoints. A null enum field throws a
         * NullPointerException here.
         */
        public int[] toIntArray() {
            return new int[]{timer.ordinal(), floorType.ordinal(), roomType.ordinal(), sensorType.ordinal(),
                    controlMode.ordinal(), output, breakout ? 1 : 0, comfort, economy, frost, floorComfort, maxFloor};
        }

        /**
         * Null for no values, as when a bundle has no settings.
         */
        public static SetupSettings fromIntArray(int[] values) {
            if (values == null) {
                return null;
            }
            // values needs at least 12 entries with every ordinal in range, or an array index
            // exception is thrown. An array written by toIntArray always qualifies.
            SetupSettings settings = new SetupSettings(TimerType.values()[values[0]], FloorType.values()[values[1]],
                    RoomType.values()[values[2]], SensorType.values()[values[3]],
                    ControlModeType.values()[values[4]], values[5]);
            // Only 1 counts as true, which matches toIntArray's encoding.
            settings.breakout = values[6] == 1;
            settings.comfort = values[7];
            settings.economy = values[8];
            settings.frost = values[9];
            settings.floorComfort = values[10];
            settings.maxFloor = values[11];
            return settings;
        }
    }

    /**
     * Reads the wizard info bytes as SettingsHelper.encodeSettings writes them: sensor, control
     * mode, floor and room ordinals, then output / 25. Null when a code is out of range.
     */
    public static SetupSettings fromBytes(byte[] bytes, int offset) {
        // Java bytes are signed, so a code above 127 reads as negative and fails the range check
        // below instead of indexing an enum.
        int sensor = bytes[offset];
        int control = bytes[offset + 1];
        int floor = bytes[offset + 2];
        int room = bytes[offset + 3];
        if (sensor < 0 || sensor >= SensorType.values().length || control < 0 || control >= ControlModeType.values().length
                || floor < 0 || floor >= FloorType.values().length || room < 0 || room >= RoomType.values().length) {
            return null;
        }
        // The wizard info has no timer, so it defaults to ON. The output byte is read as unsigned:
        // 0x30 (48) gives 48 * 25 = 1200 W, and the largest byte, 255, gives 6375 W.
        return new SetupSettings(TimerType.ON, FloorType.values()[floor], RoomType.values()[room],
                SensorType.values()[sensor], ControlModeType.values()[control], (bytes[offset + 4] & 0xff) * 25);
    }

    /**
     * Position i holds the text of the constant whose ordinal is i. Each array must match its
     * enum's length and order, or the lookups below return the wrong text or throw.
     */
    private static final int[] SENSOR_TEXTS = {R.string.setup_installation_floor_sensor_devi_15k,
            R.string.setup_installation_floor_sensor_aube_10k, R.string.setup_installation_floor_sensor_eberle_33k,
            R.string.setup_installation_floor_sensor_ensto_47k, R.string.setup_installation_floor_sensor_fenix_10k,
            R.string.setup_installation_floor_sensor_oj_12k, R.string.setup_installation_floor_sensor_raychem_10k,
            R.string.setup_installation_floor_sensor_teplolux_6k8, R.string.setup_installation_floor_sensor_warmup_12k};
    private static final int[] CONTROL_MODE_TEXTS = {R.string.setup_installation_control_mode_room,
            R.string.setup_installation_control_mode_floor, R.string.setup_installation_control_mode_floor_room};
    private static final int[] FLOOR_TEXTS = {R.string.setup_installation_flooring_type_tiles,
            R.string.setup_installation_flooring_type_hardwood, R.string.setup_installation_flooring_type_laminate,
            R.string.setup_installation_flooring_type_carpet};
    private static final int[] ROOM_TEXTS = {R.string.setup_installation_room_type_living_room,
            R.string.setup_installation_room_type_bathroom, R.string.setup_installation_room_type_bedroom,
            R.string.setup_installation_room_type_kitchen};
    private static final int[] TIMER_TEXTS = {R.string.setup_installation_timer_on, R.string.setup_installation_timer_off};

    /* Each type's name as a string id, and back (the lists show these ids). */

    public static int sensorTypeStringId(SensorType type) {
        return SENSOR_TEXTS[type.ordinal()];
    }

    /**
     * A null id throws NullPointerException when it is unboxed. An id not in the array throws
     * IllegalArgumentException from indexOf.
     */
    public static SensorType sensorTypeFromStringId(Integer id) {
        return SensorType.values()[indexOf(SENSOR_TEXTS, id)];
    }

    public static int controlModeStringId(ControlModeType type) {
        return CONTROL_MODE_TEXTS[type.ordinal()];
    }

    public static ControlModeType controlModeFromStringId(Integer id) {
        return ControlModeType.values()[indexOf(CONTROL_MODE_TEXTS, id)];
    }

    public static int floorTypeStringId(FloorType type) {
        return FLOOR_TEXTS[type.ordinal()];
    }

    public static FloorType floorTypeFromStringId(Integer id) {
        return FloorType.values()[indexOf(FLOOR_TEXTS, id)];
    }

    public static int roomTypeStringId(RoomType type) {
        return ROOM_TEXTS[type.ordinal()];
    }

    public static RoomType roomTypeFromStringId(Integer id) {
        return RoomType.values()[indexOf(ROOM_TEXTS, id)];
    }

    public static int timerTypeStringId(TimerType type) {
        return TIMER_TEXTS[type.ordinal()];
    }

    public static TimerType timerTypeFromStringId(Integer id) {
        return TimerType.values()[indexOf(TIMER_TEXTS, id)];
    }

    /**
     * Scans the array in order and returns the first match, so the ids within one array must be
     * distinct.
     */
    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown setting text " + id);
    }

    /**
     * An output in W, as shown.
     */
    public static String formatOutput(Context context, Integer output) {
        return context.getString(R.string.setup_installation_output_watts, output);
    }

    /**
     * The installer's code of breakout settings, which carry their own setpoints: sensor, control
     * mode, floor and room, output / 25, timer, then comfort, economy, frost, floor comfort and max
     * floor in half degrees, and a check byte (the sum of the others), each as two hex digits.
     * Null unless the thermostat takes breakout settings and these are such settings.
     */
    public static String toHexCode(SetupSettings settings, boolean breakout) {
        // A thermostat without breakout gets no code even when the settings carry setpoints. A
        // breakout thermostat gets none for ordinary settings.
        if (!breakout || !settings.breakout) {
            return null;
        }
        // These are the eleven values in code order. Unlike toIntArray, sensor comes first and
        // timer follows output. Each value must lie between 0 and 255 for the code to be exactly
        // 24 digits.
        int[] values = {settings.sensorType.ordinal(), settings.controlMode.ordinal(), settings.floorType.ordinal(),
                settings.roomType.ordinal(), settings.output / 25, settings.timer.ordinal(), settings.comfort,
                settings.economy, settings.frost, settings.floorComfort, settings.maxFloor};
        StringBuilder code = new StringBuilder();
        int check = 0;
        for (int value : values) {
            // Example: sensor 0, control 1, floor 0, room 1, output 1200 (48, 0x30), timer 0 and
            // setpoints 42, 36, 10, 50, 70 write 00 01 00 01 30 00 2A 24 0A 32 46.
            code.append(String.format("%02X", value));
            check += value;
        }
        // Only the low byte of the sum is kept. The example's values add up to 258, so its check
        // byte is 02 and the whole code is 0001000130002A240A324602.
        return code.append(String.format("%02X", check & 0xff)).toString();
    }

    /**
     * The breakout settings of a code that toHexCode wrote.
     *
     * @throws IllegalArgumentException when the code is not such a code
     */
    public static SetupSettings fromHexCode(String code) {
        // Requires exactly 24 hex digits in either case: 12 bytes, made of 11 values and the
        // check.
        if (code == null || !code.matches("[0-9A-Fa-f]{24}")) {
            throw new IllegalArgumentException("Not a settings code: " + code);
        }
        // Each pair is parsed as unsigned, but the cast to byte turns values from 80 upward
        // negative, which is why later reads mask with 0xff.
        byte[] bytes = encodeString(code);
        int check = 0;
        for (int i = 0; i < 11; i++) {
            // Sums the first 11 bytes as unsigned values, the same sum toHexCode took, and
            // compares it modulo 256 with byte 11.
            check += bytes[i] & 0xff;
        }
        // Bytes 0 to 4 are sensor, control, floor, room and output / 25, the layout fromBytes
        // reads. The TimerType.ON it sets is replaced below once byte 5 has been checked.
        SetupSettings settings = fromBytes(bytes, 0);
        // bytes[5] is signed, so a timer byte of 80 or above reads as negative and is rejected
        // along with the other out-of-range cases.
        if (settings == null || (check & 0xff) != (bytes[11] & 0xff) || bytes[5] < 0 || bytes[5] >= TimerType.values().length) {
            throw new IllegalArgumentException("Not a settings code: " + code);
        }
        settings.timer = TimerType.values()[bytes[5]];
        settings.breakout = true;
        // Masking gives each setpoint a value from 0 to 255, so a byte of C8 becomes 200, not -56.
        settings.comfort = bytes[6] & 0xff;
        settings.economy = bytes[7] & 0xff;
        settings.frost = bytes[8] & 0xff;
        settings.floorComfort = bytes[9] & 0xff;
        settings.maxFloor = bytes[10] & 0xff;
        return settings;
    }

    /**
     * Runs the full parse and is true exactly when fromHexCode accepts the code. A null code, a
     * wrong length, a bad check byte or an out-of-range ordinal all give false.
     */
    public static boolean isValidHexaCode(String code) {
        try {
            fromHexCode(code);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A peer id (hex) as the raw bytes the thermostat keeps.
     */
    public static byte[] encodeString(String hex) {
        // Turns each pair of hex digits into one byte. An odd length drops the last digit, and a
        // non-hex pair throws NumberFormatException. The cast keeps the low 8 bits, so FF becomes
        // -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

package com.obronex.cumulus.app.firstuse;

/**
 * The installation settings of a thermostat (sensor, control mode, floor, room, output, timer)
 * and how they travel: to and from the device's wizard info, and through a bundle.
 */
public class FirstUseState {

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
        public boolean breakout;
        public int comfort;
        public int economy;
        public int frost;
        public int floorComfort;
        public int maxFloor;

        public SetupSettings(TimerType timer, FloorType floorType, RoomType roomType, SensorType sensorType,
                             ControlModeType controlMode, int output) {
            this.timer = timer;
            this.floorType = floorType;
            this.roomType = roomType;
            this.sensorType = sensorType;
            this.controlMode = controlMode;
            this.output = output;
        }

        public int[] toIntArray() {
            return new int[]{timer.ordinal(), floorType.ordinal(), roomType.ordinal(), sensorType.ordinal(),
                    controlMode.ordinal(), output, breakout ? 1 : 0, comfort, economy, frost, floorComfort, maxFloor};
        }

        public static SetupSettings fromIntArray(int[] values) {
            SetupSettings settings = new SetupSettings(TimerType.values()[values[0]], FloorType.values()[values[1]],
                    RoomType.values()[values[2]], SensorType.values()[values[3]],
                    ControlModeType.values()[values[4]], values[5]);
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
        int sensor = bytes[offset];
        int control = bytes[offset + 1];
        int floor = bytes[offset + 2];
        int room = bytes[offset + 3];
        if (sensor < 0 || sensor >= SensorType.values().length || control < 0 || control >= ControlModeType.values().length
                || floor < 0 || floor >= FloorType.values().length || room < 0 || room >= RoomType.values().length) {
            return null;
        }
        return new SetupSettings(TimerType.ON, FloorType.values()[floor], RoomType.values()[room],
                SensorType.values()[sensor], ControlModeType.values()[control], (bytes[offset + 4] & 0xff) * 25);
    }

    /**
     * A peer id (hex) as the raw bytes the thermostat keeps.
     */
    public static byte[] encodeString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

package com.obronex.cumulus.core;

/**
 * Domains and attributes of the thermostat protocol. A value travels as (domain, attribute); the
 * codes that Registers already holds keep their numbers.
 */
public class CommandType {

    public enum Domain {
        DEVICEGLOBAL(Registers.AddressRange.DEVICEGLOBAL.code),
        TESTANDPRODUCTION(Registers.AddressRange.TESTANDPRODUCTION.code),
        WIFI(Registers.AddressRange.WIFI.code),
        MDG(Registers.AddressRange.MDG.code),
        SOFTWAREUPDATE(Registers.AddressRange.SOFTWAREUPDATE.code),
        DOMINION_SYSTEM(Registers.AddressRange.SYSTEM.code),
        DOMINION_SCHEDULER(207),
        DOMINION_HEATING(208),
        DOMINION_LOGS(209);

        public final int id;

        Domain(int id) {
            this.id = id;
        }
    }

    public enum Attribute {
        GLOBAL_BRANDID(Registers.Parameter.GLOBAL_BRANDID.code),
        GLOBAL_REVISION(Registers.Parameter.GLOBAL_REVISION.code),
        GLOBAL_SERIALNUMBER(Registers.Parameter.GLOBAL_SERIALNUMBER.code),
        GLOBAL_SOFTWAREBUILDREVISION(Registers.Parameter.GLOBAL_SOFTWAREBUILDREVISION.code),

        TESTANDPRODUCTION_RESTARTSIMPLELINK(Registers.Parameter.TESTANDPRODUCTION_RESTARTSIMPLELINK.code),

        WIFI_CONNECT(Registers.Parameter.WIFI_CONNECT.code),
        WIFI_CONNECTED_STRENGTH(0x7470),
        WIFI_CONNECT_KEY(Registers.Parameter.WIFI_CONNECT_KEY.code),
        WIFI_CONNECT_SSID(Registers.Parameter.WIFI_CONNECT_SSID.code),
        WIFI_ROLE(Registers.Parameter.WIFI_ROLE.code),
        WIFI_SCAN_SSID_0(Registers.Parameter.WIFI_SCAN_SSID_0.code),
        WIFI_SCAN_SSID_1(Registers.Parameter.WIFI_SCAN_SSID_1.code),
        WIFI_SCAN_SSID_2(Registers.Parameter.WIFI_SCAN_SSID_2.code),
        WIFI_SCAN_SSID_3(Registers.Parameter.WIFI_SCAN_SSID_3.code),
        WIFI_SCAN_SSID_4(Registers.Parameter.WIFI_SCAN_SSID_4.code),
        WIFI_SCAN_SSID_5(Registers.Parameter.WIFI_SCAN_SSID_5.code),
        WIFI_SCAN_SSID_6(Registers.Parameter.WIFI_SCAN_SSID_6.code),
        WIFI_SCAN_SSID_7(Registers.Parameter.WIFI_SCAN_SSID_7.code),
        WIFI_SCAN_SSID_8(Registers.Parameter.WIFI_SCAN_SSID_8.code),
        WIFI_SCAN_SSID_9(Registers.Parameter.WIFI_SCAN_SSID_9.code),
        WIFI_SCAN_STRENGTH_0(Registers.Parameter.WIFI_SCAN_STRENGTH_0.code),
        WIFI_SCAN_STRENGTH_1(Registers.Parameter.WIFI_SCAN_STRENGTH_1.code),
        WIFI_SCAN_STRENGTH_2(Registers.Parameter.WIFI_SCAN_STRENGTH_2.code),
        WIFI_SCAN_STRENGTH_3(Registers.Parameter.WIFI_SCAN_STRENGTH_3.code),
        WIFI_SCAN_STRENGTH_4(Registers.Parameter.WIFI_SCAN_STRENGTH_4.code),
        WIFI_SCAN_STRENGTH_5(Registers.Parameter.WIFI_SCAN_STRENGTH_5.code),
        WIFI_SCAN_STRENGTH_6(Registers.Parameter.WIFI_SCAN_STRENGTH_6.code),
        WIFI_SCAN_STRENGTH_7(Registers.Parameter.WIFI_SCAN_STRENGTH_7.code),
        WIFI_SCAN_STRENGTH_8(Registers.Parameter.WIFI_SCAN_STRENGTH_8.code),
        WIFI_SCAN_STRENGTH_9(Registers.Parameter.WIFI_SCAN_STRENGTH_9.code),
        WIFI_UPDATE_CONNECTED_STRENGTH(0x7471),

        MDG_ADD_PAIRING(Registers.Parameter.MDG_ADD_PAIRING.code),
        MDG_CONFIRM_SYSTEM_WIZARD_INFO(Registers.Parameter.MDG_CONFIRM_SYSTEM_WIZARD_INFO.code),
        MDG_PAIRING_0_DESCRIPTION(Registers.Parameter.MDG_PAIRING_0_DESCRIPTION.code),
        MDG_PAIRING_0_ID(Registers.Parameter.MDG_PAIRING_0_ID.code),
        MDG_PAIRING_1_DESCRIPTION(Registers.Parameter.MDG_PAIRING_1_DESCRIPTION.code),
        MDG_PAIRING_1_ID(Registers.Parameter.MDG_PAIRING_1_ID.code),
        MDG_PAIRING_2_DESCRIPTION(Registers.Parameter.MDG_PAIRING_2_DESCRIPTION.code),
        MDG_PAIRING_2_ID(Registers.Parameter.MDG_PAIRING_2_ID.code),
        MDG_PAIRING_3_DESCRIPTION(Registers.Parameter.MDG_PAIRING_3_DESCRIPTION.code),
        MDG_PAIRING_3_ID(Registers.Parameter.MDG_PAIRING_3_ID.code),
        MDG_PAIRING_4_DESCRIPTION(Registers.Parameter.MDG_PAIRING_4_DESCRIPTION.code),
        MDG_PAIRING_4_ID(Registers.Parameter.MDG_PAIRING_4_ID.code),
        MDG_PAIRING_5_DESCRIPTION(Registers.Parameter.MDG_PAIRING_5_DESCRIPTION.code),
        MDG_PAIRING_5_ID(Registers.Parameter.MDG_PAIRING_5_ID.code),
        MDG_PAIRING_6_DESCRIPTION(Registers.Parameter.MDG_PAIRING_6_DESCRIPTION.code),
        MDG_PAIRING_6_ID(Registers.Parameter.MDG_PAIRING_6_ID.code),
        MDG_PAIRING_7_DESCRIPTION(Registers.Parameter.MDG_PAIRING_7_DESCRIPTION.code),
        MDG_PAIRING_7_ID(Registers.Parameter.MDG_PAIRING_7_ID.code),
        MDG_PAIRING_8_DESCRIPTION(Registers.Parameter.MDG_PAIRING_8_DESCRIPTION.code),
        MDG_PAIRING_8_ID(Registers.Parameter.MDG_PAIRING_8_ID.code),
        MDG_PAIRING_9_DESCRIPTION(Registers.Parameter.MDG_PAIRING_9_DESCRIPTION.code),
        MDG_PAIRING_9_ID(Registers.Parameter.MDG_PAIRING_9_ID.code),
        MDG_PAIRING_CODE(0x7710),
        MDG_PAIRING_COUNT(Registers.Parameter.MDG_PAIRING_COUNT.code),
        MDG_PAIRING_DESCRIPTION(Registers.Parameter.MDG_PAIRING_DESCRIPTION.code),
        MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS(Registers.Parameter.MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS.code),
        MDG_PAIRING_NOTIFICATION_TOKEN(Registers.Parameter.MDG_PAIRING_NOTIFICATION_TOKEN.code),
        MDG_PAIRING_TYPE(Registers.Parameter.MDG_PAIRING_TYPE.code),
        MDG_PENDING_PAIRING(Registers.Parameter.MDG_PENDING_PAIRING.code),
        MDG_REVOKE_SPECIFIC_PAIRING(Registers.Parameter.MDG_REVOKE_SPECIFIC_PAIRING.code),

        SOFTWAREUPDATE_CHECK_FOR_UPDATE(Registers.Parameter.SOFTWAREUPDATE_CHECK_FOR_UPDATE.code),

        SYSTEM_ALARM_INFO(0x7267),
        SYSTEM_HEATING_INFO(0x7260),
        SYSTEM_HOUSE_NAME(0x7269),
        SYSTEM_INFO_BREAKOUT(0x7261),
        SYSTEM_INFO_FORECAST_ENABLED(0x7263),
        SYSTEM_INFO_WINDOW_OPEN_DETECTION(0x7262),
        SYSTEM_LOCAL_CONFIRM_REQUEST(Registers.Parameter.SYSTEM_LOCAL_CONFIRM_REQUEST.code),
        SYSTEM_LOCAL_CONFIRM_RESPONSE(Registers.Parameter.SYSTEM_LOCAL_CONFIRM_RESPONSE.code),
        SYSTEM_MDG_LOG_UNTIL(Registers.Parameter.SYSTEM_MDG_LOG_UNTIL.code),
        SYSTEM_ROOM_NAME(0x7268),
        SYSTEM_RUNTIME_INFO_RELAY_COUNT(0x726B),
        SYSTEM_RUNTIME_INFO_RELAY_ON_TIME(0x726C),
        SYSTEM_RUNTIME_INFO_SYSTEM_RUNTIME(0x726D),
        SYSTEM_SWITCH_MODE(0x726E),
        SYSTEM_TIME(Registers.Parameter.SYSTEM_TIME.code),
        SYSTEM_TIME_ISVALID(Registers.Parameter.SYSTEM_TIME_ISVALID.code),
        SYSTEM_TIME_OFFSET(Registers.Parameter.SYSTEM_TIME_OFFSET.code),
        SYSTEM_TIME_OFFSET_TABLE(Registers.Parameter.SYSTEM_TIME_OFFSET_TABLE.code),
        SYSTEM_UI_BRIGTHNESS(0x7265),
        SYSTEM_UI_SAFETY_LOCK(0x7264),
        SYSTEM_WINDOW_OPEN(Registers.Parameter.SYSTEM_WINDOW_OPEN.code),
        SYSTEM_WIZARD_INFO(0x7266),
        SYSTEM_ZONE_NAME(0x726A),

        SCHEDULER_AWAY(0x7804),
        SCHEDULER_AWAY_ISPLANNED(0x7805),
        SCHEDULER_CONTROL_INFO(0x7801),
        SCHEDULER_CONTROL_MODE(0x7800),
        SCHEDULER_SETPOINT_AWAY(0x7813),
        SCHEDULER_SETPOINT_COMFORT(0x7810),
        SCHEDULER_SETPOINT_ECONOMY(0x7811),
        SCHEDULER_SETPOINT_FLOOR_COMFORT(0x7816),
        SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED(0x7817),
        SCHEDULER_SETPOINT_FROST_PROTECTION(0x7814),
        SCHEDULER_SETPOINT_MANUAL(0x7812),
        SCHEDULER_SETPOINT_MAX_FLOOR(0x7818),
        SCHEDULER_SETPOINT_TEMPORARY(0x7815),
        SCHEDULER_WEEK(0x7802),
        SCHEDULER_WEEK_2(0x7803),

        HEATING_LOW_TEMPERATURE_WARNING(0x7902),
        HEATING_TEMPERATURE_FLOOR(0x7901),
        HEATING_TEMPERATURE_ROOM(0x7900),

        LOG_ENERGY_CONSUMPTION_30DAYS(0x7A01),
        LOG_ENERGY_CONSUMPTION_7DAYS(0x7A00),
        LOG_ENERGY_CONSUMPTION_TOTAL(0x7A02);

        public final int id;

        Attribute(int id) {
            this.id = id;
        }
    }
}

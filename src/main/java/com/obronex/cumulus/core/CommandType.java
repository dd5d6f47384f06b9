/*
 * Gives each protocol domain and attribute a fixed numeric id, so that a value can be addressed as
 * a (Domain.id, Attribute.id) pair. Most ids are read from the matching Registers.AddressRange or
 * Registers.Parameter constant when the enum is initialised, so those numbers change only in
 * Registers. The remaining constants carry literal codes written here. Nothing in either enum ties
 * an attribute to its domain or checks that two ids differ, so a new constant needs a code that no
 * other constant in the same enum already uses.
 */
package com.obronex.cumulus.core;

/**
 * Domains and attributes of the thermostat protocol. A value travels as (domain, attribute); the
 * codes that Registers already holds keep their numbers.
 */
public class CommandType {

    /**
     * The first six domains take their id from Registers.AddressRange, and DOMINION_SYSTEM reads
     * the range named SYSTEM. The last three carry the literal ids 207, 208 and 209, which exist
     * only here.
     */
    public enum Domain {
        DEVICEGLOBAL(Registers.AddressRange.DEVICEGLOBAL.id),
        TESTANDPRODUCTION(Registers.AddressRange.TESTANDPRODUCTION.id),
        WIFI(Registers.AddressRange.WIFI.id),
        MDG(Registers.AddressRange.MDG.id),
        SOFTWAREUPDATE(Registers.AddressRange.SOFTWAREUPDATE.id),
        DOMINION_SYSTEM(Registers.AddressRange.SYSTEM.id),
        DOMINION_SCHEDULER(207),
        DOMINION_HEATING(208),
        DOMINION_LOGS(209);

        /**
         * This is the number used in the address, and it does not depend on ordinal(). Reordering
         * the constants changes the order of values() but changes no id.
         */
        public final int id;

        Domain(int id) {
            this.id = id;
        }
    }

    /**
     * Attributes are grouped by domain prefix and listed alphabetically inside each group, so
     * their order says nothing about their ids. The WIFI, MDG and SYSTEM groups hold
     * Registers-derived codes and literal codes side by side.
     */
    public enum Attribute {
        GLOBAL_BRANDID(Registers.Parameter.GLOBAL_BRANDID.id),
        GLOBAL_REVISION(Registers.Parameter.GLOBAL_REVISION.id),
        GLOBAL_SERIALNUMBER(Registers.Parameter.GLOBAL_SERIALNUMBER.id),
        GLOBAL_SOFTWAREBUILDREVISION(Registers.Parameter.GLOBAL_SOFTWAREBUILDREVISION.id),

        TESTANDPRODUCTION_RESTARTSIMPLELINK(Registers.Parameter.TESTANDPRODUCTION_RESTARTSIMPLELINK.id),

        WIFI_CONNECT(Registers.Parameter.WIFI_CONNECT.id),
        /**
         * This literal code sits among Registers-derived ones, and nothing compares it with the
         * Registers numbers. A clash would give two attributes the same id.
         */
        WIFI_CONNECTED_STRENGTH(0x7470),
        WIFI_CONNECT_KEY(Registers.Parameter.WIFI_CONNECT_KEY.id),
        WIFI_CONNECT_SSID(Registers.Parameter.WIFI_CONNECT_SSID.id),
        WIFI_ROLE(Registers.Parameter.WIFI_ROLE.id),
        WIFI_SCAN_SSID_0(Registers.Parameter.WIFI_SCAN_SSID_0.id),
        WIFI_SCAN_SSID_1(Registers.Parameter.WIFI_SCAN_SSID_1.id),
        WIFI_SCAN_SSID_2(Registers.Parameter.WIFI_SCAN_SSID_2.id),
        WIFI_SCAN_SSID_3(Registers.Parameter.WIFI_SCAN_SSID_3.id),
        WIFI_SCAN_SSID_4(Registers.Parameter.WIFI_SCAN_SSID_4.id),
        WIFI_SCAN_SSID_5(Registers.Parameter.WIFI_SCAN_SSID_5.id),
        WIFI_SCAN_SSID_6(Registers.Parameter.WIFI_SCAN_SSID_6.id),
        WIFI_SCAN_SSID_7(Registers.Parameter.WIFI_SCAN_SSID_7.id),
        WIFI_SCAN_SSID_8(Registers.Parameter.WIFI_SCAN_SSID_8.id),
        WIFI_SCAN_SSID_9(Registers.Parameter.WIFI_SCAN_SSID_9.id),
        WIFI_SCAN_STRENGTH_0(Registers.Parameter.WIFI_SCAN_STRENGTH_0.id),
        WIFI_SCAN_STRENGTH_1(Registers.Parameter.WIFI_SCAN_STRENGTH_1.id),
        WIFI_SCAN_STRENGTH_2(Registers.Parameter.WIFI_SCAN_STRENGTH_2.id),
        WIFI_SCAN_STRENGTH_3(Registers.Parameter.WIFI_SCAN_STRENGTH_3.id),
        WIFI_SCAN_STRENGTH_4(Registers.Parameter.WIFI_SCAN_STRENGTH_4.id),
        WIFI_SCAN_STRENGTH_5(Registers.Parameter.WIFI_SCAN_STRENGTH_5.id),
        WIFI_SCAN_STRENGTH_6(Registers.Parameter.WIFI_SCAN_STRENGTH_6.id),
        WIFI_SCAN_STRENGTH_7(Registers.Parameter.WIFI_SCAN_STRENGTH_7.id),
        WIFI_SCAN_STRENGTH_8(Registers.Parameter.WIFI_SCAN_STRENGTH_8.id),
        WIFI_SCAN_STRENGTH_9(Registers.Parameter.WIFI_SCAN_STRENGTH_9.id),
        /**
         * This literal code is one above WIFI_CONNECTED_STRENGTH, so the two codes are adjacent.
         */
        WIFI_UPDATE_CONNECTED_STRENGTH(0x7471),

        MDG_ADD_PAIRING(Registers.Parameter.MDG_ADD_PAIRING.id),
        MDG_CONFIRM_SYSTEM_WIZARD_INFO(Registers.Parameter.MDG_CONFIRM_SYSTEM_WIZARD_INFO.id),
        MDG_PAIRING_0_DESCRIPTION(Registers.Parameter.MDG_PAIRING_0_DESCRIPTION.id),
        MDG_PAIRING_0_ID(Registers.Parameter.MDG_PAIRING_0_ID.id),
        MDG_PAIRING_1_DESCRIPTION(Registers.Parameter.MDG_PAIRING_1_DESCRIPTION.id),
        MDG_PAIRING_1_ID(Registers.Parameter.MDG_PAIRING_1_ID.id),
        MDG_PAIRING_2_DESCRIPTION(Registers.Parameter.MDG_PAIRING_2_DESCRIPTION.id),
        MDG_PAIRING_2_ID(Registers.Parameter.MDG_PAIRING_2_ID.id),
        MDG_PAIRING_3_DESCRIPTION(Registers.Parameter.MDG_PAIRING_3_DESCRIPTION.id),
        MDG_PAIRING_3_ID(Registers.Parameter.MDG_PAIRING_3_ID.id),
        MDG_PAIRING_4_DESCRIPTION(Registers.Parameter.MDG_PAIRING_4_DESCRIPTION.id),
        MDG_PAIRING_4_ID(Registers.Parameter.MDG_PAIRING_4_ID.id),
        MDG_PAIRING_5_DESCRIPTION(Registers.Parameter.MDG_PAIRING_5_DESCRIPTION.id),
        MDG_PAIRING_5_ID(Registers.Parameter.MDG_PAIRING_5_ID.id),
        MDG_PAIRING_6_DESCRIPTION(Registers.Parameter.MDG_PAIRING_6_DESCRIPTION.id),
        MDG_PAIRING_6_ID(Registers.Parameter.MDG_PAIRING_6_ID.id),
        MDG_PAIRING_7_DESCRIPTION(Registers.Parameter.MDG_PAIRING_7_DESCRIPTION.id),
        MDG_PAIRING_7_ID(Registers.Parameter.MDG_PAIRING_7_ID.id),
        MDG_PAIRING_8_DESCRIPTION(Registers.Parameter.MDG_PAIRING_8_DESCRIPTION.id),
        MDG_PAIRING_8_ID(Registers.Parameter.MDG_PAIRING_8_ID.id),
        MDG_PAIRING_9_DESCRIPTION(Registers.Parameter.MDG_PAIRING_9_DESCRIPTION.id),
        MDG_PAIRING_9_ID(Registers.Parameter.MDG_PAIRING_9_ID.id),
        /**
         * This is the only MDG attribute with a literal code. Pairing slots 0 to 9 each have a
         * DESCRIPTION constant and an ID constant, all taken from Registers.
         */
        MDG_PAIRING_CODE(0x7710),
        MDG_PAIRING_COUNT(Registers.Parameter.MDG_PAIRING_COUNT.id),
        MDG_PAIRING_DESCRIPTION(Registers.Parameter.MDG_PAIRING_DESCRIPTION.id),
        MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS(Registers.Parameter.MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS.id),
        MDG_PAIRING_NOTIFICATION_TOKEN(Registers.Parameter.MDG_PAIRING_NOTIFICATION_TOKEN.id),
        MDG_PAIRING_TYPE(Registers.Parameter.MDG_PAIRING_TYPE.id),
        MDG_PENDING_PAIRING(Registers.Parameter.MDG_PENDING_PAIRING.id),
        MDG_REVOKE_SPECIFIC_PAIRING(Registers.Parameter.MDG_REVOKE_SPECIFIC_PAIRING.id),

        SOFTWAREUPDATE_CHECK_FOR_UPDATE(Registers.Parameter.SOFTWAREUPDATE_CHECK_FOR_UPDATE.id),

        /**
         * The SYSTEM group mixes literal codes from 0x7260 to 0x726E with Registers-derived ones
         * such as SYSTEM_TIME. The literal codes are out of numeric order here because the list is
         * sorted by name.
         */
        SYSTEM_ALARM_INFO(0x7267),
        SYSTEM_HEATING_INFO(0x7260),
        SYSTEM_HOUSE_NAME(0x7269),
        SYSTEM_INFO_BREAKOUT(0x7261),
        SYSTEM_INFO_FORECAST_ENABLED(0x7263),
        SYSTEM_INFO_WINDOW_OPEN_DETECTION(0x7262),
        SYSTEM_LOCAL_CONFIRM_REQUEST(Registers.Parameter.SYSTEM_LOCAL_CONFIRM_REQUEST.id),
        SYSTEM_LOCAL_CONFIRM_RESPONSE(Registers.Parameter.SYSTEM_LOCAL_CONFIRM_RESPONSE.id),
        SYSTEM_MDG_LOG_UNTIL(Registers.Parameter.SYSTEM_MDG_LOG_UNTIL.id),
        SYSTEM_ROOM_NAME(0x7268),
        SYSTEM_RUNTIME_INFO_RELAY_COUNT(0x726B),
        SYSTEM_RUNTIME_INFO_RELAY_ON_TIME(0x726C),
        SYSTEM_RUNTIME_INFO_SYSTEM_RUNTIME(0x726D),
        SYSTEM_SWITCH_MODE(0x726E),
        SYSTEM_TIME(Registers.Parameter.SYSTEM_TIME.id),
        SYSTEM_TIME_ISVALID(Registers.Parameter.SYSTEM_TIME_ISVALID.id),
        SYSTEM_TIME_OFFSET(Registers.Parameter.SYSTEM_TIME_OFFSET.id),
        SYSTEM_TIME_OFFSET_TABLE(Registers.Parameter.SYSTEM_TIME_OFFSET_TABLE.id),
        SYSTEM_UI_BRIGTHNESS(0x7265),
        SYSTEM_UI_SAFETY_LOCK(0x7264),
        SYSTEM_WINDOW_OPEN(Registers.Parameter.SYSTEM_WINDOW_OPEN.id),
        SYSTEM_WIZARD_INFO(0x7266),
        SYSTEM_ZONE_NAME(0x726A),

        /**
         * Every SCHEDULER, HEATING and LOG attribute carries a literal code, just as their domains
         * have literal ids rather than Registers ones.
         */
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

        /**
         * The LOG codes are 0x7A00 for the 7-day value, 0x7A01 for 30 days and 0x7A02 for the
         * total. They appear out of numeric order because the list is alphabetical.
         */
        LOG_ENERGY_CONSUMPTION_30DAYS(0x7A01),
        LOG_ENERGY_CONSUMPTION_7DAYS(0x7A00),
        LOG_ENERGY_CONSUMPTION_TOTAL(0x7A02);

        /**
         * This is the attribute half of the address, and like Domain.id it is unaffected by
         * ordinal order.
         */
        public final int id;

        Attribute(int id) {
            this.id = id;
        }
    }
}

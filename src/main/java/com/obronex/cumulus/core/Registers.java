/*
 * Holds two enums of fixed integer codes for the device protocol: AddressRange numbers the
 * addressable units, with FIRST/LAST pairs marking blocks, and Parameter holds the parameter
 * codes. Each constant carries its code only in a public final id field. Neither enum offers a
 * lookup from an id back to a constant.
 */
package com.obronex.cumulus.core;

/**
 * Register address ranges and parameter codes of the device protocol.
 */
public class Registers {

    /**
     * The FIRST/LAST pairs tile ids 1 to 138 with no gap or overlap: rails 1–3, then outputs 4–48,
     * rooms 49–93 and repeaters 94–138. Counting both ends, each of the last three blocks holds 45
     * ids and rails hold 3, so moving one bound means moving its neighbour too.
     */
    public enum AddressRange {

        DEVICEGLOBAL(0),

        RAIL_FIRST(1),
        RAIL_LAST(3),
        OUTPUT_FIRST(4),
        OUTPUT_LAST(48),
        ROOM_FIRST(49),
        ROOM_LAST(93),
        REPEATER_FIRST(94),
        REPEATER_LAST(138),

        INTERNAL(139),

        /**
         * Ids 140 to 199 name no unit, and the single ids resume at 200.
         */
        UNUSED_FIRST(140),
        UNUSED_LAST(199),

        CLOUDIO_DEVICEGLOBAL(200),

        TESTANDPRODUCTION(201),
        WIFI(202),
        MDG(203),
        SOFTWAREUPDATE(204),
        SYSTEM(205),


        /**
         * ALL_ROOMS is 206, outside the room block 49–93, so a range check on
         * ROOM_FIRST..ROOM_LAST does not match it.
         */
        ALL_ROOMS(206);

        /**
         * This is the code, not the ordinal: UNUSED_FIRST has ordinal() 10 but id 140, and
         * RAIL_LAST has ordinal 2 but id 3.
         */
        public final int id;
        AddressRange(int code) {
            this.id = code;
        }
    }

    /**
     * Most codes are a register number times two, plus one for the odd code of the same register,
     * so each register number gives two codes: NUMBEROFENDPOINTS is 8*2 = 16 and DIVISIONID is
     * 8*2+01 = 17. Several constants are aliases sharing one id, such as GLOBAL_POWERCYCLECOUNTER
     * and POWER_CYCLE_COUNTER at 2. The id alone cannot tell them apart, and a map keyed by id
     * would keep only one.
     */
    public enum Parameter {

        /**
         * In Java, 01 is an octal literal equal to 1; a leading zero is harmless only before
         * digits 0 to 7, so a literal such as 08 would not compile.
         */
        GLOBAL_POWERCYCLECOUNTER(01*2),
        POWER_CYCLE_COUNTER(01*2),

        GLOBAL_SOFTWAREBUILDREVISION(04*2),

        GLOBAL_NUMBEROFENDPOINTS(8*2),
        NUMBEROFENDPOINTS(8*2),
        GLOBAL_DIVISIONID(8*2+01),
        DIVISIONID(8*2+01),
        GLOBAL_BRANDID(9*2),
        BRANDID(9*2),
        GLOBAL_PRODUCTID(9*2+01),
        PRODUCTID(9*2+01),
        GLOBAL_COUNTRYISOCODE(10*2),
        COUNTRYISOCODE(10*2),
        GLOBAL_REVISION(10*2+01),
        REVISION(10*2+01),
        GLOBAL_SERIALNUMBER(11*2),
        SERIALNUMBER(11*2),
        GLOBAL_TEXTREVISION(11*2+01),
        TEXTREVISION(11*2+01),


        GLOBAL_AVAILABLEENDPOINTS(12*2),
        AVAILABLE_ENDPOINTS(12*2),

        GLOBAL_HARDWAREREVISION(17*2),
        GLOBAL_SOFTWAREREVISION(17*2+01),

        GLOBAL_PRODUCTIONDATE(22*2),


        BINDINGPEER(64*2),


        CURRENTTIME(152*2),

        ROOMTEMPERATURE(384*2),
        FLOORTEMPERATURE(386*2),

        OPERATIONMODE(389*2),
        REGULATIONFLOORDUTYCYCLE(390*2),

        BATTERYINDICATIONPERCENT(391*2+01),


        /**
         * The MIN and plain CHECKININTERVAL names share 800, and MAX and WAKEUPINTERVAL share 801,
         * the odd code of register 400.
         */
        CHECKININTERVALMIN(400*2),
        CHECKININTERVAL(400*2),

        CHECKININTERVALMAX(400*2+01),
        WAKEUPINTERVAL(400*2+01),
        CHECKINTEMPERATURECHANGE(401*2),


        OPERATION_TIME(496*2),

        /**
         * The four error codes are consecutive values, 1008 to 1011, spanning registers 504 and
         * 505.
         */
        TESTANDPRODUCTION_ERROR_CODE(504*2),
        ERRORCODE(504*2),

        WIFI_ERROR_CODE(504*2+01),
        MDG_ERROR_CODE(505*2),
        SOFTWAREUPDATE_ERROR_CODE(505*2+01),

        /**
         * The setpoint and floor limit codes run consecutively from 643*2+1 = 1287 to 646*2+1 =
         * 1293.
         */
        SETPOINTMINIMUM(643*2 + 01),
        SETPOINTMAXIMUM(644*2),

        SETPOINTATHOME(644*2 + 01),
        SETPOINTAWAY(645*2),
        SETPOINTASLEEP(645*2 +01),
        FLOORTEMPERATUREMINIMUM(646*2),
        FLOORTEMPERATUREMAXIMUM(646*2 + 01),


        /**
         * From here the offsets run past +1 into later registers: RAILINDEX is 4097, and
         * SCHEDULEMONDAY at 2048*2+12 = 4108 equals 2054*2. Offset +19 has no constant, so
         * MODEICONCONFIGURATION is 4116.
         */
        RAILSREGISTERED(2048*2),


        RAILINDEX(2048*2+1),
        RAILINDEXFORSYNCHRONIZATION(2048*2+2),
        SOURCEADAPTION(2048*2+3),

        INPUTPT1000(2048*2+4),
        INPUTAWAY(2048*2+5),
        INPUTHEATORCOOL(2048*2+6),
        INPUTDEWPOINT(2048*2+7),

        ROOMMAPPEDTOTHISOUTPUT(2048*2+8),
        OUTPUTSMAPPEDTOTHISROOM(2048*2+9),
        ROOMMODE(2048*2+10),
        ROOMCONTROL(2048*2+11),

        /**
         * The seven day codes run Monday to Sunday as 4108 to 4114, so a day's code is
         * SCHEDULEMONDAY.id plus a zero-based, Monday-first day index.
         */
        SCHEDULEMONDAY(2048*2+12),
        SCHEDULETUESDAY(2048*2+13),
        SCHEDULEWEDNESDAY(2048*2+14),
        SCHEDULETHURSDAY(2048*2+15),
        SCHEDULEFRIDAY(2048*2+16),
        SCHEDULESATURDAY(2048*2+17),
        SCHEDULESUNDAY(2048*2+18),

        MODEICONCONFIGURATION(2048*2+20),

        POWER_LINE_ADDRESS(2092*2),

        TOUCH_STATE_AUTO(2093*2+01),
        TOUCH_STATE_MANUAL(2094*2),

        TESTANDPRODUCTION_RESET_LEVEL(2098*2+01),
        RESET_LEVEL(2098*2+01),

        LIVINGZONE(2100*2),

        ROOMSENSOROPERATIONOFF(14337*2+01),

        DEGRADEDOUTPUT(14345*2+01),
        PERIODTIME(14346*2),
        DEGRADEDTIME(14347*2+01),
        DEGRADEDFINALOUTPUT(14348*2),

        USERINTERRUPTION(14352*2+01),

        LOCALOUTPUTACTIVE(14362*2),
        PUMPMODE(14362*2+01),
        PUMPSTARTDELAY(14363*2),
        PUMPSTOPDELAY(14363*2+01),
        GLOBALOUTPUTACTIVE(14364*2),
        BOILERMODE(14365*2),
        BOILERSTARTDELAY(14365*2+01),
        BOILERSTOPDELAY(14366*2),

        OUTPUTSALARMSTATUS(14367*2+01),

        OUTPUTSAVAILABLE(14368*2),
        OUTPUTSINUSE(14368*2+01),
        OUTPUTACTUATORTYPE(14369*2),
        OUTPUTLEDINDICATION(14369*2+01),
        OUTPUTLEDINDICATIONTIME(14370*2),
        INPUTINUSE(14370*2+01),

        HECTARCH_SERVER_ADDRESS(14371*2+01),
        HECTARCH_SECURITY_KEY(14372*2),
        HECTARCH_SERVER_ENDPOINT(14372*2+01),

        ROOMSENSORTAMPERPROOF(14464*2),

        /**
         * From here the hex codes are used as given, not doubled. 0x7234 is 29236, above the
         * largest doubled code, ROOMSENSORTAMPERPROOF at 14464*2 = 28928.
         */
        SYSTEM_TIME_ISVALID(0x7234),
        SYSTEM_TIME(0x7235),
        SYSTEM_TIME_OFFSET(0x7236),
        SYSTEM_WINDOW_OPEN(0x723A),
        SYSTEM_LOCAL_CONFIRM_REQUEST(0x7241),
        SYSTEM_LOCAL_CONFIRM_RESPONSE(0x7246),
        SYSTEM_TIME_OFFSET_TABLE(0x7247),

        SYSTEM_MDG_CONNECT_PROGRESS(0x7257),
        SYSTEM_MDG_CONNECT_PROGRESS_MAX(0x7258),
        SYSTEM_MDG_CONNECT_ERROR(0x7259),
        SYSTEM_MDG_LOG_UNTIL(0x725A),

        TESTANDPRODUCTION_DEVICE_DESCRIPTION(0x7400),
        TESTANDPRODUCTION_RESTARTSIMPLELINK(0x7403),
        TESTANDPRODUCTION_IS_RESTARTING_SIMPLELINK(0x7404),
        TESTANDPRODUCTION_TRANCEIVE(0x740a),

        WIFI_ROLE(0x7440),
        WIFI_RESET(0x7441),
        WIFI_OPERATIONAL_STATE(0x7442),



        WIFI_CHANNEL(0x7443),

        WIFI_SSID_AP(0x7447),
        WIFI_CONNECTED_SSID(0x7448),
        WIFI_CONNECT_SSID(0x7449),
        WIFI_CONNECT_KEY(0x744A),

        WIFI_CONNECT(0x744B),

        WIFI_NETWORK_PROCESSOR_POWER(0x744D),
        WIFI_MAX_LONG_SLEEP(0x744F),

        WIFI_TX_POWER(0x7450),

        WIFI_MDG_READY_FOR_RESTART(0x7454),
        WIFI_NVM_READY_FOR_RESTART(0x7455),


        /**
         * Scan results come as ten SSID codes at 0x7456–0x745F followed by ten strength codes at
         * 0x7460–0x7469, so the strength code for slot i is the SSID code for slot i plus 10.
         */
        WIFI_SCAN_SSID_0(0x7456),
        WIFI_SCAN_SSID_1(0x7457),
        WIFI_SCAN_SSID_2(0x7458),
        WIFI_SCAN_SSID_3(0x7459),
        WIFI_SCAN_SSID_4(0x745A),
        WIFI_SCAN_SSID_5(0x745B),
        WIFI_SCAN_SSID_6(0x745C),
        WIFI_SCAN_SSID_7(0x745D),
        WIFI_SCAN_SSID_8(0x745E),
        WIFI_SCAN_SSID_9(0x745F),
        WIFI_SCAN_STRENGTH_0(0x7460),
        WIFI_SCAN_STRENGTH_1(0x7461),
        WIFI_SCAN_STRENGTH_2(0x7462),
        WIFI_SCAN_STRENGTH_3(0x7463),
        WIFI_SCAN_STRENGTH_4(0x7464),
        WIFI_SCAN_STRENGTH_5(0x7465),
        WIFI_SCAN_STRENGTH_6(0x7466),
        WIFI_SCAN_STRENGTH_7(0x7467),
        WIFI_SCAN_STRENGTH_8(0x7468),
        WIFI_SCAN_STRENGTH_9(0x7469),
        WIFI_DISCONNECT_COUNT(0x746A),
        WIFI_SKIP_AP_MODE(0x746B),

        MDG_CONNECTED_TO_SERVER(0x7481),
        MDG_SHOULD_CONNECT(0x7482),
        MDG_PAIRING_COUNT(0x7484),

        /**
         * Pairing slot n, from 0 to 9, uses a stride of 5 from 0x7500, so its ID code is 0x7500 +
         * 5*n. DESCRIPTION, PAIRING_TIME and PAIRING_TYPE sit at +1, +2 and +3, and +4 has no
         * constant. Slot 9's ID is 0x7500 + 45 = 0x752d.
         */
        MDG_PAIRING_0_ID(0x7500),
        MDG_PAIRING_0_DESCRIPTION(0x7501),
        MDG_PAIRING_0_PAIRING_TIME(0x7502),
        MDG_PAIRING_0_PAIRING_TYPE(0x7503),
        MDG_PAIRING_1_ID(0x7505),
        MDG_PAIRING_1_DESCRIPTION(0x7506),
        MDG_PAIRING_1_PAIRING_TIME(0x7507),
        MDG_PAIRING_1_PAIRING_TYPE(0x7508),
        MDG_PAIRING_2_ID(0x750A),
        MDG_PAIRING_2_DESCRIPTION(0x750B),
        MDG_PAIRING_2_PAIRING_TIME(0x750C),
        MDG_PAIRING_2_PAIRING_TYPE(0x750D),
        MDG_PAIRING_3_ID(0x750F),
        MDG_PAIRING_3_DESCRIPTION(0x7510),
        MDG_PAIRING_3_PAIRING_TIME(0x7511),
        MDG_PAIRING_3_PAIRING_TYPE(0x7512),
        MDG_PAIRING_4_ID(0x7514),
        MDG_PAIRING_4_DESCRIPTION(0x7515),
        MDG_PAIRING_4_PAIRING_TIME(0x7516),
        MDG_PAIRING_4_PAIRING_TYPE(0x7517),
        MDG_PAIRING_5_ID(0x7519),
        MDG_PAIRING_5_DESCRIPTION(0x751A),
        MDG_PAIRING_5_PAIRING_TIME(0x751B),
        MDG_PAIRING_5_PAIRING_TYPE(0x751C),
        MDG_PAIRING_6_ID(0x751E),
        MDG_PAIRING_6_DESCRIPTION(0x751F),
        MDG_PAIRING_6_PAIRING_TIME(0x7520),
        MDG_PAIRING_6_PAIRING_TYPE(0x7521),
        MDG_PAIRING_7_ID(0x7523),
        MDG_PAIRING_7_DESCRIPTION(0x7524),
        MDG_PAIRING_7_PAIRING_TIME(0x7525),
        MDG_PAIRING_7_PAIRING_TYPE(0x7526),
        MDG_PAIRING_8_ID(0x7528),
        MDG_PAIRING_8_DESCRIPTION(0x7529),
        MDG_PAIRING_8_PAIRING_TIME(0x752a),
        MDG_PAIRING_8_PAIRING_TYPE(0x752b),
        MDG_PAIRING_9_ID(0x752d),
        MDG_PAIRING_9_DESCRIPTION(0x752e),
        MDG_PAIRING_9_PAIRING_TIME(0x752f),
        MDG_PAIRING_9_PAIRING_TYPE(0x7530),

        MDG_PRIVATE_KEY(0x7700),

        MDG_REVOKE_SPECIFIC_PAIRING(0x7702),
        MDG_REVOKE_ALL_PAIRINGS(0x7703),

        MDG_LICENCE_KEY(0x7704),
        MDG_RANDOM_BYTES(0x7705),
        MDG_CONNECTION_COUNT(0x7706),
        MDG_PENDING_PAIRING(0x7707),
        MDG_ADD_PAIRING(0x7708),
        MDG_SERVER_DISCONNECT_COUNT(0x7709),

        MDG_PAIRING_NOTIFICATION_TOKEN(0x770a),
        MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS(0x770b),

        /**
         * These codes do not follow slot order: slot 0 is at 0x770c, slots 2 to 9 at 0x770c +
         * 2*(n-1) (slot 9 at 0x771c), and slot 1 comes last at 0x771E. Any arithmetic mapping from
         * slot to code must handle slot 1 separately.
         */
        MDG_PAIRING_0_NOTIFICATION_TOKEN(0x770c),
        MDG_PAIRING_0_NOTIFICATION_SUBSCRIPTIONS(0x770d),
        MDG_PAIRING_2_NOTIFICATION_TOKEN (0x770e),
        MDG_PAIRING_2_NOTIFICATION_SUBSCRIPTIONS (0x770f),
        MDG_PAIRING_3_NOTIFICATION_TOKEN (0x7710),
        MDG_PAIRING_3_NOTIFICATION_SUBSCRIPTIONS (0x7711),
        MDG_PAIRING_4_NOTIFICATION_TOKEN (0x7712),
        MDG_PAIRING_4_NOTIFICATION_SUBSCRIPTIONS (0x7713),
        MDG_PAIRING_5_NOTIFICATION_TOKEN (0x7714),
        MDG_PAIRING_5_NOTIFICATION_SUBSCRIPTIONS (0x7715),
        MDG_PAIRING_6_NOTIFICATION_TOKEN (0x7716),
        MDG_PAIRING_6_NOTIFICATION_SUBSCRIPTIONS (0x7717),
        MDG_PAIRING_7_NOTIFICATION_TOKEN (0x7718),
        MDG_PAIRING_7_NOTIFICATION_SUBSCRIPTIONS (0x7719),
        MDG_PAIRING_8_NOTIFICATION_TOKEN (0x771a),
        MDG_PAIRING_8_NOTIFICATION_SUBSCRIPTIONS (0x771b),
        MDG_PAIRING_9_NOTIFICATION_TOKEN (0x771c),
        MDG_PAIRING_9_NOTIFICATION_SUBSCRIPTIONS (0x771d),
        MDG_PAIRING_1_NOTIFICATION_TOKEN(0x771E),
        MDG_PAIRING_1_NOTIFICATION_SUBSCRIPTIONS(0x771F),
        MDG_PAIRING_DESCRIPTION(0x7720),
        MDG_PAIRING_TYPE(0x7721),
        MDG_CONFIRM_SYSTEM_WIZARD_INFO(0x7722),

        SOFTWAREUPDATE_DOWNLOAD_PUSHED_UPDATE(0x7781),
        SOFTWAREUPDATE_CHECK_FOR_UPDATE(0x7782),
        SOFTWAREUPDATE_INSTALLATION_STATE(0x7783),
        SOFTWAREUPDATE_INSTALLATION_PROGRESS(0x7784),

        DUMMY(0x7788),



        /**
         * The 0xFFF0 block holds the highest codes in the enum, and 0xFFF3 to 0xFFF7 have no
         * constant.
         */
        COOLINGENABLED(0xFFF0),
        REFERENCEROOMENABLED(0xFFF1),
        LASTCOMMUNICATIONTIMEBYBOUNDPEER(0xFFF2),
        HEATINGCOOLINGCONFIGURATION(0xFFF8),
        REFERENCEROOM(0xFFF9),
        REFERENCE_TEMPERATURE(0xFFFA);

        /**
         * This is the numeric parameter code, and it is not unique within this enum because of the
         * aliases.
         */
        public final int id;



        Parameter(int code) {
            this.id = code;
        }
    }


}

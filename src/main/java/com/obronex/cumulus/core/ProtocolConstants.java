/*
 * Gathers the domain and attribute ids the app needs into one shared object, INSTANCE, whose
 * public final fields callers read directly. The private constructor picks a protocol variant by
 * comparing two string literals. The first branch, taken because the two literals are equal, fills
 * every field from CommandType.Domain and CommandType.Attribute. The second fills the same fields
 * from Registers.AddressRange and Registers.Parameter. A final else throws, and the values are
 * fixed once the class is initialised.
 */
package com.obronex.cumulus.core;

/**
 * Holds the data model related constants of the protocol variant in use.
 */
public class ProtocolConstants {

    /**
     * Created once during class initialisation; the private constructor keeps other classes from
     * making more instances.
     */
    public static final ProtocolConstants INSTANCE = new ProtocolConstants();

    /**
     * The five fields ending in Type hold domain-level ids, while the fields ending in Key and the
     * numbered slot fields hold attribute or parameter ids. This one takes DEVICEGLOBAL in the
     * first branch and CLOUDIO_DEVICEGLOBAL in the second.
     */
    public final int deviceGlobalType;

    public final int wifiType;

    public final int testAndProductionType;

    public final int mdgType;

    /**
     * The other domain field whose constant name differs between branches: DOMINION_SYSTEM in the
     * first, SYSTEM in the second.
     */
    public final int systemType;

    /**
     * Attribute-level ids start here; each comes from the .id of a CommandType.Attribute or
     * Registers.Parameter constant, and both branches use the same constant name for the same
     * field.
     */
    public final int brandIdKey;

    public final int revisionKey;

    public final int softwareBuildRevisionKey;

    public final int systemTimeKey;

    public final int wifiConnectSsidKey;

    public final int wifiConnectKey;

    /**
     * Takes the WIFI_CONNECT_KEY constant in both branches, not a constant whose name mentions a
     * password.
     */
    public final int wifiConnectPasswordKey;

    public final int wifiRoleKey;

    public final int restartSimpleLinkKey;

    /**
     * First of ten fields, scanSsid0 to scanSsid9; each takes the WIFI_SCAN_SSID constant ending
     * in the same digit.
     */
    public final int scanSsid0;

    public final int scanSsid1;

    public final int scanSsid2;

    public final int scanSsid3;

    public final int scanSsid4;

    public final int scanSsid5;

    public final int scanSsid6;

    public final int scanSsid7;

    public final int scanSsid8;

    public final int scanSsid9;

    /**
     * First of ten fields, scanStrength0 to scanStrength9; each takes the WIFI_SCAN_STRENGTH
     * constant ending in the same digit.
     */
    public final int scanStrength0;

    public final int scanStrength1;

    public final int scanStrength2;

    public final int scanStrength3;

    public final int scanStrength4;

    public final int scanStrength5;

    public final int scanStrength6;

    public final int scanStrength7;

    public final int scanStrength8;

    public final int scanStrength9;

    /**
     * First of ten fields, pairingDescription0 to pairingDescription9; each takes the MDG_PAIRING
     * constant with the same digit and the DESCRIPTION suffix.
     */
    public final int pairingDescription0;

    public final int pairingDescription1;

    public final int pairingDescription2;

    public final int pairingDescription3;

    public final int pairingDescription4;

    public final int pairingDescription5;

    public final int pairingDescription6;

    public final int pairingDescription7;

    public final int pairingDescription8;

    public final int pairingDescription9;

    /**
     * First of ten fields, pairingId0 to pairingId9; each takes the MDG_PAIRING constant with the
     * same digit and the ID suffix.
     */
    public final int pairingId0;

    public final int pairingId1;

    public final int pairingId2;

    public final int pairingId3;

    public final int pairingId4;

    public final int pairingId5;

    public final int pairingId6;

    public final int pairingId7;

    public final int pairingId8;

    public final int pairingId9;

    /**
     * Assigned at a different point in each branch. Order within a branch has no effect, because
     * every value is a plain constant read.
     */
    public final int addPairingKey;

    public final int pairingCountKey;

    /**
     * Distinct from the numbered pairingDescription fields: it takes MDG_PAIRING_DESCRIPTION,
     * which has no slot digit.
     */
    public final int pairingDescriptionKey;

    public final int revokePairingKey;

    public final int pendingPairingKey;

    /**
     * Java requires every final field to be definitely assigned on each path that completes
     * normally. A new field therefore needs an assignment in both branches, or the constructor
     * will not compile.
     */
    private ProtocolConstants() {
        // The two literals are equal, so equals returns true and this branch supplies every value.
        if ("dominion".equals("dominion")) {
            deviceGlobalType = CommandType.Domain.DEVICEGLOBAL.id;
            wifiType = CommandType.Domain.WIFI.id;
            testAndProductionType = CommandType.Domain.TESTANDPRODUCTION.id;
            mdgType = CommandType.Domain.MDG.id;
            systemType = CommandType.Domain.DOMINION_SYSTEM.id;
            brandIdKey = CommandType.Attribute.GLOBAL_BRANDID.id;
            revisionKey = CommandType.Attribute.GLOBAL_REVISION.id;
            softwareBuildRevisionKey = CommandType.Attribute.GLOBAL_SOFTWAREBUILDREVISION.id;
            systemTimeKey = CommandType.Attribute.SYSTEM_TIME.id;
            wifiConnectSsidKey = CommandType.Attribute.WIFI_CONNECT_SSID.id;
            wifiConnectKey = CommandType.Attribute.WIFI_CONNECT.id;
            wifiConnectPasswordKey = CommandType.Attribute.WIFI_CONNECT_KEY.id;
            wifiRoleKey = CommandType.Attribute.WIFI_ROLE.id;
            restartSimpleLinkKey = CommandType.Attribute.TESTANDPRODUCTION_RESTARTSIMPLELINK.id;
            pairingDescription0 = CommandType.Attribute.MDG_PAIRING_0_DESCRIPTION.id;
            pairingDescription1 = CommandType.Attribute.MDG_PAIRING_1_DESCRIPTION.id;
            pairingDescription2 = CommandType.Attribute.MDG_PAIRING_2_DESCRIPTION.id;
            pairingDescription3 = CommandType.Attribute.MDG_PAIRING_3_DESCRIPTION.id;
            pairingDescription4 = CommandType.Attribute.MDG_PAIRING_4_DESCRIPTION.id;
            pairingDescription5 = CommandType.Attribute.MDG_PAIRING_5_DESCRIPTION.id;
            pairingDescription6 = CommandType.Attribute.MDG_PAIRING_6_DESCRIPTION.id;
            pairingDescription7 = CommandType.Attribute.MDG_PAIRING_7_DESCRIPTION.id;
            pairingDescription8 = CommandType.Attribute.MDG_PAIRING_8_DESCRIPTION.id;
            pairingDescription9 = CommandType.Attribute.MDG_PAIRING_9_DESCRIPTION.id;
            pairingId0 = CommandType.Attribute.MDG_PAIRING_0_ID.id;
            pairingId1 = CommandType.Attribute.MDG_PAIRING_1_ID.id;
            pairingId2 = CommandType.Attribute.MDG_PAIRING_2_ID.id;
            pairingId3 = CommandType.Attribute.MDG_PAIRING_3_ID.id;
            pairingId4 = CommandType.Attribute.MDG_PAIRING_4_ID.id;
            pairingId5 = CommandType.Attribute.MDG_PAIRING_5_ID.id;
            pairingId6 = CommandType.Attribute.MDG_PAIRING_6_ID.id;
            pairingId7 = CommandType.Attribute.MDG_PAIRING_7_ID.id;
            pairingId8 = CommandType.Attribute.MDG_PAIRING_8_ID.id;
            pairingId9 = CommandType.Attribute.MDG_PAIRING_9_ID.id;
            addPairingKey = CommandType.Attribute.MDG_ADD_PAIRING.id;
            pairingCountKey = CommandType.Attribute.MDG_PAIRING_COUNT.id;
            pairingDescriptionKey = CommandType.Attribute.MDG_PAIRING_DESCRIPTION.id;
            revokePairingKey = CommandType.Attribute.MDG_REVOKE_SPECIFIC_PAIRING.id;
            pendingPairingKey = CommandType.Attribute.MDG_PENDING_PAIRING.id;
            scanSsid0 = CommandType.Attribute.WIFI_SCAN_SSID_0.id;
            scanSsid1 = CommandType.Attribute.WIFI_SCAN_SSID_1.id;
            scanSsid2 = CommandType.Attribute.WIFI_SCAN_SSID_2.id;
            scanSsid3 = CommandType.Attribute.WIFI_SCAN_SSID_3.id;
            scanSsid4 = CommandType.Attribute.WIFI_SCAN_SSID_4.id;
            scanSsid5 = CommandType.Attribute.WIFI_SCAN_SSID_5.id;
            scanSsid6 = CommandType.Attribute.WIFI_SCAN_SSID_6.id;
            scanSsid7 = CommandType.Attribute.WIFI_SCAN_SSID_7.id;
            scanSsid8 = CommandType.Attribute.WIFI_SCAN_SSID_8.id;
            scanSsid9 = CommandType.Attribute.WIFI_SCAN_SSID_9.id;
            scanStrength0 = CommandType.Attribute.WIFI_SCAN_STRENGTH_0.id;
            scanStrength1 = CommandType.Attribute.WIFI_SCAN_STRENGTH_1.id;
            scanStrength2 = CommandType.Attribute.WIFI_SCAN_STRENGTH_2.id;
            scanStrength3 = CommandType.Attribute.WIFI_SCAN_STRENGTH_3.id;
            scanStrength4 = CommandType.Attribute.WIFI_SCAN_STRENGTH_4.id;
            scanStrength5 = CommandType.Attribute.WIFI_SCAN_STRENGTH_5.id;
            scanStrength6 = CommandType.Attribute.WIFI_SCAN_STRENGTH_6.id;
            scanStrength7 = CommandType.Attribute.WIFI_SCAN_STRENGTH_7.id;
            scanStrength8 = CommandType.Attribute.WIFI_SCAN_STRENGTH_8.id;
            scanStrength9 = CommandType.Attribute.WIFI_SCAN_STRENGTH_9.id;

        } else if ("dna".equals("dominion")) {
            // Assigns the same set of fields from Registers. Only the deviceGlobal and system
            // domain constants differ in name from the first branch.
            deviceGlobalType = Registers.AddressRange.CLOUDIO_DEVICEGLOBAL.id;
            wifiType = Registers.AddressRange.WIFI.id;
            testAndProductionType = Registers.AddressRange.TESTANDPRODUCTION.id;
            mdgType = Registers.AddressRange.MDG.id;
            systemType = Registers.AddressRange.SYSTEM.id;
            brandIdKey = Registers.Parameter.GLOBAL_BRANDID.id;
            revisionKey = Registers.Parameter.GLOBAL_REVISION.id;
            softwareBuildRevisionKey = Registers.Parameter.GLOBAL_SOFTWAREBUILDREVISION.id;
            addPairingKey = Registers.Parameter.MDG_ADD_PAIRING.id;
            systemTimeKey = Registers.Parameter.SYSTEM_TIME.id;
            wifiConnectSsidKey = Registers.Parameter.WIFI_CONNECT_SSID.id;
            wifiConnectKey = Registers.Parameter.WIFI_CONNECT.id;
            wifiConnectPasswordKey = Registers.Parameter.WIFI_CONNECT_KEY.id;
            wifiRoleKey = Registers.Parameter.WIFI_ROLE.id;
            restartSimpleLinkKey = Registers.Parameter.TESTANDPRODUCTION_RESTARTSIMPLELINK.id;
            pairingDescription0 = Registers.Parameter.MDG_PAIRING_0_DESCRIPTION.id;
            pairingDescription1 = Registers.Parameter.MDG_PAIRING_1_DESCRIPTION.id;
            pairingDescription2 = Registers.Parameter.MDG_PAIRING_2_DESCRIPTION.id;
            pairingDescription3 = Registers.Parameter.MDG_PAIRING_3_DESCRIPTION.id;
            pairingDescription4 = Registers.Parameter.MDG_PAIRING_4_DESCRIPTION.id;
            pairingDescription5 = Registers.Parameter.MDG_PAIRING_5_DESCRIPTION.id;
            pairingDescription6 = Registers.Parameter.MDG_PAIRING_6_DESCRIPTION.id;
            pairingDescription7 = Registers.Parameter.MDG_PAIRING_7_DESCRIPTION.id;
            pairingDescription8 = Registers.Parameter.MDG_PAIRING_8_DESCRIPTION.id;
            pairingDescription9 = Registers.Parameter.MDG_PAIRING_9_DESCRIPTION.id;
            pairingId0 = Registers.Parameter.MDG_PAIRING_0_ID.id;
            pairingId1 = Registers.Parameter.MDG_PAIRING_1_ID.id;
            pairingId2 = Registers.Parameter.MDG_PAIRING_2_ID.id;
            pairingId3 = Registers.Parameter.MDG_PAIRING_3_ID.id;
            pairingId4 = Registers.Parameter.MDG_PAIRING_4_ID.id;
            pairingId5 = Registers.Parameter.MDG_PAIRING_5_ID.id;
            pairingId6 = Registers.Parameter.MDG_PAIRING_6_ID.id;
            pairingId7 = Registers.Parameter.MDG_PAIRING_7_ID.id;
            pairingId8 = Registers.Parameter.MDG_PAIRING_8_ID.id;
            pairingId9 = Registers.Parameter.MDG_PAIRING_9_ID.id;
            pairingCountKey = Registers.Parameter.MDG_PAIRING_COUNT.id;
            pairingDescriptionKey = Registers.Parameter.MDG_PAIRING_DESCRIPTION.id;
            revokePairingKey = Registers.Parameter.MDG_REVOKE_SPECIFIC_PAIRING.id;
            pendingPairingKey = Registers.Parameter.MDG_PENDING_PAIRING.id;
            scanSsid0 = Registers.Parameter.WIFI_SCAN_SSID_0.id;
            scanSsid1 = Registers.Parameter.WIFI_SCAN_SSID_1.id;
            scanSsid2 = Registers.Parameter.WIFI_SCAN_SSID_2.id;
            scanSsid3 = Registers.Parameter.WIFI_SCAN_SSID_3.id;
            scanSsid4 = Registers.Parameter.WIFI_SCAN_SSID_4.id;
            scanSsid5 = Registers.Parameter.WIFI_SCAN_SSID_5.id;
            scanSsid6 = Registers.Parameter.WIFI_SCAN_SSID_6.id;
            scanSsid7 = Registers.Parameter.WIFI_SCAN_SSID_7.id;
            scanSsid8 = Registers.Parameter.WIFI_SCAN_SSID_8.id;
            scanSsid9 = Registers.Parameter.WIFI_SCAN_SSID_9.id;
            scanStrength0 = Registers.Parameter.WIFI_SCAN_STRENGTH_0.id;
            scanStrength1 = Registers.Parameter.WIFI_SCAN_STRENGTH_1.id;
            scanStrength2 = Registers.Parameter.WIFI_SCAN_STRENGTH_2.id;
            scanStrength3 = Registers.Parameter.WIFI_SCAN_STRENGTH_3.id;
            scanStrength4 = Registers.Parameter.WIFI_SCAN_STRENGTH_4.id;
            scanStrength5 = Registers.Parameter.WIFI_SCAN_STRENGTH_5.id;
            scanStrength6 = Registers.Parameter.WIFI_SCAN_STRENGTH_6.id;
            scanStrength7 = Registers.Parameter.WIFI_SCAN_STRENGTH_7.id;
            scanStrength8 = Registers.Parameter.WIFI_SCAN_STRENGTH_8.id;
            scanStrength9 = Registers.Parameter.WIFI_SCAN_STRENGTH_9.id;

        } else {
            // Ending the chain with a throw means the compiler treats every final field as
            // assigned on every path that completes normally; the exception carries no message.
            throw new RuntimeException();
        }
    }
}

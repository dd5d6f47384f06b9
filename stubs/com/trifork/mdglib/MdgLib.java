package com.trifork.mdglib;

/**
 * Stand-in for the peer-to-peer library (not served anywhere): only the members the app calls,
 * under the names it calls them. Skeleton: the connection work is filled in with the connection
 * issue.
 */
public class MdgLib {

    /** Control (server) connection state; the app maps it by ordinal. */
    public enum a { mdg_control_not_desired, mdg_control_connecting, mdg_control_connected, mdg_control_failed }

    /** Routing state of one connection. */
    public enum c {
        mdg_routing_disconnected, mdg_routing_peer_not_paired, mdg_routing_connected, mdg_routing_failed,
        mdg_routing_peer_not_available
    }

    public enum PairingStatus {
        mdg_pairing_starting, mdg_pairing_otp_ready, mdg_pairing_completed, mdg_pairing_failed_generic,
        mdg_pairing_failed_otp
    }

    public static class PairingInfo {
        public PairingStatus status;
        public String peerId;
        public String otp;

        @Override
        public String toString() {
            return "PairingInfo{" + status + ", peerId=" + peerId + ", otp=" + otp + '}';
        }
    }

    /** The pairing state handed to the callback. */
    public static class d extends PairingInfo {
    }

    /** Pairing options. */
    public static class f {
        public f(boolean a, boolean b, boolean c, boolean d, boolean e) {
        }
    }

    /** One connection handle. */
    public static class b {
        public int a;

        public void a(byte[] buf, int off, int len) throws com.trifork.mdglib.b {
            throw new com.trifork.mdglib.b("not connected");
        }

        public void b() {
        }

        public String a() {
            return null;
        }
    }

    private static MdgLib instance;
    private final com.trifork.mdglib.a.b callback;

    private MdgLib(com.trifork.mdglib.a.b callback) {
        this.callback = callback;
    }

    public static synchronized MdgLib getInstance(com.trifork.mdglib.a.b callback) {
        if (instance == null) {
            instance = new MdgLib(callback);
        }
        return instance;
    }

    public b placeCallRemote(String peerId, String service, int timeoutSeconds) {
        throw new MdgException("not implemented");
    }

    public b placeCallLocal(String peerId, String service, String address, int port, int timeoutSeconds) {
        throw new MdgException("not implemented");
    }

    public void pairRemote(String otp) {
    }

    public void setConnectSwitch(boolean on) {
    }

    public void enablePairingMode(int seconds) {
    }

    public void disablePairingMode() {
    }

    public String whoAmI() {
        return null;
    }
}

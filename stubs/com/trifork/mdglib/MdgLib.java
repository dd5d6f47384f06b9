package com.trifork.mdglib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Wire;

/**
 * Stand-in for the peer-to-peer library (not served anywhere): only the members the app calls,
 * under the names it calls them. It works over loopback sockets: the control connection and
 * remote calls go to the relay stand-in (standin.Relay) that mdg.properties names instead of the
 * app's bootnodes, and a local call goes to the thermostat stand-in that answers locally. Each
 * message the app sends arrives whole on the other side, and each callback a(handle, bytes) is one
 * whole message from it.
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

    /** One connection handle; its peer id is known once the call is up (null before, and if it fails). */
    public static class b {
        private static final AtomicInteger count = new AtomicInteger();
        public int a = count.incrementAndGet();
        private volatile String peerId;
        private volatile Socket socket;
        private volatile DataOutputStream out;
        private volatile boolean closed;

        /** Sends one whole message. */
        public void a(byte[] buf, int off, int len) throws com.trifork.mdglib.b {
            DataOutputStream o = out;
            if (o == null || closed) {
                throw new com.trifork.mdglib.b("not connected");
            }
            try {
                Wire.writeFrame(o, buf, off, len);
            } catch (IOException e) {
                throw new com.trifork.mdglib.b(e.toString());
            }
        }

        /** Closes the connection; no more callbacks come for it. */
        public void b() {
            closed = true;
            Wire.close(socket);
        }

        public String a() {
            return peerId;
        }
    }

    private static MdgLib instance;
    private final com.trifork.mdglib.a.b callback;
    private final String id;
    private volatile boolean replaced;
    private int generation;
    private boolean desired;
    private Socket control;
    private volatile DataOutputStream controlOut;

    private MdgLib(com.trifork.mdglib.a.b callback) {
        this.callback = callback;
        this.id = com.trifork.mdglib.a.a.a().identity(callback);
    }

    /** The library bound to this callback; a new callback (a new client) takes over from the old. */
    public static synchronized MdgLib getInstance(com.trifork.mdglib.a.b callback) {
        if (instance == null || instance.callback != callback) {
            if (instance != null) {
                instance.replaced = true;
                instance.setConnectSwitch(false);
            }
            instance = new MdgLib(callback);
        }
        return instance;
    }

    /** Another peer in the same process, beside the app's (the other phone's stand-in). */
    public static MdgLib newPeer(com.trifork.mdglib.a.b callback) {
        return new MdgLib(callback);
    }

    public b placeCallRemote(String peerId, String service, int timeoutSeconds) {
        if (peerId == null) {
            throw new MdgException("no peer id");
        }
        return call(peerId, service, Wire.setting("mdg.relay.host"), Wire.intSetting("mdg.relay.port"), timeoutSeconds);
    }

    /** The address and port the app found are mapped by mdg.local.host and mdg.local.port. */
    public b placeCallLocal(String peerId, String service, String address, int port, int timeoutSeconds) {
        return call(peerId, service, Wire.setting("mdg.local.host"), Wire.intSetting("mdg.local.port"), timeoutSeconds);
    }

    private b call(final String peerId, final String service, final String host, final int port, final int timeoutSeconds) {
        final b h = new b();
        Wire.thread(() -> {
            c end = c.mdg_routing_failed;
            try {
                Socket s = new Socket();
                h.socket = s;
                if (h.closed) {
                    s.close();
                }
                s.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
                s.setSoTimeout(timeoutSeconds * 1000);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                Wire.send(out, "CALL", id, peerId == null ? "" : peerId, service);
                DataInputStream in = new DataInputStream(s.getInputStream());
                if (in.read() != 0) {
                    end = c.mdg_routing_peer_not_available;
                } else {
                    h.peerId = in.readUTF();
                    s.setSoTimeout(0);
                    serve(h, out, in);
                    return;
                }
            } catch (IOException e) {
                // refused, timed out or dropped before it was up
            }
            Wire.close(h.socket);
            routing(h, end);
        });
        return h;
    }

    /** A call from another peer, taken through the relay and reported as a handle the app never placed. */
    private void incoming(final String callId, String from) {
        if (!callback.e(from)) {
            return;
        }
        final b h = new b();
        h.peerId = from;
        Wire.thread(() -> {
            try {
                Socket s = new Socket(Wire.setting("mdg.relay.host"), Wire.intSetting("mdg.relay.port"));
                h.socket = s;
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                Wire.send(out, "ACCEPT", callId, "", "");
                Wire.send(out, id);
                serve(h, out, new DataInputStream(s.getInputStream()));
            } catch (IOException e) {
                Wire.close(h.socket);
            }
        });
    }

    /** The call is up: report it, deliver each whole message, then report its end. */
    private void serve(b h, DataOutputStream out, DataInputStream in) {
        h.out = out;
        routing(h, c.mdg_routing_connected);
        try {
            byte[] m;
            while ((m = Wire.readFrame(in)) != null) {
                if (!h.closed && !replaced) {
                    callback.a(h, m);
                }
            }
        } catch (IOException e) {
            // dropped
        }
        Wire.close(h.socket);
        routing(h, c.mdg_routing_disconnected);
    }

    private void routing(b h, c state) {
        if (!h.closed && !replaced) {
            callback.a(h, state);
        }
    }

    /** On: keeps a registration with the relay, retried while it fails. Off: drops it. */
    public synchronized void setConnectSwitch(boolean on) {
        if (on == desired) {
            return;
        }
        desired = on;
        final int gen = ++generation;
        if (on) {
            Wire.thread(() -> keepRegistered(gen));
        } else {
            Wire.close(control);
            controlState(a.mdg_control_not_desired);
        }
    }

    private void keepRegistered(int gen) {
        while (true) {
            controlState(a.mdg_control_connecting);
            try (Socket s = new Socket(Wire.setting("mdg.relay.host"), Wire.intSetting("mdg.relay.port"))) {
                synchronized (this) {
                    if (gen != generation) {
                        return;
                    }
                    control = s;
                    controlOut = new DataOutputStream(s.getOutputStream());
                }
                Wire.send(controlOut, "REGISTER", id, "*", "");
                controlState(a.mdg_control_connected);
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    String[] n = Wire.read(in, 4);
                    if (n[0].equals("CALL")) {
                        incoming(n[1], n[2]);
                    } else if (!replaced) {
                        pairing(n[1], n[2], n[3]);
                    }
                }
            } catch (IOException e) {
                controlOut = null;
            }
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
            }
            controlState(a.mdg_control_failed);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void controlState(a state) {
        if (!replaced) {
            callback.a(state);
        }
    }

    private void pairing(String status, String peerId, String otp) {
        d info = new d();
        info.status = PairingStatus.valueOf(status);
        info.peerId = peerId.isEmpty() ? null : peerId;
        info.otp = otp;
        if (info.status == PairingStatus.mdg_pairing_completed) {
            callback.b(peerId);
        }
        callback.a(info);
    }

    /** Joins the pairing that another peer announced under this code. */
    public void pairRemote(String otp) {
        command("PAIR_JOIN", otp);
    }

    /** The relay hands out a code, valid for the given seconds. */
    public void enablePairingMode(int seconds) {
        command("PAIR_ENABLE", String.valueOf(seconds));
    }

    public void disablePairingMode() {
        command("PAIR_DISABLE", "");
    }

    private void command(String kind, String arg) {
        try {
            DataOutputStream out = controlOut;
            if (out == null) {
                throw new IOException("not connected");
            }
            Wire.send(out, kind, arg);
        } catch (IOException e) {
            if (!kind.equals("PAIR_DISABLE")) {
                pairing(PairingStatus.mdg_pairing_failed_generic.name(), "", kind.equals("PAIR_JOIN") ? arg : "");
            }
        }
    }

    public String whoAmI() {
        return id;
    }
}

package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the peer-to-peer cloud: a loopback relay. Library and thermostat stand-ins
 * register by peer id and the services they take; a call names a peer id and a service, and once
 * the callee accepts, the relay forwards bytes both ways. It also pairs two peers by a 7-digit
 * code. Started and stopped by a test or the launcher.
 *
 * Every socket opens with four UTF strings: REGISTER(peerId, services, ""), CALL(from, to,
 * service) or ACCEPT(callId, "", ""). A caller then gets one status byte (0 accepted, 1 peer not
 * available), and the callee's own bytes follow. A registration gets notices of four strings,
 * CALL(callId, from, service) and PAIRING(status, peerId, otp), and sends commands of two,
 * PAIR_ENABLE(seconds), PAIR_DISABLE and PAIR_JOIN(otp).
 */
public final class Relay {

    private static ServerSocket server;
    private static ScheduledExecutorService timer;
    private static final Map<String, Endpoint> endpoints = new HashMap<>();
    private static final Map<String, Socket> pendingCalls = new HashMap<>();
    private static final Set<Socket> calls = new HashSet<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Random random = new Random();
    private static int lastCall;

    private Relay() {
    }

    private static class Endpoint {
        final String peerId;
        final String services;
        final Socket socket;
        final DataOutputStream out;

        Endpoint(String peerId, String services, Socket socket) throws IOException {
            this.peerId = peerId;
            this.services = services;
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        boolean offers(String service) {
            return services.equals("*") || Arrays.asList(services.split(",")).contains(service);
        }

        void notice(String kind, String a, String b, String c) {
            try {
                Wire.send(out, kind, a, b, c);
            } catch (IOException e) {
                Wire.close(socket);
            }
        }
    }

    /** Starts on the port that mdg.relay.port names (0: a free one, published); returns it. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            final ServerSocket s = new ServerSocket(Wire.intSetting("mdg.relay.port"), 50, InetAddress.getLoopbackAddress());
            server = s;
            timer = Wire.timer();
            System.setProperty("mdg.relay.port", String.valueOf(s.getLocalPort()));
            Wire.thread(() -> {
                try {
                    while (true) {
                        final Socket c = s.accept();
                        Wire.thread(() -> serve(c));
                    }
                } catch (IOException e) {
                    // stopped
                }
            });
        }
        return server.getLocalPort();
    }

    /** Stops the relay; every registration and call through it ends. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        Wire.close(server);
        server = null;
        timer.shutdownNow();
        for (Endpoint e : endpoints.values()) {
            Wire.close(e.socket);
        }
        for (Socket s : pendingCalls.values()) {
            Wire.close(s);
        }
        for (Socket s : calls) {
            Wire.close(s);
        }
        endpoints.clear();
        pendingCalls.clear();
        calls.clear();
        codes.clear();
    }

    private static void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            String[] h = Wire.read(in, 4);
            if (h[0].equals("REGISTER")) {
                register(new Endpoint(h[1], h[2], socket), in);
            } else if (h[0].equals("CALL")) {
                call(socket, h[1], h[2], h[3]);
            } else if (h[0].equals("ACCEPT")) {
                accept(socket, h[1]);
            } else {
                socket.close();
            }
        } catch (IOException e) {
            Wire.close(socket);
        }
    }

    private static void register(Endpoint e, DataInputStream in) throws IOException {
        synchronized (Relay.class) {
            Endpoint old = endpoints.put(e.peerId, e);
            if (old != null) {
                Wire.close(old.socket);
            }
        }
        try {
            while (true) {
                String[] c = Wire.read(in, 2);
                if (c[0].equals("PAIR_ENABLE")) {
                    enablePairing(e, Integer.parseInt(c[1]));
                } else if (c[0].equals("PAIR_DISABLE")) {
                    disablePairing(e.peerId);
                } else if (c[0].equals("PAIR_JOIN")) {
                    join(e, c[1]);
                }
            }
        } finally {
            synchronized (Relay.class) {
                endpoints.remove(e.peerId, e);
                disablePairing(e.peerId);
            }
            Wire.close(e.socket);
        }
    }

    private static void call(Socket caller, String from, String to, String service) throws IOException {
        Endpoint callee;
        String id;
        synchronized (Relay.class) {
            callee = endpoints.get(to);
            if (callee == null || !callee.offers(service)) {
                caller.getOutputStream().write(1);
                caller.close();
                return;
            }
            id = String.valueOf(++lastCall);
            pendingCalls.put(id, caller);
        }
        callee.notice("CALL", id, from, service);
    }

    private static void accept(Socket callee, String id) throws IOException {
        Socket caller;
        synchronized (Relay.class) {
            caller = pendingCalls.remove(id);
            if (caller != null) {
                calls.add(caller);
                calls.add(callee);
            }
        }
        if (caller == null) {
            callee.close();
            return;
        }
        try {
            caller.getOutputStream().write(0);
        } catch (IOException e) {
            Wire.close(caller);
            throw e;
        }
        forward(caller, callee);
        forward(callee, caller);
    }

    private static void forward(final Socket from, final Socket to) {
        Wire.thread(() -> {
            byte[] buf = new byte[4096];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                // one side is gone
            }
            Wire.close(from);
            Wire.close(to);
            synchronized (Relay.class) {
                calls.remove(from);
                calls.remove(to);
            }
        });
    }

    private static synchronized void enablePairing(Endpoint e, int seconds) {
        disablePairing(e.peerId);
        String code;
        do {
            code = String.format("%07d", random.nextInt(10000000));
        } while (codes.containsKey(code));
        final String otp = code;
        codes.put(otp, e.peerId);
        timer.schedule(() -> expire(otp, e.peerId), seconds, TimeUnit.SECONDS);
        e.notice("PAIRING", "mdg_pairing_otp_ready", "", otp);
    }

    private static synchronized void expire(String otp, String owner) {
        Endpoint e = endpoints.get(owner);
        if (codes.remove(otp, owner) && e != null) {
            e.notice("PAIRING", "mdg_pairing_failed_generic", "", otp);
        }
    }

    private static synchronized void disablePairing(String peerId) {
        codes.values().removeIf(peerId::equals);
    }

    private static synchronized void join(Endpoint joiner, String otp) {
        String owner = codes.get(otp);
        Endpoint e = owner == null ? null : endpoints.get(owner);
        if (e == null || e == joiner) {
            joiner.notice("PAIRING", "mdg_pairing_failed_otp", "", otp);
            return;
        }
        codes.remove(otp);
        e.notice("PAIRING", "mdg_pairing_completed", joiner.peerId, otp);
        joiner.notice("PAIRING", "mdg_pairing_completed", e.peerId, otp);
    }
}

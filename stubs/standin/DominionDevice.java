package standin;

import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.CommandType.Domain;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a "Dominion" thermostat (nothing of its firmware rebuilt): it keeps values per
 * (domain, attribute), starting from house.properties, and answers calls through the relay
 * stand-in ("dominion-1.0") or, for the one device that house.properties names as local, on the
 * local port ("wifi-bootstrap"). After each connect it sends 00 and its whole state as records
 * {@code dd aL aH LL value}; it stores each write {@code 00 dd aL aH LL value} as sent and reports
 * what changed, answers each read {@code 01 dd aL aH 00} with the value, and answers a confirm
 * request as a person pressing its button would.
 */
public class DominionDevice {

    private static final List<DominionDevice> house = new ArrayList<>();
    private static final ScheduledExecutorService timer = Wire.timer();
    private static final byte[] MODE_TO_INFO = {2, 1, 7, 2, 6, 2, 8, 2};

    public final String peerId;
    private final Map<Integer, byte[]> values = new LinkedHashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final long pressDelay;
    private ServerSocket local;
    private Socket registration;
    private boolean online;
    private boolean stopped;
    private int lastPairing = -1;
    /** The state an "...off" mode and the end of a vacation return to: at home (2) or manual (1). */
    private byte base = 2;

    private static class Link {
        final Socket socket;
        final DataOutputStream out;
        boolean full;
        boolean muted;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }
    }

    private DominionDevice(String name, Properties p) {
        peerId = p.getProperty(name + ".peer");
        pressDelay = Long.parseLong(p.getProperty("button.press.ms"));
        for (Attribute a : Attribute.values()) {
            String v = p.getProperty(name + "." + a.name(), p.getProperty("default." + a.name(), ""));
            if (!v.isEmpty()) {
                values.put(key(a), parse(v));
            }
        }
        base = values.get(key(Attribute.SCHEDULER_CONTROL_INFO))[0] == 1 ? (byte) 1 : 2;
    }

    /**
     * Starts the thermostats that house.properties lists: each joins the relay (start it first),
     * except the local one, which listens on mdg.local.port until the app's setup sends it to the
     * home Wi-Fi (WIFI_CONNECT = 1).
     */
    public static synchronized List<DominionDevice> startHouse() throws IOException {
        if (house.isEmpty()) {
            Properties p = Wire.load("house.properties");
            for (String name : p.getProperty("thermostats").split(",")) {
                DominionDevice d = new DominionDevice(name.trim(), p);
                house.add(d);
                if (name.trim().equals(p.getProperty("local"))) {
                    d.listenLocally();
                } else {
                    d.goOnline();
                }
            }
        }
        return new ArrayList<>(house);
    }

    public static synchronized void stopHouse() {
        for (DominionDevice d : house) {
            d.stop();
        }
        house.clear();
    }

    public static synchronized DominionDevice find(String peerId) {
        for (DominionDevice d : house) {
            if (d.peerId.equals(peerId)) {
                return d;
            }
        }
        return null;
    }

    /** The value as stored, e.g. a setpoint the app wrote; null if it has none. */
    public synchronized byte[] get(Attribute a) {
        return values.get(key(a));
    }

    /** Muted, its present connections stay open but send nothing, not even to pings; a new call is answered as usual. */
    public synchronized void mute(boolean muted) {
        for (Link l : links) {
            l.muted = muted;
        }
    }

    private synchronized void stop() {
        stopped = true;
        Wire.close(local);
        Wire.close(registration);
        for (Link l : links) {
            Wire.close(l.socket);
        }
    }

    private void listenLocally() throws IOException {
        local = new ServerSocket(Wire.intSetting("mdg.local.port"), 50, InetAddress.getLoopbackAddress());
        System.setProperty("mdg.local.port", String.valueOf(local.getLocalPort()));
        final ServerSocket server = local;
        Wire.thread(() -> {
            try {
                while (true) {
                    final Socket s = server.accept();
                    Wire.thread(() -> {
                        try {
                            DataInputStream in = new DataInputStream(s.getInputStream());
                            String service = Wire.read(in, 4)[3];
                            s.getOutputStream().write(0);
                            serve(s, in, service);
                        } catch (IOException e) {
                            Wire.close(s);
                        }
                    });
                }
            } catch (IOException e) {
                // stopped
            }
        });
    }

    /** Keeps a registration with the relay; each call it announces is taken at once. */
    private synchronized void goOnline() {
        if (online) {
            return;
        }
        online = true;
        Wire.thread(() -> {
            while (!isStopped()) {
                try (Socket s = new Socket(Wire.setting("mdg.relay.host"), Wire.intSetting("mdg.relay.port"))) {
                    synchronized (this) {
                        registration = s;
                    }
                    Wire.send(new DataOutputStream(s.getOutputStream()), "REGISTER", peerId, "dominion-1.0", "");
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (true) {
                        String[] n = Wire.read(in, 4);
                        if (n[0].equals("CALL")) {
                            accept(n[1], n[3]);
                        }
                    }
                } catch (IOException e) {
                    // relay not there (yet), or gone
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    private synchronized boolean isStopped() {
        return stopped;
    }

    private void accept(final String callId, final String service) {
        Wire.thread(() -> {
            Socket s = null;
            try {
                s = new Socket(Wire.setting("mdg.relay.host"), Wire.intSetting("mdg.relay.port"));
                Wire.send(new DataOutputStream(s.getOutputStream()), "ACCEPT", callId, "", "");
                serve(s, new DataInputStream(s.getInputStream()), service);
            } catch (IOException e) {
                Wire.close(s);
            }
        });
    }

    /** One connection: announce the id, send the first message, then apply each message. */
    private void serve(Socket s, DataInputStream in, String service) throws IOException {
        Link link = new Link(s);
        Wire.send(link.out, peerId);
        synchronized (this) {
            links.add(link);
            if (service.equals("wifi-bootstrap")) {
                // a device in setup offers only its pending pairing until its button is pressed
                int pending = key(Attribute.MDG_PENDING_PAIRING);
                values.putIfAbsent(pending, new byte[]{0});
                send(link, records(new byte[]{0}, Arrays.asList(pending)));
            } else {
                link.full = true;
                send(link, fullState(new byte[]{0}));
            }
        }
        try {
            byte[] m;
            while ((m = Wire.readFrame(in)) != null) {
                receive(link, m);
            }
        } finally {
            synchronized (this) {
                links.remove(link);
            }
            Wire.close(s);
        }
    }

    /** Applies the app's records in order and reports every value that changed or was read. */
    private synchronized void receive(final Link link, byte[] m) {
        Set<Integer> report = new LinkedHashSet<>();
        int i = 0;
        while (i + 5 <= m.length) {
            int k = (m[i + 1] & 0xff) << 16 | (m[i + 2] & 0xff) | (m[i + 3] & 0xff) << 8;
            int len = m[i + 4] & 0xff;
            if (m[i] == 1) {
                report.add(k);
                i += 5;
                continue;
            }
            if (m[i] != 0 || i + 5 + len > m.length) {
                break;
            }
            byte[] v = Arrays.copyOfRange(m, i + 5, i + 5 + len);
            i += 5 + len;
            put(k, v, report);
            if (k == key(Attribute.SCHEDULER_CONTROL_MODE) && v.length == 1 && v[0] >= 0 && v[0] < MODE_TO_INFO.length) {
                base = v[0] < 2 ? MODE_TO_INFO[v[0]] : base;
                put(key(Attribute.SCHEDULER_CONTROL_INFO), new byte[]{v[0] > 1 && v[0] % 2 == 1 ? base : MODE_TO_INFO[v[0]]}, report);
            } else if (k == key(Attribute.SCHEDULER_AWAY_ISPLANNED) && v.length == 1) {
                put(key(Attribute.SCHEDULER_CONTROL_INFO), new byte[]{v[0] == 1 && awayNow() ? 4 : base}, report);
            } else if (k == key(Attribute.SYSTEM_LOCAL_CONFIRM_REQUEST) || k == key(Attribute.MDG_CONFIRM_SYSTEM_WIZARD_INFO)) {
                confirm(k == key(Attribute.MDG_CONFIRM_SYSTEM_WIZARD_INFO) ? v : null, report);
            } else if (k == key(Attribute.MDG_PENDING_PAIRING) && !link.full) {
                later(() -> {
                    link.full = true;
                    send(link, fullState(new byte[0]));
                });
            } else if (k == key(Attribute.WIFI_CONNECT) && v.length == 1 && v[0] == 1) {
                goOnline();
            } else if (k == key(Attribute.MDG_ADD_PAIRING)) {
                addPairing(v, report);
            } else if (k == key(Attribute.MDG_PAIRING_DESCRIPTION) && lastPairing >= 0) {
                put(key(Attribute.valueOf("MDG_PAIRING_" + lastPairing + "_DESCRIPTION")), v, report);
            } else if (k == key(Attribute.MDG_REVOKE_SPECIFIC_PAIRING) || k == key(Attribute.MDG_PAIRING_CODE)) {
                revokePairing(v, report);
            }
        }
        broadcast(report);
    }

    /** IN_PROGRESS now, CONFIRMED once the button is pressed; a confirmed wizard write takes effect. */
    private void confirm(final byte[] wizard, Set<Integer> report) {
        final int response = key(Attribute.SYSTEM_LOCAL_CONFIRM_RESPONSE);
        put(response, new byte[]{1}, report);
        later(() -> {
            Set<Integer> pressed = new LinkedHashSet<>();
            if (wizard != null) {
                put(key(Attribute.SYSTEM_WIZARD_INFO), wizard, pressed);
            }
            put(response, new byte[]{2}, pressed);
            broadcast(pressed);
        });
    }

    private void addPairing(byte[] id, Set<Integer> report) {
        int free = -1;
        for (int n = 9; n >= 0; n--) {
            byte[] slot = values.get(key(Attribute.valueOf("MDG_PAIRING_" + n + "_ID")));
            if (Arrays.equals(slot, id)) {
                lastPairing = n;
                return;
            }
            free = slot == null || slot.length < 2 ? n : free;
        }
        if (free >= 0) {
            lastPairing = free;
            put(key(Attribute.valueOf("MDG_PAIRING_" + free + "_ID")), id, report);
            changeCount(1, report);
        }
    }

    private void revokePairing(byte[] id, Set<Integer> report) {
        for (int n = 0; n < 10; n++) {
            int slot = key(Attribute.valueOf("MDG_PAIRING_" + n + "_ID"));
            if (Arrays.equals(values.get(slot), id)) {
                put(slot, new byte[]{0}, report);
                put(key(Attribute.valueOf("MDG_PAIRING_" + n + "_DESCRIPTION")), new byte[]{0}, report);
                changeCount(-1, report);
            }
        }
    }

    private void changeCount(int delta, Set<Integer> report) {
        byte[] count = values.get(key(Attribute.MDG_PAIRING_COUNT));
        put(key(Attribute.MDG_PAIRING_COUNT), new byte[]{(byte) ((count == null ? 0 : count[0]) + delta)}, report);
    }

    private void put(int k, byte[] v, Set<Integer> report) {
        values.put(k, v);
        report.add(k);
    }

    private void later(final Runnable r) {
        timer.schedule(() -> {
            synchronized (DominionDevice.this) {
                r.run();
            }
        }, pressDelay, TimeUnit.MILLISECONDS);
    }

    /** Reports to each link that has had the whole state (a local one only once confirmed). */
    private void broadcast(Set<Integer> keys) {
        byte[] m = records(new byte[0], keys);
        for (Link l : new ArrayList<>(links)) {
            if (l.full) {
                send(l, m);
            }
        }
    }

    private void send(Link link, byte[] m) {
        if (link.muted || m.length == 0) {
            return;
        }
        try {
            Wire.writeFrame(link.out, m, 0, m.length);
        } catch (IOException e) {
            Wire.close(link.socket);
        }
    }

    /** Whether the away period ([14][start flag][6 date][end flag][6 date], UTC) holds now. */
    private boolean awayNow() {
        byte[] away = values.get(key(Attribute.SCHEDULER_AWAY));
        long now = System.currentTimeMillis();
        return away == null || away.length != 15 || (away[1] == 0 || date(away, 2) <= now) && (away[8] == 0 || date(away, 9) > now);
    }

    private static long date(byte[] b, int i) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2000 + (b[i + 5] & 0xff), b[i + 4] - 1, b[i + 3] & 0x1f, b[i + 2] & 0x3f, b[i + 1], b[i]);
        return c.getTimeInMillis();
    }

    private byte[] fullState(byte[] prefix) {
        values.put(key(Attribute.SYSTEM_TIME), now());
        return records(prefix, values.keySet());
    }

    private byte[] records(byte[] prefix, Iterable<Integer> keys) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(prefix, 0, prefix.length);
        for (int k : keys) {
            byte[] v = values.get(k);
            if (v != null) {
                out.write(k >> 16);
                out.write(k);
                out.write(k >> 8);
                out.write(v.length);
                out.write(v, 0, v.length);
            }
        }
        return out.toByteArray();
    }

    /** The clock as the app reads it: sec, min, hour, day | ISO weekday << 5, month, year - 2000, in UTC. */
    private static byte[] now() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int weekday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return new byte[]{(byte) c.get(Calendar.SECOND), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) (c.get(Calendar.DAY_OF_MONTH) | weekday << 5), (byte) (c.get(Calendar.MONTH) + 1), (byte) (c.get(Calendar.YEAR) - 2000)};
    }

    /** Domain by the attribute's name: GLOBAL_, SYSTEM_, SCHEDULER_, HEATING_, LOG_, or the domain's own name. */
    private static int key(Attribute a) {
        String prefix = a.name().substring(0, a.name().indexOf('_'));
        Domain d = prefix.equals("GLOBAL") ? Domain.DEVICEGLOBAL
                : prefix.equals("SYSTEM") ? Domain.DOMINION_SYSTEM
                : prefix.equals("SCHEDULER") ? Domain.DOMINION_SCHEDULER
                : prefix.equals("HEATING") ? Domain.DOMINION_HEATING
                : prefix.equals("LOG") ? Domain.DOMINION_LOGS
                : Domain.valueOf(prefix);
        return d.id << 16 | a.id;
    }

    /** A settings value: 1:, 2:, 4: little-endian integers; t: a temperature; s: a string; x: raw hex; w2:, w3: a week. */
    private static byte[] parse(String setting) {
        String type = setting.substring(0, setting.indexOf(':'));
        String v = setting.substring(type.length() + 1).trim();
        switch (type) {
            case "1":
            case "2":
            case "4":
                return le(Long.parseLong(v), Integer.parseInt(type));
            case "t":
                return le(Math.round(Double.parseDouble(v) * 100), 2);
            case "s":
                byte[] text = v.getBytes(StandardCharsets.UTF_8);
                byte[] s = new byte[text.length + 1];
                s[0] = (byte) text.length;
                System.arraycopy(text, 0, s, 1, text.length);
                return s;
            case "x":
                return Wire.unhex(v.replace(" ", ""));
            default:
                return week(v, type.charAt(1) - '0');
        }
    }

    private static byte[] le(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (value >> 8 * i);
        }
        return b;
    }

    /**
     * Seven days, Monday first, separated by spaces (the last given day repeats); each day's
     * periods "hh:mm-hh:mm" separated by commas, "-" for none. Stored as [length] then per day and
     * period a start and an end byte, 0x80 | quarter << 5 | hour.
     */
    private static byte[] week(String v, int periods) {
        String[] days = v.split("\\s+");
        byte[] w = new byte[1 + 7 * 2 * periods];
        w[0] = (byte) (w.length - 1);
        for (int d = 0; d < 7; d++) {
            String day = days[Math.min(d, days.length - 1)];
            String[] list = day.equals("-") ? new String[0] : day.split(",");
            for (int p = 0; p < list.length && p < periods; p++) {
                String[] times = list[p].split("-");
                for (int t = 0; t < 2; t++) {
                    String[] hm = times[t].split(":");
                    w[1 + 2 * (d * periods + p) + t] = (byte) (0x80 | Integer.parseInt(hm[1]) / 15 << 5 | Integer.parseInt(hm[0]));
                }
            }
        }
        return w;
    }
}

package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in plumbing shared by the library, relay and thermostat stand-ins: their settings, and
 * the loopback wire between them (headers of UTF strings, then length-prefixed whole messages).
 */
public final class Wire {

    private static Properties settings;

    private Wire() {
    }

    /** A settings file beside this class, read from the class path. */
    public static Properties load(String name) {
        Properties p = new Properties();
        try (InputStream in = Wire.class.getResourceAsStream(name)) {
            p.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("stand-in settings missing: " + name, e);
        }
        return p;
    }

    /** A setting of mdg.properties; a system property of the same name wins. */
    public static synchronized String setting(String key) {
        if (settings == null) {
            settings = load("mdg.properties");
        }
        return System.getProperty(key, settings.getProperty(key));
    }

    public static int intSetting(String key) {
        return Integer.parseInt(setting(key));
    }

    public static void send(DataOutputStream out, String... fields) throws IOException {
        synchronized (out) {
            for (String f : fields) {
                out.writeUTF(f);
            }
            out.flush();
        }
    }

    public static String[] read(DataInputStream in, int count) throws IOException {
        String[] fields = new String[count];
        for (int i = 0; i < count; i++) {
            fields[i] = in.readUTF();
        }
        return fields;
    }

    /** Sends one whole message. */
    public static void writeFrame(DataOutputStream out, byte[] data, int off, int len) throws IOException {
        synchronized (out) {
            out.writeInt(len);
            out.write(data, off, len);
            out.flush();
        }
    }

    /** The next whole message, or null at the end of the stream. */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        int len;
        try {
            len = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    public static void thread(Runnable r) {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        t.start();
    }

    /** A timer whose thread does not keep the process alive. */
    public static ScheduledExecutorService timer() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-timer");
            t.setDaemon(true);
            return t;
        });
    }

    public static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Throws IllegalArgumentException for anything but pairs of hex digits. */
    public static byte[] unhex(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + s);
            }
            data[i] = (byte) (hi << 4 | lo);
        }
        return data;
    }
}

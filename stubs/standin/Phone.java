// Stand-in for the other phone in house sharing: a second library peer that offers or takes a house by code.
package standin;

import android.content.Context;
import android.content.SharedPreferences;

import com.trifork.mdglib.MdgLib;
import com.trifork.mdglib.a_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * It runs on its own peer of the library stand-in (MdgLib.newPeer) through the relay and speaks
 * the app's exchange on "dominion-configuration-1.0": the side that entered the code speaks first
 * with {phoneName, phonePublicKey, chunkedMessage}, and the side that showed the code answers with
 * the house {houseName, houseEditUsers, rooms}; asked for chunks, it sends the header 00 00 00 00
 * + little-endian length alone, then the house in pieces. As the side that showed the code it
 * calls the other phone 1.5 s after the pairing completes, as the app does.
 */
public class Phone extends com.trifork.mdglib.a.b {

    private static final int CHUNK = 64;
    private final SharedPreferences prefs;
    private final String name;
    private final MdgLib lib;
    private boolean online;
    private String otp;
    private String partner;
    private MdgLib.b call;
    private JSONObject offered;
    private JSONObject phoneInfo;
    private JSONObject house;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();

    /** Joins the relay (start it first) under its own peer id, kept in the context's storage. */
    public Phone(Context context, String name) {
        prefs = context.getSharedPreferences("standinPhone", Context.MODE_PRIVATE);
        this.name = name;
        lib = MdgLib.newPeer(this);
        lib.setConnectSwitch(true);
        await(() -> online);
    }

    /** Offers the house (null: pairs, then sends nothing) and returns the code it is offered under. */
    public synchronized String offer(JSONObject house) {
        offered = house;
        lib.enablePairingMode(120);
        await(() -> otp != null);
        return otp;
    }

    /** Enters the code another phone shows; that phone then calls and sends its house. */
    public void enter(String code) {
        lib.pairRemote(code);
    }

    /** What the receiving app sent: its name, key and whether it takes chunks. */
    public synchronized JSONObject getPhoneInfo() {
        return phoneInfo;
    }

    /** The house received, once whole. */
    public synchronized JSONObject getHouse() {
        return house;
    }

    public void stop() {
        lib.setConnectSwitch(false);
    }

    private synchronized void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public synchronized void a(MdgLib.d state) {
        if (state.status == MdgLib.PairingStatus.mdg_pairing_otp_ready) {
            otp = state.otp;
        } else if (state.status == MdgLib.PairingStatus.mdg_pairing_completed) {
            partner = state.peerId;
            if (otp != null) {
                final String peer = partner;
                Wire.thread(() -> {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    lib.placeCallRemote(peer, "dominion-configuration-1.0", 10);
                });
            }
        }
        notifyAll();
    }

    @Override
    public synchronized void a(MdgLib.b h, MdgLib.c state) {
        if (state != MdgLib.c.mdg_routing_connected || partner == null || !partner.equals(h.a())) {
            return;
        }
        call = h;
        if (otp == null) {
            try {
                send(new JSONObject().put("phoneName", name).put("phonePublicKey", lib.whoAmI())
                        .put("chunkedMessage", true).toString().getBytes(StandardCharsets.UTF_8), false);
            } catch (JSONException | com.trifork.mdglib.b e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public synchronized void a(MdgLib.b h, byte[] data) {
        if (h != call) {
            return;
        }
        try {
            if (otp != null) {
                phoneInfo = new JSONObject(new String(data, StandardCharsets.UTF_8));
                if (offered != null) {
                    send(offered.toString().getBytes(StandardCharsets.UTF_8), phoneInfo.optBoolean("chunkedMessage"));
                }
                return;
            }
            in.write(data, 0, data.length);
            byte[] all = in.toByteArray();
            if (all.length >= 8 && all[0] == 0 && all[1] == 0 && all[2] == 0 && all[3] == 0) {
                int length = ByteBuffer.wrap(all, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (all.length - 8 == length) {
                    house = new JSONObject(new String(all, 8, length, StandardCharsets.UTF_8));
                }
            } else {
                house = new JSONObject(new String(all, StandardCharsets.UTF_8));
            }
        } catch (JSONException | com.trifork.mdglib.b e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(byte[] message, boolean chunked) throws com.trifork.mdglib.b {
        if (!chunked) {
            call.a(message, 0, message.length);
            return;
        }
        // the header alone, then the house in pieces
        call.a(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4, message.length).array(), 0, 8);
        for (int offset = 0; offset < message.length; offset += CHUNK) {
            call.a(message, offset, Math.min(CHUNK, message.length - offset));
        }
    }

    @Override
    public synchronized void a(MdgLib.a state) {
        online = state == MdgLib.a.mdg_control_connected;
        notifyAll();
    }

    @Override
    protected SharedPreferences c() {
        return prefs;
    }

    @Override
    public void b(String peerId) {
    }

    @Override
    public void c(String peerId) {
    }

    @Override
    public String a(int index) {
        return null;
    }

    @Override
    public boolean d(String peerId) {
        return false;
    }

    @Override
    public void a(Throwable error) {
    }

    @Override
    public a_2 f() {
        return null;
    }

    @Override
    public String d() {
        return null;
    }

    @Override
    public boolean e(String peerId) {
        return true;
    }

    @Override
    public Properties h() {
        return null;
    }
}

package com.obronex.diagnostics.impl;

import android.util.Log;

import com.obronex.diagnostics.Diagnostics;

import io.tpa.tpalib.crash.g;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpLogSender {
    private static InetAddress address;
    private static DatagramSocket socket;

    /**
     * Each call starts its own thread, so the caller never blocks on DNS or the socket. Packets
     * from separate calls can arrive in any order.
     */
    public static void send(final byte[] data, final int offset, final int length) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Echoes the payload only when verbose
                if (Diagnostics.isVerbose()) {
                    // Passes the payload as text to g.b before sending.
                    g.b("NetworkLogger", new String(data, offset, length));
                }
                sendPacket(data, offset, length);
            }
        };
        t.start();
    }

    private static synchronized void sendPacket(byte[] data, int offset, int length) {
// Get the internet address of the log server
        try {

            // Resolved on the first send and then cached. A failed lookup leaves it null, so the
            // next send tries again.
            if (address == null) {
                address = InetAddress.getByName("log-server.example");
            }

// Create a socket with no port specified (the OS will choose one)
            if (socket == null) {
                socket = new DatagramSocket(0);
            }

// Create a datagram packet with data, addressed to port 9999 on the log server.
            DatagramPacket packet = new DatagramPacket(data, offset, length, address, 9999);

// Send the UDP datagram through our socket.
            socket.send(packet);
        } catch (IOException ignore) {
            // A failed send is only logged. The datagram is dropped and not retried.
            Log.w("NetworkLogger", "Could not send debug log to log server");
        }
    }


}

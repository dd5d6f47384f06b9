/*
 * Tracks one peer's connection and reconnect timing: the current PeerConnection, a backoff counter
 * that sets when the next attempt may happen, an idle timer, and pending, blocked and paused
 * flags. All times come from SystemClock.elapsedRealtime in milliseconds, so wall-clock changes do
 * not affect them. scheduleRetry grows the counter and moves nextAttemptTime forward, and
 * getRemainingDelay turns zero or negative once that time has passed. disconnect and resetBackoff
 * set the counter back to zero.
 */
package com.obronex.cumulus.mdg;

import android.os.SystemClock;
import android.util.Log;

import com.obronex.cumulus.core.DeviceConnection;

public class PeerConnectDelay {

    private final String tag = "PeerConnectDelayed";
    private final DeviceConnection peerInfo;
    private long lastConnectTime;
    private long nextAttemptTime;
    private PeerConnection connection;
    private int failureCount;

    private boolean pendingConnect = false;
    private boolean paused;
    private boolean blocked;
    private long lastEventTime = -1;


    public PeerConnectDelay(DeviceConnection peer) {
        peerInfo = peer;
        failureCount = 0;
        // Starting at now means no wait is due before the first scheduleRetry.
        nextAttemptTime = SystemClock.elapsedRealtime();
    }


    public long getRemainingDelay() {
        return nextAttemptTime - SystemClock.elapsedRealtime();
    }


    public void scheduleRetry() {
        increaseBackoff();
        Log.d(tag, "Delay for peer " + getPeerId() + " set to " + failureCount + "s.");
        // The counter counts seconds: after three failures it is 3, so the next attempt is 3000 ms
        // away.
        nextAttemptTime = SystemClock.elapsedRealtime() + 1000 * failureCount;
    }

    public String getPeerId() {
        return peerInfo.getName();
    }


    public void setConnection(PeerConnection connection) {
        // A null argument is ignored; clearing the connection happens only through disconnect.
        if (connection != null) {
            if (this.connection == null) {
                this.connection = connection;
                Log.d(tag, "Connected peer " + getPeerId() + ".");
            } else {
                Log.d(tag, "Overwriting existing connection for peer " + getPeerId());
                this.connection = connection;
            }
            resetIdleTimer();
        }
    }


    public void resetIdleTimer() {
        lastConnectTime = SystemClock.elapsedRealtime();
    }


    /**
     * Before any connection, lastConnectTime is 0, so this returns the whole time since boot.
     */
    public long getIdleDuration() {
        return SystemClock.elapsedRealtime() - lastConnectTime;
    }

    public void disconnect() {
        if (connection != null) {
            connection.close();
            connection = null;
            failureCount = 0; // Peer disconnect - reset backoff
            Log.d(tag, "Disconnected peer " + getPeerId());
        } else {
            // failureCount is left unchanged when there was no connection to close.
            Log.e(tag, "Peer " + getPeerId() + " was already disconnected.");
        }
    }


    public boolean isConnected() {
        // A blocked peer counts as disconnected even while it holds a connection whose peer id is
        // non-null.
        return connection != null && connection.getPeerId() != null && !blocked;
    }


    /**
     * Adds 1 up to 10, then 5 up to 30, then jumps to 60 and stays there: 9 becomes 10, 10 becomes
     * 15, 25 becomes 30, and 30 becomes 60.
     */
    private void increaseBackoff() {
        if (failureCount < 10) {
            failureCount++;
        } else if (failureCount < 30) {
            failureCount += 5;
        } else {
            failureCount = 60; // safety cap
        }
    }


    public void resetBackoff() {
        failureCount = 0;
    }


    public PeerConnection getConnection() {
        return connection;
    }


    public boolean hasPendingWork() {
        // A blocked peer reports pending work even when no connect is pending.
        return pendingConnect || blocked;
    }

    public void setPendingConnect(boolean pendingConnect) {
        Log.d(tag, pendingConnect ? "Peer has pending connection" : "Peer no longer has pending connection");
        this.pendingConnect = pendingConnect;
    }


    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }


    public boolean isBlocked() {
        return blocked;
    }


    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public DeviceConnection getPeerInfo() {
        return peerInfo;
    }


    public long getLastEventTime() {
        return lastEventTime;
    }

    public void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public void clearLastEventTime() {
        // -1 marks that no event is recorded and matches the field's initial value.
        this.lastEventTime = -1;
    }
}

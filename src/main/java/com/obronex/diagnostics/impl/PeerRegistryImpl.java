/*
 * Map-backed registry that creates a ResponseTimeMetrics labelled USER_EXP the first time a peer
 * ID is looked up and returns that same object afterwards. Both public methods synchronize on the
 * registry.
 */
package com.obronex.diagnostics.impl;

import com.obronex.diagnostics.api.PeerRegistry;

import java.util.HashMap;
import java.util.Map;

public class PeerRegistryImpl implements PeerRegistry {
    private Map<String, ResponseTimeMetrics> peers;

    public PeerRegistryImpl() {
        super();
        peers = new HashMap<String, ResponseTimeMetrics>();
    }

    private ResponseTimeMetrics getOrCreatePeer(String peerId) {
        // Null and empty IDs both throw RuntimeException; every other string gets its own metrics
        // object.
        if (peerId == null || peerId.isEmpty()) {
            throw new RuntimeException("Peer ID cannot be null");
        }
        if (!peers.containsKey(peerId)) {
            peers.put(peerId, new ResponseTimeMetrics("USER_EXP", peerId));
        }
        return peers.get(peerId);
    }

    @Override
    public synchronized ResponseTimeMetrics getPeer(String peerId) {
        return getOrCreatePeer(peerId);
    }

    @Override
    public synchronized void flushAll() {

        for (String peerId : peers.keySet()) {
            getPeer(peerId).flushAndReset();
        }
        // Because the map is cleared after flushing, the next lookup of any peer starts a fresh
        // metrics object.
        peers.clear();
    }
}

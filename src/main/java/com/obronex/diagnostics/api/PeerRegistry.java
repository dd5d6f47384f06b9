/*
 * Lookup of per-peer response time metrics, plus one call that flushes all of them.
 */
package com.obronex.diagnostics.api;

import com.obronex.diagnostics.impl.ResponseTimeMetrics;

public interface PeerRegistry {
    ResponseTimeMetrics getPeer(String peerId);
    void flushAll();
}

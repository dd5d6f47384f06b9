/*
 * Static holder that forwards peer lookups and flushes to the registry most recently set; both
 * calls need setRegistry to have run first.
 */
package com.obronex.diagnostics.impl;

import com.obronex.diagnostics.api.PeerRegistry;

public class PeerRegistryHolder {
    public static PeerRegistry registry;

    public static void setRegistry(PeerRegistry registry) {
        PeerRegistryHolder.registry = registry;
    }

    public static ResponseTimeMetrics getPeer(String peerId) {
        return registry.getPeer(peerId);
    }

    public static void flushAll() {
        registry.flushAll();
    }
}

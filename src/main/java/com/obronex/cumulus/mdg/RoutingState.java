/*
 * Lists the routing outcomes and maps each library routing state onto one of them through
 * fromLibState.
 */
package com.obronex.cumulus.mdg;

import com.trifork.mdglib.MdgLib;

public enum RoutingState {
    routing_disconnected, routing_connected, routing_failed, routing_peer_not_available, routing_peer_not_paired;

    public static RoutingState fromLibState(MdgLib.c state) {
        switch (state) {
            case mdg_routing_disconnected:
                return routing_disconnected;
            case mdg_routing_peer_not_paired:
                return routing_peer_not_paired;
            case mdg_routing_connected:
                return routing_connected;
            case mdg_routing_failed:
                return routing_failed;
            case mdg_routing_peer_not_available:
                return routing_peer_not_available;
            // A library value not listed above throws IllegalArgumentException, and a null
            // argument throws NullPointerException from the switch itself.
            default:
                throw new IllegalArgumentException("No enum value for id=" + state);
        }
    }
}

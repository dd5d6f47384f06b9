package com.trifork.mdglib;

import java.util.List;

/** Stand-in library's bootstrap configuration: server nodes and trusted keys. */
public class a_2 {

    /** One server node. */
    public static class a {
        public final String host;
        public final int port;

        public a(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    public final List<a> nodes;
    public final List<String> keys;

    public a_2(List<a> nodes, List<String> keys, Object options) {
        this.nodes = nodes;
        this.keys = keys;
    }
}

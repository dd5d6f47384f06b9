package com.trifork.mdglib;

/** Stand-in library's send failure on a connection handle. */
public class b extends Exception {
    public b(String message) {
        super(message);
    }
}

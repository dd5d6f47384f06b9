package com.trifork.mdglib.a;

/** Stand-in library's key manager: checks a stored private key. */
public class a {

    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    /** Parses a stored key; throws when it is not a key this library wrote. */
    public byte[] a(String key) {
        return key.getBytes();
    }
}

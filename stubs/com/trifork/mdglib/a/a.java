package com.trifork.mdglib.a;

import android.content.SharedPreferences;

import com.trifork.mdglib.MdgException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import standin.Wire;

/**
 * Stand-in library's key manager: a private key (64 random bytes, as hex), kept in the storage the
 * callback hands over, and the peer id made from it (its SHA-256, 64 hex characters).
 */
public class a {

    private static final String KEY = "tdg.lib.private.key";
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    /** Parses a stored key; throws when it is not a key this library wrote. */
    public byte[] a(String key) {
        byte[] k = Wire.unhex(key);
        if (k.length != 64) {
            throw new IllegalArgumentException("not a private key");
        }
        return k;
    }

    /**
     * The peer id of the key kept in the owner's storage; with none stored, of a new key. A stored
     * key it cannot parse is left as it is, and the library does not start.
     */
    public String identity(b owner) {
        SharedPreferences prefs = owner.c();
        String stored = prefs.getString(KEY, null);
        if (stored != null) {
            try {
                return idOf(a(stored));
            } catch (RuntimeException e) {
                throw new MdgException("corrupted private key");
            }
        }
        byte[] key = new byte[64];
        new SecureRandom().nextBytes(key);
        prefs.edit().putString(KEY, Wire.hex(key)).commit();
        return idOf(key);
    }

    private static String idOf(byte[] key) {
        try {
            return Wire.hex(MessageDigest.getInstance("SHA-256").digest(key));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

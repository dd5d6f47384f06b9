package com.trifork.mdglib.a;

import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import standin.Wire;

/**
 * Stand-in library's key manager: a private key (64 random bytes, as hex) and the peer id made
 * from it (its SHA-256, 64 hex characters), both kept in the storage the callback hands over.
 */
public class a {

    private static final String KEY = "tdg.lib.private.key";
    private static final String ID = "tdg.lib.peer.id";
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

    /** The peer id kept with a valid key in the owner's storage, else a new key and id. */
    public String identity(b owner) {
        SharedPreferences prefs = owner.c();
        String id = prefs.getString(ID, null);
        try {
            if (id != null && id.equals(idOf(a(prefs.getString(KEY, null))))) {
                return id;
            }
        } catch (RuntimeException e) {
            // no key yet, or a corrupted one: make a new identity
        }
        byte[] key = new byte[64];
        new SecureRandom().nextBytes(key);
        id = idOf(key);
        prefs.edit().putString(KEY, Wire.hex(key)).putString(ID, id).commit();
        return id;
    }

    private static String idOf(byte[] key) {
        try {
            return Wire.hex(MessageDigest.getInstance("SHA-256").digest(key));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

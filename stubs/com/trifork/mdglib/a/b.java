package com.trifork.mdglib.a;

import android.content.SharedPreferences;

import com.trifork.mdglib.MdgLib;
import com.trifork.mdglib.a_2;

import java.util.Properties;

/**
 * Stand-in library's callback base, which the app's client extends: storage, pairings, states
 * and data.
 */
public abstract class b {

    /** Storage the library keeps its identity in. */
    protected abstract SharedPreferences c();

    /** A pairing was added. */
    public abstract void b(String peerId);

    /** A pairing was removed. */
    public abstract void c(String peerId);

    /** The known pairings, by index, until null. */
    public abstract String a(int index);

    /** Whether a peer is paired for sharing. */
    public abstract boolean d(String peerId);

    public abstract void a(MdgLib.d state);

    public abstract void a(MdgLib.b connection, MdgLib.c state);

    public abstract void a(MdgLib.b connection, byte[] data);

    public abstract void a(MdgLib.a state);

    public abstract void a(Throwable error);

    /** Server nodes and keys. */
    public abstract a_2 f();

    public abstract String d();

    /** Whether a call from this peer is accepted. */
    public abstract boolean e(String peerId);

    /** Client properties sent on connect. */
    public abstract Properties h();
}

/*
 * Wraps a library connection object as a PeerConnection and passes outgoing bytes, close and
 * peer-id requests straight to it. Send failures of the library's exception type are logged under
 * the "DominionMdg" tag and not rethrown, so callers get no signal that a send failed. Identity is
 * by reference: equals matches only this same wrapper, while hashCode and toString reuse an int
 * read once from the wrapped object.
 */
package com.obronex.cumulus.mdg;

import android.util.Log;

import com.obronex.cumulus.util.CumulusUtils;
import com.trifork.mdglib.MdgLib;

class MdgPeerConnection implements PeerConnection {


    private final MdgLib.b connection;
    private final int hash;

    public MdgPeerConnection(MdgLib.b connection) {

        // Rejecting null here lets every later method dereference connection without checking.
        if (connection == null) {
            throw new IllegalArgumentException("No null wrappings.");
        }
        this.connection = connection;
        this.hash = connection.a;
    }

    @Override
    public void sendData(byte[] bytes, int offset, int length) {
        try {
            connection.a(bytes, offset, length);
        } catch (com.trifork.mdglib.b e) {
            Log.e("DominionMdg", "sendToPeer caught exception, wrapping " + e);
        }
    }

    @Override
    public void sendMessage(MessageBuilder message) {
        try {
            // The whole message is hex-dumped at debug level before the write, so a large message
            // gives a long log line.
            byte[] bytes = message.toByteArray();
            Log.d("DominionMdg", "sendToPeer " + CumulusUtils.toHexString(bytes));
            connection.a(bytes, 0, bytes.length);
        } catch (com.trifork.mdglib.b e) {
            Log.e("DominionMdg", "sendToPeer caught exception, wrapping " + e);
        }
    }

    @Override
    public void close() {
        connection.b();
    }

    @Override
    public String getPeerId() {
        return connection.a();
    }


    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "DPC@" + hash;
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }
}

/*
 * onNameChanged is the single callback and carries the entered name to the host.
 */
package com.obronex.cumulus.app.firstuse.setup;

/**
 * A host that takes the phone's name from the phone name step.
 */
public interface CreateGroupListener {

    void onNameChanged(String name);
}

/*
 * Declares a single query for objects that can report whether they are on.
 */
package com.obronex.cumulus.metrics;

public interface Switchable {
    boolean isOn();
}

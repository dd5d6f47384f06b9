package com.obronex.cumulus.mdg;

/**
 * Marker interface.
 */
public interface Pairable {

}

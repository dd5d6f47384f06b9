/*
 * An empty interface: it declares no methods, only a type.
 */
package com.obronex.cumulus.core;

public interface Marker {
}

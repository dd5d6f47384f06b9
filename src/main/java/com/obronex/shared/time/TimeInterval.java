/*
 * Holds an immutable start minute and length in minutes. The constructor stores both values
 * without any checks.
 */
package com.obronex.shared.time;

/**
 * A stretch of one day, in minutes: it starts at start and lasts length.
 */
public class TimeInterval {

    public final int start;

    public final int length;

    public TimeInterval(int start, int length) {
        this.start = start;
        this.length = length;
    }
}

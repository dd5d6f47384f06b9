package com.obronex.cumulus.metrics;

import com.obronex.cumulus.core.Mode;

/**
 * getAverage alone returns a boxed Double, so callers must allow null.
 */
public interface Reading {
    double getValue();
    double getValueFor(Mode mode);
    double getMaximum();
    double getMaximumFor(Mode mode);
    double getAverageFor(Mode mode);
    Double getAverage();
    double getTotal();
}

package com.obronex.cumulus.metrics;

import com.obronex.cumulus.core.Mode;

/**
 * getSetpoint alone returns a boxed Double, so callers must allow null.
 */
public interface Reading {
    double getMinimum();
    double getMinimumFor(Mode mode);
    double getMaximum();
    double getMaximumFor(Mode mode);
    double getSetpointFor(Mode mode);
    Double getSetpoint();
    double getMeasuredTemperature();
}

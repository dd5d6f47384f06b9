package com.obronex.cumulus.core;

/**
 * Receives the same DeviceDataModel on every call, so values accumulate across calls.
 */
public abstract class ModelUpdateHandler {

    /**
     * Called after new protocol data has been received and appended to the supplied model object.
     *
     * @param model model instance that contains a set of valid values
     */
    public abstract void onModelChanged(DeviceDataModel model);

    /**
     * Compares a sample against stored payload bytes; implementations decide what counts as a
     * match.
     */
    protected interface PayloadMatcher<T> {
        boolean matches(T sample, byte[] stored);
    }
}

package com.obronex.cumulus.core;

/**
 * Holds the data model of a device and passes received data on to the update handler.
 */
public class DeviceConnection {

    private final String name;
    private final ModelUpdateHandler handler;
    private final DeviceDataModel model;


    public DeviceConnection(String label, ModelUpdateHandler modelHandler) {

        name = label;
        handler = modelHandler;
        model = new DeviceDataModel();
    }

    /**
     * A reset skips the first byte of data. The handler is called after every receive, with the
     * same accumulating model.
     */
    public void receive(byte[] data, boolean reset) {
        model.appendBytes(data, reset ? 1 : 0);
        handler.onModelChanged(model);
    }

    public DeviceDataModel getModel() {
        return model;
    }

    public String getName() {
        return name;
    }
}

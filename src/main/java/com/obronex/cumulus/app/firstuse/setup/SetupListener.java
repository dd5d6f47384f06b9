package com.obronex.cumulus.app.firstuse.setup;

/**
 * Adds restart-or-continue and new-or-existing answers to the setup results, and the pairing
 * that a full thermostat is to drop.
 */
public interface SetupListener extends BaseSetupListener {
    public static enum ModeChoice {
        NEW,
        EXISTING
    }

    public static enum RestartChoice {
        RESTART,
        CONTINUE;
    }

    void onResult(RestartChoice restart);

    void onModeChoice(ModeChoice mode);

    void onPairingCodeEntered(String code);
}

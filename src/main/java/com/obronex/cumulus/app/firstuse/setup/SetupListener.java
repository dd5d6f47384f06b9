package com.obronex.cumulus.app.firstuse.setup;

/**
 * Adds restart-or-continue and new-or-existing answers to the setup results.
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
}

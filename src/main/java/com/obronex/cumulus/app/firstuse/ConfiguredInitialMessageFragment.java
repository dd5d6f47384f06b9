/*
 * Reuses InitialMessageFragment's layout, bottom bar and host wiring, and changes only the header
 * text by overriding getMessage.
 */
package com.obronex.cumulus.app.firstuse;

import com.obronex.devi.smartapp.R;

/**
 * The first page of the user's part when the installer already set the names and the Wi-Fi: the
 * overview follows.
 */
public class ConfiguredInitialMessageFragment extends InitialMessageFragment {

    public static ConfiguredInitialMessageFragment newInstance() {
        return new ConfiguredInitialMessageFragment();
    }

    /**
     * The parent's onCreateView reads this when it fills the header.
     */
    @Override
    protected int getMessage() {
        return R.string.setup_user_configured_initial_message;
    }
}

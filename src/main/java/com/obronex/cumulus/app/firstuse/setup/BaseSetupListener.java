/*
 * Callback for setup results, delivered either plain or paired with a name.
 */
package com.obronex.cumulus.app.firstuse.setup;

import com.obronex.cumulus.app.firstuse.FirstUseState.SetupSettings;

public interface BaseSetupListener {
    void onResult(SetupSettings settings);

    void onNamedResult(String name, SetupSettings settings);
}

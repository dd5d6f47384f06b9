/*
 * Steps call onNext to go forward and onBack to go back, and the host decides what each one does.
 */
package com.obronex.cumulus.app.firstuse.setup;

/**
 * A wizard host that its steps move forward and back.
 */
public interface NavigationListener {

    void onNext();

    void onBack();
}

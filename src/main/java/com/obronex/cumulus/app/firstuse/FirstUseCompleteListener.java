/*
 * Callback the first-use flow calls once its steps are done.
 */
package com.obronex.cumulus.app.firstuse;

public interface FirstUseCompleteListener {

    public void onFirstUseComplete();

}

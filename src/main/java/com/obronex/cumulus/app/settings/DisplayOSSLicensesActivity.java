/*
 * Sets the licence layout and title and turns on the action bar's up arrow. Pressing that arrow
 * finishes the activity, which returns the user to whatever opened it.
 */
package com.obronex.cumulus.app.settings;

import android.os.Bundle;
import android.view.MenuItem;

import com.obronex.cumulus.core.Marker;
import com.obronex.devi.smartapp.R;

/**
 * Screen that shows the open-source licences, opened from the licence screen; the action-bar home
 * item closes it.
 */
public class DisplayOSSLicensesActivity extends android.support.v7.app.AppCompatActivity implements Marker {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_oss);

        setTitle(R.string.license_oss_title);

        // The result of getSupportActionBar is used without a null check, so the theme must give
        // this activity an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Any item other than home goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the end-user license agreement screen with an up arrow in the action bar that closes it; a
 * button in the layout opens DisplayOSSLicensesActivity on top, so going back returns here.
 */
package com.obronex.cumulus.app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.obronex.cumulus.core.Marker;
import com.obronex.devi.smartapp.R;

public class DisplayEulaActivity extends android.support.v7.app.AppCompatActivity implements Marker {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_eula);

        setTitle(R.string.license_eula_title);

        // Set up a 'back' button on action bar at top of screen
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The click only pushes the open-source licenses screen; this activity stays on the back
        // stack beneath it.
        findViewById(R.id.display_license_oss).setOnClickListener(new View.OnClickListener() {
            public void onClick( View view) {
                Intent i = new Intent(DisplayEulaActivity.this, DisplayOSSLicensesActivity.class);
                startActivity(i);
            }
        });

    }

    // Handle 'back' btn on the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returning true marks the up arrow as handled; every other menu id goes to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

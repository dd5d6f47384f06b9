/*
 * Shows a scrollable explanation for a failed pairing. The choice comes from the connected and
 * wifi flags that putConnectionExtras stores in the launching intent. The same three-way choice as
 * the troubleshooter screen (no network, Wi-Fi, other connected) picks a short message and a
 * longer explanation. Back and Up both finish the activity.
 */
package com.obronex.cumulus.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

public class TroubleShootTextActivity extends android.support.v7.app.AppCompatActivity {

    private boolean connected;
    private boolean wifi;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        Log.d( "TroubleShootTextActivity", "onCreate: " );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.network_troubleshooter_text );
        setTitle( R.string.first_time_startup_pairing_failed_troubleshoot );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        getSupportActionBar().setHomeButtonEnabled( true );

		// The launching intent must carry extras from putConnectionExtras; without any extras the
		// Bundle is null and onCreate cannot read the flags. A missing key reads as false, which
		// selects the no-network texts.
		Bundle extras = getIntent().getExtras();
		connected = extras.getBoolean( "ConnectionIsConnect" );
		wifi = extras.getBoolean( "ConnectionIsWifi" );

        // INFO TEXT
        TextView infoTextInfo = (TextView) findViewById( R.id.textView1 );
        infoTextInfo.setText( getMessageResId() );

        TextView textView = (TextView) findViewById(R.id.maintextview);
        // Lets a long explanation scroll inside the TextView itself.
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setText(getExplanationResId());

        findViewById( R.id.backButton ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        } );
    }

    private int getExplanationResId() {
        // Checked first because wifi only has meaning when connected.
        if ( !connected ) {
            return R.string.troubleshooter_pairing_failed_no_network_explanation;
        }
        else if ( wifi ) {
            return R.string.troubleshooter_pairing_failed_no_access_to_cc_cloud_wifi_explanation;
        }
        else {
            return R.string.troubleshooter_pairing_failed_no_access_to_cc_cloud_mobile_explanation;
        }
    }

    private int getMessageResId() {
        if ( !connected ) {
            return R.string.first_time_startup_pairing_failed_no_network;
        }
        else if ( wifi ) {
            return R.string.first_time_startup_pairing_failed_no_access_to_cc_cloud_wifi;
        }
        else {
            return R.string.first_time_startup_pairing_failed_no_access_to_cc_cloud_mobile;
        }
    }

	/**
	 * These keys must match the ones onCreate reads back.
	 */
	public static void putConnectionExtras( Intent intent, boolean connected, boolean wifi ) {
		intent.putExtra( "ConnectionIsConnect", connected );
		intent.putExtra( "ConnectionIsWifi", wifi );
	}

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Log.d( "TroubleShootTextActivity", "onOptionsItemSelected: finish" );
                finish();
                return true;
        }
        return super.onOptionsItemSelected( item );
    }
}

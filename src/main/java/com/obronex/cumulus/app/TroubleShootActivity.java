/*
 * Shows the network troubleshooter screen. onCreate reads the active network once and sorts it as
 * none, Wi-Fi or other connected, and that class picks both the message and the layout of extra
 * steps. The troubleshooter button passes the same two flags to TroubleShootTextActivity as intent
 * extras, so that screen shows matching text. The back button and the action bar's Up button both
 * finish the activity.
 */
package com.obronex.cumulus.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

public class TroubleShootActivity extends android.support.v7.app.AppCompatActivity {

	private boolean connected;
	private boolean wifi;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		Log.d( "TroubleShootActivity", "onCreate: " );
		super.onCreate( savedInstanceState );
		setContentView( R.layout.network_troubleshooter );
		setTitle( R.string.first_time_startup_pairing_failed_troubleshoot );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setHomeButtonEnabled( true );

		ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null NetworkInfo, meaning no active network, counts as disconnected.
		connected = activeNetwork != null && activeNetwork.isConnected();
		// wifi can only be true when connected. The helpers below test connected first: for
		// example, a connected mobile network gives connected=true and wifi=false, which selects
		// the mobile texts.
		wifi = connected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

		// REACT ON CONNECTION STATUS
		{
			TextView infoTextInfo = (TextView) findViewById( R.id.textView1 );
			infoTextInfo.setText( getMessageResId() );
		}

		// EXTRA TROUBLESHOOTING STEPS (depend on connected state)
		ViewGroup container = (ViewGroup) findViewById( R.id.container );
		// The inflated steps are attached straight into container, so the chosen layout becomes
		// part of the screen.
		getLayoutInflater().inflate( getLayoutResId(), container );

		findViewById( R.id.backButton ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				finish();
			}
		} );

		findViewById( R.id.troubleShooterButton ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( TroubleShootActivity.this, TroubleShootTextActivity.class );
				// Passes the state captured in onCreate; the network is not checked again here.
				TroubleShootTextActivity.putConnectionExtras( intent, connected, wifi );
				startActivity( intent );
			}
		} );
	}

	private int getLayoutResId() {
		if ( !connected ) {
			return R.layout.troubleshooter_failconnect_network;
		}
		else if ( wifi ) {
			return R.layout.troubleshooter_failconnect_wifi_internet_no_lan;
		}
		else {
			return R.layout.troubleshooter_failconnect_mobile_internet;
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

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch ( item.getItemId() ) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				Log.d( "TroubleShootActivity", "onOptionsItemSelected: finish" );
				finish();
				// Returning true marks the Up press as handled; any other item goes to the
				// superclass.
				return true;
		}
		return super.onOptionsItemSelected( item );
	}
}

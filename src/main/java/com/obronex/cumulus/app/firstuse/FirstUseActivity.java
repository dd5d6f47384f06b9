package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.logging.LogcatForwarder;
import com.obronex.devi.smartapp.R;

/**
 * Shows the first-use steps and opens the main screen once they are complete.
 */
public class FirstUseActivity extends android.support.v4.app.FragmentActivity implements FirstUseCompleteListener {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.firstuse_activity_container );

		LogcatForwarder.start( this );

		// The start fragment is the first step shown in container; a recreated activity gets it
		// back from the fragment manager.
		if ( savedInstanceState == null ) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add( R.id.container, FirstUseStartFragment.newInstance() );
			transaction.commit();
		}
	}

	@Override
	public void onFirstUseComplete() {
		// Finishes after starting MainActivity, so back from the main screen does not return to
		// first use.
		startActivity( new Intent( this, MainActivity.class ) );
		finish();
	}
}

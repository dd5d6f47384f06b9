/*
 * Adds a spinner and a glass pane to the base activity, driven by the connection handler's busy
 * and connection callbacks. initConnectionHandler runs from setContentView, so both views must
 * already be in the layout then, or an IllegalStateException is thrown. Each show builds fresh
 * animations and starts the spin. Each hide appends a fade-out to the running set, and the
 * fade-out's end listener makes the spinner invisible again.
 */
package com.obronex.cumulus.app;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.obronex.cumulus.animation.AnimationEndAdapter;
import com.obronex.devi.smartapp.R;

public class CumulusSpinnerActivity extends CumulusBaseActivity {

	private View glassPane;
	private View rootSpinner;
	private Animation fadeOutAnimation;
	private Animation spinAnimation;
	private AnimationSet animationSet;

	@Override
	protected void initConnectionHandler() {
		super.initConnectionHandler();
		rootSpinner = findViewById( R.id.rootview_spinner );
		if ( rootSpinner == null ) {
			throw new IllegalStateException( "When using CumulusBaseActivity, there must be a rootview_spinner view." );
		}
		rootSpinner.setVisibility( View.INVISIBLE );

		glassPane = findViewById( R.id.glassPane );
		if ( glassPane == null ) {
			throw new IllegalStateException( "When using CumulusBaseActivity, there must be a rootview_spinner view." );
		}
	}

	private void initAnimations() {

		spinAnimation = AnimationUtils.loadAnimation( this, R.anim.cc_outstanding_anim );

		fadeOutAnimation = AnimationUtils.loadAnimation( this, R.anim.cc_outstanding_fadeout );
		fadeOutAnimation.setAnimationListener( new AnimationEndAdapter() {
			@Override
			public void onAnimationEnd( Animation animation ) {
				// Runs when the fade-out ends, leaving the spinner hidden and its animation
				// cleared so the next show starts from a clean view.
				rootSpinner.setVisibility( View.INVISIBLE );
				rootSpinner.clearAnimation();
			}
		} );

		animationSet = new AnimationSet( true );
		animationSet.setInterpolator( new LinearInterpolator() );
		animationSet.addAnimation( spinAnimation );
	}

	@Override
	public void setSpinnerVisible( boolean loading ) {
		if ( loading ) {
			// A new set on every show, so a fade-out added to an earlier set by a hide does not
			// carry into the new spin.
			initAnimations();
			rootSpinner.setVisibility( View.VISIBLE );
			rootSpinner.startAnimation( animationSet );
		}
		else if ( animationSet != null ){
			animationSet.addAnimation( fadeOutAnimation );
		}
	}

	@Override
	protected void onBusyStateChanged( boolean busy ) {
		super.onBusyStateChanged( busy );
		glassPane.setEnabled( busy );
		// busy=true enables the glass pane and shows the spinner; false disables the pane and
		// starts the fade-out.
		setSpinnerVisible( busy );
	}

	@Override
	protected void onDisconnectedStateChanged( boolean connected ) {
		super.onDisconnectedStateChanged( connected );
		// The glass pane is enabled exactly while disconnected.
		glassPane.setEnabled( !connected );
	}
}

package com.obronex.cumulus.app;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.mdg.ControlState;
import com.obronex.cumulus.mdg.MdgClient;
import com.obronex.cumulus.mdg.MdgProxy;

/**
 * Base for screens that follow the control connection. Lifecycle calls go to a
 * ConnectionLostHandler, which reports busy and connection changes only while the activity is
 * resumed.
 */
public class CumulusBaseActivity extends android.support.v7.app.AppCompatActivity {

	private ConnectionLostHandler connectionHandler;
	protected boolean resumed;
	private Runnable backAction = null;

	public void setBackAction(Runnable backAction) {
		this.backAction = backAction;
	}

	/**
	 * Each setContentView variant creates a new handler. onStart and onResume both use it, so
	 * subclasses must set their content in onCreate.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initConnectionHandler();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initConnectionHandler();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initConnectionHandler();
	}

	/**
	 * Runs after the content is set, so overrides can find their views here.
	 */
	protected void initConnectionHandler() {
		connectionHandler = new ConnectionLostHandler();
	}

	@Override
	protected void onResume() {
		if (connectionHandler == null) {
			throw new IllegalStateException(
					"Subclasses of CumulusBaseActivity must invoke setContentView()");
		}
		super.onResume();
		// Set before the handler runs so that the calls below
		// are delivered. onPause clears it so callbacks arriving while paused are dropped.
		resumed = true;
		connectionHandler.resume();
		// Pushes the current state on every resume, because changes that happened while paused
		// were dropped.
		connectionHandler.onConnectionChanged(MdgProxy.isControlConnected());
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		connectionHandler.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		connectionHandler.stop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		connectionHandler.start();
	}

	@Override
	protected void onDestroy() {
		connectionHandler.destroy();
		super.onDestroy();
	}

	@Override
	public final void onBackPressed() {
		if (backAction != null) {
			backAction.run();
		} else {
			if (!consumeBackPress()) {
				super.onBackPressed();
			}
		}
	}

	// Marks the connection as available again and hides the spinner
	public void resetConnectionState() {
		connectionHandler.resetState();
	}

	/**
	 * Called when the busy-state changes.
	 */
	protected void onBusyStateChanged( boolean busy ) {
	}

	/**
	 * Called on the UI thread when the connection state changes.
	 *
	 * @param connected true when connected, false when not
	 */
	protected void onDisconnectedStateChanged( boolean connected ) {
	}

	/**
	 * Overriding this method enables you to handle the {@link #onBackPressed()} of the user to you's preference. It is invoked by {@link
	 * #onBackPressed()} and returning true will prevent {@link #onBackPressed()} from doing anything.
	 *
	 * @return true, if you took further action on the back-button. You must have taken action.
	 */
	protected boolean consumeBackPress() {
		return false;
	}

	/**
	 * Shows or hides the spinner; implemented by {@code CumulusSpinnerActivity}.
	 */
	protected void setSpinnerVisible( boolean visible ) {
	}

	/**
	 * Tracks the control connection state and forwards changes to the activity while it is resumed.
	 */
	public class ConnectionLostHandler {

		/**
		 * Starts paused, so the first resume does not replay the default false state.
		 */
		private boolean paused = true;
		private boolean connected = false;
		private boolean loading = false;
		private MdgClient.Listener connectionListener = new MdgClient.Listener() {
			@Override
			public void onControlStateChanged( ControlState controlState ) {
				if ( controlState == ControlState.control_connected ) {
					ConnectionLostHandler.this.connected = true;
					Log.d( "ConnectionLostHandler", "connectionOk" );
					onConnectionChanged( ConnectionLostHandler.this.connected );
				}
				else {
					ConnectionLostHandler.this.connected = false;
					Log.d( "ConnectionLostHandler", "connectionFailed" );
					onConnectionChanged( ConnectionLostHandler.this.connected );
				}
			}
		};

		/**
		 * Does nothing unless the activity is resumed. It always clears the busy state, whatever
		 * the connection value.
		 */
		public void onConnectionChanged( final boolean connected ) {
			if ( CumulusBaseActivity.this.resumed ) {
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						onBusyStateChanged( false );
						onDisconnectedStateChanged( connected );
					}
				} );
			}
		}

		public void updateSpinner() {
			if ( CumulusBaseActivity.this.resumed ) {
				CumulusBaseActivity.this.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						setSpinnerVisible( loading );
					}
				} );
			}
		}

		public void pause() {
			paused = true;
		}

		/**
		 * Replays the stored state only if resume runs without a pause or resetState in between.
		 */
		public void resume() {
			if ( !paused ) {
				onConnectionChanged( connected );
			}
			paused = false;
			updateSpinner();
		}

		/**
		 * Forces the connected state and a hidden spinner. Setting paused stops the next resume
		 * from replaying the old stored value.
		 */
		public void resetState() {
			paused = true;
			loading = false;
			onConnectionChanged( true );
			updateSpinner();
		}

		/**
		 * Paired with onStart/onStop, so the listener is registered only between them.
		 */
		public void start() {
			MdgProxy.addListener( connectionListener );
		}

		public void stop() {
			MdgProxy.removeListener( connectionListener );
		}

		public void destroy() {

		}
	}
}

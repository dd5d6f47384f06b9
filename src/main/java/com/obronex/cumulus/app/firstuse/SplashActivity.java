package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.devi.smartapp.R;

/**
 * Splash activity that decides whether to show the first use or the main
 * entrance. The splash is shown briefly on the first resume.
 */
public class SplashActivity extends android.support.v7.app.AppCompatActivity implements Marker, io.tpa.tpalib.lifecycle.f {

	private boolean firstResume = true;
	/**
	 * Stops the next screen from being started twice, for example when the delayed run and a later
	 * resume both fire.
	 */
	private boolean navigated = false;

	private boolean resumed = false;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.active_red)));
		setContentView( R.layout.firstuse_splash );
		firstResume = true;
		navigated = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		if (firstResume) {
			firstResume = false;
			// on first start wait a little while so splash icon can be briefly
			// shown before going to relevant screen
			Runnable launchInTheFuture = new Runnable() {

				@Override
				public void run() {
					// Skipped if the activity was paused during the wait. The next onResume
					// navigates instead, because firstResume is false by then.
					if (resumed) {
						navigateIfReady();
					}
				}
			};

			// The 900 ms delay keeps the splash visible briefly on first launch.
			new Handler(getMainLooper()).postDelayed(launchInTheFuture, 900l);
		} else {
			navigateIfReady();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	private void navigateIfReady() {
		if (!navigated) {
			navigated = true;
			navigate();
		}
	}

	private void navigate() {
		// Registered accounts go straight to MainActivity, and everyone else goes to first use.
		boolean isRegisteredToCCAccount = AccountManager.getInstance().isRegistered();

		Intent nextIntent;
		if (isRegisteredToCCAccount) {
			nextIntent = new Intent(this, MainActivity.class);
		} else {
			nextIntent = new Intent(this, FirstUseActivity.class);
		}

		startActivity(nextIntent);
		// Finished so back does not return to the splash.
		finish();
	}
}

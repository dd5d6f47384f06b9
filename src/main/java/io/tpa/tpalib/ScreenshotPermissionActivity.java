package io.tpa.tpalib;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

//----------------------------------------------------------------------------------------------------------------------
// ScreenshotPermissionActivity
// Requests the screen capture permission and hands the result on.
//----------------------------------------------------------------------------------------------------------------------

public class ScreenshotPermissionActivity extends Activity {
    //-- GLOBAL CONSTANTS ------------------------------------------------------------------------------------------------------
    public final static int REQUEST_MEDIA_PROJECTION_CAPTURE_CODE = 1;

    //-- PUBLIC METHODS --------------------------------------------------------------------------------------------------------
    // onActivityResult METHOD
    // This method is called by the system to provide the Intent and result code of permission acquisition.
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Hand the permission result to the screenshot manager
        ScreenshotManager.getInstance().onPermissionResult(this, requestCode, resultCode, data);
        // The activity finishes after forwarding, whatever the result code, so it never stays on
        // screen.
        finish();
    }

    //-- PROTECTED METHODS -----------------------------------------------------------------------------------------------------
    // onCreate METHOD
    // This method is called when activity is initially created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Without the service no request starts, so onActivityResult never runs and this activity
        // is not finished here.
        if (projectionManager != null) {
            // This code comes back as requestCode in onActivityResult and is passed on to
            // ScreenshotManager unchanged.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION_CAPTURE_CODE);
        }
    }

    // onDestroy METHOD
    // This method is called when activity is destroyed.
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

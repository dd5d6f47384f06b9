/*
 * Starts an implicit ACTION_VIEW intent for the parsed URL. If no app can handle it, startActivity
 * throws ActivityNotFoundException.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web page in the phone's browser.
 */
public class UrlOpener {

    public static void open(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}

/*
 * Opens the FAQ page, whose address is taken from a string resource, in a WebView that keeps link
 * navigation inside itself. Back runs the default handling and then applies ActivityTransitions.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obronex.devi.smartapp.R;

public class HelpContextualActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contextual_help);
        setTitle(R.string.setup_help_title);

        String link = getString(R.string.http_app_faq);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps tapped links inside this WebView
            // instead of handing them to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(link);
    }

    @Override
    public void onBackPressed() {
        // The default handling runs first, so back leaves this screen rather than stepping back
        // through WebView pages; the transition is applied after that.
        super.onBackPressed();
        exitSetupFlow();
    }

    protected void exitSetupFlow() {
        ActivityTransitions.apply(this);
    }
}

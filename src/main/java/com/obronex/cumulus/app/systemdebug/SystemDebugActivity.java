/*
 * Hosts the system-debug screen: a ViewPager backed by StatusPagerAdapter with a title indicator
 * above it, and an action bar whose up button closes the screen. In debug builds it also offers
 * menu actions that broadcast requests through DominionRequest's static helpers to start a
 * software update check or to change how long devices keep logging.
 */
package com.obronex.cumulus.app.systemdebug;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.util.DominionRequest;
import com.obronex.devi.smartapp.R;
import com.viewpagerindicator.TitlePageIndicator;
import android.support.v4.view.ViewPager;

public class SystemDebugActivity extends android.support.v7.app.AppCompatActivity implements Marker {

    private ViewPager viewPager;
    private StatusPagerAdapter pagerAdapter;
    private TitlePageIndicator indicator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SystemDebugActivity", "onCreate: savedInstanceState=" + savedInstanceState);
        // Views and the adapter are set up on every create. When the activity is re-created from
        // saved state, the adapter finds the restored status page by its tag.
        setContentView(R.layout.systemdebug_main);
        setTitle(R.string.settings_system_information);
        pagerAdapter = new StatusPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        indicator = (TitlePageIndicator) findViewById(R.id.indicator);
        // The indicator reads its titles and page count from the pager, so it must be bound after
        // viewPager.setAdapter.
        indicator.setViewPager(viewPager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Release builds add no items, but the method still returns true, so the menu is shown,
        // just empty.
        if (CumulusApplication.isDebugBuild()) {
            inflater.inflate(R.menu.menu_debuglog, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_updatesoftware:
                DominionRequest.sendSoftwareUpdateCheck();
                return true;
            case R.id.action_enablelogging:
                // Asks devices to log until 60 days from now.
                DominionRequest.setLoggingDays(60);
                return true;
            case R.id.action_disablelogging:
                // A negative count puts the log-until time in the past; -1 gives now minus
                // 86,400,000 ms, one day ago.
                DominionRequest.setLoggingDays(-1);
                return true;
            case android.R.id.home:
                // Closes the activity instead of navigating to a parent, so up behaves like back.
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

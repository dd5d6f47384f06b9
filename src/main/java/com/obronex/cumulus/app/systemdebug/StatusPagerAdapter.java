/*
 * Feeds the system-debug ViewPager a single status page. The pager asks getCount for the page
 * count, then getItem and getPageTitle for each position below it.
 */
package com.obronex.cumulus.app.systemdebug;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.obronex.cumulus.app.firstuse.FragmentPageAdapter;

class StatusPagerAdapter extends FragmentPageAdapter {
    public StatusPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment f = null;
        // Position 0 is the only one below getCount, so it is the only one the pager asks for; any
        // other position returns null.
        if (pos==0) {
            f = new StatusFragment();
        }
        return f;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Unknown positions fall through to an empty title rather than null.
        String title = "";
        if (position == 0) {
            title = "Status";
        } else if (position == 1) {
            title = "Log";
        } else if (position == 2) {
            title = "Json";
        }
        return title;
    }
}

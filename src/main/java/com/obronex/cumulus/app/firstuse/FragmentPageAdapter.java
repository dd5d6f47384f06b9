/*
 * Supplies a pager with fragment pages and batches each update's attach, add and detach steps into
 * one fragment transaction. instantiateItem or destroyItem opens the transaction when it is first
 * needed, and finishUpdate commits it. Each page is tagged with its container id and item id, so a
 * fragment detached earlier is found by tag and attached again instead of being rebuilt through
 * getItem. setPrimaryItem turns on the menu and user-visible hint of one fragment, and
 * instantiateItem keeps them off for every other page. The adapter saves and restores no state of
 * its own.
 */
package com.obronex.cumulus.app.firstuse;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;


public abstract class FragmentPageAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Shared by all page calls until finishUpdate commits it and resets it to null.
     */
    private FragmentTransaction transaction = null;
    /**
     * The fragment last passed to setPrimaryItem, or null before the first call.
     */
    private Fragment currentFragment = null;
    public FragmentPageAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
    @Override
    public void startUpdate(ViewGroup viewGroup) {

    }
    /**
     * Called only when the fragment manager holds no fragment under this position's tag, so the
     * result is added as a new fragment.
     */
    public abstract Fragment getItem(int i);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        long itemId = getItemId(position);
        String fragTag = makeFragmentName(container.getId(), itemId);
        // A detached fragment stays registered in the fragment manager, so a page destroyed
        // earlier is found here and attached again with its state.
        Fragment fragment = fragmentManager.findFragmentByTag(fragTag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment,fragTag);
        }
        // Every fragment other than the current one gets false on both calls. The current one gets
        // true in setPrimaryItem.
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detach rather than remove, so the fragment keeps its tag and a later instantiateItem for
        // the same item id attaches it again.
        transaction.detach((Fragment)object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // Runs the committed operations at once, so the added or attached fragments have their
            // views before the pager matches them in isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment)object).getView() == view;
    }

    @Override
    public android.os.Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(android.os.Parcelable state, ClassLoader loader) {
    }

    /**
     * By default the id is the position. The id goes into the fragment tag, so overriding this
     * changes which stored fragment a position reuses.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * For example, view id 7 and item id 2 give "android:switcher:7:2".
     */
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

}

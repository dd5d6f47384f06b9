package com.obronex.cumulus.app.firstuse;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.notsupport.p;

/**
 * Pager adapter that keeps each page fragment in the FragmentManager under a tag built from the
 * container id and the item id.
 */
public abstract class FragmentPageAdapter extends p {
    private final FragmentManager fragmentManager;
    /**
     * Shared by all page calls until b(ViewGroup) passes it to d() and resets it to null.
     */
    private FragmentTransaction transaction = null;
    private Fragment currentFragment = null;
    public FragmentPageAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
    @Override
    public void a(ViewGroup viewGroup) {

    }
    public abstract Fragment getItem(int i);

    @Override
    public Object a(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.a();
        }
        long itemId = getItemId(position);
        String fragTag = makeFragmentName(container.getId(), itemId);
        // A fragment already stored under the tag is reused; getItem is called only when none
        // exists.
        Fragment fragment = fragmentManager.findFragmentByTag(fragTag);
        if (fragment != null) {
            transaction.c(fragment);
        } else {
            fragment = getItem(position);
            String fragmentName = makeFragmentName(container.getId(), itemId);
            transaction.a(container.getId(), fragment,fragmentName);
        }
        // Every fragment other than the current one gets false on both calls. The current one gets
        // true in b(ViewGroup, int, Object).
        if (fragment != currentFragment) {
            fragment.e(false);
            fragment.f(false);
        }
        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.a();
        }
        transaction.b((Fragment)object);
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        // Only a change of page flips the flags, on the old fragment first and then on the new
        // one.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.e(false);
                currentFragment.f(false);
            }
            if (fragment != null) {
                fragment.e(true);
                fragment.f(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void b(ViewGroup container) {
        if (transaction != null) {
            transaction.d();
            transaction = null;
            fragmentManager.b();
        }
    }

    @Override
    public boolean a(View view, Object object) {
        return ((Fragment)object).t() == view;
    }

    @Override
    public android.os.Parcelable a() {
        // No adapter state is saved, and restoring ignores whatever it is given.
        return null;
    }

    @Override
    public void a(android.os.Parcelable state, ClassLoader loader) {
    }

    /**
     * Tags are built from this id. A subclass whose pages can move must return stable ids, or a
     * stored fragment is found for the wrong position.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * viewId 5 and id 2 give "android:switcher:5:2".
     */
    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

}

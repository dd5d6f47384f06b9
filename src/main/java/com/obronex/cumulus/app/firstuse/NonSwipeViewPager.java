/*
 * ViewPager that ignores every touch. It never takes touches from its children and never handles
 * them itself, so users cannot swipe, and pages change only when code selects them.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NonSwipeViewPager extends ViewPager {

	public NonSwipeViewPager(Context context) {
		super( context );
	}

	public NonSwipeViewPager(Context context, AttributeSet attrs) {
		super( context, attrs );
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}

/*
 * Blocks user swipes by refusing all touch events, and can slow animated page changes by swapping
 * ViewPager's private scroller, through reflection, for one that scales every scroll duration.
 */
package com.elvetec.happywe.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager that ignores swipes: pages change only through setCurrentItem.
 */
public class NonSwipeableViewPager extends ViewPager {

    private static final String TAG = "NonSwipeableViewPager";

    private ScaledDurationScroller mScroller;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting lets child views still receive their touches.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming none of its own touches means drags never move the pager.
        return false;
    }

    /**
     * Multiplies the duration of every animated page change, e.g. 5.0 makes it five times slower.
     * ViewPager has no setter for its Scroller, so the private field is replaced once.
     */
    public void setScrollDurationFactor(double factor) {
        // The reflective swap happens only on the first call; later calls just change the factor.
        if (mScroller == null) {
            try {
                Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
                interpolatorField.setAccessible(true);
                Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                // sInterpolator is static, so it is read with a null receiver; reusing it keeps
                // the pager's easing curve.
                mScroller = new ScaledDurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
                scrollerField.set(this, mScroller);
            } catch (ReflectiveOperationException e) {
                // mScroller stays null here, so the next call tries the swap again.
                Log.e(TAG, "Scroller not replaced, page changes keep their speed", e);
                return;
            }
        }
        mScroller.factor = factor;
    }

    private static class ScaledDurationScroller extends Scroller {

        double factor = 1;

        ScaledDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // E.g. a 200 ms scroll with factor 5.0 lasts 1000 ms; the cast truncates fractional
            // milliseconds.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}

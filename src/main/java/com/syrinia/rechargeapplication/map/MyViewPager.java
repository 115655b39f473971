/*
 * ViewPager whose swiping can be switched off with setLocked. While locked, both touch handlers
 * return false, so swipes neither page nor get consumed; when unlocked, an exception from
 * ViewPager's interception is swallowed and the event is reported as not intercepted.
 */
package com.syrinia.rechargeapplication.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {

    private boolean locked = false;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!locked)
        {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return !locked && super.onTouchEvent(event);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}

/*
 * A ViewPager that ignores all touch input, so pages change only through setCurrentItem, and whose
 * page scrolls always last 350 ms. The constructor replaces ViewPager's private mScroller field by
 * reflection with a FixedScroller. If that fails, the exception is logged and the default scroller
 * stays.
 */
package com.dalrania.matlauncher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public final class ViewPagerWithoutSwipe extends ViewPager {

    public ViewPagerWithoutSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    private void replaceScroller() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // never allow swiping to switch between pages
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never intercepting leaves touches to the page content and tab views.
        return false;
    }
    public class FixedScroller extends Scroller {
        public FixedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        /**
         * Every page scroll takes a fixed 350 ms.
         */

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored, so smooth and instant scroll requests with
            // animation all take 350 ms.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}

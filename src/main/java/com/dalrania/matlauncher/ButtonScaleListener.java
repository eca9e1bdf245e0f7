/*
 * Gives a view press feedback by playing one inflated animator set when a finger goes down and
 * another when it lifts or the gesture is cancelled. Each listener loads its own pair of sets in
 * the constructor and retargets them at whichever view sends the event.
 */
package com.dalrania.matlauncher;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ButtonScaleListener implements View.OnTouchListener {
    private final Context context;
    private final AnimatorSet reduceAnimator, regainAnimator;

    ButtonScaleListener(Context context)
    {
        this.context = context;
        reduceAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this.context, R.animator.reduce_size);
        regainAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this.context, R.animator.regain_size);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                reduceAnimator.setTarget(v);
                reduceAnimator.start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                regainAnimator.setTarget(v);
                regainAnimator.start();
                break;
        }

        Log.e("quillfern", "Action: "+event.getAction());
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // after the animation starts.
        return false;
    }
}

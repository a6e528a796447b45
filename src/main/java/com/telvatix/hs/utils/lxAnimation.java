/*
 * Runs a ValueAnimator over a series of x/y points, interpolating linearly between neighbouring
 * points and handing each frame a new Anim.
 */
package com.telvatix.hs.utils;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;

public class lxAnimation {

    public static class Anim {
        public float x;
        public float y;

        public Anim(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private static final TypeEvaluator<Anim> EVALUATOR = new TypeEvaluator<Anim>() {
        @Override
        public Anim evaluate(float fraction, Anim start, Anim end) {
            // Example: start (0, 0), end (10, 20) and fraction 0.25 give (2.5, 5).
            return new Anim(start.x + fraction * (end.x - start.x), start.y + fraction * (end.y - start.y));
        }
    };

    /** Animates through values in ms milliseconds; each step hands an Anim to update. */
    public static ValueAnimator Animator(long ms, ValueAnimator.AnimatorUpdateListener update,
                                         Animator.AnimatorListener listener, Anim... values) {
        // The cast passes the points as the varargs array itself, and with several points each
        // neighbouring pair gets an equal share of the duration.
        ValueAnimator animator = ValueAnimator.ofObject(EVALUATOR, (Object[]) values);
        animator.setDuration(ms);
        animator.addUpdateListener(update);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
        return animator;
    }
}

package com.nineoldandroids.a;

import android.animation.ObjectAnimator;
import android.view.animation.Interpolator;

/**
 * Stand-in for NineOldAndroids' ObjectAnimator under the obfuscated name com.nineoldandroids.a.j,
 * handing on to android.animation.ObjectAnimator.
 */
public final class j extends a {

    private j(ObjectAnimator animator) {
        super(animator);
    }

    /** ofFloat(target, propertyName, values) */
    public static j a(Object target, String propertyName, float... values) {
        return new j(ObjectAnimator.ofFloat(target, propertyName, values));
    }

    /** setInterpolator(interpolator) */
    public void a(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }
}

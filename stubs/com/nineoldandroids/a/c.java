package com.nineoldandroids.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

/**
 * Stand-in for NineOldAndroids' AnimatorSet under the obfuscated name com.nineoldandroids.a.c,
 * handing on to android.animation.AnimatorSet.
 */
public final class c extends a {

    public c() {
        super(new AnimatorSet());
    }

    private AnimatorSet set() {
        return (AnimatorSet) animator;
    }

    /** playTogether(items) */
    public void a(a... items) {
        Animator[] animators = new Animator[items.length];
        for (int i = 0; i < items.length; i++) {
            animators[i] = items[i].animator;
        }
        set().playTogether(animators);
    }

    /** setDuration(duration) */
    public c b(long duration) {
        set().setDuration(duration);
        return this;
    }

    /** addListener(listener) */
    public void a(final a_2 listener) {
        set().addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.a(c.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.b(c.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.a();
            }
        });
    }

    /** isRunning() */
    public boolean c() {
        return set().isRunning();
    }
}

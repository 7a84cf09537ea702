package com.nineoldandroids.a;

/**
 * Stand-in for NineOldAndroids' Animator under the obfuscated name com.nineoldandroids.a.a: holds
 * the android.animation.Animator that does the work.
 */
public abstract class a {

    final android.animation.Animator animator;

    a(android.animation.Animator animator) {
        this.animator = animator;
    }

    /** start() */
    public void a() {
        animator.start();
    }

    /**
     * NineOldAndroids' Animator.AnimatorListener, obfuscated as the nested a.a (written a_2, as a
     * nested class cannot share its outer class's name).
     */
    public interface a_2 {

        /** onAnimationCancel */
        void a();

        /** onAnimationStart */
        void a(a animation);

        /** onAnimationEnd */
        void b(a animation);
    }
}

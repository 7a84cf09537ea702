package cn.soldalix.groups.ui.fragment;

/**
 * Only b does work, handing off to the fragment's onParentAnimationEnd. The other two callbacks
 * are empty.
 */
final class ParentAnimatorListener implements com.nineoldandroids.a.a.a_2 {
    final CardMessageListFragment fragment;

    ParentAnimatorListener(CardMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a() {
    }

    @Override
    public final void a(com.nineoldandroids.a.a paramAnimator) {
    }

    @Override
    public final void b(com.nineoldandroids.a.a paramAnimator) {
        this.fragment.onParentAnimationEnd();
    }
}

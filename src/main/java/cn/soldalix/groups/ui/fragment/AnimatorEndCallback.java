package cn.soldalix.groups.ui.fragment;

/**
 * Only b does work, delegating to the fragment. The other two callbacks are empty.
 */
final class AnimatorEndCallback implements com.nineoldandroids.a.a.a_2 {
    final CardMessageListFragment fragment;

    AnimatorEndCallback(CardMessageListFragment fragment) {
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
        CardMessageListFragment.access$2800(this.fragment);
    }
}

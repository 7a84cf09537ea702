/*
 * Posted by LoginFragment.onLayoutSizeChanged when the shrunk height cannot fit the account row
 * and login button. It sets the top padding to basePaddingTop - layoutOffset, lifting the account
 * row to the top.
 */
package cn.soldalix.groups.ui.fragment;

final class ResetPaddingRunnable implements Runnable {

    private final LoginFragment fragment;

    ResetPaddingRunnable(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.windowView.setPadding(fragment.windowView.getPaddingLeft(),
                fragment.basePaddingTop - fragment.layoutOffset,
                fragment.windowView.getPaddingRight(), fragment.windowView.getPaddingBottom());
    }
}

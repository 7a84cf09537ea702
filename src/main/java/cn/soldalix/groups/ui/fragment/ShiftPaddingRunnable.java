/*
 * Posted when the shrunk height offset still fits the account-to-button span. It sets the top
 * padding to basePaddingTop - buttonBottomOffset + offset, so the login button bottom lands at
 * offset.
 */
package cn.soldalix.groups.ui.fragment;

final class ShiftPaddingRunnable implements Runnable {

    private final LoginFragment fragment;
    private final int offset;

    ShiftPaddingRunnable(LoginFragment fragment, int offset) {
        this.fragment = fragment;
        this.offset = offset;
    }

    @Override
    public void run() {
        fragment.windowView.setPadding(fragment.windowView.getPaddingLeft(),
                fragment.basePaddingTop - fragment.buttonBottomOffset + offset,
                fragment.windowView.getPaddingRight(), fragment.windowView.getPaddingBottom());
    }
}

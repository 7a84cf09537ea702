package cn.soldalix.groups.ui.view;

/**
 * Callbacks to a panel about layout padding, key events, keyboard height and whether swiping is
 * allowed.
 */
public interface PanelStateListener {
    public void onLayoutChanged(boolean paddingEnable, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom);
    public boolean onKeyEvent(int keyCode);
    public void onKeyboardHeight(int height);
    public boolean canSwipe();
}

package cn.soldalix.groups.ui.fragment;

/**
 * Positive button of the delete confirmation opened from ViewMessageFragment's more menu; it
 * deletes as ActionSheetDeleteListener does.
 */
final class MoreMenuDeleteListener extends ActionSheetDeleteListener {

    MoreMenuDeleteListener(ViewMessageFragment fragment, String msgId) {
        super(fragment, msgId);
    }
}

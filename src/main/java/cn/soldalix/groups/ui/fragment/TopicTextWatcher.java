/*
 * Forwards each edit of the topic field to its owner: blank or whitespace-only text restores the
 * cached list through refresh, and any other text runs search with the untrimmed string.
 */
package cn.soldalix.groups.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;

final class TopicTextWatcher implements TextWatcher {

    final TopicSelectFragment owner;

    TopicTextWatcher(TopicSelectFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String t = s.toString();
        if (t.trim().length() <= 0) {
            owner.refresh();
        } else {
            owner.search(t);
        }
    }
}

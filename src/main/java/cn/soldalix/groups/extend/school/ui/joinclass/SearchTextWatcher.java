/*
 * Forwards every change of the search box to AddClassSearchFragment. Blank text only turns off
 * paging; other text restarts the search from the first page, using the untrimmed text.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.text.Editable;
import android.text.TextWatcher;

import cn.rallatra.android.framework.util.StringUtils;

final class SearchTextWatcher implements TextWatcher {

    final AddClassSearchFragment fragment;

    SearchTextWatcher(AddClassSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString();
        if (StringUtils.isBlank(text)) {
            fragment.clearSearch();
        } else {
            fragment.search(text);
        }
        // Runs after either branch so the load-more footer follows the new hasMore.
        fragment.updateLoadState();
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}

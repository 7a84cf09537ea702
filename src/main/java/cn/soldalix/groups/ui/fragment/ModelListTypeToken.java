package cn.soldalix.groups.ui.fragment;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import cn.soldalix.groups.logic.model.BehaviorEntry;

/**
 * Subclassed so Gson can read the full List<BehaviorEntry> type at runtime.
 */
final class ModelListTypeToken extends TypeToken<List<BehaviorEntry>> {
    final CardMessageListFragment fragment;

    ModelListTypeToken(CardMessageListFragment fragment) {
        this.fragment = fragment;
    }
}

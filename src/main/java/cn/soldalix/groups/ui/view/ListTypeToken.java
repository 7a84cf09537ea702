/*
 * Gson type token that captures List<BehaviorEntry>, so JSON can be parsed into that generic list
 * type.
 */
package cn.soldalix.groups.ui.view;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import cn.soldalix.groups.logic.model.BehaviorEntry;

final class ListTypeToken extends TypeToken<List<BehaviorEntry>> {
    final CardItemHolder holder;

    ListTypeToken(CardItemHolder paramValue) {
        this.holder = paramValue;
    }
}

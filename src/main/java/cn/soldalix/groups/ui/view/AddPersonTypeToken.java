/*
 * A Gson type token that captures the generic type ArrayList of CategoryResponse.CategoryInfo, and
 * also keeps the view passed to it.
 */
package cn.soldalix.groups.ui.view;

import com.google.gson.reflect.TypeToken;

import cn.soldalix.groups.logic.transport.data.CategoryResponse;

import java.util.ArrayList;

final class AddPersonTypeToken extends TypeToken<ArrayList<CategoryResponse.CategoryInfo>> {
    final AddPersonView addPersonView;

    AddPersonTypeToken(AddPersonView addpersonview) {
        super();
        addPersonView = addpersonview;
    }
}

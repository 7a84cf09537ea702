/*
 * Gson type token for an ArrayList of CategoryInfo, which the attendance page uses to parse the
 * symptom list returned from the symptom screen.
 */
package cn.soldalix.groups.ui.fragment;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;

final class SymptomListTypeToken extends TypeToken<ArrayList<CategoryInfo>> {
    final AttendancePublishFragment attendancePage;

    SymptomListTypeToken(AttendancePublishFragment fragment) {
        super();
        this.attendancePage = fragment;
    }
}

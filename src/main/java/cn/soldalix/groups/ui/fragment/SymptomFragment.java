/*
 * Extends the category list with a temperature picker for categories whose status is "2". Tapping
 * such a row shows TempSelectionPicker preset to that category's stored value. Confirming stores
 * the picked temperature as the category's extension and marks the category selected, while
 * clearing removes both. Other rows use the parent's tap handling. A starting temperature may come
 * from the "data" argument and is attached to the first status-"2" category whenever the course
 * list changes.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.ui.view.picker.TempSelectionPicker;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class SymptomFragment extends SelectCourseFragment implements PickerBase.PickerListener {

    /**
     * The status-"2" category most recently tapped; the picker's confirm and clear callbacks act
     * on it.
     */
    private CategoryResponse.CategoryInfo selectedCategory;
    /**
     * Temperature text from the "data" argument, or the default temperature string once
     * onCoursesChanged has needed a value.
     */
    private String value;
    private TempSelectionPicker picker;

    public static SymptomFragment newInstance(Bundle bundle) {
        SymptomFragment fragment = new SymptomFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getTitleResId() {
        return R.string.symptom_title;
    }

    /**
     * Only the first status-"2" category in the update receives value as its extension, since the
     * loop breaks after it. A blank value is first replaced by the default temperature string and
     * kept in the field for later calls. The parent then gets the modified list.
     */
    @Override
    protected void onCoursesChanged(ArrayList<CategoryResponse.CategoryInfo> updateList) {
        if(updateList != null && !updateList.isEmpty()) {
            for (CategoryResponse.CategoryInfo info : updateList) {
                String type = info.getStatus();
                if("2".equals(type)){
                    if(StringUtils.isBlank(value)){
                        value = getString(R.string.default_temperature);
                    }
                    info.setExtension(value);
                    break;
                }
            }
        }
        super.onCoursesChanged(updateList);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_symptom_list;
    }

    @Override
    protected String getSelectType() {
        return "17"; // 症状类型
    }

    @Override
    protected int getAddTitleResId() {
        return R.string.add_approval_type_title;
    }

    /**
     * Hides the picker and undoes the tapped category's selection: its extension is cleared and
     * its id and object leave selectedIds and selectedCourses, which are created empty if null.
     * The adapter is refreshed only when the category has an id.
     */
    @Override
    public void onSelectionCleared() {
        if(picker != null){
            picker.setVisibility(View.GONE);
            if(selectedCategory != null){
                selectedCategory.setExtension(null);
                if(selectedIds == null) {
                    selectedIds = new ArrayList<String>();
                }
                if(selectedCourses == null) {
                    selectedCourses = new ArrayList<CategoryResponse.CategoryInfo>();
                }
                Long id = selectedCategory.getId();
                if (id != null) {
                    String idStr = String.valueOf(id);
                    if(selectedIds.contains(idStr)){
                        selectedIds.remove(idStr);
                        selectedCourses.remove(selectedCategory);
                    }
                    adapter.setSelectedIds(selectedIds);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getHintText() {
        return getString(R.string.edit_approval_category_hint);
    }

    @Override
    protected int getEmptyToastResId() {
        return R.string.edit_approval_category_toast;
    }

    @Override
    protected String getEmptyToastText() {
        return getString(R.string.edit_approval_category_toast);
    }

    @Override
    protected String getCourseTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected String getSystemTipText() {
        return getString(R.string.edit_system_category_approval_type_tip);
    }

    @Override
    protected String getEditTitle() {
        return getString(R.string.edit_approval_category_title);
    }

    @Override
    protected String getDeleteText() {
        return getString(R.string.edit_category_approval_del);
    }

    /**
     * The arguments must be non-null; the "data" key is optional.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if(arguments.containsKey("data")){
            value = arguments.getString("data");
        }
    }

    /**
     * Status-"2" rows open the picker and return before the parent's handler, so they are not
     * toggled directly. The picker starts from the row's extension or, if that is blank, the
     * default temperature; both strings are parsed as doubles, so a non-numeric one throws
     * NumberFormatException. If there is no picker, the row falls back to the parent's handling.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerViewsCount < 0) {
                return;
            }
        }
        CategoryResponse.CategoryInfo info = (CategoryResponse.CategoryInfo)parent.getItemAtPosition(position);
        if(info != null){
            String type = info.getStatus();
            if("2".equals(type)) {
                selectedCategory = info;
                if(picker != null) {
                    picker.setVisibility(View.VISIBLE);
                    String ext = info.getExtension();
                    if(StringUtils.isBlank(ext)){
                        picker.setTemperature(Double.parseDouble(getString(R.string.default_temperature)));
                    }else{
                        picker.setTemperature(Double.valueOf(ext));
                    }
                    return;
                }
            }
            super.onItemClick(parent, view, position, id);
        }
    }

    /**
     * The layout from getLayoutResId must contain a TempSelectionPicker with id picker, since it
     * is cast and used without a null check. Registering the listener here routes confirm and
     * clear to this fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        picker = (TempSelectionPicker)view.findViewById(R.id.picker);
        picker.setPickerListener(this);
        picker.setTemperature(Double.parseDouble(getString(R.string.default_temperature)));
    }

    /**
     * Removing the id before adding it keeps each id once in selectedIds, so confirming the same
     * category twice updates its temperature without a duplicate. Example: the picker reads 37.5,
     * the extension becomes "37.5", and the id and category go to the end of both lists.
     */
    @Override
    public void onSelectionConfirmed() {
        if(picker != null){
            picker.setVisibility(View.GONE);
            double a = picker.getTemperature();
            if (selectedCategory != null) {
                selectedCategory.setExtension(String.valueOf(a));
                if(selectedIds == null) {
                    selectedIds = new ArrayList<String>();
                }
                if(selectedCourses == null) {
                    selectedCourses = new ArrayList<CategoryResponse.CategoryInfo>();
                }
                Long id = selectedCategory.getId();
                if (id != null) {
                    String idStr = String.valueOf(id);
                    if(selectedIds.contains(idStr)){
                        selectedIds.remove(idStr);
                        selectedCourses.remove(selectedCategory);
                    }
                    selectedIds.add(idStr);
                    selectedCourses.add(selectedCategory);
                    adapter.setSelectedIds(selectedIds);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

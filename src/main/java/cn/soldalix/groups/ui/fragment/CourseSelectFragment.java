/*
 * Lets a user pick the courses a contact teaches in one group and submits only the difference from
 * what is stored locally. onCreate reads the contact and group from the arguments and loads the
 * stored course entries. onItemClick toggles selections in the inherited selectedIds and
 * selectedCourses lists. The confirm button in onClick builds one relation update holding new and
 * removed entries and sends it through SchoolGroupTransport, and onMessageReceived closes the
 * screen when the server answers with code 1.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolClassInfo;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public final class CourseSelectFragment extends SelectCourseFragment {
    private String relationId;
    private String contactId;
    private String groupNumber3;
    private String groupType;
    private String type;
    /**
     * Stored course entries for this contact and group, loaded once in onCreate; onClick compares
     * against a copy, so this list stays as loaded for the life of the fragment.
     */
    private ArrayList<DataHelper.Extension> extensions;

    /**
     * onCreate calls getString on the arguments without a null check, so the bundle passed here
     * must not be null.
     */
    public static CourseSelectFragment newInstance(Bundle bundle) {
        CourseSelectFragment fragment = new CourseSelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        dismissProgressDialog();
        switch (response.getHeader().getType()) {
            // Only the relation update reply is handled: code 1 finishes with an empty Intent as
            // the result, while a null body or any other code shows the server error.
            case 2057: {
                GroupListResp r = (GroupListResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    finishWithResult(new Intent());
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            boolean update = true;
            SchoolClassInfo.UserInfo2 request = new SchoolClassInfo.UserInfo2();
            request.setId(relationId);
            request.setUserId(contactId);
            request.setGroupId(groupNumber3);
            request.setUserType(type);
            ArrayList<SchoolClassInfo.UserInfo2.MetaData> saveList = null;

            //保存教授列表
            if (selectedCourses != null && !selectedCourses.isEmpty()) {
                // Each selected course becomes one m_teach_course entry for the contact; a course
                // with a null id gets no obj, and a null name is sent as an empty string.
                saveList = new ArrayList<>();
                for (CategoryResponse.CategoryInfo courseInfo : selectedCourses) {
                    SchoolClassInfo.UserInfo2.MetaData saveData = new SchoolClassInfo.UserInfo2.MetaData();
                    saveData.setUserId(contactId);
                    if (courseInfo.getId() != null) {
                        saveData.setObj(String.valueOf(courseInfo.getId()));
                    }
                    saveData.setExtension(StringUtils.nullToEmpty(courseInfo.getName()));
                    saveData.setKey("m_teach_course");
                    saveList.add(saveData);
                }
            }


            //与已保存的课程对比: 已存在的不再提交, 剩余的已保存课程标记为删除
            if (extensions !=null && !extensions.isEmpty()){
                ArrayList<DataHelper.Extension> extensions = new ArrayList<>(this.extensions);
                // Despite its name, this list gathers both the unmatched selections, as new
                // entries, and the leftover stored entries flagged for deletion.
                ArrayList<SchoolClassInfo.UserInfo2.MetaData> deleteList;
                boolean hasDelete;
                if (saveList != null && !saveList.isEmpty()) {
                    deleteList = new ArrayList<>();
                    for (SchoolClassInfo.UserInfo2.MetaData saveData : saveList) {
                        boolean delete = false;
                        for (DataHelper.Extension extension : extensions) {
                            if (StringUtils.equalsNullSafe(extension.getObj(), saveData.getObj())) {
                                // Removing the match changes only the local copy, so the list
                                // loaded in onCreate stays whole for later submits. The break
                                // right after the removal keeps the for-each from iterating over a
                                // changed list, which would throw ConcurrentModificationException.
                                extensions.remove(extension);
                                delete = true;
                                break;
                            }
                        }
                        if (!delete) {
                            deleteList.add(saveData);
                        }
                    }
                    // Stored entries still in the copy were deselected; each is sent with only its
                    // mId and status d.
                    if (extensions != null && !extensions.isEmpty()) {
                        for (DataHelper.Extension extension : extensions) {
                            SchoolClassInfo.UserInfo2.MetaData data = new SchoolClassInfo.UserInfo2.MetaData();
                            data.setId(extension.getMId());
                            data.setStatus("d");
                            deleteList.add(data);
                        }
                        hasDelete = true;
                    } else {
                        hasDelete = false;
                    }
                } else {
                    // Nothing is selected while entries are stored, so every stored entry is
                    // flagged for deletion.
                    deleteList = new ArrayList<>();
                    for (DataHelper.Extension extension : extensions) {
                        SchoolClassInfo.UserInfo2.MetaData data = new SchoolClassInfo.UserInfo2.MetaData();
                        data.setId(extension.getMId());
                        data.setStatus("d");
                        deleteList.add(data);
                    }
                    hasDelete = true;
                }
                // The list is empty only when every selection matched a stored entry and none
                // remain; hasDelete is then false, so update turns false and no request is sent.
                if (!deleteList.isEmpty()) {
                    request.setMetaDatas(deleteList);
                } else {
                    request.setMetaDatas(null);
                    update = hasDelete;
                }
            }else if (saveList !=null && !saveList.isEmpty()){
                request.setMetaDatas(saveList);
            } else {
                update = false;
            }

            if (!update) {
                getActivity().finish();
            } else {
                ArrayList<SchoolClassInfo.UserInfo2> requests = new ArrayList<>();
                requests.add(request);

                initHandler();
                new SchoolGroupTransport(getActivity())
                        .updateRelation(requests, UserInfo.getInstance().getUserId(),  new ResponseCallback(this));
                showProgressDialog(getString(R.string.submitting_data), false);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In a ListView, positions below the header count are header rows and are ignored; other
        // adapter views accept any position.
        if (!(parent instanceof ListView) || position - ((ListView) parent).getHeaderViewsCount() >= 0) {
            CategoryResponse.CategoryInfo categoryInfo = (CategoryResponse.CategoryInfo) parent.getItemAtPosition(position);
            if (selectedIds == null) {
                selectedIds = new ArrayList<String>();
            }
            if (selectedCourses == null){
                selectedCourses = new ArrayList<>();
            }

            // Items without an id cannot be toggled. Selection is tracked by the id as a string,
            // so a second tap on the same id removes the course from both lists.
            if (categoryInfo.getId() != null) {
                String categoryId = String.valueOf(categoryInfo.getId());
                if (!selectedIds.contains(categoryId)) {
                    selectedIds.add(categoryId);
                    selectedCourses.add(categoryInfo);
                } else {
                    selectedIds.remove(categoryId);
                    selectedCourses.remove(categoryInfo);
                }
                adapter.setSelectedIds(selectedIds);
                adapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        relationId = args.getString("relation_id");
        contactId = args.getString("contact_id");
        groupNumber3 = args.getString("group_number");
        groupType = args.getString("group_type");
        type = args.getString("type");
        // Loads the stored m_teach_course entries for the current user, this contact and this
        // group; onClick diffs the selections against them.
        extensions = DataHelper.Extension.queryList(getActivity(), UserInfo.getInstance().getUserId(),
                "m_teach_course",
                contactId, groupNumber3);
    }
}

/*
 * Shows a school group's details and links onward from them. onCreate reads the group id and name
 * from the arguments, and onViewCreated finds the views and makes this fragment their click
 * listener. onActivityCreated then fills the views in three passes: from the locally stored group
 * row, from a cached school reply, and from a fresh server query whose reply arrives in
 * onMessageReceived. That order matters because onActivityCreated writes to views found in
 * onViewCreated and looks the row up by the id read in onCreate. bindSchoolInfo is the step that
 * both cached and fresh replies go through, and it is what enables campus selection.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.ui.SelectCampus;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper.Group;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.GroupManagers;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ManagerAvatarsBar;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public final class SchoolDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The group row's number. It keys the school cache table, the server query, the manager list
     * and the vitality page, and it stays null when no row is found.
     */
    private String schoolId;
    /**
     * The stored group row for groupId and the current user, or null when there is none; the
     * avatar click then does nothing.
     */
    private Group schoolInfo;
    /** The school's own id from the school reply, by which its campuses are listed. */
    private Long realSchoolId;

    private ImageView avatarView;
    private TextView groupNameView;
    private TextView fullNameView;
    private TextView campusNameView;
    private TextView areaView;
    private TextView typeView;
    private TextView vitalityKeyView;
    private ManagerAvatarsBar managerAvatarsBar;

    private String groupId;
    private String groupName;

    /**
     * The bundle must carry the group_id and group_name keys that onCreate reads.
     */
    public static SchoolDetailFragment newInstance(Bundle params) {
        SchoolDetailFragment f = new SchoolDetailFragment();
        f.setArguments(params);
        return f;
    }

    /**
     * 绑定学校数据
     */
    private void bindSchoolInfo(SchoolResponse.SchoolInfo result) {
        // The reply's name replaces the group name shown from the stored row. The campus line is
        // left alone, so it keeps showing the group's own name.
        if (result != null) {
            groupNameView.setText(StringUtils.nullToEmpty(result.getName()));
            fullNameView.setText(StringUtils.nullToEmpty(result.getFullName()));
            areaView.setText(StringUtils.nullToEmpty(result.getAreaFullName()));
            typeView.setText(StringUtils.nullToEmpty(result.getSchoolTypeName()));
            // Setting this id is what lets a campus_layout click open campus selection; a reply
            // whose id is null sets it back to null.
            realSchoolId = result.getId();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.school_detail, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        // The base handling runs first. The isAdded check then stops a reply that lands after the
        // fragment was detached from touching views or getActivity().
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }

        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            // Only header type 0x010a is handled, and its data is cast to SchoolResponse. Code 1
            // binds the school, while any other code, or no data, shows an error; a code-1 reply
            // without a school changes nothing.
            case 0x010a:
                SchoolResponse sr = (SchoolResponse) response.getData();
                if (sr != null && sr.getCode() == 1) {
                    SchoolResponse.SchoolInfo result = sr.getSchool();
                    if (result != null) {
                        bindSchoolInfo(result);
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();
        String groupCover = null;
        String userId = UserInfo.getInstance().getUserId();
        // Looks up the group row by the argument group id. If the row is missing, schoolId stays
        // null, the query below is skipped and the avatar falls back to the default cover.
        schoolInfo = Group.queryGroup(context, CacheContract.G.URI, groupId, userId);
        if (schoolInfo != null) {
            schoolId = schoolInfo.getNumber();
            groupNameView.setText(StringUtils.nullToEmpty(schoolInfo.getName()));
            fullNameView.setText(StringUtils.nullToEmpty(schoolInfo.getSchoolName()));
            // This school group is the campus.
            campusNameView.setText(StringUtils.nullToEmpty(schoolInfo.getName()));
            groupCover = schoolInfo.getLogo();
            // The avatars bar may be absent from the inflated layout, so each use is null-checked.
            if (managerAvatarsBar != null) {
                managerAvatarsBar.fetchManagers(schoolId, userId);
            }
        }

        if (!StringUtils.isBlank(schoolId)) {
            // The cached reply's timestamp is sent with the query, and 0 is sent when there is no
            // usable cache or the cached ts is null. For example, a cached reply with ts 1500
            // sends 1500.
            long time = 0L;
            String table = GroupManager.getSchoolInfoTable(userId, schoolId);
            SchoolResponse cr = Utility.readCacheJson(context, userId, table, SchoolResponse.class);
            // A cached code-1 reply is bound at once, so stored school data shows before the
            // server answers; the fresh reply binds over it later.
            if (cr != null && cr.getCode() == 1) {
                Long ts = cr.getTs();
                time = ts == null ? 0 : ts;
                SchoolResponse.SchoolInfo result = cr.getSchool();
                if (result != null) {
                    bindSchoolInfo(result);
                }
            }

            // initHandler runs before the query that hands its reply to ResponseCallback(this).
            // The GroupManager is built on the application context, not the activity.
            initHandler();
            new GroupManager(context.getApplicationContext()).querySchoolByGroupId(schoolId, userId, time, new ResponseCallback(this));
        }

        // With no logo, or no network, the avatar shows the small default cover instead of
        // loading. Loads already started on the view are cancelled first, so they cannot replace
        // that default.
        if (StringUtils.isBlank(groupCover) || !NetworkUtils.isAvailable()) {
            ImageDisplay.cancelDisplay(avatarView);
            avatarView.setImageResource(R.drawable.ic_school_cover_small);
        } else {
            // Universal Image Loader options: the image is cached in memory and on disk, the view
            // is reset before loading, and scaling is exact. The default cover stands in for an
            // empty URI, a failure and the loading state, and a circular crop is applied after
            // decoding.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).
                    imageScaleType(ImageScaleType.EXACTLY).showImageForEmptyUri(R.drawable.ic_school_cover_small).
                    showImageOnFail(R.drawable.ic_school_cover_small).showImageOnLoading(R.drawable.ic_school_cover_small).
                    postProcessor(new ImageDisplay.CircleBitmapProcessor()).build();

            ImageDisplay.displayWithOptions(avatarView, groupCover, options, 1, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is read without a null check, so the fragment must be created through
        // newInstance or given equivalent arguments.
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupName = args.getString("group_name");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The avatars bar is released together with its view; fetchManagers is only called from
        // onActivityCreated.
        if (managerAvatarsBar != null) {
            managerAvatarsBar.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The back button reports to this fragment, which is why onClick handles
        // title_left_img_btn.
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(groupName));

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        groupNameView = (TextView) view.findViewById(R.id.group_name);

        fullNameView = (TextView) view.findViewById(R.id.school_full_name);

        campusNameView = (TextView) view.findViewById(R.id.campus_name);

        areaView = (TextView) view.findViewById(R.id.school_area);

        View v = view.findViewById(R.id.campus_layout);
        v.setOnClickListener(this);

        typeView = (TextView) view.findViewById(R.id.school_type);

        v = view.findViewById(R.id.managers_layout);
        v.setOnClickListener(this);

        vitalityKeyView = (TextView) view.findViewById(R.id.group_vitality_key);
        // This label text is reused as the web page title in onClick.
        vitalityKeyView.setText(R.string.school_vitality_indices);

        v = view.findViewById(R.id.group_vitality_layout);
        v.setOnClickListener(this);

        managerAvatarsBar = (ManagerAvatarsBar) view.findViewById(R.id.manager_avatars);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.campus_layout:
                // Campus selection lists the school's campuses by the school's id, which is only
                // known once a school reply has been bound.
                if (realSchoolId != null) {
                    Intent i = SelectCampus.createIntent(getActivity(), String.valueOf(realSchoolId));
                    SelectCampus.putTitle(i, getString(R.string.school_campus_setting));
                    startActivity(i);
                }
                break;

            case R.id.managers_layout:
                // Both ids must be known. The name and type come from the group row and are passed
                // as null when there is no row.
                if (groupId != null && schoolId != null) {
                    String groupName = null;
                    String groupType = null;
                    if (schoolInfo != null) {
                        groupName = schoolInfo.getName();
                        groupType = schoolInfo.getType();
                    }
                    startActivity(GroupManagers.createIntent(getActivity(), groupId, schoolId, groupName, groupType));
                }
                break;

            case R.id.group_vitality_layout:
                // Opens the vitality web page titled with the vitality label. For example,
                // schoolId "123" fills %1$s to give /rest/userintegral/showSchoolIntegral/123,
                // which ServerUrls.formatUrl then formats.
                if (!StringUtils.isBlank(schoolId)) {
                    String uri = ServerUrls.formatUrl("/rest/userintegral/showSchoolIntegral/%1$s",
                            schoolId);
                    startActivity(ViewWebPage.createIntent(getActivity(), vitalityKeyView.getText().toString(), uri));
                }
                break;

            case R.id.avatar:
                // Opens the logo as a single image at index 0 with saving enabled. A blank logo
                // shows the larger bundled default image rather than the small cover used on the
                // avatar.
                if (schoolInfo != null) {
                    ViewImagesFragment.Image image = new ViewImagesFragment.Image();
                    if (StringUtils.isBlank(schoolInfo.getLogo())) {
                        image.setResId(R.drawable.bg_default_school_cover_image);
                    } else {
                        image.setRemotePath(schoolInfo.getLogo());
                    }
                    ArrayList<ViewImagesFragment.Image> images = new ArrayList<>();
                    images.add(image);
                    Intent intent = ViewImages.createImagesIntent(getActivity(), images, 0);
                    ViewImages.withSaveEnabled(intent, true);
                    startActivity(intent);
                }
                break;
        }
    }
}

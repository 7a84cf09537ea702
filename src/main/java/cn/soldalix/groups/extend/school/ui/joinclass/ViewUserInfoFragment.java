/*
 * Shows one group member's profile as a vertical list of key/value rows built from the local
 * cache, and rebuilds that list whenever the cached data changes. onCreate reads the group number,
 * group type and contact id from the arguments, and closes the activity when either id is blank;
 * it then sets finished so later setup is skipped. onActivityCreated fills the list once and
 * registers a content observer on two cache URIs. That observer posts message 1 to this fragment's
 * handler, and handleMessage answers by calling loadUserInfo again. Rows are recycled through a
 * per-type view cache between rebuilds, and onDestroyView unregisters the observer and drops
 * queued messages and cached views.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper.Extension;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.ui.UserInfoInGroup;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 班级群用户信息
 */
public final class ViewUserInfoFragment extends BaseFragment implements Handler.Callback, View.OnClickListener {

	/**
	 * Row container found in onViewCreated; loadUserInfo adds to it and empties it, so it must be
	 * set before the first load.
	 */
	private LinearLayout contentLayout;

	/**
	 * Built with this fragment as its callback, so messages posted by the observer end up in
	 * handleMessage on the looper of the thread that created the fragment.
	 */
	private Handler handler = new Handler(this);

    private String groupType;
    private String groupNumber;
    private String contactId;

    /**
     * Set in onCreate when a required id is missing; onViewCreated and onActivityCreated then skip
     * all setup, so views and the observer are never created.
     */
    private boolean finished;

    /**
     * Starts hidden in onViewCreated; each successful loadUserInfo decides whether it is shown.
     */
    private Button editButton;

	/**
	 * The bundle is read in onCreate under the keys group_number, group_type and contact_id.
	 */
	public static ViewUserInfoFragment newInstance(Bundle bundle) {
		ViewUserInfoFragment f = new ViewUserInfoFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup root) {
		return inflater.inflate(R.layout.user_info_in_group, root, false);
	}

    /** 按类型缓存的item视图 */
    private HashMap<Integer, ArrayList<View>> viewCache;

    /**
     * Takes the first detached view of the given type from the cache, or inflates a new one and
     * tags it with its type so loadUserInfo can recycle it later; type 0 is a key/value row and
     * type 1 is a child divider. Passing contentLayout with attach false gives the view layout
     * params without adding it.
     */
    private View obtainItemView(int type, LayoutInflater inflater, int layoutId) {
        View v = null;
        if (viewCache != null) {
            ArrayList<View> list = viewCache.get(type);
            if (list != null && !list.isEmpty()) {
                v = list.remove(0);
            }
        }
        if (v == null) {
            v = inflater.inflate(layoutId, contentLayout, false);
            v.setTag(R.id.tag_item_view_type, type);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!finished) {
            loadUserInfo();
            // An existing observer is reused, so repeated calls do not create a second instance.
            if (observer == null) {
                observer = new UserInfoObserver(handler);
            }
            ContentResolver resolver = getActivity().getContentResolver();
            // Passing true for descendants also reports changes to URIs below these two roots.
            resolver.registerContentObserver(CacheContract.Gr.URI, true, observer);
            resolver.registerContentObserver(CacheContract.Mt.URI, true, observer);
            initHandler();
            SchoolGroupTransport transport = new SchoolGroupTransport(getActivity().getApplicationContext());
            transport.queryUsers(UserInfo.getInstance().getUserId(), groupNumber, contactId,
                    new ResponseCallback(this));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops new change messages, and removeCallbacksAndMessages(null) drops
        // already queued reloads that would otherwise touch the destroyed view.
        if (observer != null) {
            ContentResolver resolver = getActivity().getContentResolver();
            resolver.unregisterContentObserver(observer);
            observer = null;
            handler.removeCallbacksAndMessages(null);
        }
        // Cached rows belong to the destroyed view hierarchy, so they are discarded rather than
        // handed to a new one.
        if (viewCache != null) {
            for (ArrayList<View> list : viewCache.values()) {
                list.clear();
            }
            viewCache.clear();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The left title button goes back; the right one is the edit button and opens the modify
        // screen for this group and contact.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            startActivity(UserInfoInGroup.createModifyIntent(getActivity(), groupNumber, groupType, contactId));
        }
    }

    /**
     * If no cached record exists for this contact, the list is left as it is. Otherwise the
     * current rows are moved into the cache, edit rights are decided, rows are added for the
     * member's type, and the last row loses its divider. Runs on first load and on every cache
     * change.
     */
    private synchronized void loadUserInfo() {
        final String thisUserId = UserInfo.getInstance().getUserId();
        GroupStudent gs = GroupStudent.queryLatest(getActivity(), groupNumber, contactId, thisUserId);
        if (gs != null) {
            // 获取已经添加了的视图, 如果不为空放入缓存
            int count = contentLayout.getChildCount();
            if (count > 0) {
                ViewUtil.setBackgroundWithPadding(contentLayout.getChildAt(count - 1), R.drawable.bg_pref_item_divider);
                View child;
                // Always removes index 0, so the remaining children shift down; untagged children
                // are dropped and not cached.
                while (contentLayout.getChildCount() > 0) {
                    child = contentLayout.getChildAt(0);
                    contentLayout.removeViewAt(0);
                    Integer type = (Integer) child.getTag(R.id.tag_item_view_type);
                    if (type != null) {
                        if (viewCache == null) {
                            viewCache = new HashMap<Integer, ArrayList<View>>();
                        }
                        ArrayList<View> viewList = viewCache.get(type);
                        if (viewList == null) {
                            viewList = new ArrayList<View>();
                            viewCache.put(type, viewList);
                        }
                        viewList.add(child);
                    }
                }
            }

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Editing is allowed on one's own profile; for someone else, only when the current
            // user's own record in this group has type "1".
            if (!StringUtils.equalsNullSafe(contactId, thisUserId)) {
                // 查看的是其他人的信息, 检测是否是管理员, 是管理员才能修改
                String selType = GroupStudent.queryLatestType(getActivity(), groupNumber, thisUserId, thisUserId);
                boolean admin = "1".equals(selType);
                if (!admin) {
                    editButton.setVisibility(View.GONE);
                } else {
                    editButton.setVisibility(View.VISIBLE);
                }
            } else {
                editButton.setVisibility(View.VISIBLE);
            }

            String type = gs.getUserType();
            // The identity strings used tie "2" to teacher, "3" to parent and "4" to student; any
            // other type gets a single group nickname row.
            if ("2".equals(type)) {
                // 教师类型显示教的课程
                ViewUtil.setTitle(this, R.string.user_info_in_class_title);
                addItem(inflater, getString(R.string.class_info_nick_name), StringUtils.nullToEmpty(gs.getName()));
                addItem(inflater, getString(R.string.class_info_identity), getString(R.string.identity_teacher));


                // 查询老师教的所有课程
                ArrayList<Extension> courseClassList = Extension.queryList(getActivity(), thisUserId,
                        "m_teach_course", contactId, groupNumber);
                if ((courseClassList != null) && !courseClassList.isEmpty()) {
                    // Joins the non-null course names with commas, e.g. A, null, B gives "A,B,"
                    // and then "A,B" after the trim below.
                    StringBuilder builder = new StringBuilder();
                    for (Extension ei : courseClassList) {
                        String className = ei.getObj();
                        if (className != null) {
                            builder.append(className);
                            builder.append(",");
                        }
                    }
                    // When every name is null the builder is empty, and there is no trailing comma
                    // to remove; the row then shows an empty value.
                    if (builder.length() > 0) {
                        // 删除最后一个逗号
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    addItem(inflater, getString(R.string.class_info_teacher_course), builder.toString());
                    courseClassList.clear();
                }

            } else if ("3".equals(type)) {
                // 家长类型显示孩子信息
                ViewUtil.setTitle(this, R.string.user_info_in_class_title);
                addItem(inflater, getString(R.string.class_info_identity), getString(R.string.identity_parent));
                // 加载孩子
                ArrayList<GroupStudent> children = GroupStudent.queryByParentAndType(getActivity(),
                        groupNumber, thisUserId, "4"/*学生*/, contactId);
                if ((children != null) && !children.isEmpty()) {
                    // A divider goes before every child but the first, e.g. three children give
                    // two dividers between three groups of rows.
                    int index = 0;
                    for (GroupStudent child : children) {
                        String name = child.getName();
                        String birth = child.getBirth();
                        if (index != 0) {
                            View divider = obtainItemView(1, inflater, R.layout.list_section_divider_item);
                            contentLayout.addView(divider);
                        }
                        addItem(inflater, getString(R.string.class_info_student_name), StringUtils.nullToEmpty(name));
                        if (!StringUtils.isBlank(birth)) {
                            // If the GMT parse returns null, the raw birth string is shown instead
                            // of a formatted date.
                            Date date = TimeFormatUtil.parseGmtTime(birth);
                            addItem(inflater, getString(R.string.class_info_birthday), date != null ? TimeFormatUtil.formatDate(date) : birth);
                        }
                        index++;
                    }
                    children.clear();
                }
            } else if ("4".equals(type)) {
                // 学生信息
                ViewUtil.setTitle(this, R.string.user_info_in_class_title);
                addItem(inflater, getString(R.string.class_info_identity), getString(R.string.identity_student));
                addItem(inflater, getString(R.string.class_info_student_name), StringUtils.nullToEmpty(gs.getName()));
                String birth = gs.getBirth();
                if (!StringUtils.isBlank(birth)) {
                    Date date = TimeFormatUtil.parseGmtTime(birth);
                    addItem(inflater, getString(R.string.class_info_birthday), date != null ? TimeFormatUtil.formatDate(date) : birth);
                }
            } else {
                ViewUtil.setTitle(this, getString(R.string.user_info_in_group_title));
                addItem(inflater, getString(R.string.group_info_nick_name), StringUtils.nullToEmpty(gs.getName()));
            }
            // Every branch above adds at least one row, so there is always a last child to restyle
            // here.
            ViewUtil.setBackgroundWithPadding(contentLayout.getChildAt(contentLayout.getChildCount() - 1), R.drawable.bg_pref_item_divider_none);
        }
    }

    private void addItem(LayoutInflater inflater, CharSequence key, CharSequence value) {
        // All key/value rows share recycle type 0 and are made non-clickable.
        View child = obtainItemView(0, inflater, R.layout.user_info_in_group_item_view);
        ((TextView) child.findViewById(R.id.key)).setText(key);
        ((TextView) child.findViewById(R.id.value)).setText(value);
        child.setClickable(false);
        contentLayout.addView(child);
    }

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;
		switch (msg.what) {
		// Sent by UserInfoObserver; each change notification triggers a full rebuild, and other
		// codes return false as unhandled.
		case 1: // 本地数据变化
			loadUserInfo();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			groupNumber = bundle.getString("group_number");
			groupType = bundle.getString("group_type");
			contactId = bundle.getString("contact_id");
		}

		// Both ids are needed for every query, so the screen closes at once when either is blank.
		if (StringUtils.isBlank(groupNumber) || StringUtils.isBlank(contactId)) {
            finished = true;
			getActivity().finish();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Skipped after onCreate has finished the activity, leaving editButton and contentLayout
        // unset.
        if (!finished) {
            ViewUtil.showLeftBackButton(view, this);

            editButton = ViewUtil.showRightTextButton(view, R.string.edit, this);
            editButton.setVisibility(View.GONE);

            contentLayout = (LinearLayout) view.findViewById(R.id.content);
        }
	}

    private UserInfoObserver observer;
    /**
     * Built with the fragment's handler, so onChange runs on that handler's thread; each
     * notification posts a separate message, so several quick changes cause several reloads.
     */
    private final class UserInfoObserver extends ContentObserver {

        private Handler handler;

        public UserInfoObserver(Handler h) {
            super(h);
            handler = h;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handler.sendEmptyMessage(1);
        }
    }
}

/*
 * Lets the user choose an identity from three fixed entries and returns the chosen code.
 * onViewCreated sets up the single-choice list. onActivityCreated builds the entries "2" teacher,
 * "3" parent and "4" student. It marks the entry whose value equals the type argument as checked,
 * and a tap returns that entry's value as text.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.ui.view.layout.CheckableLayout;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * <p>身份选择界面</p>
 */
public final class IdentitySelectFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ListView listView;

    /**
     * The value passed in as type. The row whose value equals it starts checked, and if it matches
     * none of "2", "3" or "4", no row is checked at first.
     */
    private String identityType;

    private IdentityAdapter adapter;

    /**
     * 创建一个身份选择实例
     * @param extra 请求参数。[Bundle对象，将直接设置为参数]
     */
    public static IdentitySelectFragment newInstance(Bundle extra) {
        IdentitySelectFragment f = new IdentitySelectFragment();
        f.setArguments(extra);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments is used without a null check, so this fragment must be created through
        // newInstance with a non-null Bundle.
        identityType = bundle.getString("type");
        ArrayList<IdentityItem> list = new ArrayList<IdentityItem>();

        IdentityItem teacher = new IdentityItem();
        teacher.value = "2";
        teacher.label = getString(R.string.identity_teacher);
        list.add(teacher);

        IdentityItem parents = new IdentityItem();
        parents.value = "3";
        parents.label = getString(R.string.identity_parent);
        list.add(parents);

        IdentityItem student = new IdentityItem();
        student.value = "4";
        student.label = getString(R.string.identity_student);
        list.add(student);

        // The selected value is set before the list gets its adapter, so the first bind already
        // shows the right checkbox.
        adapter = new IdentityAdapter(getActivity());
        adapter.setItems(list);
        adapter.setSelectedValue(identityType);

        // listView is already set because onViewCreated runs before onActivityCreated.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            // Taps on list header rows are ignored.
            if (position - headerViewsCount < 0) {
                return;
            }
        }

        IdentityItem item = (IdentityItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        Intent intent = new Intent();
        // Only the code is returned, under text, for example "3" for parent, and not the label.
        intent.putExtra("text", item.value);
        finishWithResult(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, getString(R.string.select_identity_title));
        ViewUtil.showLeftBackButton(view, this);

        listView = (ListView) view.findViewById(R.id.list);
        // Single-choice mode lets the list keep one row checked after a tap.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
    }

    /**
     * Builds checkbox rows and checks the one whose value equals selectedValue.
     */
    public final class IdentityAdapter extends BaseListAdapter {
        private String selectedValue;

        public IdentityAdapter(Context context) {
            super(context);
        }

        @Override
        public View createItemView(ViewHolder holder, ViewGroup parent) {
            IdentityItemHolder ch = (IdentityItemHolder) holder;
            View view;
            view = getInflater().inflate(R.layout.select_list_item, parent, false);
            ch.group = view.findViewById(R.id.group);
            ch.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            ch.textView = (TextView) view.findViewById(R.id.text);
            ((CheckableLayout) ch.group).setCheckBox(ch.checkBox);
            return view;
        }

        @Override
        public ViewHolder createHolder() {
            return new IdentityItemHolder();
        }


        @Override
        public void bindView(ViewHolder holder, Object item, int position) {
            IdentityItemHolder ch = (IdentityItemHolder) holder;
            IdentityItem info = (IdentityItem) item;
            ch.textView.setText(StringUtils.nullToEmpty(info.label));
            // The checkbox is set again on every bind, so recycled rows do not keep a stale check.
            ch.checkBox.setChecked(StringUtils.equalsNullSafe(info.value, selectedValue));
        }

        /**
         * Takes effect only on the next bind, so callers must call notifyDataSetChanged after
         * changing it.
         */
        public void setSelectedValue(String selectedValue) {
            this.selectedValue = selectedValue;
        }

        public final class IdentityItemHolder implements ViewHolder {
            public View group;
            public CheckBox checkBox;
            public TextView textView;
        }
    }

    /**
     * Pairs the code that is returned with the label that is shown.
     */
    public final class IdentityItem {
        String value;
        String label;
    }
}

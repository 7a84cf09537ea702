/*
 * Shows a list of schools fetched from the server and, when one is picked, opens a campus chooser
 * for it. onActivityCreated sends the school query with a callback on this fragment, and the reply
 * arrives in onMessageReceived, which fills the CampusAdapter built earlier in onViewCreated. A
 * row tap starts SelectCampus for a result, passing the school id, group number, a title and the
 * submit flag. When that screen returns OK with data, this fragment also finishes, with an empty
 * result Intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.SchoolGroupTransport;
import cn.soldalix.groups.extend.school.model.SchoolList;
import cn.soldalix.groups.extend.school.ui.SelectCampus;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public final class SelectCampusFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Read from the "group_number" argument in onCreate and passed unchanged to the campus screen
     * for each school tapped.
     */
    private String groupNumber;
    /**
     * Created in onViewCreated, which in the fragment lifecycle runs before onActivityCreated
     * sends the query, so it exists when the school list reply is handled.
     */
    private CampusAdapter adapter;

    private ListView listView;

    /**
     * The bundle becomes the fragment arguments; it must be non-null, because onCreate calls
     * getString on getArguments without a check.
     */
    public static SelectCampusFragment newInstance(Bundle bundle){
        SelectCampusFragment selectCampusFragment = new SelectCampusFragment();
        selectCampusFragment.setArguments(bundle);
        return selectCampusFragment;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    /**
     * The isAdded check drops replies that arrive after the fragment has left its activity, before
     * getActivity or the adapter is touched. Only reply type 2058 is handled here; every reply
     * still reaches the base class first.
     */
    @Override
    protected final void onMessageReceived(TransportResponse r) {
        super.onMessageReceived(r);
        if(!isAdded()){
            return;
        }
        ResponseHeader header = r.getHeader();
        int requestId = header.getType();
        switch (requestId){
            case 2058:
                SchoolList schoolList = (SchoolList)r.getData();
                // A reply counts as success only when the data is present and its code is 1;
                // otherwise ViewUtil shows an error built from the whole response.
                if(schoolList != null && schoolList.getCode() == 1){
                    ArrayList<SchoolList.School> scools = schoolList.getSchools();
                    adapter.setItems(scools);
                    // Without this call the ListView would keep drawing the old rows after the
                    // adapter's items change.
                    adapter.notifyDataSetChanged();
                }else{
                    ViewUtil.showErrorMessage(this, getActivity(), r, 0);
                }
                break;
        }
    }

    /**
     * SchoolGroupTransport is built from getActivity, so the query is sent only once the activity
     * exists. initHandler runs before the request so the handler setup is in place before any
     * reply.
     */
    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        initHandler();
        SchoolGroupTransport schoolGroupTransport = new SchoolGroupTransport(getActivity());
        UserInfo.getInstance().getUserId();
        schoolGroupTransport.queryAllSchools(new ResponseCallback(this));
    }

    /**
     * Request code 1 is the campus screen started in onItemClick; when it returns OK with non-null
     * data, this screen finishes too, passing an empty Intent rather than the returned data. Any
     * other code or result goes to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK && data != null){
            switch (requestCode) {
                case 1:{
                    finishWithResult(new Intent());
                }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only the title bar's left button, wired by showLeftBackButton in onViewCreated, is handled;
     * it acts like the system back key.
     */
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        groupNumber = arguments.getString("group_number");
        if(StringUtils.isBlank(groupNumber)){
        }
    }

    /**
     * Taps on ListView header rows give a position below the header count and are ignored, so only
     * data rows are cast to School. Example: with one header, position 0 gives 0 - 1 = -1 and
     * returns early.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerViewsCount < 0) {
                return;
            }
        }
        SchoolList.School school = (SchoolList.School) parent.getItemAtPosition(position);
        if(school != null){
            // The numeric school id is sent as a string; request code 1 lets onActivityResult
            // recognise this screen's answer.
            Intent intent = SelectCampus.createIntent(getActivity(), String.valueOf(school.getId()));
            SelectCampus.putTitle(intent, getString(R.string.school_campus_setting));
            SelectCampus.putSubmitEnabled(intent);
            SelectCampus.putGroupNumber(intent, groupNumber);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, R.string.select_school_title);

        listView = (ListView)view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        this.adapter = new CampusAdapter(getActivity());
        listView.setAdapter(adapter);
    }


    /**
     * Binds School items to rows of the pref_item_a layout through the framework holder:
     * createHolder makes an empty holder, createItemView inflates a row and stores its key text
     * and item views in it, and bindView writes each item's name and divider into those views.
     */
    public final class CampusAdapter extends BaseListAdapter{

        public CampusAdapter(Context context) {
            super(context);
        }

        @Override
        public final cn.rallatra.android.framework.ui.adapter.holder.ViewHolder createHolder() {
            return new ViewHolder();
        }

        @Override
        public final void bindView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder holder, final Object item, final int position) {

            ViewHolder viewHolder = (ViewHolder) holder;
            SchoolList.School menuItem = (SchoolList.School) item;
            // A null school name is shown as an empty string.
            viewHolder.keyView.setText(StringUtils.nullToEmpty(menuItem.getName()));
            // The last row gets the background without a divider so the list has no trailing line.
            // With 5 items, only position 4 uses the no-divider drawable.
            if (position == getCount() - 1) {
                ViewUtil.setBackgroundWithPadding(viewHolder.itemView, R.drawable.bg_pref_item_divider_none);
            } else {
                ViewUtil.setBackgroundWithPadding(viewHolder.itemView, R.drawable.bg_pref_item_divider);
            }
        }

        @Override
        public final View createItemView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder holder, ViewGroup parent) {
            ViewHolder viewHolder = (ViewHolder) holder;
            View view = getInflater().inflate(R.layout.pref_item_a, parent, false);
            viewHolder.keyView = (TextView) view.findViewById(R.id.key);
            viewHolder.itemView = view.findViewById(R.id.item);
            return view;
        }
        public final class ViewHolder implements cn.rallatra.android.framework.ui.adapter.holder.ViewHolder {
            private TextView keyView;
            private View itemView;
        }

    }

}

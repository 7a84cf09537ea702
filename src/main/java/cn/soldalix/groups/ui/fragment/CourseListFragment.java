/*
 * Lists the courses of one category, merging server paging with a local loader. Refresh and
 * load-more call CourseManager.queryCourseMessages with the current offset and a direction ("down"
 * or "up"), and the reply comes back through onMessageReceived. That method moves offset and
 * hasMore and passes the oldest creation time in the reply to the ChatMessageLoader (loader id 1),
 * which reloads. onLoadFinished then feeds the rows to CourseAdapter. For type 2 the rows are
 * regrouped into a collected section and an own section, each under a header row.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.ChatMessageLoader;
import cn.soldalix.groups.logic.loader.ChatMessageLoader.ChatMessage;
import cn.soldalix.groups.logic.provider.DataHelper.Attachment;
import cn.soldalix.groups.logic.transport.data.CourseListData;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CourseInfo;
import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 课程列表
 */
public final class CourseListFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, MGSwipeRefreshListView.LoadListener {

	private String categoryId; // 栏目id
	private MGSwipeRefreshListView listView;
	private CourseAdapter adapter;
	private ChatMessageLoader loader;
	/**
	 * Last list delivered by the loader, before any regrouping into sections.
	 */
	private ArrayList<ChatMessage> courses;
	/**
	 * Handle of the latest refresh or load-more query; it is cancelled before a new one is issued,
	 * so at most one of those is pending.
	 */
	private RequestHandle request;
	private CourseManager service;

	/**
	 * Paging cursor sent with each query: reset to 0 on refresh and replaced by the page value of
	 * each successful response that has one.
	 */
	private int offset = 0;
	/**
	 * Category type from the arguments; the value 2 turns off load-more and switches
	 * onLoadFinished to the sectioned layout.
	 */
	private int type;
	/**
	 * True while the last successful response carried a page value; it drives load-more and the
	 * divider under the last course row.
	 */
	private boolean hasMore = true;

	/**
	 * Created lazily and reused by refresh and load-more.
	 */
	private CourseManager getService() {
		if (service == null) {
			service = new CourseManager(getActivity().getApplicationContext());
		}
		return service;
	}

	/**
	 * The argument keys must match the ones read back in onActivityCreated.
	 */
	public static CourseListFragment newInstance(String columnId, int type) {
		CourseListFragment fragment = new CourseListFragment();
		Bundle args = new Bundle();
		args.putString("category_id", columnId);
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	private CourseAdapter getAdapter() {
		if (adapter == null) {
			adapter = new CourseAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container) {

		return inflater.inflate(R.layout.pull_list_view, container, false);
	}

	@Override
	public void onRefresh(MGSwipeRefreshListView listView) {
		initHandler();

		// A refresh always starts again from the first page and asks in the "down" direction.
		offset = 0;
		if (request != null) {
			RequestHandle pending = request;
			pending.cancel();
		}
		// The callback routes the reply to onMessageReceived on this fragment.
		request = getService().queryCourseMessages(UserInfo.getInstance().getUserId(), categoryId, type,
				offset, "down", new ResponseCallback(this));
	}

	@Override
	protected void onMessageReceived(TransportResponse response) {
		super.onMessageReceived(response);

		if (!isAdded()) {
			return;
		}

		// Only response type 2818 is handled; every other type is ignored.
		switch (response.getHeader().getType()) {
		case 2818:{

			// This runs for every 2818 response, whether or not its code is 1.
			listView.showLoadMore();

			CourseListData resp = (CourseListData) response.getData();

			if (resp != null && resp.getCode() == 1) {

				final List<CourseListData.SubjectItem> datas = resp.getSubjects();
				// Finds the oldest creation time among the received subjects. It starts at
				// Long.MAX_VALUE and keeps the minimum of the times that parse; for example, times
				// 1000, 500 and an unparsable one give 500. If none parse, it falls back to 0.
				long lastTime = 0;
				if (datas != null && !datas.isEmpty()) {
					lastTime = Long.MAX_VALUE;
					Date time = null;
					for (CourseListData.SubjectItem ci : datas) {
						time = TimeFormatUtil.parseGmtTime(ci.getCreateTime());
						if (time != null) {
							long ct = time.getTime();
							if (lastTime > ct) {
								lastTime = ct;
							}
						}
					}
					// 没有可用的创建时间
					if (lastTime == Long.MAX_VALUE) {
						lastTime = 0;
					}
				}

				// The loader reloads from that time only when one was found; an empty list or a
				// list with no parsable times leaves the loader untouched.
				if (loader != null && lastTime > 0) {
					loader.setFromTime(lastTime);
					loader.onContentChanged();
				}

				// A null page means there are no further pages: load-more is switched off and
				// offset keeps its old value. Otherwise the page becomes the next offset.
				hasMore = resp.getPage() != null;
				if (hasMore) {
					offset = resp.getPage();
				}
				listView.setLoadMoreEnabled(hasMore);
			}

			break;
		}
		default: {
			break;
		}
		}

	}

	@Override
	public void onLoadMore(MGSwipeRefreshListView listView) {
		initHandler();

		// Load-more keeps the current offset and asks in the "up" direction.
		if (request != null) {
			RequestHandle pending = request;
			pending.cancel();
		}
		request = getService().queryCourseMessages(UserInfo.getInstance().getUserId(), categoryId, type,
				offset, "up", new ResponseCallback(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		categoryId = args.getString("category_id");
		type = args.getInt("type", 0);
		// Type 2 never offers load-more. Pull-refresh is switched on explicitly only for the other
		// types.
		if (2 == type) {
			listView.setLoadMoreEnabled(false);
		} else {
			listView.setLoadMoreEnabled(true);
			listView.setPullRefreshEnabled(true);
		}
		listView.setLoadListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(getAdapter());
		LoaderManager manager = getLoaderManager();
		// Loader id 1 must match onCreateLoader, onLoadFinished and onDestroyView.
		manager.initLoader(1, null, this);

		initHandler();
		// The first query uses the current offset, 0 on a new fragment, in the "up" direction. Its
		// handle is not stored in request, so a later refresh or load-more does not cancel it.
		new CourseManager(getActivity().getApplicationContext())
				.queryCourseMessages(UserInfo.getInstance().getUserId(), categoryId, type, offset, "up", new ResponseCallback(this));
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		switch (id) {
		case 1: {
			// The existing loader is reused when the view is recreated and is told to reload
			// instead of being built again.
			if (loader == null) {
				loader = new ChatMessageLoader(getActivity(), categoryId, type,
						UserInfo.getInstance().getUserId());
			} else {
				loader.onContentChanged();
			}
			return loader;
		}
		}
		return null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LoaderManager loaderManager = getLoaderManager();
		// The loader goes with the view; onCreateLoader reuses the same instance the next time.
		loaderManager.destroyLoader(1);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Header views occupy the first positions of the ListView, so clicks on them are ignored.
		if (parent instanceof ListView) {
			// 头部
			int headerViewCount = ((ListView) parent).getHeaderViewsCount();
			if ((position - headerViewCount) < 0) {
				return;
			}
		}

		// CourseAdapter.isEnabled disables section title rows, so clicks reach here for course
		// rows.
		ChatMessage cm = (ChatMessage) parent.getItemAtPosition(position);
		if (cm != null) {
			Intent i = CourseInfo.newIntent(getActivity(), cm.getMsgId(),
					categoryId, type, cm.getContent());
			startActivity(i);
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		int id = loader.getId();
		switch (id) {
		case 1: {
			CourseAdapter adapter = getAdapter();
			
			if(data != null){
				// The loader delivers an ArrayList of ChatMessage; the cast is unchecked.
				courses = (ArrayList<ChatMessage>) data;
				
				// Types other than 2 show the rows exactly as loaded.
				if (2 != type) {
					adapter.setShowDivider(hasMore);
					adapter.setCourses(courses);
					adapter.notifyDataSetChanged();
				} else {

					// An empty list is shown as it is, and break leaves the switch early.
					if (courses.isEmpty()) {
						adapter.setCourses(courses);
						adapter.notifyDataSetChanged();
						break;
					}

					ArrayList<ChatMessage> selfCourses = new ArrayList<ChatMessage>();
					ArrayList<ChatMessage> collectionCourses = new ArrayList<ChatMessage>();
					// A message that is the user's own and also collected (isc == 1) goes into
					// both lists and so appears under both sections.
					for (ChatMessage msg : courses) {
						if (StringUtils.equalsNullSafe(msg.getFuId(), UserInfo.getInstance().getUserId())) {
							selfCourses.add(msg);
						}
						if (1 == msg.getIsc()) {
							collectionCourses.add(msg);
						}
					}

					// The collected section comes first, then the own one. Each header is a
					// ChatMessage with only its content set, and its blank msg id makes the
					// adapter draw it as a title. Messages in neither list are dropped. For
					// example, own A, collected B and other C give: collect header, B, my-self
					// header, A.
					ArrayList<ChatMessage> datas = new ArrayList<ChatMessage>();
					if (!collectionCourses.isEmpty()) {
						ChatMessage msg = new ChatMessage();
						msg.setContent(
								getString(R.string.course_tab_collect));
						datas.add(msg);

						datas.addAll(collectionCourses);
					}
					if (!selfCourses.isEmpty()) {
						ChatMessage msg = new ChatMessage();
						msg.setContent(
								getString(R.string.course_tab_my_self));
						datas.add(msg);

						datas.addAll(selfCourses);
					}

					adapter.setShowDivider(hasMore);
					adapter.setCourses(datas);
					adapter.notifyDataSetChanged();
				}
				
			}else{
				// Null data clears the list.
				adapter.setCourses(null);
				adapter.notifyDataSetChanged();
			}

			break;
		}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onActivityCreated runs after this and relies on listView being set here.
		listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
	}

	/**
	 * Renders two row types: 0 is a section title, for an item whose msg id is blank, and 1 is a
	 * course row.
	 */
	private final class CourseAdapter extends BaseListAdapter {

		private LayoutInflater inflater;
		private ArrayList<ChatMessage> courses;
		private boolean showDivider;

		public CourseAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case 0: {
				SectionHolder holder = null;
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.list_section_item, parent, false);

					holder = new SectionHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.section_title);
					convertView.setTag(holder);
				} else {
					holder = (SectionHolder) convertView.getTag();
				}

				ChatMessage cm = (ChatMessage) getItem(position);
				holder.title.setText(StringUtils.nullToEmpty(cm.getContent()));
				break;
			}
			case 1: {
				CourseItemHolder holder = null;
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.course_message_item, parent, false);

					holder = new CourseItemHolder();
					holder.itemView = convertView.findViewById(R.id.item);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.icon_wrapper);
					holder.content = (TextView) convertView
							.findViewById(R.id.course_content);
					holder.sizeText = (TextView) convertView
							.findViewById(R.id.file_size);
					holder.fromName = (TextView) convertView
							.findViewById(R.id.course_from_name);
					holder.schoolName = (TextView) convertView
							.findViewById(R.id.course_school_name);
					holder.ratingBar = (RatingBar) convertView
							.findViewById(R.id.rating_bar);

					convertView.setTag(holder);
				} else {
					holder = (CourseItemHolder) convertView.getTag();
				}

				final ChatMessage cm = (ChatMessage) getItem(position);
				final ArrayList<Attachment> mms = cm.getAttachments();
				// The icon follows the file extension of the first attachment. With no
				// attachments, or a null first one, the generic icon is shown.
				if (mms == null || mms.isEmpty()) {
					holder.icon.setImageResource(R.drawable.ic_other_square);
				} else {
					final Attachment mm = mms.get(0);
					if (mm != null) {
						final String name = mm.getName();
						final String size = mm.getSize();
						final int status = mm.getLs();
						holder.icon.setImageResource(Utility
								.getFileIconRes(Utility.getFileExtension(name)));
						// A blank size shows nothing. Status 100 shows the downloaded label.
						// Otherwise the size is parsed as a byte count and formatted.
						if (StringUtils.isBlank(size)) {
							holder.sizeText.setText("");
						} else {
							if (100 == status) {
								holder.sizeText.setText(
										R.string.chat_file_status_download_ok);
							} else {
								holder.sizeText.setText(Utility
										.formatFileSize(Long.parseLong(size)));
							}
						}
					} else {
						holder.icon.setImageResource(R.drawable.ic_other_square);
					}
				}

				holder.ratingBar.setRating(cm.getScore());
				holder.fromName.setText(StringUtils.nullToEmpty(cm.getFun()));
				holder.schoolName.setText(StringUtils.nullToEmpty(cm.getName()));
				holder.content.setText(StringUtils.nullToEmpty(cm.getContent()));

				// A course row followed by a section header gets no divider. The last row gets a
				// divider only while showDivider is set, which means more pages exist. For
				// example, with rows header, B, header, A and showDivider false, B and A both get
				// no divider.
				int bg = 0;
				if (position == courses.size() - 1) {
					if (!showDivider) {
						bg = R.drawable.bg_pref_item_divider_none;
					} else {
						bg = R.drawable.bg_pref_item_course_divider;
					}
				} else if (getItemViewType(position + 1) == 0) {
					bg = R.drawable.bg_pref_item_divider_none;
				} else {
					bg = R.drawable.bg_pref_item_course_divider;
				}
				holder.itemView.setBackgroundResource(bg);

				break;
			}
			}
			return convertView;
		}

		public void setCourses(ArrayList<ChatMessage> courses) {
			this.courses = courses;
		}

		public void setShowDivider(boolean showDivider) {
			this.showDivider = showDivider;
		}

		@Override
		public int getCount() {
			return courses == null ? 0 : courses.size();
		}

		@Override
		public Object getItem(int position) {
			return courses == null ? null : courses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			ChatMessage item = (ChatMessage) getItem(position);
			// A null item counts as a course row, so the type is always 0 or 1.
			if (item == null) {
				return 1;
			}
			// 没有id的条目为分组标题
			return StringUtils.isBlank(item.getMsgId()) ? 0
					: 1;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of cases handled in getItemView.
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Section titles cannot be clicked.
			return getItemViewType(position) != 0;
		}

		private final class SectionHolder {
			private TextView title;

		}

		private final class CourseItemHolder {
			private View itemView;
			private ImageView icon;
			private TextView content;
			private TextView sizeText;
			private TextView fromName;
			private TextView schoolName;
			private RatingBar ratingBar;

		}
	}

}

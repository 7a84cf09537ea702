/*
 * Shows a category's subject resources as a paged list with pull-to-refresh and load-more. Network
 * responses do not fill the list directly. On type 3075 the last resource's modify time becomes
 * the since time of MessageCacheLoader (loader id 0), which reloads and hands a list of
 * CachedMessage to onLoadFinished, where NoticeAdapter receives it. The fields nextPage and
 * hasMore are shared across the response handler, the "down" and "up" requests from refresh and
 * load-more, and the adapter's last-row divider. onViewCreated starts the loader and then sends
 * the first request.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseCollegeManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.MessageCacheLoader;
import cn.soldalix.groups.logic.loader.MessageCacheLoader.CachedMessage;
import cn.soldalix.groups.logic.provider.DataHelper.Attachment;
import cn.soldalix.groups.logic.transport.data.ResourceResult;
import cn.soldalix.groups.logic.transport.data.SubjectPageResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.CollegeCourseInfo;
import cn.soldalix.groups.ui.Example;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PullListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
		View.OnClickListener, AdapterView.OnItemClickListener, MGSwipeRefreshListView.LoadListener {

	private String categoryId;
	private String title;
	/**
	 * Starts at 0 and is then set from each response's page. The same value is sent for both
	 * refresh and load-more requests.
	 */
	private int nextPage;
	/**
	 * Cleared when a response carries no page, and copied into the adapter in onLoadFinished.
	 */
	private boolean hasMore = true;
	private MGSwipeRefreshListView listView;
	private CourseCollegeManager dataManager;

	private NoticeAdapter adapter;

	/**
	 * Set by onCreateLoader so that responses can update its since time and force a reload.
	 */
	private MessageCacheLoader loader;


	private CourseCollegeManager getDataManager() {
		if (dataManager == null) {
			dataManager = new CourseCollegeManager(getActivity().getApplicationContext());
		}
		return dataManager;
	}

	public static PullListFragment newInstance(Bundle args) {
		PullListFragment f = new PullListFragment();
		f.setArguments(args);
		return f;

	}

	/**
	 * 返回适配器
	 *
	 */

	private NoticeAdapter getAdapter() {
		if (adapter == null) {
			adapter = new NoticeAdapter(getActivity());
		}
		return adapter;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.pref_pull_list_view, container, false);
	}

	/**
	 * listView刷新前，先调用handler获取数据
	 *
	 */
	@Override
	public void onRefresh(MGSwipeRefreshListView listView) {
		// A refresh sends direction "down" with the current nextPage; onLoadMore sends "up".
		initHandler();
		getDataManager().queryUniversitySubject(UserInfo.getInstance().getUserId(),
				categoryId, nextPage, "down", new ResponseCallback(this));
	}

	@Override
	protected void onMessageReceived(TransportResponse msg) {
		super.onMessageReceived(msg);
		if (!isAdded()) {
			return;
		}
		switch (msg.getHeader().getType()) {
		case 3075: {
			// Runs for every 3075 response, whatever its code.
			listView.showLoadMore();
			SubjectPageResponse response = (SubjectPageResponse) msg.getData();
			if (response != null && response.getCode() == 1) {
				List<ResourceResult> list = response.getResources();
				if (list != null && !list.isEmpty()) {
					// Only the last resource in the page is used. Its GMT modify time is given to
					// the loader as the since time, and onContentChanged makes the loader reload.
					// The rows reach the screen only through onLoadFinished.
					ResourceResult s = list.get(list.size() - 1);
					getActivity();
					Date date = TimeFormatUtil.parseGmtTime(s.getModifyTime());
					if (date != null) {
						long sinceTime = date.getTime();
						if (loader != null && sinceTime > 0) {
							loader.setSinceTime(sinceTime);
							loader.onContentChanged();
						}
					}
				}
				// A null page means no further pages, so load-more is switched off. Otherwise the
				// returned page is the one that the next request asks for.
				if (null == response.getPage()) {
					hasMore = false;
					listView.setLoadMoreEnabled(false);
				} else {
					hasMore = true;
					nextPage = response.getPage();
				}

				listView.setLoadMoreEnabled(hasMore);
			}
			break;
		}
		}
	}

	/**
	 *  实现lodeMore接口
	 *
	 */
	@Override
	public void onLoadMore(MGSwipeRefreshListView listView) {
		initHandler();
		getDataManager().queryUniversitySubject(UserInfo.getInstance().getUserId(),
				categoryId, nextPage, "up", new ResponseCallback(this));

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_left_img_btn:
			getActivity().onBackPressed();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

		categoryId = bundle.getString("category_id");
		title = bundle.getString("title");

		if (StringUtils.isBlank(categoryId)) {
			getActivity().finish();
			return;
		}

	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Only id 0 is served; any other id returns null. An existing loader is reused and marked
		// changed instead of being built again.
		Loader loader = null;
		switch (id) {
		case 0:
			if (this.loader == null) {
				loader = this.loader = new MessageCacheLoader(getActivity(), categoryId, UserInfo.getInstance().getUserId());
			} else {
				loader = this.loader;
				this.loader.onContentChanged();
			}
			break;
		}
		return loader;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with initLoader(0) in onViewCreated.
		getLoaderManager().destroyLoader(0);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 点在列表头上时不处理
		if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
			return;
		}
		CachedMessage ci = (CachedMessage) parent.getItemAtPosition(position);
		if (ci != null) {
			// The type is compared as text. Type 1013 opens Example with a fixed title string, and
			// any other type opens CollegeCourseInfo with the item's name.
			if("1013".equals(String.valueOf(ci.getType()))){
				startActivity(Example.createIntent(getActivity(), ci.getMsgId(), categoryId, getString(R.string.example_detail_title)));
			}else {
				startActivity(CollegeCourseInfo.newIntent(getActivity(), ci.getMsgId(), categoryId,ci.getName()));
			}

		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		int id = loader.getId();
		switch (id) {
		case 0: {
			NoticeAdapter adapter = getAdapter();
			if (data == null) {
				adapter.setData(null);
			} else {
				adapter.setData((List<CachedMessage>) data);
			}
			adapter.notifyDataSetChanged();
			adapter.setHasMore(hasMore);
		}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtil.showLeftBackButton(view, this);
		listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
		ViewUtil.setTitle(this, StringUtils.nullToEmpty(title));
		ViewUtil.setEmptyViewWithText(listView.getRefreshableView(), getActivity(), -1, null);
		listView.setLoadListener((MGSwipeRefreshListView.LoadListener) this);
		listView.setOnItemClickListener((AdapterView.OnItemClickListener) this);
		NoticeAdapter adapter = getAdapter();
		listView.setAdapter(adapter);
		listView.setLoadMoreEnabled(true);
		listView.setPullRefreshEnabled(true);
		// initLoader calls onCreateLoader, which fills this.loader, so a response arriving after
		// this point can push its since time into the loader.
		getLoaderManager().initLoader(0, null, this);
		initHandler();
		getDataManager().queryUniversitySubject(UserInfo.getInstance().getUserId(),
				categoryId, nextPage, "down", new ResponseCallback(this));
	}

	/**
	 * 把毫秒时长格式化为 时:分:秒 或 分:秒，不足一秒按一秒显示
	 */
	private static String formatDuration(long millis) {
		// Rounds up to whole seconds. For example, 1500 ms gives 2 s, and 3725000 ms gives 3725 s,
		// which splits into 1 h, 2 min and 5 s and is shown as "1:02:05".
		int totalSeconds = (int) Math.ceil(millis / 1000.0F);
		int hours = totalSeconds / 60 / 60;
		int rest = totalSeconds - hours * 60 * 60;
		int minutes = rest / 60;
		int seconds = rest - minutes * 60;
		// A zero duration is shown as "00:01" rather than "00:00".
		if (hours == 0 && minutes == 0 && seconds == 0) {
			seconds = 1;
		}
		return hours > 0
				? String.format("%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes),
						Integer.valueOf(seconds))
				: String.format("%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds));
	}

	private final class NoticeAdapter extends BaseListAdapter {

		private boolean hasMore;

		public NoticeAdapter(Context context) {
			super(context);
		}

		@Override
		public View createItemView(ViewHolder viewHolder, ViewGroup parent) {
			NoticeViewHolder holder = (NoticeViewHolder) viewHolder;
			View v = getInflater().inflate(R.layout.notify_list_item, parent, false);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.content = (TextView) v.findViewById(R.id.content);
			holder.time = (TextView) v.findViewById(R.id.time);
			holder.itemView = v.findViewById(R.id.item);
			return v;
		}

		@Override
		public ViewHolder createHolder() {
			return new NoticeViewHolder();
		}

		@Override
		public void bindView(ViewHolder viewHolder, Object item, int position) {
			NoticeViewHolder holder = (NoticeViewHolder) viewHolder;
			CachedMessage cmsg = (CachedMessage) item;
			ArrayList<Attachment> list = cmsg.getAttachments();
			// Items without attachments and of type 1013 show a score line. getIa equal to 1 shows
			// the score and the total; any other value shows only the total.
			if (list == null || list.isEmpty()) {
				if("1013".equals(String.valueOf(cmsg.getType()))){
					holder.icon.setImageResource(R.drawable.ic_example_square);
                    holder.time.setText("");
					int st = cmsg.getIa();
					int score = cmsg.getScore();
					int tScore = cmsg.getTScore();
					if( 1 == st){
						holder.content.setText(PullListFragment.this.getString(R.string.answer_example_fmt,score,tScore));
					}else {
						holder.content.setText(PullListFragment.this.getString(R.string.un_answer_fmt,tScore));
					}

				}else{
					holder.icon.setImageResource(R.drawable.ic_other_square);
					holder.time.setText("");
					holder.content.setText("");
				}
			} else {
				// Only the first attachment decides the icon, the size or status text, and the
				// video progress.
				Attachment attach = list.get(0);
				if (attach == null) {
					holder.icon.setImageResource(R.drawable.ic_other_square);
					holder.time.setText("");
					holder.content.setText("");
				} else {
					String attaName = attach.getName();
					String attach_size = attach.getSize();
					int attach_downSatus = attach.getLs();
					String att_type = Utility.getFileExtension(attaName);
					int icon_type = Utility.getFileIconRes(att_type);
					holder.icon.setImageResource(icon_type);
					if (StringUtils.isBlank(attach_size)) {
						holder.time.setText("");
					} else {
						// A getLs value of 100 shows the downloaded text in place of the size, and
						// the size string is then not parsed.
						if (100 == attach_downSatus) {
							holder.time.setText(R.string.chat_file_status_download_ok);
						} else {
							holder.time.setText(Utility.formatFileSize(Long.parseLong(attach_size)));
						}
					}
					// 如果是视频
					if ("mp4".equals(att_type) || "3gp".equals(att_type)) {
						long watchTT = attach.getWTime();
						if (watchTT == 0) {
							holder.content.setText(R.string.un_look_video_fmt);
						} else {
							long duration = attach.getDr();
							if (duration == 0) {
								holder.content.setText("");
							} else {
								// For example, 30000 watched out of 120000 gives 25%, shown
								// together with formatDuration(30000), which is "00:30". A watch
								// time longer than the duration would exceed 100, so the value is
								// capped.
								int now = (int) (100 * watchTT / duration);
								if (now > 100) {
									now = 100;
								}
								holder.content.setText(PullListFragment.this.getString(R.string.video_percent_fmt, formatDuration(watchTT), now + "%"));
							}

						}
					} else {
						holder.content.setText("");
					}
				}
			}
			holder.title.setText(StringUtils.nullToEmpty(cmsg.getName()));
			// The last row drops its divider only when no more pages are expected; every other row
			// uses the normal item background.
			ViewUtil.setBackgroundWithPadding(holder.itemView, (!hasMore && getCount() == position + 1) ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_notify_list_item);
		}

		/**
		 * Updated from onLoadFinished with the fragment's hasMore.
		 */
		public void setHasMore(boolean hasMore) {
			this.hasMore = hasMore;
		}

		public final class NoticeViewHolder implements ViewHolder {

			public ImageView icon;

			public TextView title;

			public TextView content;

			public TextView time;

			public View itemView;

		}
	}

}

/*
 * Shows a group's pictures in a pull-to-refresh grid, and lets the user pick or capture new
 * pictures to publish. onActivityCreated fetches the newest page with timestamp 0. Each reply
 * reaches onMessageReceived, which either replaces the accumulated images list (timestamp 0) or
 * extends it, then copies it and runs insertDateHeaders to build displayItems for ImageAdapter.
 * Paging up sends the parsed creation time of the last held image, so the server returns older
 * pictures. Tapping a picture opens ViewImages over every picture in displayItems, and the add
 * button goes through SelectImages and onActivityResult to PublishMessage.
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
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.MediaListResponse;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AdapterOptimizedImageView;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pull-to-refresh listener: onPullDownToRefresh() reloads from the newest picture and
 * onPullUpToRefresh() pages older ones. The grid mixes MessageMedia items with Calendar month
 * headers.
 */
public final class GroupImagesFragment extends BaseFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
	private PullToRefreshGridView gridView;
	private String groupId;
	private String groupNumber;
	private String groupName;
	private String groupType;
	/**
	 * Handle of the latest picture request only, which onDestroyView cancels.
	 */
	private RequestHandle request;
	private ImageAdapter imageAdapter;
	/**
	 * Every picture received since the last refresh, in reply order and without headers;
	 * onPullUpToRefresh pages from its last element.
	 */
	private ArrayList<MessageMedia> images;
	/**
	 * What the adapter shows: a copy of images with Calendar month headers inserted, so its
	 * indices match grid positions rather than indices in images.
	 */
	private ArrayList displayItems;

	/**
	 * Shared request manager, taken from the application context in onActivityCreated.
	 */
	private MessageManager groupLogic;

	/**
	 * 创建实例
	 */
	public static GroupImagesFragment newInstance(Bundle bundle) {
		GroupImagesFragment instance = new GroupImagesFragment();
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.group_images, container, false);
	}

	/**
	 * 加载更新的群图片
	 */
	@Override
	public final void onPullDownToRefresh() {
		// A timestamp of 0 asks for the newest page, and onMessageReceived treats any timestamp
		// below 1 as a refresh that drops the pictures held so far.
		request = groupLogic.requestPictures(groupId, groupNumber, 0, new ResponseCallback(this));
	}

	@Override
	public final void onPullUpToRefresh() {
		MessageMedia img = null;
		// A null or empty images list lands here and leaves img null, so no request is sent.
		try {
			img = images.get(images.size() - 1);
		} catch (Exception e) {
			img = null;
		}
		if (img != null) {
			String time = img.getCreateTime();
			getActivity();
			// If the time cannot be parsed, no request goes out.
			Date date = TimeFormatUtil.parseGmtTime(time);
			if (date != null) {
				// The last picture's time in milliseconds marks where the older page starts.
				request = groupLogic.requestPictures(groupId, groupNumber, date.getTime(), new ResponseCallback(this));
			}
		}
	}

	/**
	 * Inserts a Calendar header before each run of consecutive pictures that share the first seven
	 * characters of their creation time, dropping null entries; it mutates and returns the given
	 * list. Pictures with an empty time never start a run.
	 */
	private static ArrayList insertDateHeaders(ArrayList list) {
		if (list == null || list.isEmpty()) {
			return list;
		}

		// sorted by position so that each insert lands before the later ones
		TreeMap<Integer, Calendar> dates = null;
		Iterator it = list.iterator();
		// i counts positions in the final list, so it moves one extra step each time a header is
		// recorded ahead of a picture.
		int i = -1;
		String dateKey = null;
		while (it.hasNext()) {
			MessageMedia img = (MessageMedia) it.next();

			if (img == null) {
				it.remove();
				continue;
			}

			++i;

			String ts = img.getCreateTime();
			if (ts == null || ts.length() <= 0) {
				continue;
			}

			// year and month part of the timestamp
			String dKey = ts.substring(0, Math.min(7, ts.length()));
			if (dateKey == null) {
				Date d = TimeFormatUtil.parseGmtTime(ts);
				if (d != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(d);
					if (dates == null) {
						dates = new TreeMap<Integer, Calendar>();
					}
					// Example: pictures A and B in one month and C in an earlier one give header
					// keys 0 and 3, because the header at 0 pushes A to 1, B sits at 2, and the
					// header at 3 pushes C to 4.
					dates.put(i++, cal);
				}
				// The run key advances even when parsing fails, so such a run gets no header.
				dateKey = dKey;
			} else if (dateKey != null) {
				// Runs are only consecutive, so a month that reappears later in the list gets a
				// second header.
				if (dateKey.equals(dKey)) {
					continue;
				}
				Date d = TimeFormatUtil.parseGmtTime(ts);
				if (d != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(d);
					if (dates == null) {
						dates = new TreeMap<Integer, Calendar>();
					}
					dates.put(i++, cal);
				}
				dateKey = dKey;
			}
		}

		if (dates != null && !dates.isEmpty()) {
			for (Map.Entry<Integer, Calendar> entry : dates.entrySet()) {
				// Ascending keys matter: each header goes in after all earlier ones, so its key
				// already counts them and lands at its final index, giving [hA, A, B, hC, C] in
				// the example above.
				list.add(entry.getKey(), entry.getValue());
			}
			dates.clear();
		}

		return list;
	}

	@Override
	protected final void onMessageReceived(TransportResponse response) {
		super.onMessageReceived(response);
		// Replies that arrive after the fragment is detached are ignored.
		if (!isAdded()) {
			return;
		}

		ResponseHeader header = response.getHeader();
		switch (header.getType()) {
		// 1025 is the only reply type handled here; any other type is passed only to the base
		// class.
		case 1025:
			MediaListResponse r = (MediaListResponse) response.getData();
			if (r != null && r.getCode() == 1) {
				MessageManager.TimedParams p = (MessageManager.TimedParams) header.getExtra();
				List<MessageMedia> gallery = r.getMedias();
				// A timestamp below 1 means the request came from onPullDownToRefresh, so this
				// reply replaces everything held.
				if (p.getTimestamp() < 1) {
					if (images != null) {
						images.clear();
					}
				}

				// When the page is empty, items stays the current displayItems, so a paging reply
				// with nothing new leaves the grid unchanged.
				ArrayList items = displayItems;
				if (gallery != null && !gallery.isEmpty()) {
					if (images == null) {
						images = new ArrayList<MessageMedia>();
					}
					images.addAll(gallery);
					// Headers are built on a copy so that images keeps only MessageMedia entries
					// for paging.
					ArrayList<MessageMedia> copy = new ArrayList<MessageMedia>();
					copy.addAll(images);
					getActivity();
					items = insertDateHeaders(copy);
				}

				// On a refresh with no pictures, items is the same list as displayItems, so this
				// clear empties the grid.
				if ((p.getTimestamp() < 1 || (gallery != null && !gallery.isEmpty())) && displayItems != null) {
					displayItems.clear();
				}
				displayItems = items;
				// imageAdapter is null on the first reply and after onDestroyView, so a recreated
				// grid gets its adapter attached here.
				if (imageAdapter == null) {
					imageAdapter = new ImageAdapter(getActivity());
					imageAdapter.setData(items);
					gridView.setAdapter(imageAdapter);
				} else {
					imageAdapter.setData(items);
					imageAdapter.notifyDataSetChanged();
				}
			} else {
				ViewUtil.showErrorMessage(this, getActivity(), response, 0);
			}

			if (gridView.isRefreshing()) {
				gridView.onRefreshComplete();
			}
			// Pulling up needs a last picture to page from, so it is enabled only once images
			// holds something.
			if (images == null || images.isEmpty()) {
				if (gridView.getMode() != PullToRefreshBase.Mode.PULL_FROM_START) {
					gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			} else {
				if (gridView.getMode() != PullToRefreshBase.Mode.BOTH) {
					gridView.setMode(PullToRefreshBase.Mode.BOTH);
				}
			}
			break;
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initHandler();

		// Must be set before onPullDownToRefresh(), which calls it.
		groupLogic = MessageManager.getInstance(getActivity().getApplicationContext());

		onPullDownToRefresh();

		// Shows the refresh indicator for the request just sent; onMessageReceived ends it.
		gridView.setRefreshing();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with request code 0, the code onClick uses for SelectImages, is handled
		// here; everything else goes to the base class.
		switch (resultCode) {
		case Activity.RESULT_OK: {
			switch (requestCode) {
			case 0:
				if (data != null) {
					// A captured photo must exist on disk before it is published, while a gallery
					// selection is passed on as it is.
					if (data.hasExtra("capture_path")) {
						String imageUri = data.getStringExtra("capture_path");
						if (!StringUtils.isBlank(imageUri)) {
							File file = new File(imageUri);
							if (file.exists()) {
								Intent intent = PublishMessage.newIntent(getActivity(), groupId, groupNumber, groupName, groupType);
								PublishMessage.putImages(intent, new String[]{imageUri});
								startActivity(intent);
							}
						}
					} else if (data.hasExtra("selected_paths")) {
						String[] paths = data.getStringArrayExtra("selected_paths");
						if (paths != null && paths.length > 0) {
							Intent intent = PublishMessage.newIntent(getActivity(), groupId, groupNumber, groupName, groupType);
							PublishMessage.putImages(intent, paths);
							startActivity(intent);
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public final void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
		} else if (id == R.id.add) {
			Intent intent = SelectImages.newIntent(getActivity(), null);
			SelectImages.putCaptureEnabled(intent);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			groupId = bundle.getString("group_id");
			groupNumber = bundle.getString("group_number");
			groupName = bundle.getString("group_name");
			groupType = bundle.getString("group_type");
		}
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		if (images != null) {
			images.clear();
		}

		if (displayItems != null) {
			displayItems.clear();
		}
		// The view and grid are rebuilt when the user returns, so the lists are cleared and the
		// adapter dropped; the next reply builds a new adapter.
		imageAdapter = null;

		// Only the latest request can be cancelled, because earlier handles were overwritten.
		RequestHandle r = request;
		if (r != null) {
			r.cancel();
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (displayItems == null || displayItems.isEmpty()) {
			return;
		}

		try {
			ArrayList<ViewImagesFragment.Image> list = new ArrayList<ViewImagesFragment.Image>();
			Iterator it = displayItems.iterator();
			// Grid positions count headers, so i walks displayItems while list holds only
			// pictures, and currentIndex maps the tapped position into list.
			int i = -1;
			int currentIndex = 0;
			while (it.hasNext()) {
				Object adapterItem = it.next();
				++i;
				if (adapterItem instanceof MessageMedia) {
					MessageMedia item = (MessageMedia) adapterItem;
					ViewImagesFragment.Image image = new ViewImagesFragment.Image();
					image.setRemotePath(item.getFileId());
					list.add(image);

					if (i == position) {
						// With [hA, A, B, hC, C], a tap at position 4 gives currentIndex 2.
						currentIndex = list.size() - 1;
					}
				} else {
					continue;
				}
			}
			Intent intent = ViewImages.createImagesIntent(getActivity(), list, currentIndex);
			ViewImages.withSaveEnabled(intent, true);
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtil.showLeftBackButton(view, this);
		ViewUtil.setTitle(this, R.string.group_images_title);
		if (groupName != null) {
			ViewUtil.setSubTitle(this, groupName);
		}
		gridView = (PullToRefreshGridView) view.findViewById(R.id.grid);
		gridView.setOnRefreshListener(this);
		gridView.k();
		gridView.A();
		// Starts with pull-down only, until a reply brings pictures.
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		gridView.setOnItemClickListener(this);

		view.findViewById(R.id.add).setOnClickListener(this);
	}

	/**
	 * 群图片适配器
	 */
	private final class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List data;
		private Context context;

		public ImageAdapter(Context ctx) {
			this.context = ctx;
			this.inflater = LayoutInflater.from(context);
		}

		public final void setData(List list) {
			this.data = list;
		}

		@Override
		public final int getCount() {
			// data is null before setData, so the count falls back to 0.
			return data != null ? data.size() : 0;
		}

		@Override
		public final Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return 0;
		}

		@Override
		public final boolean hasStableIds() {
			return false;
		}

		@Override
		public final int getItemViewType(int position) {
			Object obj = getItem(position);
			// Calendar entries from insertDateHeaders are header type 1, and everything else is a
			// picture of type 0.
			if (obj instanceof Calendar) {
				return 1;
			}
			return 0;
		}

		@Override
		public final int getViewTypeCount() {
			return 2;
		}

		@Override
		public final boolean isEnabled(int position) {
			// Headers are disabled, so only pictures can be tapped.
			return getItemViewType(position) == 0;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case 0: {
				ImageHolder holder = null;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.group_images_grid_image_item, parent, false);
					holder = new ImageHolder();
					convertView.setTag(holder);
					holder.image = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
					holder.image.setScale(1.0f);
				} else {
					holder = (ImageHolder) convertView.getTag();
				}

				MessageMedia d = (MessageMedia) getItem(position);
				if (d != null) {
					String image = d.getFileId();
					if (image != null) {
						// Loads the thumbnail URL derived from the file id; without a file id, any
						// load running for a recycled cell is cancelled.
						holder.image.loadImage(ServerUrls.getThumbUrl(image));
					} else {
						holder.image.cancelImageLoad();
					}
				}
				break;
			}
			case 1: {
				DateHolder holder = null;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.group_images_grid_date_item, parent, false);
					holder = new DateHolder();
					convertView.setTag(holder);
					holder.year = (TextView) convertView.findViewById(R.id.year);
					holder.month = (TextView) convertView.findViewById(R.id.month);
				} else {
					holder = (DateHolder) convertView.getTag();
				}
				Calendar d = (Calendar) getItem(position);
				if (d != null) {
					holder.year.setText(String.valueOf(d.get(Calendar.YEAR)));
					// Calendar.MONTH counts from 0, so one is added before formatting.
					holder.month.setText(context.getString(R.string.date_fmt_mm, d.get(Calendar.MONTH) + 1));
				}
				break;
			}
			}
			return convertView;
		}

		private final class ImageHolder {
			public AdapterOptimizedImageView image;
		}

		private final class DateHolder {
			public TextView year;
			public TextView month;
		}
	}
}

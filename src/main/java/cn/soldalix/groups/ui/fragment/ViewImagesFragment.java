/*
 * Shows a full-screen, swipeable gallery of images, with optional saving, a report entry and a
 * page counter. The image list comes from one of three sources chosen by the "type" argument: one
 * message's photo attachments, all photo messages of a chat session, or an Image list passed in
 * the arguments. onActivityCreated builds the list and the start page, then hands them to
 * ImagePagerAdapter, which reuses a few page views, each driven by a PageHolder. A PageHolder
 * shows a local file, a disk-cached original or a thumbnail at once, and defers a network download
 * until its page becomes the primary page. Long-click and the title button both end in
 * saveImage(File, Image), which copies the chosen file to a new gallery path.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import cn.rallatra.android.framework.ui.view.IndexBar;
import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.net.ImageLoadHelper;
import cn.soldalix.groups.ui.SelectReport;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ImageIntents;
import cn.soldalix.groups.util.ImageSaveTask;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.TouchView.TouchImageView;

/**
 * 查看图片
 *
 */
public final class ViewImagesFragment extends BaseFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener,
        View.OnLongClickListener, OptionsDialog.OnItemSelectedListener, ImageLoadingListener {

    /**
     * 附件查询列
     */
    protected static final String[] PROJECTION = new String[] {
            "Attachment.rUri",
            "Attachment.lUri",
            "Attachment._id",
            "Attachment.name",
            "Attachment.size",
            "Attachment.hasO",
            "Attachment.msgId",
    };

    /**
     * Source of the image list: 1 queries one message's attachments, 2 queries a chat session's
     * photo messages, and any other value reads the "images" parcelable list. A value of 1 also
     * adds the report item to the long-click menu.
     */
    private int type = 0;
    private View titleBarWrapper;
    private GalleryViewPager galleryPager;
    /**
     * The same list instance is handed to the adapter, so clearing it in onDestroyView also
     * empties the pager's data.
     */
    private ArrayList<Image> images;
    private ImagePagerAdapter adapter;
    private int titleBarStrategy = 2;
    private boolean saveEnabled;
    private boolean deletedEnabled;
    /**
     * When true, a tap on the image leaves the screen through onBackPressed.
     */
    private boolean exitOnClick;
    private Button deleteButton;
    /**
     * True only when the argument asks for it and exactly one image is shown; onLoadingComplete
     * then finishes the activity after the first forwarded load completes.
     */
    private boolean finishOnDownloadOk;
    private IndexBar indexBar;
    private boolean showIndexBar;

    /**
     * Created on the first long-click that has menu items, and reused afterwards with new items.
     */
    private OptionsDialog popupMenu;
    /**
     * Whether the adapter installs this fragment as the image long-click listener; forced to true
     * whenever saving is enabled.
     */
    private boolean longClickable;
    /**
     * Image and file path captured when the menu opens, so the selected action works on what was
     * pressed even if the pager moves before a choice is made.
     */
    private Image selectedImage;
    private String selectedPath;

    /**
     * 创建一个当前页面的实例
     *
     * @return 当前页面的实例
     */
    public static ViewImagesFragment newInstance(Bundle args) {
        // Arguments carry every setting; they are read in onActivityCreated, not here.
        ViewImagesFragment fragment = new ViewImagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.view_images, parent, false);
    }

    /**
     * Relies on onViewCreated having already run, because it uses galleryPager, deleteButton,
     * titleBarWrapper and indexBar, which are assigned there. It builds the list, picks the start
     * page, and finishes the activity early when the list is empty or storage is needed but
     * absent.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int currentIndex = 0;
        boolean download = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments at all, type stays 0, images stays null, and the check after this
            // block finishes the activity.
            type = bundle.getInt("type", 0);
            if (1 == type) {
                String messageId = bundle.getString("msg_id");
                Cursor cursor = null;
                try {
                    // Attachments are limited to this message, photo type and the current user,
                    // and ordered by aId so page order is stable.
                    cursor = getActivity().getContentResolver().query(CacheContract.Atta.URI,
                            PROJECTION,
                            "msgId=? AND type=? AND userId=?",
                            new String[] {
                                    messageId,
                                    "photo",
                                    UserInfo.getInstance().getUserId()
                            }, "aId ASC");
                    // A null msgId is passed because this path chooses its start page from curr_id
                    // or curr_index, not from the query result.
                    QueryResult queryResult = queryImages(cursor, null);
                    if (queryResult != null) {
                        images = queryResult.getImages();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (images != null && !images.isEmpty()) {
                    // curr_id has priority over curr_index when both are given.
                    if (bundle.containsKey("curr_id")) {
                        long id = bundle.getLong("curr_id", 0L);
                        currentIndex = 0;
                        if (images != null && !images.isEmpty()) {
                            // Counts the images before the first one whose id matches. With ids
                            // [7, 9, 12] and curr_id 9 this gives 1; with no match it ends at 3,
                            // which equals the size and is reset to 0 by the range check below.
                            for (Image image : images) {
                                if (image.getId() == id) {
                                    break;
                                }
                                currentIndex++;
                            }
                        }
                    } else {
                        currentIndex = bundle.getInt("curr_index", 0);
                    }
                }
            } else if (2 == type) {
                String sessionType = bundle.getString("im_session_type");
                String userId = bundle.getString("with_user_id");
                String sessionId = bundle.getString("im_session_id");
                String msgId = bundle.getString("im_curr_msg_id");
                String myId = UserInfo.getInstance().getUserId();

                Cursor cursor = null;
                Uri uri = CacheContract.Im.A_URI;
                // For session type "1008" the query goes to a per-user URI under GNO_A_URI instead
                // of the default IM attachment URI.
                if ("1008".equals(sessionType)) {
                    uri = Uri.withAppendedPath(CacheContract.Im.GNO_A_URI, userId);
                }
                // Placeholders and their arguments are appended together, so their order always
                // matches. With a blank session id the selection becomes "(IMMsg.cId=? OR
                // IMMsg.sId=(SELECT rsId FROM IMSession WHERE wuId=? AND userId=?)) AND
                // IMMsg.type=? AND Attachment.msgId IS NOT NULL AND IMMsg.userId=?" with arguments
                // [userId, userId, myId, "photo", myId].
                StringBuilder s = new StringBuilder();
                ArrayList<String> a = new ArrayList<String>();
                s.append("(IMMsg.cId=? OR ");
                a.add(userId);
                if (!StringUtils.isBlank(sessionId)) {
                    s.append("IMMsg.sId=?)");
                    a.add(sessionId);
                } else {
                    // Without a session id, the session is looked up from the IMSession row that
                    // pairs this chat partner with the current user.
                    s.append("IMMsg.sId=(SELECT rsId FROM IMSession WHERE wuId=? AND userId=?))");
                    a.add(userId);
                    a.add(myId);
                }
                s.append(" AND IMMsg.type=?");
                a.add("photo");

                s.append(" AND Attachment.msgId IS NOT NULL");
                s.append(" AND IMMsg.userId=?");
                a.add(myId);

                try {
                    cursor = getActivity().getContentResolver().query(uri,
                            PROJECTION,
                            s.toString(), a.toArray(new String[a.size()]), "IMMsg.rTime ASC,IMMsg._id ASC");
                    // The current message id selects the start page; if it is not found, the index
                    // stays -1 and is reset to 0 later.
                    QueryResult queryResult = queryImages(cursor, msgId);
                    if (queryResult != null) {
                        images = queryResult.getImages();
                        currentIndex = queryResult.getIndex();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // Images passed in this way keep every field written by Image.writeToParcel,
                // including msgId.
                images = bundle.getParcelableArrayList("images");
                currentIndex = bundle.getInt("curr_index", 0);
            }

            titleBarStrategy = bundle.getInt("title_bar_strategy", 2);
            saveEnabled = bundle.getBoolean("save_enabled", false);
            exitOnClick = bundle.getBoolean("exit_on_click", true);
            deletedEnabled = bundle.getBoolean("deleted_enabled", false);
            // With two or more images this stays false, so swiping through a gallery never closes
            // it on a completed load.
            finishOnDownloadOk = bundle.getBoolean("finish_on_download_ok", false)
                    && images != null && images.size() == 1;
            showIndexBar = bundle.getBoolean("show_index_bar", false);
            longClickable = bundle.getBoolean("long_clickable", true);
            // Saving is offered only from the long-click menu, so enabling it also turns
            // long-click on.
            if (saveEnabled) {
                longClickable = true;
            }
        }

        // Also covers a query that returned no rows, since queryImages then returns null and
        // images stays unset.
        if (images == null || images.isEmpty()) {
            getActivity().finish();
            return;
        }

        // One image with a local or remote path is enough to require external storage; images
        // shown only from a resource id do not.
        Iterator<Image> it = images.iterator();
        while (it.hasNext()) {
            Image img = it.next();
            if (img.getLocalPath() != null || img.getRemotePath() != null) {
                download = true;
                break;
            }
        }

        if (download && !NetworkUtils.isSdcardAvailable()) {
            showLongToast(R.string.sdcard_not_found);
            getActivity().finish();
            return;
        }

        // The right title button was created with the save label in onViewCreated; it is
        // relabelled and shown only for delete mode without save mode.
        if (!saveEnabled && deletedEnabled) {
            deleteButton.setText(R.string.delete);
            deleteButton.setVisibility(View.VISIBLE);
        }

        // 隐藏标题栏
        titleBarWrapper.setVisibility(View.GONE);

        // Guards against a stale curr_index, a curr_id that matched nothing, and the -1 from a
        // session query.
        if (currentIndex < 0 || currentIndex >= images.size()) {
            currentIndex = 0;
        }

        // Passing null as the long-click listener makes the adapter skip setOnLongClickListener,
        // so no menu can open.
        adapter = new ImagePagerAdapter(getActivity(), this, images, this,
                longClickable ? this : null);
        adapter.setLoadingListener(this);
        galleryPager.setAdapter(adapter);
        galleryPager.setCurrentItem(currentIndex);
        // The index bar must be made visible before updatePageIndicator, which only moves the bar
        // while it is visible.
        if (showIndexBar && images != null && !images.isEmpty()) {
            indexBar.setVisibility(View.VISIBLE);
            indexBar.setCount(images.size());
        } else {
            indexBar.setVisibility(View.GONE);
        }
        // setCurrentItem may not fire onPageSelected for the start page, so the title and bar are
        // set here.
        updatePageIndicator(currentIndex);
        KeyboardUtils.hideSoftInput(getActivity().getWindow());
    }

    /**
     * Runs before onActivityCreated and assigns every view field that method depends on.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBarWrapper = view.findViewById(R.id.title_bar_wrapper);
        ViewUtil.showLeftBackButton(view, this);
        galleryPager = (GalleryViewPager) view.findViewById(R.id.gallery);
        galleryPager.addOnPageChangeListener(this);
        // The pager keeps the current page plus one neighbour on each side; those three positions
        // always differ modulo 5, so the adapter's five reused views are enough.
        galleryPager.setOffscreenPageLimit(1);
        // Registers this fragment as the button's click listener; onClick routes it to save or
        // delete by the flags.
        deleteButton = ViewUtil.showRightTextButton(view, R.string.save, this);
        indexBar = (IndexBar) view.findViewById(R.id.index_bar);
    }

    /**
     * 应用padding
     *
     * @param contentView 内容视图
     * @param topPadding  高
     * @return 如果处理了, 返回true
     */
    @Override
    protected final boolean applyTopPadding(View contentView, int topPadding) {
        // A positive padding is added on top of the title bar wrapper's existing top padding and
        // the bar gets its own background; true tells the caller this was handled. Zero or a
        // negative value is left to BaseFragment.
        boolean r;
        if (topPadding > 0) {
            View v = contentView.findViewById(R.id.title_bar_wrapper);
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + topPadding, v.getPaddingRight(),
                    v.getPaddingBottom());
            v.setBackgroundResource(R.drawable.bg_title_bar);
            r = true;
        } else {
            r = super.applyTopPadding(contentView, topPadding);
        }
        return r;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the "n/total" title and the index bar in step with swipes.
     */
    @Override
    public final void onPageSelected(int position) {
        updatePageIndicator(position);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    /**
     * Dispatches on view id: the back button finishes, the right title button saves or deletes,
     * and a tap on a page image may close the screen.
     */
    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().finish();
        } else if (id == R.id.title_right_btn) {
            if (saveEnabled) {
                saveImage();
            } else if (deletedEnabled) {
                deleteImage();
            }
        } else if (id == R.id.image) {
            // isAdded guards a tap delivered after the fragment has been detached, when
            // getActivity() would no longer be usable.
            if (isAdded()) {
                if (exitOnClick) {
                    getActivity().onBackPressed();
                }
            }
        }
    }

    /**
     * Saves the current page's image from its local file if that file exists, otherwise from the
     * image loader's disk cache entry for the full remote URL. If neither exists, nothing happens
     * and no message is shown.
     */
    private void saveImage() {
        if (saveEnabled && images != null && !images.isEmpty()) {
            Image image = images.get(galleryPager.getCurrentItem());
            if (image != null) {
                if (!NetworkUtils.isSdcardAvailable()) {
                    showLongToast(R.string.sdcard_not_found);
                    return;
                }
                String localPath = image.getLocalPath();
                if (!StringUtils.isBlank(localPath)) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        saveImage(file, image);
                        return;
                    }
                }

                // Only the full-size cache entry is looked up; a cached thumbnail is never saved.
                String remotePath = image.getRemotePath();
                if (!StringUtils.isBlank(remotePath)) {
                    DiskCache cache = ImageDisplay.getImageLoader().getDiskCache();
                    File file = DiskCacheUtils.findInCache(ServerUrls.getFullUrl(remotePath), cache);
                    if (file != null && file.exists()) {
                        saveImage(file, image);
                    }
                }
            }
        }
    }

    /**
     * The extension comes from the image name, then the source file's name, then defaults to
     * "png". For name "cat.jpg" the copy goes to a new path ending in jpg; for a blank name and a
     * cache file with no dot it ends in png.
     */
    private void saveImage(File file, Image image) {
        String fileName = image.getName();
        String extension = extractExtension(fileName);
        if (StringUtils.isBlank(extension)) {
            extension = extractExtension(file.getName());
        }
        if (StringUtils.isBlank(extension)) {
            extension = "png";
        }
        long size = file.length();
        // Files over 1000 * 1024 = 1,024,000 bytes get a progress dialog during the copy; smaller
        // ones copy without one.
        boolean showProgress = (size > 1000 * 1024);
        ImageSaveTask saveImageTask = new ImageSaveTask(getActivity());
        if (showProgress) {
            saveImageTask.enableProgressDialog();
            saveImageTask.setProgressMessage(getString(R.string.saving_image));
        }
        // The success message includes the destination path.
        String dst = ImageIntents.createImagePath(extension);
        saveImageTask.save(file.getPath(), dst, getString(R.string.saved_image_path, dst));
    }

    /**
     * Returns the text after the last dot of the trimmed path, or null. "a.b.png" gives "png";
     * ".png" gives null because a dot at index 0 is ignored; "photo" gives null.
     */
    private static String extractExtension(String path) {
        String r = null;
        if (path != null && path.length() > 0) {
            path = path.trim();
            // 找到最后一个.
            int pos = path.lastIndexOf('.');
            if (pos > 0) {
                r = path.substring(pos + 1);
            }
        }
        return r;
    }

    private void deleteImage() {
        if (deletedEnabled && deletedEnabled && images != null && !images.isEmpty()) {
            // 只取出当前图片, 不做删除
            Image image = images.get(galleryPager.getCurrentItem());
        }
    }

    /**
     * Page numbers shown are 1-based: index 0 of 3 images gives "1/3".
     */
    private void updatePageIndicator(int pageIndex) {
        if (images != null) {
            ViewUtil.setTitle(this, String.format("%d/%d", pageIndex + 1, images.size()));
        }

        if (indexBar.getVisibility() == View.VISIBLE) {
            indexBar.setCurrentIndex(pageIndex);
        }
    }

    /**
     * Clears the shared image list and drops the menu so neither outlives the view.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (images != null) {
            images.clear();
            images = null;
        }
        if (popupMenu != null) {
            popupMenu.clear();
            popupMenu = null;
        }
    }

    /**
     * Pages are drawn from a pool of at most five inflated views, selected by position modulo 5,
     * and each view keeps its PageHolder as its tag. Views are not removed in destroyItem, so an
     * existing view is simply rebound to whatever position maps to its slot.
     */
    private static final class ImagePagerAdapter extends PagerAdapter {

        private View.OnClickListener clickListener;
        private View.OnLongClickListener longClickListener;
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<Image> images;
        private ArrayList<View> views;
        /**
         * Starts at -1 so the first setPrimaryItem call always passes the position check.
         */
        private int primaryPosition = -1;
        private ImageLoadingListener loadingListener;
        private BaseFragment fragment;

        /**
         * The fragment must be a BaseFragment, because it is cast here and later used to show
         * toasts.
         */
        ImagePagerAdapter(Context context, Fragment fragment, ArrayList<Image> images, View.OnClickListener clickListener,
                          View.OnLongClickListener longClickListener) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.images = images;
            this.fragment = (BaseFragment) fragment;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }

        public void setLoadingListener(ImageLoadingListener loadingListener) {
            this.loadingListener = loadingListener;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public final int getCount() {
            return images != null ? images.size() : 0;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Positions 0 and 5, or 2 and 7, share one view; with three live pages this never puts
            // two visible pages on the same view.
            final int viewIndex = position % 5;
            if (views == null) {
                views = new ArrayList<View>();
            }
            // Inflates every missing slot up to the requested one, so the pool grows without gaps;
            // asking for slot 3 on an empty pool inflates slots 0 to 3.
            if (views.size() <= viewIndex) {
                for (int i = views.size(); i <= viewIndex; i++) {
                    View view = inflater.inflate(R.layout.view_images_item, container, false);
                    TouchImageView imageView = (TouchImageView) view.findViewById(R.id.image);
                    if (clickListener != null) {
                        imageView.setOnClickListener(clickListener);
                    }
                    if (longClickListener != null) {
                        imageView.setOnLongClickListener(longClickListener);
                    }
                    views.add(view);
                }
            }

            View view = views.get(viewIndex);
            // A reused view may still be attached from an earlier position, and adding a view that
            // already has a parent would throw.
            if (view.getParent() == null) {
                container.addView(view);
            }
            // The holder is created once per pooled view and keeps the loading listener across
            // rebinds.
            PageHolder pageHolder = (PageHolder) view.getTag();
            if (pageHolder == null) {
                pageHolder = new PageHolder(view, context, fragment);
                pageHolder.setLoadingListener(loadingListener);
                view.setTag(pageHolder);
            }
            // Binding always restarts loading for the new position, cancelling whatever the reused
            // view was showing.
            pageHolder.bindImage(images.get(position));
            return view;
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * ViewPager calls this repeatedly, so the position check makes each page's deferred
         * download start once each time it becomes current.
         */
        @Override
        public final void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (position != primaryPosition) {
                primaryPosition = position;
                super.setPrimaryItem(container, position, object);

                // The pager's current touch view is pointed at this page's image so zoom and pan
                // gestures act on the visible image.
                View view = (View) object;
                PageHolder pageHolder = (PageHolder) view.getTag();
                ((GalleryViewPager) container).mCurrentView = pageHolder.getImageView();
                pageHolder.reload();
            }
        }
    }

    /**
     * Loads one page's image and reports progress: it shows whatever is on disk at once and, when
     * the original is not cached, defers the network load to reload(). Every load callback is
     * forwarded to the fragment's listener.
     */
    private static final class PageHolder implements ImageLoadingListener {

        private Image image;
        private Context context;
        private TouchImageView imageView;
        private ProgressBar progressBar;
        private ImageLoadingListener loadingListener;
        /**
         * URL of the image this holder is currently meant to show; callbacks for any other URI
         * belong to an earlier binding of this reused view and must not change its progress bar.
         */
        private String loadedUrl;
        /**
         * Set when bindImage could not show the cached original, meaning reload() still has to
         * download it.
         */
        private boolean pendingLoad;
        private BaseFragment fragment;

        /**
         * Used for local files: memory cache only, RGB_565 to halve bitmap memory, and a
         * transparent drawable for an empty URI.
         */
        private static DisplayImageOptions OPTIONS_PLACEHOLDER =
                new DisplayImageOptions.Builder().cacheInMemory(true)
                        .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
                        .showImageForEmptyUri(R.drawable.transparent)
                        .considerExifParams(true)
                        .build();
        /**
         * Used for an original already in the disk cache; adds disk caching on top of the
         * placeholder options.
         */
        private static DisplayImageOptions OPTIONS_LOADING =
                new DisplayImageOptions.Builder().cloneFrom(OPTIONS_PLACEHOLDER)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build();
        /**
         * Used by reload() for the network download, cached both in memory and on disk so a later
         * bind finds it.
         */
        private static DisplayImageOptions OPTIONS_RETRY =
                new DisplayImageOptions.Builder().cacheOnDisk(true)
                        .cacheInMemory(true)
                        .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
                        .considerExifParams(true)
                        .build();
        /**
         * Used to show a thumbnail or a message file while the original is pending; memory cache
         * only.
         */
        private static DisplayImageOptions OPTIONS_FALLBACK =
                com.nostra13.universalimageloader.core.d_2.syncLoading(new DisplayImageOptions.Builder().cacheInMemory(true)
                        .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
                        .considerExifParams(true))
                        .build();

        PageHolder(View view, Context context, Fragment fragment) {
            imageView = (TouchImageView) view.findViewById(R.id.image);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            this.context = context;
            this.fragment = (BaseFragment) fragment;
        }

        private static String toFileUri(String path) {
            if (path.startsWith("/")) {
                path = String.format("file://%s", path);
            }
            return path;
        }

        final TouchImageView getImageView() {
            return imageView;
        }

        /**
         * Chooses the first source that exists: a resource id, a complete local file, the original
         * in the disk cache (loaded now), or else a message file or cached thumbnail (shown now)
         * with the original fetched later in reload(). With none of these a failure toast is
         * shown.
         */
        final void bindImage(Image image) {
            pendingLoad = false;

            int id = image.getResId();
            String localPath = image.getLocalPath();
            String remotePath = image.getRemotePath();
            String url;
            int step = 0; // 0: 已显示缩略图; 1: 无缓存; 2: 原图已缓存

            // The view may belong to a recycled page, so its previous load is cancelled and its
            // state reset before any new source is chosen.
            ImageDisplay.cancelDisplay(imageView);
            progressBar.setVisibility(View.GONE);
            loadedUrl = null;

            this.image = image;
            // A non-zero resource id takes priority over both paths and needs no storage or
            // network.
            if (id != 0) {
                imageView.setImageDrawable(context.getResources().getDrawable(id));
            } else {
                if (!StringUtils.isBlank(localPath)) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        long size = image.getSize();
                        // A declared size below 1 means unknown, so any existing file counts as
                        // complete; with a declared size of 2048 a 1024-byte file is treated as
                        // partial and the remote path is used instead.
                        if (size < 1 || size <= file.length()) {
                            loadedUrl = toFileUri(localPath);
                            ImageDisplay.getImageLoader().displayImage(loadedUrl, imageView, OPTIONS_PLACEHOLDER);
                            return;
                        }
                    }
                }
                // The transparent drawable clears the picture of the previous binding while
                // nothing else is available yet.
                if (!StringUtils.isBlank(remotePath)) {
                    imageView.setImageResource(R.drawable.transparent);
                    loadedUrl = ServerUrls.getFullUrl(remotePath);

                    url = loadedUrl;
                    com.nostra13.universalimageloader.core.d_2 imageLoader = ImageDisplay.getImageLoader();
                    DiskCache cache = imageLoader.getDiskCache();
                    // The lookup uses the full remote URL, which is the same key saveImage and
                    // onLongClick search.
                    File file = DiskCacheUtils.findInCache(url, cache);
                    boolean cached = (file != null && file.exists());
                    if (cached) {
                        // 文件大小不一致, 重新下载
                        long size = image.getSize();
                        // A cached original shorter than the declared size is deleted and treated
                        // as missing: declared 5000 with a 3000-byte cache file goes to the
                        // pending path.
                        if (size > 0 && size > file.length()) {
                            file.delete();
                            cached = false;
                        }
                    }
                    // Without the original, a file named by the message id is shown if it exists;
                    // otherwise the cached thumbnail of this URL is shown if present. With
                    // neither, step becomes 1 and only the progress bar is shown until reload().
                    if (!cached) {
                        String cacheName = image.getMsgId();
                        // When the message id names an existing file, cacheName keeps that id and
                        // is displayed through toFileUri.
                        if (StringUtils.isBlank(cacheName) || !NetworkUtils.fileExists(cacheName)) {
                            url = ImageDisplay.thumbnailUrl(url);
                            file = DiskCacheUtils.findInCache(url, cache);
                            if (file != null && file.exists()) {
                                cacheName = file.getPath();
                            } else {
                                cacheName = null;
                            }
                        }
                        // The fallback display does not pass this holder as listener, so it
                        // neither hides the progress bar nor clears pendingLoad.
                        if (!StringUtils.isBlank(cacheName)) {
                            url = toFileUri(cacheName);
                            imageLoader.displayImage(url, imageView, OPTIONS_FALLBACK);
                        } else {
                            step = 1;
                        }
                    } else {
                        step = 2;
                    }

                    // The progress bar stays visible on every remote path until a matching
                    // completion or failure arrives.
                    progressBar.setVisibility(View.VISIBLE);
                    // Only a cached original is loaded right away; otherwise the download waits
                    // until the page becomes primary, so off-screen neighbours never start network
                    // loads.
                    if (step == 2) {
                        ImageLoadHelper.displayImage(ImageDisplay.getImageLoader(), remotePath, imageView, OPTIONS_LOADING, 0, this);
                    } else {
                        pendingLoad = true;
                    }
                } else if (fragment != null) {
                    fragment.showShortToast(R.string.load_image_failed);
                }
            }
        }

        public void setLoadingListener(ImageLoadingListener loadingListener) {
            this.loadingListener = loadingListener;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (loadingListener != null) {
                loadingListener.onLoadingStarted(imageUri, view);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Only a failure for the URL this holder is bound to hides the spinner and shows the
            // toast; the fragment's listener is told in every case.
            if (StringUtils.equalsNullSafe(loadedUrl, imageUri)) {
                progressBar.setVisibility(View.GONE);
                if (fragment != null) {
                    fragment.showShortToast(R.string.load_image_failed);
                }
            }
            if (loadingListener != null) {
                loadingListener.onLoadingFailed(imageUri, view, failReason);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A matching completion also clears pendingLoad, so reselecting the page does not
            // download again.
            if (StringUtils.equalsNullSafe(loadedUrl, imageUri)) {
                progressBar.setVisibility(View.GONE);
                pendingLoad = false;
            }
            if (loadingListener != null) {
                loadingListener.onLoadingComplete(imageUri, view, loadedImage);
            }
        }

        /**
         * Called by the adapter each time this page becomes the primary item; it retries with
         * loadedUrl, which was set to the full remote URL whenever pendingLoad became true.
         */
        public void reload() {
            if (pendingLoad) {
                progressBar.setVisibility(View.VISIBLE);
                ImageLoadHelper.displayImage(ImageDisplay.getImageLoader(), loadedUrl, imageView, OPTIONS_RETRY, 0, this);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (loadingListener != null) {
                loadingListener.onLoadingCancelled(imageUri, view);
            }
        }
    }

    /**
     * 图片实体类
     */
    public static class Image implements Parcelable {

        /**
         * Android requires a public static CREATOR field to rebuild Image objects from a Parcel.
         */
        public static final Creator<Image> CREATOR = new ImageCreator();

        /**
         * 本地路径
         */
        private String localPath;

        /**
         * 远程路径
         */
        private String remotePath;

        /**
         * ID
         */
        private long id;

        /**
         * 名称
         */
        private String name;

        /**
         * 资源Id
         */
        private int resId;

        /**
         * 是否有原图
         */
        private String hasOriginal;

        private String msgId;
        private long size;

        public Image() {

        }

        public Image(String localPath, String remotePath, long id) {
            this.localPath = localPath;
            this.remotePath = remotePath;
            this.id = id;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one order
         * without the other shifts every later field.
         */
        public Image(Parcel source) {
            msgId = source.readString();
            localPath = source.readString();
            remotePath = source.readString();
            id = source.readLong();
            resId = source.readInt();
            name = source.readString();
            size = source.readLong();
            hasOriginal = source.readString();
        }

        public final String getLocalPath() {
            return localPath;
        }

        public final void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public final String getRemotePath() {
            return remotePath;
        }

        public final void setRemotePath(String remotePath) {
            this.remotePath = remotePath;
        }

        public final long getId() {
            return id;
        }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final int getResId() {
            return resId;
        }

        public final void setResId(int resId) {
            this.resId = resId;
        }

        public final void setHasOriginal(String hasOriginal) {
            this.hasOriginal = hasOriginal;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public final String getMsgId() {
            return msgId;
        }

        final long getSize() {
            return size;
        }

        final void setSize(long size) {
            this.size = size;
        }

        /**
         * The field order here must match the Image(Parcel) constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(msgId);
            dest.writeString(localPath);
            dest.writeString(remotePath);
            dest.writeLong(id);
            dest.writeInt(resId);
            dest.writeString(name);
            dest.writeLong(size);
            dest.writeString(hasOriginal);
        }
    }

    /**
     * Builds the menu from the current page only: "save" when saving is enabled and a local or
     * disk-cached file exists, and "report" when type is 1. Returns false, letting the event fall
     * through, when the menu is already open, there is no image, or no item applies.
     */
    @Override
    public final synchronized boolean onLongClick(View v) {
        if (popupMenu != null && popupMenu.isShowing()) {
            return false;
        }

        if (images == null || images.isEmpty()) {
            return false;
        }

        // Uses the pager's current item, not the view pressed; with the view pool these always
        // match the displayed page.
        Image image = images.get(galleryPager.getCurrentItem());
        if (image == null) {
            return false;
        }
        String cachePath = null;
        String localPath = image.getLocalPath();
        if (!StringUtils.isBlank(localPath)) {
            File file = new File(localPath);
            if (file.exists()) {
                cachePath = file.getPath();
            }
        }
        // The disk cache is checked only when external storage is present, because the cache file
        // lives there.
        if (cachePath == null) {
            String remotePath = image.getRemotePath();
            if (!StringUtils.isBlank(remotePath) && NetworkUtils.isSdcardAvailable()) {
                DiskCache cache = ImageDisplay.getImageLoader().getDiskCache();
                File file = DiskCacheUtils.findInCache(ServerUrls.getFullUrl(remotePath), cache);
                if (file != null && file.exists()) {
                    cachePath = file.getPath();
                }
            }
        }

        // The previous items are recycled before new ones are created for the reused dialog.
        if (popupMenu != null) {
            popupMenu.recycleItems();
        }
        ArrayList<OptionsDialog.Item> items = new ArrayList<OptionsDialog.Item>();
        // Code 1 is save and code 2 is report; onItemSelected dispatches on these values.
        if (cachePath != null && saveEnabled) {
            items.add(OptionsDialog.createItem(popupMenu, 1, getString(R.string.save)));
        }
        if (type == 1) {
            items.add(OptionsDialog.createItem(popupMenu, 2, getString(R.string.report)));
        }
        if (items.isEmpty()) {
            return false;
        }
        // Stored only once the menu is certain to open, so a cancelled long-click leaves the
        // previous selection untouched.
        selectedImage = image;
        selectedPath = cachePath;

        // The dialog is created lazily on first use and this fragment becomes its selection
        // listener.
        if (popupMenu == null) {
            popupMenu = new OptionsDialog(getActivity());
            popupMenu.setListener(this);
        }
        popupMenu.setItems(items);
        popupMenu.show();
        return true;
    }

    /**
     * Acts on the image and path captured by onLongClick, not on the page shown now.
     */
    @Override
    public final void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        int code = item.getCode();
        switch (code) {
            case 1:
                // Storage is checked again because it may have been removed while the menu was
                // open.
                if (!NetworkUtils.isSdcardAvailable()) {
                    showLongToast(R.string.sdcard_not_found);
                    break;
                }
                // The file is rechecked before copying because a cache file can be evicted between
                // long-click and selection.
                if (selectedPath == null || selectedImage == null) {
                    break;
                }
                File file = new File(selectedPath);
                if (file.exists()) {
                    saveImage(file, selectedImage);
                }
                break;
            case 2:
                // The message's report, as the message's own screen offers it.
                startActivity(SelectReport.createIntent(getActivity(), getArguments().getString("msg_id"), "1"));
                break;
            default:
                break;
        }
    }

    @Override
    public final void onLoadingStarted(String s, View view) {

    }

    @Override
    public final void onLoadingFailed(String s, View view, FailReason failReason) {

    }

    /**
     * Receives every load event forwarded by the page holders; with finishOnDownloadOk set, the
     * first completed network load of the single image finishes the activity with a null result
     * intent.
     */
    @Override
    public final void onLoadingComplete(String s, View view, Bitmap bitmap) {
        if (finishOnDownloadOk) {
            finishWithResult((Intent) null);
        }
    }

    @Override
    public final void onLoadingCancelled(String s, View view) {

    }

    /**
     * Carries the images built by queryImages and the index of the row matching a message id;
     * index stays -1 when no row matched or no id was given.
     */
    private final class QueryResult {
        private ArrayList<Image> images;
        private int index = -1;

        final ArrayList<Image> getImages() {
            return images;
        }

        final void setIndex(int index) {
            this.index = index;
        }

        final void setImages(ArrayList<Image> images) {
            this.images = images;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Returns null for a null or empty cursor, so callers keep their previous images value. Images
     * built here carry no msgId; column 6 is read only to find the start index.
     */
    private QueryResult queryImages(Cursor cursor, String msgId) {
        QueryResult queryResult = null;
        if (cursor != null && cursor.getCount() > 0) {
            queryResult = new QueryResult();
            ArrayList<Image> images = new ArrayList<Image>();
            int i = 0;
            int index = -1;
            // Searching stops mattering after the first match: with msgId "m2" and rows for m1,
            // m2, m2 the index is 1.
            boolean findMsg = msgId != null;
            while (cursor.moveToNext()) {
                // Column positions follow PROJECTION order: remote URI, local URI, id, name, size,
                // original flag, message id.
                String remoteUri = cursor.getString(0);
                String localUri = cursor.getString(1);
                long id = cursor.getLong(2);
                String name = cursor.getString(3);
                long size = cursor.getLong(4);
                String hasOriginal = cursor.getString(5);

                Image image = new Image(localUri, remoteUri, id);
                image.setName(name);
                image.setSize(size);
                image.setHasOriginal(hasOriginal);
                images.add(image);
                // The index == -1 test keeps the first matching row even when later rows share the
                // same message id.
                if (findMsg && (index == -1) && msgId.equals(cursor.getString(6))) {
                    index = i;
                }
                i++;
            }
            queryResult.setImages(images);
            queryResult.setIndex(index);
        }
        return queryResult;
    }
}

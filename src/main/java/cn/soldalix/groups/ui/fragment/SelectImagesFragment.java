/*
 * Lets the user pick images from the device's MediaStore, grouped by folder bucket and capped at a
 * maximum count. An optional camera tile can take a new photo, and the chosen paths go back to the
 * host activity. A loader queries in the background and hands onLoadFinished the bucket
 * categories, the per-bucket path lists and the full path list. The fragment keeps these and feeds
 * the current bucket's list to the grid adapter. The selection list is shared by reference with
 * the grid adapter; it changes on grid taps and on the preview screen's result, and its size is
 * shown on the OK button. A category list slides in over a dimming mask to switch buckets,
 * animated by ShowCategoryTask and HideAnimationListener through the package-visible mask and
 * categoryList fields. Results leave through finishWithResult as "selected_paths" plus
 * "select_original", or as "capture_path" after a photo.
 */
package cn.soldalix.groups.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.loader.BaseLoader;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.PreviewImages;
import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AdapterOptimizedImageView;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.FileUtils;
import cn.soldalix.groups.util.ImageIntents;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class SelectImagesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener,
        AdapterView.OnItemClickListener, BackHandleFragment {

    /**
     * The bundle is read in onCreate: "selected_paths" (String array of preselected paths),
     * "capture_enabled", "max_count" (default 18) and "original_enable".
     */
    public static SelectImagesFragment newInstance(Bundle extras) {

        SelectImagesFragment f = new SelectImagesFragment();
        f.setArguments(extras);

        return f;
    }

    @Override
    public final boolean handleBackPressed() {

        // Consumes Back only while the category list is showing, closing it with the hide
        // animation and returning true; otherwise returns false so the host handles Back.
        if (categoryList != null && categoryList.getVisibility() == View.VISIBLE) {
            hideCategoryList();
            return true;
        }

        return false;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.select_images, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        final LoaderManager loaderManager = getLoaderManager();
        // Id 0 is the only id onCreateLoader answers; initLoader reuses a loader that already
        // exists for this id instead of creating a new one.
        loaderManager.initLoader(0, null, this);

        // With capture on, the grid gets an adapter at once with no paths, so the camera tile
        // shows before the query finishes; updateGrid later fills in paths on this same adapter.
        if (captureEnabled) {
            imageAdapter = new ImageGridAdapter(getActivity());
            imageAdapter.setShowCapture(captureEnabled);
            gridView.setAdapter(imageAdapter);
        }

        // okButton was found in onViewCreated, which runs first, so the label already counts any
        // preselected paths.
        updateOkButton();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results from either request go to the superclass and change nothing
        // here.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_CAPTURE:
                // captureIntent is the one built when the camera tile was tapped; FileUtils uses
                // it with the returned data to locate the photo. A blank path or a missing file
                // shows a failure toast and keeps the screen open.
                String path = FileUtils.getPathFromResult(getActivity(), captureIntent, data);
                if (StringUtils.isBlank(path) || !(new File(path)).exists()) {
                    showShortToast(R.string.action_failed);
                    return;
                }

                // Asks the media scanner to index the new file so it appears in later MediaStore
                // queries; the fragment then finishes with only "capture_path", not the current
                // selection.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(path))));

                Intent intent = new Intent();
                intent.putExtra("capture_path", path);
                finishWithResult(intent);
                break;
            case REQUEST_CODE_PREVIEWS:
                // The preview screen's edited selection replaces this list outright and may be
                // null; the original-size flag is taken over as well.
                selectedPaths = data.getStringArrayListExtra("selected_paths");
                selectOriginal = data.getBooleanExtra("select_original", false);
                boolean completed = data.getBooleanExtra("completed", false);
                // "completed" means the user confirmed inside the preview, so a non-empty
                // selection is returned from here just as the OK button would; an empty one
                // returns early and leaves this screen open.
                if (completed) {
                    if (selectedPaths == null || selectedPaths.isEmpty()) {
                        return;
                    }

                    Intent result = new Intent();
                    result.putExtra("selected_paths", selectedPaths.toArray(new String[selectedPaths.size()]));
                    result.putExtra("select_original", selectOriginal);
                    finishWithResult(result);
                    return;
                }

                // Otherwise the grid is redrawn so check boxes match the edited selection, and the
                // OK count is refreshed.
                if (imageAdapter != null) {
                    imageAdapter.setSelectedPaths(selectedPaths);
                    imageAdapter.notifyDataSetChanged();
                    updateOkButton();
                }

                super.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final void onClick(View v) {

        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().finish();
        } else if (id == R.id.title_right_btn) {
            // OK does nothing with an empty selection; otherwise it returns the paths as a String
            // array together with the original flag.
            if (selectedPaths == null || selectedPaths.isEmpty()) {
                return;
            }
            Intent result = new Intent();
            result.putExtra("selected_paths", selectedPaths.toArray(new String[selectedPaths.size()]));
            result.putExtra("select_original", selectOriginal);
            finishWithResult(result);
        } else if (id == R.id.switch_category) {
            // INVISIBLE rather than GONE keeps the list in layout so it gets a measured height
            // while unseen; the posted ShowCategoryTask reads that height as the slide start
            // offset.
            if (categoryList.getVisibility() != View.VISIBLE) {
                categoryList.setVisibility(View.INVISIBLE);
                categoryList.post(new ShowCategoryTask(this));
                // Only the first opening scrolls the list to its top row, the all-images entry;
                // later openings keep the user's scroll position.
                if (!selectionReset) {
                    selectionReset = true;
                    categoryList.setSelection(0);
                }
            } else {
                hideCategoryList();
            }
        } else if (id == R.id.mask) {
            // A tap on the dimming mask behind the list closes it.
            hideCategoryList();
        } else if (id == R.id.previews) {
            // Preview opens only with at least one selected image. It gets the selection, the
            // original flag, whether the original option is offered and the limit, and answers in
            // onActivityResult under REQUEST_CODE_PREVIEWS.
            if (selectedPaths == null || selectedPaths.isEmpty()) {
                return;
            }

            Intent intent = PreviewImages.newIntent(getActivity(), selectedPaths, selectOriginal, originalEnable,maxCount);
            startActivityForResult(intent, REQUEST_CODE_PREVIEWS);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // Without arguments every setting keeps its field default: no preselection, no camera
        // tile, limit 18, no original option.
        if (extras == null) {
            return;
        }

        if (extras.containsKey("selected_paths")) {
            String[] paths = extras.getStringArray("selected_paths");
            // A missing or empty preselection array leaves selectedPaths null; the list is then
            // created on the first image tap in onItemClick.
            if (paths != null && paths.length > 0) {
                selectedPaths = new ArrayList<String>();
                selectedPaths.addAll(Arrays.asList(paths));
            }
        }

        captureEnabled = extras.getBoolean("capture_enabled", false);
        maxCount = extras.getInt("max_count", 18);
        originalEnable = extras.getBoolean("original_enable", false);
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {

        // Any id other than 0 yields null.
        Loader l = null;

        final Context context = getActivity();
        switch (id) {
            case 0:
                l = new ImageListLoader(context);
                break;
            default:
                break;
        }

        return l;
    }

    @Override
    public final void onDestroyView() {

        super.onDestroyView();

        // The selection is cleared in place; the loader's cached lists and the adapters bound to
        // the old views are only dropped.
        if (allImages != null) {
            allImages = null;
        }
        imageAdapter = null;
        categoryAdapter = null;

        if (selectedPaths != null) {
            selectedPaths.clear();
        }

        if (imagesByBucket != null) {
            imagesByBucket = null;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {

        if (adapterView == categoryList) {
            Category c = (Category) adapterView.getItemAtPosition(position);
            if (c == null) {
                return;
            }

            categoryName.setText(StringUtils.nullToEmpty(c.getName()));
            hideCategoryList();

            // Bucket id 0 marks the all-images entry built in onLoadFinished. Any other id looks
            // up its bucket's list, which is null if the map is missing or lacks that bucket,
            // giving an empty grid.
            long bucketId = c.getBucketId();
            ArrayList<String> imageList = null;
            if (bucketId == 0) {
                imageList = allImages;
            } else if (imagesByBucket != null) {
                imageList = imagesByBucket.get(c.getBucketId());
            }

            // Remembered so a later onLoadFinished refreshes the same bucket instead of jumping
            // back to all images.
            currentBucketId = bucketId;

            // The camera tile appears only in the all-images view, and only when capture is
            // enabled.
            updateGrid(bucketId == 0 && captureEnabled, imageList);

        } else if (adapterView == gridView) {
            // Position 0 is the camera tile only under the same condition that made updateGrid
            // show it; otherwise position 0 is an ordinary image.
            if (position == 0 && currentBucketId == 0 && captureEnabled) {
                // Taking a photo needs an SD card for the capture file; a capture file without a
                // path ends the tap silently.
                if (!NetworkUtils.isSdCardAvailable()) {
                    showLongToast(R.string.sdcard_not_found);
                    return;
                }

                String capturePath = ImageIntents.getCaptureFile().getPath();
                if (capturePath == null) {
                    return;
                }

                // Kept in a field so onActivityResult can hand it to FileUtils.getPathFromResult
                // when the camera returns.
                captureIntent = ImageIntents.createCaptureIntent(capturePath);

                // Starting the camera can fail, for example when no activity handles the intent;
                // that is logged and shown as a failure toast.
                try {
                    startActivityForResult(captureIntent, REQUEST_CODE_CAPTURE);
                } catch (Exception e) {
                    Logger.error(TAG, "captureImage error", e);
                    showShortToast(R.string.action_failed);
                }
            } else {
                // getItemAtPosition passes the index to ImageGridAdapter.getItem, which indexes
                // paths directly, so the camera slot is subtracted first: with the tile shown,
                // grid position 3 maps to paths index 2.
                String path = (String) adapterView.getItemAtPosition(position - (imageAdapter.isShowCapture() ? 1 : 0));

                // Tapping a selected image deselects it. Tapping an unselected one adds it unless
                // maxCount are already chosen: with the default 18 and 18 selected, a further tap
                // is ignored and nothing on screen changes.
                if (selectedPaths != null && selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                } else {
                    if (selectedPaths != null && selectedPaths.size() >= maxCount) {
                        return;
                    }

                    if (selectedPaths == null) {
                        selectedPaths = new ArrayList<String>();
                    }
                    selectedPaths.add(path);
                }

                // Handing the list over again matters when it was just created above, since the
                // adapter would otherwise still hold the old null reference.
                if (imageAdapter != null) {
                    imageAdapter.setSelectedPaths(selectedPaths);
                }
                // Only the tapped cell's check box is toggled instead of refreshing the whole
                // grid. The adapter already holds the updated selection, so recycled cells bind
                // correctly later.
                ImageGridAdapter.ImageViewHolder h = (ImageGridAdapter.ImageViewHolder) itemView.getTag();
                if (h != null && h.checkBox != null) {
                    h.checkBox.toggle();
                }
                updateOkButton();
            }
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {

        switch (loader.getId()) {
            case 0:
                // The all-images entry with bucket id 0 is built once and always placed first,
                // ahead of the buckets in query order.
                if (allImagesCategory == null) {
                    allImagesCategory = new Category();
                    allImagesCategory.setBucketId(0);
                    allImagesCategory.setName(getString(R.string.select_images_all_images));
                }

                ImageListLoader.ImageQueryResult r = (ImageListLoader.ImageQueryResult) data;
                ArrayList<Category> categories = r.getCategories();
                ArrayList<Category> all = new ArrayList<Category>();
                all.add(allImagesCategory);
                if (categories != null) {
                    all.addAll(categories);
                }
                // The first result creates and attaches the category adapter; later results swap
                // its list and notify.
                if (categoryAdapter == null) {
                    categoryAdapter = new CategoryAdapter(getActivity());
                    categoryAdapter.setCategories(all);
                    categoryList.setAdapter(categoryAdapter);
                } else {
                    categoryAdapter.setCategories(all);
                    categoryAdapter.notifyDataSetChanged();
                }

                allImages = r.getAllPaths();
                ArrayList<String> imageList;

                imagesByBucket = r.getImagesByBucket();
                // The grid is refreshed for whichever bucket is current, so a reload keeps the
                // user's choice. A bucket that no longer exists gives a null list and an empty
                // grid without the camera tile.
                if (currentBucketId == 0) {
                    imageList = allImages;
                    updateGrid(captureEnabled, imageList);
                } else {
                    imageList = imagesByBucket == null ? null : imagesByBucket.get(currentBucketId);
                    updateGrid(false, imageList);
                }
                break;
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {

    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        ViewUtil.setTitle(this, R.string.select_images_title);
        ViewUtil.showLeftBackButton(view, this);
        // The returned button is kept so updateOkButton can rewrite its label as the selection
        // changes.
        okButton = ViewUtil.showRightTextButton(view, R.string.ok, this);

        view.findViewById(R.id.switch_category).setOnClickListener(this);

        categoryName = (TextView) view.findViewById(R.id.category_name);
        categoryList = (ListView) view.findViewById(R.id.category_list);
        categoryList.setOnItemClickListener(this);
        // Closes the list when a tap lands below its last row; see CategoryTouchListener.
        categoryList.setOnTouchListener(new CategoryTouchListener());

        view.findViewById(R.id.previews).setOnClickListener(this);

        mask = view.findViewById(R.id.mask);
        mask.setOnClickListener(this);

        gridView = (GridView) view.findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);
    }

    private static final String TAG = "SelectImagesFragment";

    private static final int REQUEST_CODE_CAPTURE = 0;

    private static final int REQUEST_CODE_PREVIEWS = 1;

    /**
     * Package-visible so ShowCategoryTask and HideAnimationListener can animate it; categoryList
     * below is package-visible for the same reason.
     */
    View mask;

    private GridView gridView;

    ListView categoryList;

    private TextView categoryName;

    private Button okButton;

    private boolean captureEnabled;

    /**
     * Holds the camera intent between the tile tap and onActivityResult, where it helps resolve
     * the photo path.
     */
    private Intent captureIntent;

    private Category allImagesCategory;

    private CategoryAdapter categoryAdapter;

    /**
     * Loader lists held by reference; allImages is the newest-first list of every existing image,
     * and imagesByBucket maps bucket ids to their own lists.
     */
    private ArrayList<String> allImages;

    private ArrayList<String> selectedPaths;

    private HashMap<Long, ArrayList<String>> imagesByBucket;

    private ImageGridAdapter imageAdapter;

    /**
     * 0 selects the all-images category; other values are MediaStore bucket ids taken from
     * Category entries.
     */
    private long currentBucketId = 0;
    // 选择图片最大数值
    private int maxCount = 18;
    // 是否选择图片原图
    private boolean selectOriginal = false;
    // 是否启用图片的原图功能
    private boolean originalEnable = false;

    /**
     * Set on the first opening of the category list, so the scroll reset happens once per fragment
     * instance.
     */
    private boolean selectionReset;

    /**
     * Over 200 ms the mask fades from opaque to clear while the list slides down by its own
     * measured height. HideAnimationListener sets both to GONE only at the end. The list keeps
     * that translationY, which is where ShowCategoryTask starts the next slide-in.
     */
    private void hideCategoryList() {

        ObjectAnimator maskA = ObjectAnimator.ofFloat(mask, "alpha", 1.0f, 0.0f);
        ObjectAnimator listA =
                ObjectAnimator.ofFloat(categoryList, "translationY",
                        0, categoryList.getMeasuredHeight());
        AnimatorSet set = new AnimatorSet();
        set.playTogether(maskA, listA);
        set.setDuration(200L);
        set.addListener(new HideAnimationListener(this));
        set.start();
    }

    /**
     * Reuses the grid adapter when there is one. A null imageList gives an empty grid, plus the
     * camera tile if shown. The selection is handed over each time so the adapter holds the
     * fragment's current list object.
     */
    private void updateGrid(boolean showCapture, ArrayList<String> imageList) {

        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getActivity());
            imageAdapter.setPaths(imageList);
            imageAdapter.setSelectedPaths(selectedPaths);
            imageAdapter.setShowCapture(showCapture);
            gridView.setAdapter(imageAdapter);
        } else {
            imageAdapter.setPaths(imageList);
            imageAdapter.setShowCapture(showCapture);
            imageAdapter.setSelectedPaths(selectedPaths);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the plain OK label for no selection; otherwise ok_with_limited_count is filled with
     * the selected count and maxCount, for example 3 and 18.
     */
    private void updateOkButton() {

        okButton.setText(selectedPaths == null || selectedPaths.isEmpty() ? getString(R.string.ok) :
                getString(R.string.ok_with_limited_count, selectedPaths.size(), maxCount));
    }

    /**
     * One row of the category list: a MediaStore bucket id, or 0 for all images, with its display
     * name.
     */
    private static final class Category {

        public String getName() {

            return name;
        }

        public void setName(String name) {

            this.name = name;
        }

        public long getBucketId() {

            return bucketId;
        }

        public void setBucketId(long bucketId) {

            this.bucketId = bucketId;
        }


        private long bucketId;

        private String name;
    }

    /**
     * Runs queryImages off the main thread and caches the last result it accepted in the result
     * field, so a restart without content changes does not query again.
     */
    private static final class ImageListLoader extends BaseLoader {

        public ImageListLoader(Context context) {

            super(context);
        }

        public static final class ImageQueryResult {

            public void setCategories(ArrayList<Category> categories) {

                this.categories = categories;
            }

            public ArrayList<Category> getCategories() {

                return categories;
            }

            public void setImagesByBucket(HashMap<Long, ArrayList<String>> imagesByBucket) {

                this.imagesByBucket = imagesByBucket;
            }

            public HashMap<Long, ArrayList<String>> getImagesByBucket() {

                return imagesByBucket;
            }

            public void setAllPaths(ArrayList<String> allPaths) {

                this.allPaths = allPaths;
            }

            public ArrayList<String> getAllPaths() {

                return allPaths;
            }

            /**
             * Empties every list this result holds, including each bucket's list, before emptying
             * the map itself; deliverResult uses this on results that arrive after a reset.
             */
            public final void clear() {

                if (categories != null) {
                    categories.clear();
                }
                if (imagesByBucket != null && !imagesByBucket.isEmpty()) {
                    for (ArrayList<String> l : imagesByBucket.values()) {
                        l.clear();
                    }
                    imagesByBucket.clear();
                }

                if (allPaths != null) {
                    allPaths.clear();
                }
            }


            private ArrayList<Category> categories;

            private HashMap<Long, ArrayList<String>> imagesByBucket;

            private ArrayList<String> allPaths;

        }

        @SuppressWarnings("unchecked")
        @Override
        public final void deliverResult(Object data) {

            ImageQueryResult newResult = (ImageQueryResult) data;

            // A query that finishes after reset is emptied and dropped, neither cached nor
            // delivered.
            if (isReset()) {
                // An async query came in after the loader was reset
                if (newResult != null) {
                    newResult.clear();
                }
                return;
            }

            // The result is cached even while stopped, so onStartLoading can skip a new query. The
            // fragment receives it only while the loader is started.
            result = newResult;

            if (isStarted()) {
                super.deliverResult(newResult);
            }
        }

        @Override
        public final Object loadInBackground() {

            return queryImages();
        }

        @Override
        protected final void onReset() {

            super.onReset();

            // Ensure the loader is stopped
            stopLoading();
        }

        @Override
        protected final void onStartLoading() {

            super.onStartLoading();

            // Queries again only when the content was flagged as changed or nothing is cached yet.
            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }

        @Override
        protected final void onStopLoading() {

            super.onStopLoading();

            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }


        private ImageQueryResult queryImages() {

            Cursor cursor = null;
            ImageQueryResult result = new ImageQueryResult();
            ArrayList<Category> categories = null;
            HashMap<Long, ArrayList<String>> imagesByBucket = null;

            ArrayList<String> allPaths = null;
            try {
                // Sorted newest first by date_added. The bucket lists, allPaths and the category
                // order all follow that order, so each bucket is placed by its newest image.
                cursor = getContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "date_added DESC");
                // No cursor or no rows returns a result whose three fields stay null, not empty;
                // the fragment then shows only the all-images entry and an empty grid.
                if (cursor == null || cursor.getCount() <= 0) {
                    return result;
                }

                categories = new ArrayList<Category>();
                imagesByBucket = new HashMap<Long, ArrayList<String>>();
                allPaths = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Rows whose file is no longer on disk are skipped and never create a bucket.
                    if (!(new File(path)).exists()) {
                        continue;
                    }

                    long bucketId = cursor.getLong(1);
                    // A bucket's first row creates its list and its Category. Rows A (bucket 5), B
                    // (bucket 7) and C (bucket 5) give categories [5, 7], map {5: [A, C], 7: [B]}
                    // and allPaths [A, B, C].
                    ArrayList<String> list = imagesByBucket.get(bucketId);
                    if (list == null) {
                        list = new ArrayList<String>();
                        imagesByBucket.put(bucketId, list);
                        Category bucket = new Category();
                        bucket.setBucketId(bucketId);
                        bucket.setName(cursor.getString(2));
                        categories.add(bucket);
                    }

                    list.add(path);
                    allPaths.add(path);
                }
            } finally {
                // Runs on the early return as well, so the cursor is closed on every path out of
                // the query.
                DataHelper.closeQuietly(cursor);
            }

            result.setCategories(categories);
            result.setImagesByBucket(imagesByBucket);
            result.setAllPaths(allPaths);

            return result;
        }


        private ImageQueryResult result;

        /**
         * This column order fixes the indexes read in queryImages: 0 is the file path, 1 the
         * bucket id and 2 the bucket display name.
         */
        private static final String[] projection = new String[]{
                MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        };

    }

    /**
     * Rows of the category list. getCategory does no checks, so setCategories must have supplied a
     * list covering every position; getItemId is always 0.
     */
    private final class CategoryAdapter extends BaseListAdapter {

        public void setCategories(ArrayList<Category> categories) {

            this.categories = categories;
        }

        @Override
        public int getCount() {

            return categories != null ? categories.size() : 0;
        }

        @Override
        public Object getItem(int position) {

            return getCategory(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {

            CategoryViewHolder h;
            if (convertView == null) {
                // A new row inflates pref_item and caches a holder in the view tag; recycled rows
                // reuse that holder.
                convertView = inflater.inflate(R.layout.pref_item, parent, false);
                h = new CategoryViewHolder();
                convertView.setTag(h);
                h.name = (TextView) convertView.findViewById(R.id.key);
            } else {
                h = (CategoryViewHolder) convertView.getTag();
            }

            Category c = getCategory(position);
            h.name.setText(StringUtils.nullToEmpty(c.getName()));
            return convertView;
        }


        private final class CategoryViewHolder {

            public TextView name;
        }


        private ArrayList<Category> categories;

        private LayoutInflater inflater;


        public CategoryAdapter(Context context) {

            super();
            inflater = LayoutInflater.from(context);
        }

        /**
         * Safe only while categories is set; getCount returns 0 for a null list, so the list then
         * asks for no rows.
         */
        private Category getCategory(int position) {

            return categories.get(position);
        }
    }

    /**
     * Grid over a path list with an optional camera tile at position 0. The selection list is the
     * fragment's own object, so its changes show on the next bind.
     */
    private final class ImageGridAdapter extends BaseAdapter {

        public void setPaths(ArrayList<String> paths) {

            this.paths = paths;
        }

        public void setShowCapture(boolean showCapture) {

            this.showCapture = showCapture;
        }

        public boolean isShowCapture() {

            return showCapture;
        }

        public void setSelectedPaths(ArrayList<String> selectedPaths) {

            this.selectedPaths = selectedPaths;
        }

        @Override
        public int getCount() {

            // The tile adds one slot: 10 paths with the tile shown give 11 cells.
            int r = paths != null ? paths.size() : 0;
            if (showCapture) {
                r++;
            }
            return r;
        }

        @Override
        public Object getItem(int position) {

            // Takes an index into paths, not a grid position; callers subtract the tile slot first
            // and never ask for the tile itself.
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public int getItemViewType(int position) {

            // Type 1 is the camera tile and 0 an image. With two view types the grid recycles
            // views only within their own type, so a tile view never reaches the holder cast
            // below.
            return position == 0 && showCapture ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            switch (getItemViewType(position)) {
                case 1:
                    // The tile layout holds no data, so a recycled tile view is returned as it is.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.select_images_grid_capture_item, parent, false);
                    }
                    break;
                default:
                    ImageViewHolder h;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.select_images_grid_item, parent, false);
                        h = new ImageViewHolder();
                        convertView.setTag(h);
                        h.image = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
                        h.image.setScale(1.0f);
                        h.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                        // Not clickable, so a tap falls through to the grid's item click, which
                        // owns the selection.
                        h.checkBox.setClickable(false);
                    } else {
                        h = (ImageViewHolder) convertView.getTag();
                    }

                    String path = (String) getItem(position - (showCapture ? 1 : 0));
                    h.image.loadImage(path);


                    // Set on every bind because a recycled view still shows the previous cell's
                    // check state.
                    if (selectedPaths != null && selectedPaths.contains(path)) {
                        h.checkBox.setChecked(true);
                    } else {
                        h.checkBox.setChecked(false);
                    }

                    break;
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {

            return 2;
        }


        final class ImageViewHolder {

            public AdapterOptimizedImageView image;

            public CheckBox checkBox;
        }


        private final String tag = "ImageGridAdapter";

        private LayoutInflater inflater;

        private ArrayList<String> paths;

        private boolean showCapture;

        private ArrayList<String> selectedPaths;


        public ImageGridAdapter(Context context) {

            inflater = LayoutInflater.from(context);
        }
    }

    /**
     * pointToPosition gives -1 for points outside any row. The list hides only when both press and
     * release land outside rows, so a gesture that starts on a row never closes it.
     */
    private final class CategoryTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downPosition = categoryList.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    int p = categoryList.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                    if (p < 0 && downPosition < 0) {
                        hideCategoryList();
                    }
                    break;
                default:
                    break;
            }

            // Returns false so the ListView still scrolls and reports row clicks.
            return false;
        }


        private int downPosition;
    }
}

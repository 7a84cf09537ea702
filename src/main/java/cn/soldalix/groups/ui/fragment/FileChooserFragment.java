/*
 * Browses the file system in a list, starting at external storage when it is mounted, with two
 * tabs that switch between that root and /system. loadDirectory fills FileListAdapter with sorted
 * directories followed by sorted files, and puts a back row first except at the roots. Tapping a
 * directory pushes a PathState (scroll index, top offset, path) onto pathStack, and
 * handleBackPressed pops it to reload the parent and restore the scroll. In file mode, tapping a
 * file returns its path in the "file_path" result extra unless the file is 30 MB or more. In
 * directory mode, or when a target name is set, the right button returns currentFile, asking first
 * when an entry with the target name is listed.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * 文件选择
 */
public final class FileChooserFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, BackHandleFragment {

    /** 文件选择模式(只选择文件) */
    public final static int FILE_CHOOSE_MODE_FILE = 1;
    /** 文件选择模式(只选择文件夹) */
    public final static int FILE_CHOOSE_MODE_DIR = 2;
    /** 文件选择模式 */
    private int mode;

    /** 目标文件名 */
    private String targetFileName;

    /**
     * Left title button; loadDirectory hides it at the two roots and shows it below them, and
     * always shows it when targetFileName is set.
     */
    private View selectBar;
    /**
     * Bar holding the two storage tabs; hidden in directory mode.
     */
    private LinearLayout bottomBar;
    private ListView listView;
    private TextView systemTab;
    private TextView sdcardTab;
    private FileListAdapter adapter;
    /**
     * Absolute path of external storage, set only when it is mounted; while null the sdcard tab
     * selects but cannot load anything.
     */
    private String rootPath;
    /**
     * Which tab is active; the tab handlers act only when the other tab is tapped, so tapping the
     * active tab does nothing.
     */
    private boolean useSdcard;
    /**
     * Right title button: Cancel in file mode, Save in directory mode.
     */
    private Button actionButton;

    /**
     * One entry per directory entered by tapping, so the top entry's path is the directory on
     * screen; cleared on tab switches and for each new view.
     */
    private Stack<PathState> pathStack;

    /**
     * Directory to return on Save. In file mode it stays null until a directory is tapped or a tab
     * is switched. In directory mode it starts at the storage root.
     */
    private File currentFile;

    /** 文件过过滤类型 */
    private int filterType;

    /**
     * Empty view last attached to the list, kept so the setup in onViewCreated runs only when the
     * layout supplies a different one.
     */
    private View emptyView;

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.file_chooser, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // getArguments() must not be null here; all three factory methods below set arguments. A
        // missing mode defaults to file mode.
        mode = data.getInt("mode", FILE_CHOOSE_MODE_FILE);
        targetFileName = data.getString("file_name");
        // -1 when absent, meaning no filtering; loadDirectory only acts on the value 1.
        filterType = data.getInt("file_filter_type", -1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setTitle(this, R.string.file_choose_title);
        // Its label is corrected for the mode at the end of this method.
        actionButton = ViewUtil.showRightTextButton(view, R.string.cancel, this);

        selectBar = ViewUtil.showLeftBackButton(view, this);
        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        adapter = new FileListAdapter(getActivity());
        listView.setAdapter(adapter);

        bottomBar = view.findViewById(R.id.choose_bottom);
        systemTab = view.findViewById(R.id.system);
        systemTab.setOnClickListener(this);
        sdcardTab = view.findViewById(R.id.sdcard);
        sdcardTab.setOnClickListener(this);

        // The sdcard tab starts selected; onActivityCreated loads its root.
        useSdcard = true;
        updateTabs();

        // Cleared for each new view, since the storage root is loaded again.
        if (pathStack == null) {
            pathStack = new Stack<>();
        } else {
            pathStack.clear();
        }

        // The empty view is looked up for each new view and set up when it differs from the
        // previous one.
        View newEmptyView = view.findViewById(R.id.content).findViewById(R.id.empty_view);
        if (emptyView != newEmptyView) {
            emptyView = newEmptyView;
            listView.setEmptyView(emptyView);
            // The empty text and its message are set only for a new empty view; a reused one keeps
            // what it already shows.
            TextView emptyText = emptyView.findViewById(R.id.empty_text);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.empty_list);
        } else {
            if (listView.getEmptyView() != emptyView) {
                listView.setEmptyView(emptyView);
            }
        }

        // File mode hides the back button and keeps the tabs. Directory mode labels the right
        // button Save and hides the tabs, so only external storage can be browsed.
        if (mode == FILE_CHOOSE_MODE_FILE) {
            actionButton.setText(R.string.cancel);
            selectBar.setVisibility(View.GONE);
        } else {
            actionButton.setText(R.string.save);
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (id == R.id.title_right_btn) {
            // In file mode with no target name the button acts as Cancel and closes the activity
            // without a result.
            if (targetFileName != null || mode == FILE_CHOOSE_MODE_DIR) {
                // 如果存在一个文件名相同的目录
                if (adapter.containsPath(targetFileName)) {
                    // containsPath compares targetFileName with the names in the current listing.
                    // Cancel only closes the dialog; OK runs ConfirmClickListener, which returns
                    // the same path as the line below.
                    ConfirmDialog dialog = ViewUtil.newCustomDialog(getActivity());
                    dialog.setTitle(R.string.tip);
                    dialog.setMessage(getString(R.string.file_tip));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new ConfirmClickListener(this));
                    dialog.show();
                    return;
                }

                // In file mode with a target name, currentFile is null until a directory is
                // tapped, so the result extra may hold null.
                returnPath(getSelectedPath());
            } else {
                getActivity().finish();
            }

        } else if (id == R.id.system) {
            if (useSdcard) {
                useSdcard = false;
                updateTabs();
                // History from the other root no longer applies, so it is dropped before /system
                // is listed.
                pathStack.clear();
                currentFile = new File("/system");
                loadDirectory("/system");

            }

        } else if (id == R.id.sdcard) {
            if (!useSdcard) {
                useSdcard = true;
                updateTabs();
                pathStack.clear();
                // When external storage is not mounted, the tab switches but the list keeps
                // showing /system.
                if (rootPath != null) {
                    currentFile = new File(rootPath);
                    loadDirectory(rootPath);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String dir = null;
        // rootPath and dir stay null unless storage is mounted, and then nothing is loaded, so the
        // list shows its empty view.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            rootPath = dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (mode == FILE_CHOOSE_MODE_DIR) {
                // In directory mode Save can return the storage root before anything is tapped.
                currentFile = new File(dir);
            }
        }

        if (dir != null) {
            loadDirectory(dir);
        }
    }

    /**
     * 获取选择的文件或者目录
     *
     * @return 返回选择的文件或者目录, 如果没有选择就是null
     */
    public final String getSelectedPath() {

        // Null in file mode until a directory is tapped or a tab is switched.
        return currentFile != null ? currentFile.getAbsolutePath() : null;
    }

    /**
     * Replaces the adapter's list with the contents of path. A path that does not exist leaves the
     * list unchanged, and a null listFiles() result empties it. It also sets selectBar visibility
     * and scrolls to the top.
     */
    private void loadDirectory(String path) {
        File dir = new File(path);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                adapter.setItems(null);
                adapter.notifyDataSetChanged();
            } else {
                List<FileEntry> dirEntries = new ArrayList<>();
                List<FileEntry> fileEntries = new ArrayList<>();

                try {
                    FileEntry entry;
                    long time, len;
                    for (File file : files) {
                        time = file.lastModified();
                        // Hidden entries are skipped, whether directories or files.
                        if (file.isDirectory() && !file.isHidden()) {
                            entry = new FileEntry(TimeFormatUtil.formatDateMinute(time),
                                    file.getName(), file.getAbsolutePath(),
                                    FileEntry.TYPE_DIR);
                            dirEntries.add(entry);

                        } else if (!file.isDirectory() && !file.isHidden()) {
                            // With filter type 1, image files are dropped by a case-insensitive
                            // extension check; for example "a.JPG" is skipped while "a.gif" is
                            // kept.
                            if (filterType == 1) {
                                String fileExname = Utility.getFileExtension(file.getPath());

                                // 过滤掉图片文件
                                if ("jpg".equalsIgnoreCase(fileExname)
                                        || "jpeg".equalsIgnoreCase(fileExname)
                                        || "png".equalsIgnoreCase(fileExname)
                                        || "webp".equalsIgnoreCase(fileExname)) {
                                    continue;
                                }
                            }
                            len = file.length();
                            // Detail line for files is the formatted date, a tab, then the
                            // formatted size; directories show only the date.
                            entry = new FileEntry(TimeFormatUtil.formatDateMinute(time) + "\t" + Utility.formatFileSize(len),
                                    file.getName(), file.getAbsolutePath(),
                                    FileEntry.TYPE_FILE);
                            fileEntries.add(entry);
                        }
                    }
                } catch (Exception e) {
                    // An exception ends the loop, but the entries collected before it are still
                    // sorted and shown.
                    e.printStackTrace();
                }

                // Sorted by FileEntry.compareTo, which uses case-sensitive String order on names,
                // so "Zeta" comes before "alpha".
                Collections.sort(dirEntries);
                Collections.sort(fileEntries);
                // Directories come first, then files, each group in its own sorted order.
                dirEntries.addAll(fileEntries);
                // The roots are recognised by name only, so any directory named like the storage
                // root or "system" (any case) also gets no back row.
                if (!dir.getName().equalsIgnoreCase(Environment.getExternalStorageDirectory().getName()) &&
                        !dir.getName().equalsIgnoreCase("system")) {
                    if (dir.getParentFile() != null) {
                        // Back row: no details, a label built from the current directory's name,
                        // and the parent's path; tapping it goes through handleBackPressed.
                        dirEntries.add(0, new FileEntry("",
                                getString(R.string.file_return, dir.getName()), dir.getParent(), FileEntry.TYPE_BACK));
                    }
                }

                String cur = dir.getPath();
                // 判断是否在根节点
                if ((rootPath != null && rootPath.equals(cur)) || ("/system".equals(cur))) {
                    selectBar.setVisibility(View.GONE);
                } else {
                    selectBar.setVisibility(View.VISIBLE);
                }

                if (targetFileName != null) {
                    selectBar.setVisibility(View.VISIBLE);
                }

                adapter.setItems(dirEntries);
                adapter.notifyDataSetChanged();
                // Scrolls a new listing to its top; handleBackPressed overrides this afterwards
                // with the saved position.
                listView.setSelectionAfterHeaderView();
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEntry entry = adapter.getFileAt(position);
        boolean isNav = false;
        if (entry.getType() == FileEntry.TYPE_BACK) {
            isNav = true;
        } else if (entry.getType() == FileEntry.TYPE_DIR) {

            // Entering a directory also makes it the selection that Save returns.
            currentFile = new File(entry.getPath());

            // Saves the scroll position of the current listing so handleBackPressed can restore it
            // on return.
            final int headerCount = listView.getHeaderViewsCount();
            int pos = listView.getFirstVisiblePosition();
            int top;
            int c = adapter.getCount();
            int p = pos;
            if (pos == 0) {
                pos++;
            }
            // c equals adapter.getCount() here, so this subtracts only the header count, and the
            // next line adds it back. The net effect: pos is the first visible position, raised to
            // 1 when it is 0.
            pos += c - adapter.getCount() - listView.getHeaderViewsCount();
            pos += headerCount;
            View v;
            // The offset is taken from the row that pos points at. If the first visible row is 0,
            // pos is 1 and child 1's top is used; if the first visible row is 5, pos stays 5 and
            // child 0's top is used.
            if (p == 0) {
                v = listView.getChildAt(1);
            } else {
                v = listView.getChildAt(0);
            }
            if (v != null) {
                top = v.getTop();
            } else {
                top = 0;
            }
            PathState state = new PathState(pos, top, entry.getPath());
            pathStack.push(state);

            loadDirectory(entry.getPath());
            return;
        }

        // The back row behaves exactly like the back key.
        if (isNav) {
            handleBackPressed();
            return;
        }

        // With a target name set, tapping a file does nothing; only directories and the back row
        // respond.
        if (targetFileName == null) {
            File tempFile = new File(entry.getPath());
            // 30 * 1024 * 1024 = 31,457,280 bytes; files of that size or more are refused with a
            // notice.
            if (tempFile.length() >= 30 * 1024 * 1024) {
                // 文件大小超过30M
                ConfirmDialog dialog = ViewUtil.newCustomDialog(getActivity());
                dialog.setTitle(R.string.tip);
                dialog.setMessage(getString(R.string.file_max_tip));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), null);
                dialog.show();
                return;
            }

            Intent data = new Intent();
            data.putExtra("file_path", entry.getPath());
            finishWithResult(data);
        }
    }

    /**
     * Package-private so ConfirmClickListener can call it; it sets the path as the "file_path"
     * extra and finishes with that result.
     */
    void returnPath(String path) {
        Intent data = new Intent();
        data.putExtra("file_path", path);
        finishWithResult(data);
    }

    /**
     * Marks exactly one tab as selected, following useSdcard.
     */
    private void updateTabs() {
        if (useSdcard) {
            systemTab.setSelected(false);
            sdcardTab.setSelected(true);
        } else {
            systemTab.setSelected(true);
            sdcardTab.setSelected(false);
        }
    }

    @Override
    public final boolean handleBackPressed() {
        PathState state;

        if (pathStack.isEmpty()) {
            return false;
        }

        state = pathStack.pop();
        if (state == null) {
            return false;
        }

        KeyboardUtils.hideKeyboard(listView);
        // The popped path is the directory on screen; the code below loads its parent.
        currentFile = new File(state.getPath());
        // 判断是否在根节点
        if (currentFile.getName().equals(Environment.getExternalStorageDirectory().getName()) ||
                currentFile.getName().equals("system")) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            return false;
        }

        if (currentFile.getParentFile() != null) {
            currentFile = currentFile.getParentFile();
            loadDirectory(currentFile.getPath());
            // Restores the scroll the parent listing had when the directory was entered, using the
            // index and offset computed in onItemClick.
            listView.setSelectionFromTop(state.getIndex(), state.getTop());
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
            return false;
        }
        return true;
    }

    /**
     * One list row. The type decides the row layout and what a tap does: enter a directory, go
     * back, or pick a file.
     */
    private static final class FileEntry implements Comparable {
        public final static int TYPE_DIR = 0;
        public final static int TYPE_BACK = 1;
        public final static int TYPE_FILE = 2;

        private int type;
        private String details;
        private String name;
        private String path;
        public FileEntry(String details, String name, String path, int type) {
            this.details = details;
            this.name = name;
            this.path = path;
            this.type = type;
        }

        public final String getDetails() {
            return details;
        }

        public final String getName() {
            return name;
        }

        public final String getPath() {
            return path;
        }

        @Override
        public final int compareTo(Object arg) {
            final FileEntry entry = (FileEntry) arg;
            // Raw Comparable ordering by name with String.compareTo; an entry with a null name
            // sorts after the other one.
            return name != null ? name.compareTo(entry.name) : 1;
        }

        public final int getType() {
            return type;
        }
    }

    /**
     * Keeps the caller's list by reference; after setItems the caller must call
     * notifyDataSetChanged, as loadDirectory does.
     */
    protected static final class FileListAdapter extends BaseAdapter {
        private Context context;
        private List<FileEntry> items;
        private LayoutInflater inflater;
        public FileListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public final FileEntry getFileAt(int pos) {
            return items.get(pos);
        }

        private static void bindDetailRow(DetailRowViewHolder holder, FileEntry entry) {
            holder.nameView.setText(entry.getName());
            holder.detailView.setText(entry.getDetails());
        }

        public final void setItems(List<FileEntry> items) {
            this.items = items;
        }

        @Override
        public final int getViewTypeCount() {
            // Must match the three values getItemViewType returns, so recycled rows always carry
            // the holder class their type expects.
            return 3;
        }

        @Override
        public final int getItemViewType(int position) {
            switch (getFileAt(position).getType()) {
                case FileEntry.TYPE_DIR:
                    return 0;

                case FileEntry.TYPE_BACK:
                    return 1;

                case FileEntry.TYPE_FILE:
                default:
                    return 2;
            }
        }

        /**
         * Matches against entry names, not full paths, with an exact case-sensitive comparison;
         * returns false for a null name or an empty adapter.
         */
        public final boolean containsPath(String path) {
            if (path == null || items == null) {
                return false;
            }
            for (FileEntry item : items) {
                if (path.equals(item.getName())) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public final int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getFileAt(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view = null;
            if (convertView == null) {
                switch (type) {
                    case 1:
                        // Back rows use a layout without a details line, so they get the plain
                        // RowViewHolder.
                        view = inflater.inflate(R.layout.file_back_row, parent, false);
                        RowViewHolder holder = new RowViewHolder();
                        holder.iconView = view.findViewById(R.id.icon);
                        holder.nameView = view.findViewById(R.id.name);
                        view.setTag(holder);
                        break;

                    default:
                        view = inflater.inflate(R.layout.file_row, parent, false);
                        DetailRowViewHolder holder2 = new DetailRowViewHolder();
                        holder2.iconView = view.findViewById(R.id.icon);
                        holder2.nameView = view.findViewById(R.id.name);
                        holder2.detailView = view.findViewById(R.id.details);
                        view.setTag(holder2);
                        break;
                }
            } else {
                view = convertView;
            }

            FileEntry entry = getFileAt(position);
            switch (type) {
                case 0:
                    final DetailRowViewHolder drh = (DetailRowViewHolder) view.getTag();
                    drh.iconView.setImageResource(R.drawable.ic_folder);
                    bindDetailRow(drh, entry);
                    break;

                case 1:
                    RowViewHolder h = (RowViewHolder) view.getTag();
                    h.iconView.setImageResource(R.drawable.ic_file_choose_back);
                    h.nameView.setText(entry.getName());
                    break;

                case 2:
                default:
                    final DetailRowViewHolder drh3 = (DetailRowViewHolder) view.getTag();
                    // The extension is the text after the last dot; a name without a dot gives
                    // lastIndexOf -1, so the whole name is used. For example "a.tar.gz" gives "gz"
                    // and "README" gives "README".
                    String extName = entry.getName().substring(entry.getName().lastIndexOf('.') + 1);
                    extName = StringUtils.nullToEmpty(extName);
                    // The extension is lowercased before the icon lookup, so "PDF" and "pdf" map
                    // to the same icon.
                    drh3.iconView.setImageResource(Utility.getFileIconRes(extName.toLowerCase()));
                    bindDetailRow(drh3, entry);
                    break;
            }
            return view;
        }
    }

    /**
     * Scroll position (adapter index and top pixel offset) of the parent listing, plus the
     * directory that was entered from it.
     */
    private static final class PathState {
        private int index;
        private int top;
        private String path;
        public PathState(final int index, final int top, final String path) {
            this.index = index;
            this.top = top;
            this.path = path;
        }
        public final int getIndex() {
            return index;
        }
        public final int getTop() {
            return top;
        }
        public final String getPath() {
            return path;
        }
    }

    /**
     * Holder for back rows; DetailRowViewHolder adds the details text for directory and file rows.
     */
    private static class RowViewHolder {
        ImageView iconView;
        TextView nameView;
    }

    private static final class DetailRowViewHolder extends RowViewHolder {
        TextView detailView;
    }

    /**
     * 创建文件选择Fragment
     *
     * @param mode 文件选择模式
     */
    public static FileChooserFragment newInstance(int mode) {
        // Sets only the mode; the filter type becomes -1 and there is no target name.
        FileChooserFragment fragment = new FileChooserFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 创建文件选择Fragment带过过滤
     *
     * @param mode 文件选择模式(1 文件   2：文件夹)
     * @param filterType 文件选择的过滤类型(1 照片)
     */
    public static FileChooserFragment newInstanceWithFilter(int mode, int filterType) {
        // filterType 1 drops image files from listings.
        FileChooserFragment fragment = new FileChooserFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("file_filter_type", filterType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 选择的文件带文件名称
     *
     * @param mode 文件选择模式(1 文件   2：文件夹)
     * @param fileName 要选择的文件名称
     */
    public static FileChooserFragment newInstanceForFile(int mode, String fileName, long fileLength) {
        // With a target name, the right button returns the current directory and file taps are
        // ignored.
        FileChooserFragment fragment = newInstance(mode);
        Bundle args = fragment.getArguments();
        args.putString("file_name", fileName);
        args.putLong("file_length", fileLength);
        fragment.setArguments(args);
        return fragment;
    }
}

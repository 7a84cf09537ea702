/*
 * Loads the current user's groups, which are not soft-deleted and may be filtered by type, through
 * a background loader, and flattens them into one list ordered by category and then by lowercase
 * py. loadInBackground calls loadGroups, which builds the selection once through the overridable
 * buildSelection, queries the provider, keeps only the first row for each group id and sorts each
 * row into a bucket by its type string. The buckets are then chained into a single list in a fixed
 * category order. setResult caches that list in groups for redelivery. A ContentObserver on the
 * group URI triggers reloads, and a rollback flag makes sure a change whose load was rolled back
 * still causes a reload.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;

/**
 * Not final: buildSelection, shouldReload and the selection fields are protected so subclasses can
 * change the filter and the reload rule.
 */
public class GroupListLoader extends BaseLoader {

    /**
     * Cached delivered list; loadGroups builds its result in a local variable of the same name and
     * does not touch this field.
     */
    protected ArrayList<GroupItem> groups;

    /**
     * Makes buildSelection run once per loader, on the first load; later loads reuse the same
     * selection and arguments.
     */
    private boolean queried;

    protected String selection;

    protected String[] selectionArgs;

    /**
     * Group types to include; null or empty means no type filter.
     */
    private String[] types;

    /**
     * Group types to exclude; the constructor sets it to null and nothing else in this class
     * assigns it.
     */
    private String[] excludedTypes;

    protected final String userId;
    /**
     * Column indexes 0 to 3 used in loadGroups: group id, number, name and type.
     */
    private String[] PROJECTION = new String[] {
        "MGroup.gId",
            "MGroup.number",
            "MGroup.name",
            "MGroup.type"
    };

    public GroupListLoader(Context context ,String userId, String[] types) {
        super(context);
        this.userId = userId;
        this.types = types;
        this.excludedTypes = null;

        // At most one reload every 500 ms from content changes.
        setUpdateThrottle(500);
    }

    /**
     * Drops and clears a result that arrives after a reset; otherwise caches it and delivers it
     * when the loader is started.
     */
    private void setResult(ArrayList<GroupItem> result) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            if (result != null) {
                result.clear();
            }

            return;
        }
        groups = result;
        if (isStarted()) {
            // If the Loader is currently started, we can immediately deliver its results.
            super.deliverResult(result);
        }
    }

    /**
     * Arguments are collected in the same order as their placeholders: userId, then the included
     * types, then the excluded types. For example, types {"2","6"} give the arguments [userId,
     * "2", "6"].
     */
    protected void buildSelection() {
        if ((types != null && types.length > 0) || (excludedTypes != null && excludedTypes.length > 0)) {
            StringBuilder builder = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();
            builder.append("MGroup.userId=? AND MGroup.status NOT IN ('d')");
            args.add(userId);

            if (types != null && types.length > 0) {
                builder.append(" AND MGroup.type");
                int typeCount = types.length;
                DataHelper.appendInClause(typeCount, builder);
                Collections.addAll(args, types);
            }

            if (excludedTypes != null && excludedTypes.length > 0) {
                builder.append(" AND MGroup.type");
                int count = excludedTypes.length;
                // A single excluded type uses a plain != comparison, and several use NOT IN with
                // one placeholder each.
                if (count == 1) {
                    builder.append("!=?");
                } else {
                    builder.append(" NOT IN");
                    DataHelper.appendPlaceholders(count, builder);
                }
                Collections.addAll(args, excludedTypes);
            }

            this.selection = builder.toString();
            this.selectionArgs = args.toArray(new String[args.size()]);
        } else {
            // With no type filter, only the user and deleted-status conditions apply.
            this.selection = "MGroup.userId=? AND MGroup.status NOT IN ('d')";

            this.selectionArgs = new String[] { userId };
        }
    }

    public final ArrayList<GroupItem> loadGroups() {
        if (!queried) {
            queried = true;
            buildSelection();
        }


        ArrayList<GroupItem> groups = null;

        Cursor cursor = null;
        try {
            ContentResolver cr = getContext().getContentResolver();

            // Each category bucket keeps this lowercase py order, because rows are appended to the
            // buckets in cursor order.
            cursor = cr.query(CacheContract.G.MY_R_URI, PROJECTION, selection, selectionArgs,
                    " LOWER(MGroup.py) ASC");

            if (cursor != null && cursor.getCount() > 0) {

                // Catch-all bucket for every type not matched below, and the start of the merge
                // chain; the other buckets are created only when a row of their type appears.
                ArrayList<GroupItem> groupItems = new ArrayList<GroupItem>();  // 未分类
                ArrayList<GroupItem> homeworkGroupItems= null;
                ArrayList<GroupItem> schoolGroupItems= null;
                ArrayList<GroupItem> parentsGroupItems = null;
                ArrayList<GroupItem> noticeGroupItems = null;
                ArrayList<GroupItem> attendanceGroupItems = null;
                ArrayList<GroupItem> outductionGroupItems = null;
                ArrayList<GroupItem> relationGroupItems = null;
                ArrayList<GroupItem> officialAccountItems = null;

                ArrayList<String> gids = new ArrayList<String>();
                String type;
                while (cursor.moveToNext()) {
                    GroupItem item;
                    String gid = cursor.getString(0);
                    // Only the first row seen for each group id is kept; later rows with the same
                    // gid are skipped.
                    if ((!gids.contains(gid))) {
                        gids.add(gid);

                        type = cursor.getString(3);
                        item = new GroupItem();
                        item.setGId(gid);
                        item.setNumber(cursor.getString(1));
                        item.setName(cursor.getString(2));
                        item.setType(type);
                        if ("10".equals(type)) {
                            if (officialAccountItems == null) {
                                officialAccountItems = new ArrayList<GroupItem>();
                            }
                            officialAccountItems.add(item);
                        } else if ("9".equals(type)) {
                            if (relationGroupItems== null) {
                                relationGroupItems= new ArrayList<GroupItem>();
                            }
                            relationGroupItems.add(item);
                        } else if ("5".equals(type)) {
                            if (outductionGroupItems== null) {
                                outductionGroupItems= new ArrayList<GroupItem>();
                            }
                            outductionGroupItems.add(item);
                        } else if ("2".equals(type)) {
                            if (attendanceGroupItems == null) {
                                attendanceGroupItems = new ArrayList<GroupItem>();
                            }
                            attendanceGroupItems.add(item);
                        } else if ("6".equals(type)) {
                            if (noticeGroupItems == null) {
                                noticeGroupItems = new ArrayList<GroupItem>();
                            }
                            noticeGroupItems.add(item);
                        } else if ("7".equals(type)) {
                            if (parentsGroupItems == null) {
                                parentsGroupItems = new ArrayList<GroupItem>();
                            }
                            parentsGroupItems.add(item);
                        } else if ("11".equals(type)) {
                            if (groups == null) {
                                groups = new ArrayList<GroupItem>();
                            }
                            groups.add(item);
                        }
                         else if ("17".equals(type)) {
                            if (schoolGroupItems == null) {
                                schoolGroupItems = new ArrayList<GroupItem>();
                            }
                            schoolGroupItems.add(item);
                        } else if ("15".equals(type)) {
                            if (homeworkGroupItems == null) {
                                homeworkGroupItems = new ArrayList<GroupItem>();
                            }
                            homeworkGroupItems.add(item);
                        } else{
                            groupItems.add(item);
                        }

                    }
                }

                // 按固定顺序把前一类追加到后一类之后，最终合并为一个列表
                if (outductionGroupItems == null || outductionGroupItems.isEmpty()) {
                    outductionGroupItems = groupItems;
                } else if (!groupItems.isEmpty()) {
                    outductionGroupItems.addAll(groupItems);
                    groupItems.clear();
                }

                if (relationGroupItems == null || relationGroupItems.isEmpty()) {
                    relationGroupItems = outductionGroupItems;
                } else if (!outductionGroupItems.isEmpty()) {
                    relationGroupItems.addAll(outductionGroupItems);
                    outductionGroupItems.clear();
                }

                if (schoolGroupItems == null || schoolGroupItems.isEmpty()) {
                    schoolGroupItems = relationGroupItems;
                } else if (!relationGroupItems.isEmpty()) {
                    schoolGroupItems.addAll(relationGroupItems);
                    relationGroupItems.clear();
                }

                if (officialAccountItems == null || officialAccountItems.isEmpty()) {
                    officialAccountItems = schoolGroupItems;
                } else if (!schoolGroupItems.isEmpty()) {
                    officialAccountItems.addAll(schoolGroupItems);
                    schoolGroupItems.clear();
                }

                if (homeworkGroupItems == null || homeworkGroupItems.isEmpty()) {
                    homeworkGroupItems = officialAccountItems;
                } else if (!officialAccountItems.isEmpty()) {
                    homeworkGroupItems.addAll(officialAccountItems);
                    officialAccountItems.clear();
                }

                if (parentsGroupItems == null || parentsGroupItems.isEmpty()) {
                    parentsGroupItems = homeworkGroupItems;
                } else if (!homeworkGroupItems.isEmpty()) {
                    parentsGroupItems.addAll(homeworkGroupItems);
                    homeworkGroupItems.clear();
                }

                if (noticeGroupItems == null || noticeGroupItems.isEmpty()) {
                    noticeGroupItems = parentsGroupItems;
                } else if (!parentsGroupItems.isEmpty()) {
                    noticeGroupItems.addAll(parentsGroupItems);
                    parentsGroupItems.clear();
                }

                if (groups == null || groups.isEmpty()) {
                    groups = noticeGroupItems;
                } else if (!noticeGroupItems.isEmpty()) {
                    groups.addAll(noticeGroupItems);
                    noticeGroupItems.clear();
                }

                // The chain above always leaves groups non-null, since it starts from the non-null
                // catch-all list. When that list is empty, the attendance bucket becomes the
                // result itself.
                if (attendanceGroupItems != null && !attendanceGroupItems.isEmpty()) {
                    if (!groups.isEmpty()) {
                        groups.addAll(attendanceGroupItems);
                        attendanceGroupItems.clear();
                    } else {
                        groups = attendanceGroupItems;
                    }
                }

                // The gid list is emptied once the loop has finished with it.
                gids.clear();
            } else {
                groups = null;
            }

            // The method never returns null: an empty or null cursor yields an empty list. Because
            // of this, groups is null only before the first delivery or after a reset.
            return groups == null ? new ArrayList<GroupItem>() : groups;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * takeContentChanged runs first, so the pending-change flag is consumed even when no cached
     * list exists.
     */
    protected boolean shouldReload() {
        return takeContentChanged() || groups == null;
    }

    @Override
    public void deliverResult(Object data) {
        setResult((ArrayList)data);
    }

    @Override
    public Object loadInBackground() {
        return loadGroups();
    }

    @Override
    public void onCanceled(Object data) {
        // Clears the list from a cancelled load, since that result is never delivered.
        ArrayList<GroupItem> list = (ArrayList<GroupItem>)data;
        super.onCanceled(list);
        if (list != null) {
            list.clear();
        }
    }

    @Override
    protected void onReset() {
        // Unregisters the observer, stops the loader and then clears the cached list, so a reset
        // loader neither reloads on changes nor holds old groups.
        super.onReset();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

        // Ensure the loader has been stopped.
        stopLoading();

        if (groups != null) {
            groups.clear();
        }
        groups = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is redelivered right away; whether to query again is decided by
        // shouldReload.
        if (groups != null) {
            // If we currently have a result available, deliver it immediately.
            setResult(groups);
        }

        // Start watching for changes in the app data
        if (observer == null) {
            // Watches CacheContract.G.URI and all its descendants, while the query itself reads
            // CacheContract.G.MY_R_URI.
            observer = new ForceLoadContentObserver();
            ContentResolver cr = getContext().getContentResolver();
            cr.registerContentObserver(CacheContract.G.URI, true, observer);
        }

        if (shouldReload()) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Only cancels the running load.
        cancelLoad();
    }

    @Override
    public void rollbackContentChanged() {
        super.rollbackContentChanged();
        // Records the rollback so the next takeContentChanged reports a change and a reload
        // happens.
        contentRollback = true;
    }

    private boolean contentRollback;

    private ForceLoadContentObserver observer;

    @Override
    public boolean takeContentChanged() {
        // When contentRollback is true, the parent's takeContentChanged is not called because of
        // short-circuiting, so the parent's own flag is left set and the following call can also
        // return true.
        boolean res = contentRollback || super.takeContentChanged();
        contentRollback = false;
        return res;
    }


    /**
     * 群实体类.
     */
    public final static class GroupItem {
        private String gId;

        private String number;

        private String name;

        private String type;

        public final String getType() {
            return type;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final String getGId() {
            return gId;
        }

        public final void setGId(String gId) {
            this.gId = gId;
        }

        public final String getNumber() {
            return number;
        }

        public final void setNumber(String number) {
            this.number = number;
        }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }
    }
}

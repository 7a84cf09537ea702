/*
 * Extends GroupApp with a local drawable resource id. A nested provider maps any GroupApp to the
 * texts and icon that an AppsEntryViewPager item shows.
 */
package cn.soldalix.groups.logic.model;

import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.view.AppsEntryViewPager;

public final class AppEntry extends DataHelper.GroupApp {

    private int iconResId;

    /**
     * The relationId is stored as the app id. The resource id is kept only in this subclass.
     */
    public static AppEntry create(String relationId, String name, int iconResId) {
        AppEntry app = new AppEntry();
        app.setAppId(relationId);
        app.setName(name);
        app.iconResId = iconResId;
        return app;
    }

    public final int getIconResId() {
        return iconResId;
    }

    /**
     * Each method casts its argument to GroupApp, so passing any other object throws
     * ClassCastException.
     */
    public static final class AppEntryLabelProvider implements AppsEntryViewPager.ItemInfoProvider {
        @Override
        public final String getIconUrl(Object o) {
            DataHelper.GroupApp app = (DataHelper.GroupApp) o;
            return app.getName();
        }

        @Override
        public final String getTitle(Object o) {
            DataHelper.GroupApp app = (DataHelper.GroupApp) o;
            return app.getNpIc();
        }

        @Override
        public final String getSubtitle(Object o) {
            DataHelper.GroupApp app = (DataHelper.GroupApp) o;
            return app.getLogo();
        }

        @Override
        public final int getIconRes(Object o) {
            DataHelper.GroupApp app = (DataHelper.GroupApp) o;
            // Only an AppEntry carries a resource id, so any other GroupApp yields 0.
            return app instanceof AppEntry ? ((AppEntry) app).getIconResId() : 0;
        }
    }
}

/*
 * Loads the user's groups of type "8" that are not marked deleted, newest first, and flags each
 * one whose number appears in a separately queried list of ids. The background path is
 * loadInBackground to queryContacts; results reach the caller through deliverContacts, which
 * discards lists after reset and forwards them only while started. onStartLoading redelivers the
 * cached list, registers a content observer on the whole group table URI, and reloads on a flagged
 * change or an empty cache; onReset unregisters the observer and clears the cache.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;

public final class ContactListLoader extends BaseLoader {

	/**
	 * Group row plus a selection flag that queryContacts sets; it keeps its default of false
	 * whenever no marking runs.
	 */
	public static final class ContactItem extends DataHelper.Group {
		private boolean selected;
		public final void setSelected(boolean selected) {
			this.selected = selected;
		}

		public final boolean isSelected() {
			return selected;
		}
	}

	private List<ContactItem> contacts;
	private final static String[] columns = { "gId",
			"number", "logo", "name",
			"time", "title", "type",
			"py" };
	private Loader<List<ContactItem>>.ForceLoadContentObserver observer;
	private String userId;

	public ContactListLoader(Context context, String userId) {
		super(context);
		this.userId = userId;
		setUpdateThrottle(500);
	}

	private List<ContactItem> queryContacts() {

		// Fetched before the group cursor is opened; its strings are compared against each row's
		// number column, not its gId.
		final List<String> gids = DataHelper.GroupStudent
				.queryGroupRidsByType(getContext(), userId);

		final StringBuilder selection = new StringBuilder();
		selection.append("userId=?").append(" AND ");
		selection.append("type=?").append(" AND ");
		selection.append("status NOT IN('d')");

		final String[] selectionArgs = new String[] { userId,
				"8" };

		List<ContactItem> l = null;
		final Cursor cursor = getContext().getContentResolver()
				.query(CacheContract.G.URI, columns, selection.toString(), selectionArgs,
						"time DESC");
		try {
			if (DataHelper.getCount(cursor) > 0) {
				l = new ArrayList<ContactItem>();
				while (cursor.moveToNext()) {
					ContactItem group = new ContactItem();
					l.add(group);
					group.setGId(cursor.getString(0));
					group.setNumber(cursor.getString(1));
					group.setLogo(cursor.getString(2));
					group.setName(cursor.getString(3));
					group.setTitle(cursor.getString(5));
					// Column 4 is time, read as a long; title sits at 5, so the setters are not in
					// index order.
					group.setTime(cursor.getLong(4));
					group.setType(cursor.getString(6));
					group.setPy(cursor.getString(7));
				}
			}
		} finally {
			DataHelper.closeQuietly(cursor);
		}

		// Mark the groups whose number is in the stored list as selected.
		if (gids != null && !gids.isEmpty() && l != null && !l.isEmpty()) {
			// Skipped entirely when either list is null or empty, leaving every item at false; for
			// example gids ["101"] marks only the item whose number is "101".
			for (ContactItem group : l) {
				if (gids.contains(group.getNumber())) {
					group.setSelected(true);
				} else {
					group.setSelected(false);
				}
			}
		}

		return l;
	}

	private void deliverContacts(List<ContactItem> l) {
		if (isReset()) {
			if (l != null) {
				l.clear();
			}
			return;
		}
		// Cached even while stopped, so onStartLoading can redeliver it without a new query.
		contacts = l;
		if (isStarted()) {
			super.deliverResult(l);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void deliverResult(Object data) {
		final List<ContactItem> results = (List<ContactItem>) data;
		deliverContacts(results);
	}

	@Override
	public final Object loadInBackground() {
		return queryContacts();
	}

	@Override
	protected final void onReset() {
		super.onReset();
		if (observer != null) {
			getContext().getContentResolver().unregisterContentObserver(
					observer);
			observer = null;
		}
		stopLoading();
		if (contacts != null) {
			contacts.clear();
		}
		contacts = null;
	}

	@Override
	protected final void onStartLoading() {
		super.onStartLoading();
		if (contacts != null) {
			deliverContacts(contacts);
		}
		if (observer == null) {
			observer = new Loader.ForceLoadContentObserver();
			final ContentResolver resolver = getContext().getContentResolver();
			resolver.registerContentObserver(CacheContract.G.URI, true, observer);
		}
		if (takeContentChanged() || contacts == null) {
			forceLoad();
		}
	}

	@Override
	protected final void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}
}

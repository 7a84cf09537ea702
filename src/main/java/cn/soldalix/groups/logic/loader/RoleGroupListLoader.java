package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;

/**
 * Lists the user's groups whose type fits the role type, newest time first, and reloads on group
 * table changes.
 */
public final class RoleGroupListLoader extends BaseLoader{

	private List<DataHelper.Group> groups;
	private final static String[] columns = { 
		"gId", 
		"number", 
		"logo",
		"name", 
		"time", 
		"title", 
		"type",
		"py" 
	};
	private Loader<List<DataHelper.Group>>.ForceLoadContentObserver observer;
	private String userId;
	private String roleType;
	
	public RoleGroupListLoader(Context context, String userId, String roleType) {
		super(context);
		this.userId = userId;
		this.roleType = roleType;
    }

	private List<DataHelper.Group> queryGroups() {
		// The role type decides which group types are listed.
		String[] roleTypesFilters = null;
		// Role "11" lists types 12 and 14 and role "17" lists type 13. Any other role, including
		// null, runs no query and yields null.
		if ("11".equals(roleType)) {
			roleTypesFilters = new String[] { 
					"12", 
					"14"};
		} else if ("17".equals(roleType)) {
			roleTypesFilters = new String[] {"13"};
		}

		List<DataHelper.Group> results = null;
		if (roleTypesFilters != null && roleTypesFilters.length > 0) {
			int size = roleTypesFilters.length;
			// userId comes first, then the types. For example, role "11" gives {userId, "12",
			// "14"}.
			final String[] selectionArgs = new String[size + 1];
			selectionArgs[0] = userId;
			System.arraycopy(roleTypesFilters, 0, selectionArgs, 1, size);
			final StringBuilder selection = new StringBuilder();
			selection.append("userId=?").append(" AND ");
			selection.append("status NOT IN('d')");
			selection.append(" AND ");
			selection.append("type");
			DataHelper.appendInClause(size, selection);
			final Cursor cursor = getContext().getContentResolver().query(
					CacheContract.G.URI, columns, selection.toString(), selectionArgs,
					"time DESC");
			try {
				if (DataHelper.getCount(cursor) > 0) {
					results = new ArrayList<DataHelper.Group>();
					while (cursor.moveToNext()) {
						DataHelper.Group group = new DataHelper.Group();
						results.add(group);
						group.setGId(cursor.getString(0));
						group.setNumber(cursor.getString(1));
						group.setLogo(cursor.getString(2));
						group.setName(cursor.getString(3));
						group.setTitle(cursor.getString(5));
						// Index 4 is time; it is read after title but must stay at position 4 in
						// columns.
						group.setTime(cursor.getLong(4));
						group.setType(cursor.getString(6));
						group.setPy(cursor.getString(7));
					}
				}
			} finally {
				DataHelper.closeQuietly(cursor);
			}
		}

		return results;
    }
	
	/**
	 * After a reset the list is cleared and dropped; otherwise it is cached for redelivery and
	 * only passed on while started.
	 */
	private void deliverGroups(List<DataHelper.Group> groups) {
		if (isReset()) {
			if (groups != null) {
				groups.clear();
			}
			return;
		}
		this.groups = groups;
		if (isStarted()) {
			super.deliverResult(groups);
		}
	}

	/**
	 * Used on the next load only; it does not force a reload by itself.
	 */
	public final void setRoleType(String roleType) {
	    this.roleType = roleType;
    }
	
	@SuppressWarnings("unchecked")
    @Override
    public final void deliverResult(Object data) {
		final List<DataHelper.Group> results = (List<DataHelper.Group>) data;
		deliverGroups(results);
    }
	
	@Override
    public final Object loadInBackground() {
	    return queryGroups();
    }

	@Override
	protected final void onReset() {
		super.onReset();
		if (observer != null) {
			getContext().getContentResolver()
					.unregisterContentObserver(observer);
			observer = null;
		}
		stopLoading();
		if (groups != null) {
			groups.clear();
		}
		groups = null;
	}

	@Override
	protected final void onStartLoading() {
		super.onStartLoading();
		if (groups != null) {
			deliverGroups(groups);
		}
		if (observer == null) {
			observer = new Loader.ForceLoadContentObserver();
			final ContentResolver resolver = getContext().getContentResolver();
			resolver.registerContentObserver(CacheContract.G.URI, true, observer);
		}
		// Also reloads on every start while the last load found nothing, since that result is
		// null.
		if (takeContentChanged() || groups == null) {
			forceLoad();
		}
	}

	@Override
	protected final void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}
}

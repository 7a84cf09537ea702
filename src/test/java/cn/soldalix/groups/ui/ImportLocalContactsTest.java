/*
 * Imports two members into a group from the phone's contacts through a chain of four screens. The
 * contacts come from a small provider registered under the contacts authority, which keeps groups
 * and data rows in an in-memory SQLite database. The test fills it through the content resolver
 * with two contact groups and three people. The user picks the colleagues group, ticks its two
 * people and saves on the direct-add screen. Each screen's result is then handed back up the
 * chain, and the imported people are checked on the server and in the member list.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D11 "import members from the phone's contacts": a contacts group, two of its people, then direct add. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ImportLocalContactsTest {

    /** The phone's contacts as the contacts provider holds them: groups, and data rows of phones and memberships. */
    public static final class Contacts extends ContentProvider {
        /**
         * Created by SQLiteDatabase.create(null), so it is in memory and lasts only as long as
         * this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The column names match the ContactsContract constants the test writes: title for
            // groups, and contact_id, mimetype, data1, display_name and sort_key for data rows.
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                    + " display_name TEXT, sort_key TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A one-segment URI such as "groups" or "data" names its table directly. A longer one,
            // like "data/phones" from Phone.CONTENT_URI, reads the data table limited to phone
            // rows. The caller's selection is wrapped in parentheses so an OR inside it cannot
            // reach past that filter.
            if (uri.getPathSegments().size() > 1) {
                // data/phones: the data rows that are phone numbers.
                selection = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'" + (selection != null ? " AND (" + selection + ")" : "");
            }
            // The first path segment is always the table; projection, arguments and order pass
            // through unchanged.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts into the table named by the first segment and returns the URI with the new
            // row id appended, which contactsGroup parses back.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void twoContactsOfAGroupAreImportedAndListed() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000111", "secret-111", "何老师");
        Groups.Group group = server.groups.addGroup(me, "书法班", "1");
        AppHost.login("13800000111", "secret-111");
        Context app = RuntimeEnvironment.getApplication();
        // Registers the provider under ContactsContract.AUTHORITY, so the app's contact queries
        // through the resolver reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        long colleagues = contactsGroup(app, "同事");
        long family = contactsGroup(app, "家人");
        // Two people go in 同事 and one in 家人, so the people list for 同事 must leave out 张爷爷.
        contact(app, 1, "吕家长", "13900000112", colleagues);
        contact(app, 2, "施家长", "13900000113", colleagues);
        contact(app, 3, "张爷爷", "13900000114", family);
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, group.number, String.valueOf(me.id)) != null, 10000));

        Activity hub = AppHost.start(AddMembersEntry.newIntent(app, String.valueOf(group.id), group.number, group.name, "1", null));
        AppHost.tap(hub.getWindow().getDecorView(), hub.getString(R.string.add_group_member_from_contacts));
        Activity groups = AppHost.startForResult(hub);
        // Read without waiting: the contact groups are expected as soon as the screen starts.
        assertTrue(AppHost.shownTexts(groups).containsAll(List.of(groups.getString(R.string.all_contacts), "同事", "家人")));
        AppHost.tap(groups.getWindow().getDecorView(), "同事");
        Activity people = AppHost.startForResult(groups);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(people).contains("施家长"), 10000));
        assertFalse(AppHost.shownTexts(people).contains("张爷爷"));
        AppHost.tap(people.getWindow().getDecorView(), "吕家长");
        AppHost.tap(people.getWindow().getDecorView(), "施家长");
        people.findViewById(R.id.title_right_btn).performClick();
        // Confirming the ticked people opens the direct-add screen for a result; saving there
        // finishes it once the add is done.
        Activity direct = AppHost.startForResult(people);
        direct.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(direct::isFinishing, 10000));
        // Results travel back one screen at a time, to people, then groups, then hub, and the
        // people and hub screens must finish on receiving theirs.
        AppHost.returnResult(people, direct);
        assertTrue(people.isFinishing());
        AppHost.returnResult(groups, people);
        AppHost.returnResult(hub, groups);
        assertTrue(hub.isFinishing());

        // The server is searched by phone number, and the imported member must carry the contact's
        // display name.
        assertEquals("施家长", group.member(server.groups.person("13900000113", null)).name);
        Activity members = AppHost.start(GroupMembers.createIntent(app, String.valueOf(group.id), group.number, group.name, "1"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(members).containsAll(List.of("吕家长", "施家长")), 10000));
    }

    private static long contactsGroup(Context app, String title) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Groups.TITLE, title);
        // The new group id comes back inside the inserted URI; in the empty table the first group
        // gets 1 and the second 2.
        return ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, v));
    }

    /**
     * Each contact becomes two data rows sharing its contact id: a phone row and a group
     * membership row.
     */
    private static void contact(Context app, long id, String name, String number, long group) {
        ContentValues v = new ContentValues();
        v.put(Phone.CONTACT_ID, id);
        v.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        v.put(Phone.NUMBER, number);
        v.put(Phone.DISPLAY_NAME, name);
        v.put(Phone.SORT_KEY_PRIMARY, name);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        // Cleared between rows so the membership row holds only its own columns; NUMBER and
        // GROUP_ROW_ID both map to data1, and without clearing, the name and sort key would carry
        // over. For example, contact 1 yields ("13900000112", phone type) and (group id 1,
        // membership type).
        v.clear();
        v.put(GroupMembership.CONTACT_ID, id);
        v.put(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        v.put(GroupMembership.GROUP_ROW_ID, group);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }
}

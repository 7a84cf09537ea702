/*
 * Reads groups and phone numbers through the content resolver. Each distinct number becomes a
 * ContactEntity, and sections sorts these by section letter and then by sort key, and has
 * SectionIndexBuilder insert title rows and the index in place. filterContacts runs the same
 * sectioning on a subset of an earlier result. normalize builds the exclusion set, the duplicate
 * check and ContactEntity.getKey alike, so all of them agree on what counts as the same number.
 * Every cursor is closed in a finally block, even when the query throws.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import cn.rallatra.android.framework.ui.section.SectionIndexBuilder;
import cn.rallatra.android.framework.util.StringUtils;

/**
 * 读取手机通讯录（ContactsContract）：联系人分组，以及某个分组（或全部）中有电话号码的联系人，
 * 按排序键分节，列表首项为节索引（SectionIndex），其后是节标题（String）与联系人（ContactEntity）。
 */
public final class LocalContactsManager {

    private final Context context;

    public LocalContactsManager(Context context) {
        // The application context outlives any activity, so holding it does not keep a screen's
        // context alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** 通讯录中的分组 */
    public List<LocalContactEntry> loadContacts() {
        List<LocalContactEntry> list = new ArrayList<LocalContactEntry>();
        Cursor c = null;
        try {
            // Selects only groups whose DELETED column is 0, ordered by title; projection columns
            // 0 and 1 are read below as id and name.
            c = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                    new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
                    ContactsContract.Groups.DELETED + "=?", new String[]{"0"},
                    ContactsContract.Groups.TITLE + " ASC");
            while (c != null && c.moveToNext()) {
                LocalContactEntry entry = new LocalContactEntry();
                entry.setId(c.getLong(0));
                entry.setName(c.getString(1));
                list.add(entry);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * 分组 groupId（-1 为全部联系人）中有电话号码的联系人，号码在 excludedPhones 中的不列出。
     * 没有联系人时返回空列表，否则首项为节索引。
     */
    public List loadContacts(long groupId, ArrayList<String> excludedPhones) {
        ArrayList<String> contactIds = null;
        // A groupId of -1 means every contact, so no group filter is built and contactIds stays
        // null.
        if (groupId != -1L) {
            contactIds = queryGroupContactIds(groupId);
            // An empty group returns an empty list with no index, and the phone query is not run.
            if (contactIds.isEmpty()) {
                return new ArrayList();
            }
        }
        List<ContactEntity> contacts = new ArrayList<ContactEntity>();
        ArrayList<String> keys = new ArrayList<String>();
        // The excluded numbers are normalized into the same set that catches duplicates, so a
        // number counts as excluded when its digits match, however it is formatted.
        if (excludedPhones != null) {
            for (String phone : excludedPhones) {
                keys.add(normalize(phone));
            }
        }
        String selection = null;
        String[] args = null;
        if (contactIds != null) {
            // Adds one placeholder per id, so three ids give CONTACT_ID IN (?,?,?), with the ids
            // passed as arguments.
            StringBuilder sb = new StringBuilder(ContactsContract.CommonDataKinds.Phone.CONTACT_ID).append(" IN (");
            for (int i = 0; i < contactIds.size(); i++) {
                sb.append(i == 0 ? "?" : ",?");
            }
            selection = sb.append(')').toString();
            args = contactIds.toArray(new String[contactIds.size()]);
        }
        Cursor c = null;
        try {
            // No sort order is given here, because sections sorts the results itself.
            c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY},
                    selection, args, null);
            while (c != null && c.moveToNext()) {
                String mobile = c.getString(1);
                String key = normalize(mobile);
                // Numbers with no digits are dropped, and so is any number whose digits were
                // already seen, so the first row of each distinct number wins. For example,
                // "138-0000-0000" and "138 0000 0000" both become 13800000000 and only the first
                // is kept, while "+86 138 0000 0000" gives 8613800000000 and counts as a different
                // number.
                if (key.length() == 0 || keys.contains(key)) {
                    continue;
                }
                keys.add(key);
                contacts.add(new ContactEntity(c.getString(0), mobile, c.getString(2)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return sections(contacts);
    }

    /**
     * list（loadContacts 的结果，可带或不带节索引）中姓名或号码含 key 的联系人，重新分节，首项为节索引。
     */
    public List filterContacts(List list, String key) {
        List<ContactEntity> contacts = new ArrayList<ContactEntity>();
        if (list != null) {
            for (Object o : list) {
                // Index and title rows of the input are skipped, so the result gets exactly one
                // new index and fresh titles.
                if (o instanceof ContactEntity) {
                    ContactEntity e = (ContactEntity) o;
                    // A blank key keeps every contact; otherwise the match is a case-sensitive
                    // substring test on the name or the number, with null fields read as empty.
                    if (StringUtils.isBlank(key) || StringUtils.nullToEmpty(e.getName()).contains(key)
                            || StringUtils.nullToEmpty(e.getMobile()).contains(key)) {
                        contacts.add(e);
                    }
                }
            }
        }
        return sections(contacts);
    }

    private ArrayList<String> queryGroupContactIds(long groupId) {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID},
                    ContactsContract.Data.MIMETYPE + "=? AND "
                            + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                            String.valueOf(groupId)}, null);
            while (c != null && c.moveToNext()) {
                String id = c.getString(0);
                // Each id is added only once, so the IN list has no repeats.
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids;
    }

    private static List sections(List<ContactEntity> contacts) {
        List list = new ArrayList();
        // With no contacts the result is an empty list, without a section index.
        if (contacts.isEmpty()) {
            return list;
        }
        Collections.sort(contacts, new Comparator<ContactEntity>() {
            @Override
            public int compare(ContactEntity a, ContactEntity b) {
                // Within the same section, contacts are ordered by sort key ignoring case;
                // otherwise by section order. For example, sort keys "bob" and "Amy" fall in
                // sections B (66) and A (65), so Amy comes first. This keeps each section's items
                // together, which build needs because it starts a new title whenever the key
                // changes.
                return sectionKey(a.sortKey).equals(sectionKey(b.sortKey))
                        ? a.sortKey.compareToIgnoreCase(b.sortKey)
                        : sectionOrder(a.sortKey) - sectionOrder(b.sortKey);
            }
        });
        list.addAll(contacts);
        // Rewrites the list in place; with indexFirst true, the sort keys Amy, Ann and Bob give
        // [index, "A", Amy, Ann, "B", Bob].
        SectionIndexBuilder.build(list, new SectionIndexBuilder.SortKeyGetter() {
            @Override
            public String getSortKey(Object item) {
                return ((ContactEntity) item).sortKey;
            }
        }, new SectionIndexBuilder.SectionKeyGetter<ContactEntity>() {
            @Override
            public String getSectionKey(String sortKey) {
                return sectionKey(sortKey);
            }
        }, new SectionIndexBuilder.SectionTitleGetter<ContactEntity>() {
            @Override
            public String getSectionTitle(String key, String title) {
                return title;
            }
        }, true);
        return list;
    }

    /** 排序键首字母 A-Z，其余为 "#" */
    private static String sectionKey(String sortKey) {
        if (sortKey.length() > 0) {
            // Only the first character counts. Lower case is raised first, so 'a' and 'A' share
            // section A, and any other character, such as a digit, a symbol or a non-Latin letter,
            // goes to "#". An empty sort key also goes to "#".
            char ch = Character.toUpperCase(sortKey.charAt(0));
            if (ch >= 'A' && ch <= 'Z') {
                return String.valueOf(ch);
            }
        }
        return "#";
    }

    /** "#" 节排在最后 */
    private static int sectionOrder(String sortKey) {
        String key = sectionKey(sortKey);
        // Letters sort by char value, from 'A' = 65 to 'Z' = 90, and "#" gets 'Z' + 1 = 91, after
        // every letter.
        return "#".equals(key) ? 'Z' + 1 : key.charAt(0);
    }

    /** 只保留号码中的数字 */
    private static String normalize(String phone) {
        // Null gives "", which loadContacts treats as a number to skip.
        if (phone == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(phone.length());
        for (int i = 0; i < phone.length(); i++) {
            char ch = phone.charAt(i);
            // Only the ASCII digits 0 to 9 are kept; "+86 (10) 1234" becomes 86101234.
            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * 通讯录中的一个分组
     */
    public static final class LocalContactEntry {
        private long id;
        private String name;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * 通讯录中的一个电话号码及其联系人姓名；getKey 为只含数字的号码，用于去重与选择。
     */
    public static final class ContactEntity implements Parcelable {

        public static final Parcelable.Creator<ContactEntity> CREATOR = new ContactEntityCreator();

        private final String name;
        private final String mobile;
        /**
         * Never null, because both constructors fall back to the name or to "".
         */
        private final String sortKey;

        ContactEntity(String name, String mobile, String sortKey) {
            this.name = name;
            this.mobile = mobile;
            // Without a sort key, the name upper-cased under Locale.US is used, so the result does
            // not depend on the device language; with no name either, the key is "", which lands
            // in "#".
            this.sortKey = sortKey != null ? sortKey : (name != null ? name.toUpperCase(Locale.US) : "");
        }

        public ContactEntity(Parcel source) {
            name = source.readString();
            mobile = source.readString();
            // Fields are read in the order writeToParcel writes them; a null sort key becomes ""
            // so that sectionKey can read it.
            sortKey = StringUtils.nullToEmpty(source.readString());
        }

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getKey() {
            // Uses the same digits-only form as the duplicate check and the exclusion list.
            return normalize(mobile);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(mobile);
            dest.writeString(sortKey);
        }
    }
}

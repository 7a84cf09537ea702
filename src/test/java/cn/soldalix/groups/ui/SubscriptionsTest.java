/*
 * Walks one subscriber through searching subscription accounts, subscribing and cancelling, an
 * account's profile, the list of their own subscriptions and an account's post feed, all on data
 * seeded into the server at the start. The seeded counts are picked so that paging can be checked,
 * with 23 accounts in all and 21 posts on one account. rows gives the number of data rows, which
 * leaves out the list's header and footer views.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Jobs E1–E4 as a subscriber: find accounts by keyword (paged), subscribe and cancel, subscribe from the
 * account's profile, list my subscriptions, and read an account's posts, newer and older.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @Test
    public void aSubscriberFindsSubscribesListsAndReadsAccounts() throws Exception {
        BackendServer server = AppHost.startServers();
        User owner = server.accounts.add("13800000191", "secret-191", "宣传处");
        User me = server.accounts.add("13800000192", "secret-192", "孙同学");
        // These 21 accounts plus the two below make 23, so a first page of 20 leaves 3 for the
        // second page.
        for (int i = 1; i <= 21; i++) {
            server.subscriptions.addAccount(owner, String.format("科学频道%02d", i), "每周科普");
        }
        Groups.Group stars = server.subscriptions.addAccount(owner, "天文台", "星空观测");
        Groups.Group club = server.subscriptions.addAccount(owner, "读书会", "好书推荐");
        // With 21 posts, the first page reaches post 2 and leaves post 1 for the load-more step,
        // as the checks further down require.
        for (int i = 1; i <= 21; i++) {
            server.subscriptions.post(stars, "观测" + i, "第" + i + "次观测");
        }
        Activity main = AppHost.login("13800000192", "secret-192");

        // E1: the first page of all accounts, then the next page; a search for one, subscribe and cancel.
        Activity search = AppHost.start(SearchSubscriber.newIntent(main));
        MGSwipeRefreshListView pull = search.findViewById(R.id.pull_list);
        ListView list = (ListView) pull.getRefreshableView();
        // Adapter position 0 is the header that holds the search bar; the same view is reused for
        // every query typed below.
        View bar = list.getAdapter().getView(0, null, list);
        assertTrue(AppHost.runUntil(() -> rows(list) == 20, 10000));
        pull.loadMore();
        assertTrue(AppHost.runUntil(() -> rows(list) == 23, 10000));
        // A keyword that matches nothing must empty the list and show the empty view.
        AppHost.type(bar, R.id.search_bar, "没有这个号");
        assertTrue(AppHost.runUntil(() -> rows(list) == 0, 10000));
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());
        AppHost.type(bar, R.id.search_bar, "读书");
        assertTrue(AppHost.runUntil(() -> rows(list) == 1, 10000));
        // Position 1 is the first result, after the header at 0.
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(AppHost.rowTexts(list).contains("好书推荐"));
        row.findViewById(R.id.add).performClick();
        // Passes only when the server lists the subscriber as a member and the row's add button
        // carries a GroupInfo2 tag whose isSubscribe is 1; the row is rebuilt from the adapter at
        // each poll, so the latest tag is read.
        assertTrue(AppHost.runUntil(() -> club.member(me) != null && Integer.valueOf(1).equals(((GroupInfo2)
                list.getAdapter().getView(1, null, list).findViewById(R.id.add).getTag()).getIsSubscribe()), 10000));
        // On a subscribed row the add button asks for a choice, and picking the cancel option must
        // remove the membership on the server.
        list.getAdapter().getView(1, null, list).findViewById(R.id.add).performClick();
        AppHost.chooseOption(search.getString(R.string.subscriber_cancel));
        assertTrue(AppHost.runUntil(() -> club.member(me) == null, 10000));

        // E2: the profile of an account found by its name, from the stand-in; subscribing closes both screens.
        AppHost.type(bar, R.id.search_bar, "天文 ");
        assertTrue(AppHost.runUntil(() -> AppHost.tap(list, "天文台"), 10000));
        Activity detail = AppHost.startForResult(search);
        // The account's number on screen shows that the profile was filled from the server.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(detail).contains(stars.number), 10000));
        assertTrue(AppHost.shownTexts(detail).contains("星空观测"));
        detail.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(detail::isFinishing, 10000));
        assertNotNull(stars.member(me));
        AppHost.returnResult(search, detail);
        // Returning the profile's result must close the search screen as well.
        assertTrue(search.isFinishing());

        // E3: my subscriptions, from the stand-in.
        Activity mine = AppHost.start(SubscriberList.createIntent(main));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(mine).contains("天文台"), 10000));
        // The account whose subscription was cancelled must not be listed.
        assertFalse(AppHost.shownTexts(mine).contains("读书会"));

        // E4: the account's posts: the newest page, older ones, then a newer one; a post opens.
        assertTrue(AppHost.tap(mine.findViewById(R.id.list), "天文台"));
        // Tapping a subscription only records an intent, which is then started here.
        Activity feed = AppHost.start(AppHost.nextStarted());
        MGSwipeRefreshListView cards = feed.findViewById(R.id.pull_list);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(feed).contains("第21次观测"), 10000));
        // Waits for the refresh to end and for the first page to reach post 2.
        assertTrue(AppHost.runUntil(() -> !cards.isRefreshing() && AppHost.rowTexts(cards.getRefreshableView()).contains("第2次观测"), 10000));
        assertFalse(AppHost.rowTexts(cards.getRefreshableView()).contains("第1次观测"));
        // The list loads more once its footer offers it, as when the user scrolls to the end again.
        assertTrue(AppHost.runUntil(() -> {
            cards.loadMore();
            return AppHost.rowTexts(cards.getRefreshableView()).contains("第1次观测");
        }, 10000));
        server.subscriptions.post(stars, "观测22", "第22次观测");
        // Post 22 was added after the feed loaded; the list must then show it on the same screen.
        cards.setRefreshing(false);
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(cards.getRefreshableView()).contains("第22次观测"), 10000));
        assertTrue(AppHost.tap(cards.getRefreshableView(), "第22次观测"));
        Intent open = AppHost.nextStarted();
        // Only the class of the started activity is checked for the tapped post.
        assertEquals(ViewOfficalAccountMessage.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Example: an adapter count of 21 with one header and no footer gives 20.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}

/*
 * Runs the my-lings tab of MyLingsActivity against the stub server, with a guest and a host
 * registered before each test. Lings are sent through LingsFixture and the activity is opened with
 * open(), then the tests wait until the wrapped adapter holds the expected rows. The cases cover
 * the icons on each row, deletions picked up by a refresh, paging through the server, a second
 * start that must not duplicate stored rows, the template thumbnail and the empty view. One case
 * calls filterExpiredEvents directly, without the server.
 */
package com.talderel.xiaoling.fragment;

import static com.talderel.xiaoling.LingsFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderel.xiaoling.LingStatusActivity;
import com.talderel.xiaoling.MyLingsActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.db.LingListDBUtility;
import com.talderel.xiaoling.model.Host;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.stubserver.StubServer;
import com.talderel.xiaoling.tools.DateTools;
import com.talderel.xiaoling.utility.UserConfig;
import com.talderel.xiaoling.view.TabFooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyLingsFragmentTest {
	/**
	 * Mobile numbers of the two accounts; tests switch between them with login.
	 */
	private String host, guest;

	@Before
	public void users() {
		// The server must be up before register can reach it.
		TestSupport.server();
		guest = newMobile();
		register(guest);
		host = newMobile();
		register(host);
	}

	private ActivityController<MyLingsActivity> open() {
		ActivityController<MyLingsActivity> c = Robolectric.buildActivity(MyLingsActivity.class).setup();
		((TabFooter) c.get().findViewById(R.id.tf_myling_bottom_tab)).check(MyLingsActivity.INDEX_MYLINGS);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return c;
	}

	private static ListView list(MyLingsActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static BaseAdapter rows(MyLingsActivity a) {
		// The list wraps the fragment's adapter in a HeaderViewListAdapter; unwrapping it counts
		// lings only, without the pull-to-refresh headers.
		return (BaseAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
	}

	private static MyLingsFragment fragment(MyLingsActivity a) {
		return (MyLingsFragment) a.getSupportFragmentManager().findFragmentByTag("xiaoling.fragment.MyLingsFragment");
	}

	private static List<String> titles(MyLingsActivity a) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < rows(a).getCount(); i++) {
			// Each row is inflated through getView to read its title, so the order matches what
			// the list would show.
			t.add(((TextView) rows(a).getView(i, null, list(a)).findViewById(R.id.tv_mylings_title)).getText().toString());
		}
		return t;
	}

	@Test
	public void showsSyncsAndDropsDeletedLings() {
		// Times are seconds from NOW: a future ling, one under way, one that ended three days ago,
		// and an ended system event that the tab must leave out.
		send(ling("将来", 2 * 86400, 3 * 86400, guest));
		final int now = send(ling("进行", -600, 3600, guest));
		send(ling("已结束", -3 * 86400, -3 * 86400 + 7200, guest));
		send(event("旧活动", -3 * 86400 + 60, -3 * 86400 + 3600, guest));
		login(guest);
		final MyLingsActivity a = open().get();
		TestSupport.waitFor(() -> rows(a).getCount() == 3);
		// Rows come latest start first, and the old event is gone, leaving three.
		assertEquals(Arrays.asList("将来", "进行", "已结束"), titles(a));
		// A finished sync records its update time.
		assertTrue(UserConfig.getInstance(a).getLingUpdateTime() > 0);
		View future = rows(a).getView(0, null, list(a)), active = rows(a).getView(1, null, list(a)),
				ended = rows(a).getView(2, null, list(a));
		// The future ling has no reply yet and no map icon; only the ling under way shows the map;
		// the ended one gets the history eye and loses chat.
		assertEquals("未回复", ((Button) future.findViewById(R.id.btn_myling_info_reply)).getText().toString());
		assertEquals(DateTools.getlongToDate(NOW + 2 * 86400), ((TextView) future.findViewById(R.id.tv_mylings_date)).getText().toString());
		assertEquals(View.GONE, future.findViewById(R.id.iv_mylings_map).getVisibility());
		assertEquals(View.VISIBLE, active.findViewById(R.id.iv_mylings_map).getVisibility());
		assertEquals(View.VISIBLE, ended.findViewById(R.id.iv_myling_history_eye).getVisibility());
		assertEquals(View.GONE, ended.findViewById(R.id.iv_mylings_chat).getVisibility());
		active.findViewById(R.id.iv_mylings_map).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(LingStatusActivity.class.getName(), started.getComponent().getClassName());
		// The map icon opens LingStatusActivity at index 2, its map page.
		assertEquals(2, started.getIntExtra(LingStatusActivity.KEY_INDEX, -1));

		login(host);
		final boolean[] deleted = {false};
		// The host deletes the ling under way on the server, and the guest's pull-down sync then
		// drops it from the list.
		new LingModule(a).deleteLing(now, new ApiCallback() {
			public void onDeleteLingComplete(boolean ok, String err) { deleted[0] = ok; }
		});
		TestSupport.waitFor(() -> deleted[0]);
		login(guest);
		fragment(a).onPullDownToRefresh(null);
		TestSupport.waitFor(() -> rows(a).getCount() == 2);
		assertEquals(Arrays.asList("将来", "已结束"), titles(a));
	}

	@Test
	public void pagesOnThroughTheServerAndTheSecondStartShowsEachLingOnce() {
		// Twelve lings starting 20 down to 9 hours ahead, titled 令20 to 令9, so start-descending
		// order is also title order.
		for (int i = 0; i < 12; i++) send(ling("令" + (20 - i), (20 - i) * 3600, (21 - i) * 3600, guest));
		login(guest);
		ActivityController<MyLingsActivity> first = open();
		final MyLingsActivity a = first.get();
		// The first page holds 10; a pull-up fetches the last two, ending with 令9.
		TestSupport.waitFor(() -> rows(a).getCount() == 10);
		fragment(a).onPullUpToRefresh(null);
		TestSupport.waitFor(() -> rows(a).getCount() == 12);
		assertEquals("令9", titles(a).get(11));
		first.pause().stop().destroy();

		login(host);
		// A newer ling is sent while the guest is away, so the second start has stored rows plus
		// one new ling.
		send(ling("令30", 30 * 3600, 31 * 3600, guest));
		login(guest);
		final MyLingsActivity b = open().get();
		TestSupport.waitFor(() -> rows(b).getCount() > 0 && titles(b).get(0).equals("令30"));
		TestSupport.waitFor(() -> rows(b).getCount() == 10);
		// The new ling leads and each stored ling appears once: 令30 followed by 令20 to 令12,
		// filling ten rows.
		assertEquals(Arrays.asList("令30", "令20", "令19", "令18", "令17", "令16", "令15", "令14", "令13", "令12"), titles(b));
	}

	/** A start whose only stored ling was deleted meanwhile keeps the list view in step with its rows. */
	@Test
	public void aStartFindingItsStoredLingDeletedKeepsTheListInStep() {
		final int id = send(ling("聚会", 3600, 7200, guest));
		login(guest);
		final MyLingsActivity first = open().get(); // an earlier start stores the ling
		TestSupport.waitFor(() -> rows(first).getCount() == 1);
		login(host);
		final boolean[] deleted = {false};
		new LingModule(RuntimeEnvironment.getApplication()).deleteLing(id, new ApiCallback() {
			public void onDeleteLingComplete(boolean ok, String err) { deleted[0] = ok; }
		});
		TestSupport.waitFor(() -> deleted[0]);
		login(guest);
		final MyLingsActivity a = open().get();
		// Waits until the sync has removed the deleted ling from the local cache.
		TestSupport.waitFor(() -> LingListDBUtility.getInstannce(a).getLing(id) == null);
		// The ListView's count must match its adapter's, so the view has been told about the
		// removed row.
		assertEquals(list(a).getAdapter().getCount(), list(a).getCount());
	}

	@Test
	public void rowShowsTheTemplateThumbnailTheStubServerMade() {
		send(ling("聚会", 3600, 7200, guest)); // template 1, key "party"
		final MyLingsActivity a = open().get();
		TestSupport.waitFor(() -> rows(a).getCount() == 1);
		final ImageView thumb = (ImageView) rows(a).getView(0, null, list(a)).findViewById(R.id.iv_mylings_template_image);
		TestSupport.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		// Compares the centre pixel with the colour the stub server drew for the "party" key.
		int made = StubServer.colour("party"), shown = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		// Checks the blue, green, red and alpha bytes in turn with a tolerance of 8, since the app
		// decodes to RGB_565, which keeps only 5 or 6 bits of each colour.
		for (int s = 0; s < 32; s += 8) assertEquals(made >> s & 255, shown >> s & 255, 8); // RGB_565 in the app
	}

	@Test
	public void showsTheEmptyViewWithoutLings() {
		final MyLingsActivity a = open().get();
		// With no lings, the empty image is shown and the list is hidden.
		TestSupport.waitFor(() -> a.findViewById(R.id.iv_myling_empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.pull_refresh_list).getVisibility());
	}

	@Test
	public void filterDropsEveryEndedSystemEventOnly() {
		List<MyLingInfo> lings = new ArrayList<MyLingInfo>();
		// Pairs of {type, end in days from NOW}; only type 1 with a past end should go, so {1,-3}
		// and {1,-4} drop out.
		int[][] typeAndEnd = {{0, -3}, {1, -3}, {1, -4}, {1, 1}, {0, 1}};
		for (int[] te : typeAndEnd) {
			MyLingInfo l = new MyLingInfo();
			l.type = te[0];
			l.endTime = NOW + te[1] * 86400L;
			l.startTime = l.endTime - 3600;
			l.host = new Host();
			lings.add(l);
		}
		new MyLingsFragment().filterExpiredEvents(lings);
		// Three remain in their original order, with types 0, 1 and 0.
		assertEquals(3, lings.size());
		assertEquals(0, lings.get(0).type);
		assertEquals(1, lings.get(1).type);
		assertEquals(0, lings.get(2).type);
	}
}

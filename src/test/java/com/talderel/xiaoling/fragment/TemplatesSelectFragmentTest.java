/*
 * Drives the templates tab of MyLingsActivity end to end against the test server. A one-item stale
 * cache is written first, and the tab is opened. The grid must then settle on the server's three
 * templates while the cache file is rewritten with them. Taps on grid items must start
 * TemplateActivity with the item's title and bundled asset page, and log an analytics event. A
 * simulated pull-down gesture must reload the list and overwrite a freshly restored stale cache
 * again. setUp starts the server and registers a user before each test so the tab has a logged-in
 * session.
 */
package com.talderel.xiaoling.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

import com.etsy.android.grid.StaggeredGridView;
import com.talderel.xiaoling.MyLingsActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TemplateActivity;
import com.talderel.xiaoling.LingsFixture;
import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.tools.FileTool;
import com.talderel.xiaoling.view.PullToRefreshStaggeredGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The templates tab, cache first and then the server's list. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesSelectFragmentTest {

	/** One stale template as the cache file would hold it. */
	private static final String STALE_CACHE = "{\"templates\":[{\"id\":1,\"orders\":1,\"title\":\"旧聚会\","
			+ "\"ifile\":\"\",\"afile\":\"\",\"wfile\":\"\",\"groupId\":1,\"imageUrl\":\"party\",\"updateTime\":1,"
			+ "\"categoryId\":1,\"width\":0,\"height\":0,\"description\":\"\"}]}";

	private Context ctx = RuntimeEnvironment.getApplication();
	private File cache;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		LingsFixture.register(LingsFixture.newMobile());
		// The cache path comes from FileTool, the same helper TemplatesListTest uses to reach
		// LingModule's template cache, so writing here feeds the tab's first, local load.
		cache = FileTool.getTemplatesListFile(ctx);
	}

	@Test
	public void tabShowsCacheThenServerListAndTapOpensTemplate() throws Exception {
		// Written before the activity is built so the tab's first load finds it; its only item
		// uses imageUrl "party", so a later "movie" in the file proves the server list replaced
		// it.
		Files.write(cache.toPath(), STALE_CACHE.getBytes(StandardCharsets.UTF_8));
		MyLingsActivity activity = Robolectric.buildActivity(MyLingsActivity.class).setup().get();
		// INDEX_TEMPLATES is used as a view id inside the bottom tab bar, and clicking that child
		// switches to the templates page.
		activity.findViewById(R.id.tf_myling_bottom_tab).findViewById(MyLingsActivity.INDEX_TEMPLATES).performClick();
		// Runs the posted fragment switch and load start; network answers still arrive later,
		// hence the waitFor calls.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PullToRefreshStaggeredGridView pull = (PullToRefreshStaggeredGridView) activity.findViewById(R.id.pgv_myling_templates);
		final StaggeredGridView grid = pull.getRefreshableView();
		// Three is the server list's size; the stale cache has one entry, so this cannot pass on
		// the cached list alone.
		TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// the server's list replaced the stale one and was written to the cache
		TestSupport.waitFor(() -> new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("movie"));

		// Cleared so that the first MobclickAgent log read below is the one written by this tap.
		ShadowLog.clear();
		grid.performItemClick(grid, 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TemplateActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("聚会", started.getStringExtra("key_title"));
		// The path is built from the template's imageUrl, here "party", as the asset folder under
		// templates.
		assertEquals("file:///android_asset/templates/party/set_ling.html", started.getStringExtra("key_localPath"));
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(0).msg.startsWith("onEventValue TEMPLATE"));
		// every listed template is bundled: the second opens its own page
		grid.performItemClick(grid, 1, 1);
		assertEquals("file:///android_asset/templates/picnic/set_ling.html",
				shadowOf(activity).getNextStartedActivity().getStringExtra("key_localPath"));

		// pull down: the list is loaded again, the stale cache replaced again
		Files.write(cache.toPath(), STALE_CACHE.getBytes(StandardCharsets.UTF_8));
		// One timestamp serves as both down time and event time for every event of the gesture.
		long t = android.os.SystemClock.uptimeMillis();
		// Each pair is an action and a y coordinate with x fixed at 100; the finger goes down at
		// 50, moves to 100, back to 60, then to 700 and lifts there, 650 px below where it
		// started.
		int[][] moves = {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 60},
				{MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
		for (int[] m : moves) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
		}
		// Refreshing is already set by the gesture itself, before any network answer.
		assertTrue(pull.isRefreshing());
		TestSupport.waitFor(() -> new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8).contains("movie"));
		// Both conditions together show the reload finished and the refresh state was reset, not
		// only that the data arrived.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 3 && !pull.isRefreshing());
	}
}

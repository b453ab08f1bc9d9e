/*
 * Tests LingModule.getTemplatesList, which answers twice. First comes a local list read from the
 * cache file, null when the file is missing or unreadable. Then comes the network answer: a
 * hasUpdate flag with the server's list, empty when it matches the cache. It also tests
 * resolveTemplatesList for a template not in the assets, with and without sizes. load gathers both
 * answers in one array, and each test sets up the cache file by deleting or truncating it.
 */
package com.talderel.xiaoling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.google.gson.JsonParser;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TemplateActivity;
import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.TemplateInfo;
import com.talderel.xiaoling.tools.FileTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** The template list rules: cached list first, the server's list only when it differs, then cached. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesListTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** [0] local list, [1] network list, [2] network hasUpdate. */
	private Object[] load() {
		final Object[] got = new Object[3];
		// The arguments are passed as given; a list of three fits within the 100 asked for.
		new LingModule(ctx).getTemplatesList(1, 1, 0, 100, new ApiCallback() {
			public void onGetLocalTemplatesComplete(boolean ok, List<TemplateInfo> list) { got[0] = list; }
			public void onGetNetworkTemplatesComplete(boolean ok, boolean hasUpdate, List<TemplateInfo> list, String err) {
				got[2] = hasUpdate;
				got[1] = list;
			}
		});
		// Only the network answer is awaited; the local answer must have come first, since the
		// second load reads its list right after this returns.
		TestSupport.waitFor(() -> got[2] != null);
		return got;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void noCacheTakesServerListAndSavesItThenSameListIsNoUpdate() {
		TestSupport.server();
		File cache = FileTool.getTemplatesListFile(ctx);
		// Deleting the file means there is no local list to report.
		cache.delete();
		Object[] first = load();
		// No cache gives a null local list and hasUpdate true.
		assertNull(first[0]);
		assertEquals(true, first[2]);
		List<TemplateInfo> list = (List<TemplateInfo>) first[1];
		assertEquals(3, list.size());
		// each listed template is bundled: thumbnail, its ratio and page from assets
		for (TemplateInfo t : list) {
			assertNotNull(t.image);
			// heightRatio is height divided by width; for example, a 240 by 320 thumbnail gives
			// 320 / 240, about 1.33.
			assertEquals((double) t.height / t.width, t.heightRatio, 1e-9);
			assertEquals("file:///android_asset/templates/" + t.imageUrl + "/set_ling.html", t.htmlPath);
		}
		// The cache is written after the callback, so the test waits for the file to fill.
		TestSupport.waitFor(() -> cache.length() > 0);

		// Second load: the cache yields the three templates, the server's list matches, so
		// hasUpdate is false and the network list is empty.
		Object[] second = load();
		assertEquals(3, ((List<TemplateInfo>) second[0]).size());
		assertEquals(false, second[2]);
		assertTrue(((List<TemplateInfo>) second[1]).isEmpty());
	}

	@Test
	public void aBrokenCacheFileIsPassedOverForTheServersList() throws Exception {
		TestSupport.server();
		File cache = FileTool.getTemplatesListFile(ctx);
		// Truncated JSON must yield a null local list, not an exception, so the server's list
		// still comes through.
		Files.write(cache.toPath(), "{\"templates\":[{\"id\":1,\"ord".getBytes()); // cut off while rewritten
		Object[] got = load();
		assertNull(got[0]);
		assertEquals(3, ((List<?>) got[1]).size());
	}

	private TemplateInfo tea(int width, int height) {
		// Builds a one-template JSON with the given sizes and resolves it without any network
		// call.
		return new LingModule(ctx).resolveTemplatesList(JsonParser.parseString("{\"templates\":[{\"id\":9,"
				+ "\"orders\":9,\"title\":\"茶\",\"ifile\":\"\",\"afile\":\"\",\"wfile\":\"\",\"groupId\":1,"
				+ "\"imageUrl\":\"tea\",\"updateTime\":1,\"categoryId\":1,\"width\":" + width + ",\"height\":" + height
				+ ",\"description\":\"\"}]}").getAsJsonObject()).get(0);
	}

	/** With no size from the server, the thumbnail at webUrl (here a folder standing in for the host) gives the ratio. */
	@Test
	public void aTemplateNotBundledWithoutSizesTakesItsRatioFromItsThumbnail() throws Exception {
		// The thumbnail is placed at template/thumbnail/2x/tea under a cache folder, the same
		// suffix the template's webUrl ends with.
		File oss = new File(ctx.getCacheDir(), "oss"), thumb = new File(oss, "template/thumbnail/2x/tea");
		thumb.getParentFile().mkdirs();
		try (InputStream in = ctx.getAssets().open("templates/party/thumb/party.jpg")) { // 240 x 320
			Files.copy(in, thumb.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The base address is pointed at that folder through a file: URL, so the thumbnail is read
		// from disk.
		System.setProperty("xiaoling.oss.url", "file:" + oss.getAbsolutePath());
		try {
			TemplateInfo tea = tea(0, 0);
			assertNotNull(tea.image);
			// The ratio comes from the decoded image, so a loose tolerance is used.
			assertEquals(320.0 / 240.0, tea.heightRatio, 0.02);
		} finally {
			// Runs even if an assertion fails, so the test server is put back for what follows.
			TestSupport.server();
		}
	}

	@Test
	public void aTemplateNotBundledTakesTheServersThumbnailAndRatioAndOpensTheDefaultPage() {
		TemplateInfo tea = tea(300, 400);
		// Not bundled: no local image and no local page, only a remote thumbnail address.
		assertNull(tea.image);
		assertNull(tea.htmlPath);
		assertTrue(tea.webUrl.endsWith("/template/thumbnail/2x/tea"));
		// With sizes from the server, the ratio is 400 / 300 and no image is needed.
		assertEquals(400.0 / 300.0, tea.heightRatio, 1e-9);
		// A plain activity only serves to start TemplateActivity from.
		Activity grid = Robolectric.buildActivity(Activity.class).get();
		TemplateActivity.actionStart(grid, tea);
		TemplateActivity page = Robolectric.buildActivity(TemplateActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
		// A null htmlPath falls back to the asset page under templates/UNKNOWN.
		assertEquals("file:///android_asset/templates/UNKNOWN/set_ling.html",
				shadowOf((WebView) page.findViewById(R.id.wv_template)).getLastLoadedUrl());
	}
}

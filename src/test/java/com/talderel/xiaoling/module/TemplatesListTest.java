package com.talderel.xiaoling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.TemplateInfo;
import com.talderel.xiaoling.tools.FileTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** The template list rules: cached list first, the server's list only when it differs, then cached. */
@RunWith(RobolectricTestRunner.class)
public class TemplatesListTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** [0] local list, [1] network list, [2] network hasUpdate. */
	private Object[] load() {
		final Object[] got = new Object[3];
		new LingModule(ctx).getTemplatesList(1, 1, 0, 100, new ApiCallback() {
			public void onGetLocalTemplatesComplete(boolean ok, List<TemplateInfo> list) { got[0] = list; }
			public void onGetNetworkTemplatesComplete(boolean ok, boolean hasUpdate, List<TemplateInfo> list, String err) {
				got[2] = hasUpdate;
				got[1] = list;
			}
		});
		TestSupport.waitFor(() -> got[2] != null);
		return got;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void noCacheTakesServerListAndSavesItThenSameListIsNoUpdate() {
		TestSupport.server();
		File cache = FileTool.getTemplatesListFile(ctx);
		cache.delete();
		Object[] first = load();
		assertNull(first[0]);
		assertEquals(true, first[2]);
		List<TemplateInfo> list = (List<TemplateInfo>) first[1];
		assertEquals(3, list.size());
		// bundled: thumbnail and page from assets; others: the thumbnail url and the server's ratio
		assertNotNull(list.get(0).image);
		assertEquals("file:///android_asset/templates/party/set_ling.html", list.get(0).htmlPath);
		assertNull(list.get(1).image);
		assertNull(list.get(1).htmlPath);
		assertTrue(list.get(1).webUrl.endsWith("/template/thumbnail/2x/picnic"));
		assertEquals(400.0 / 300.0, list.get(1).heightRatio, 1e-9);
		TestSupport.waitFor(() -> cache.length() > 0);

		Object[] second = load();
		assertEquals(3, ((List<TemplateInfo>) second[0]).size());
		assertEquals(false, second[2]);
		assertTrue(((List<TemplateInfo>) second[1]).isEmpty());
	}
}

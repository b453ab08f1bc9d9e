package com.talderel.xiaoling;

import static com.talderel.xiaoling.LingsFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.db.LingDetailDBUtility;
import com.talderel.xiaoling.db.LingListDBUtility;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.model.Participant;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.module.LingModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LingStatusTest {
	private String host, guest, other;

	/**
	 * Registers three new numbers before each test. Tests that act as an invitee call login for
	 * that user first.
	 */
	@Before
	public void users() {
		TestSupport.server();
		guest = newMobile();
		register(guest);
		other = newMobile();
		register(other);
		host = newMobile();
		register(host);
	}

	static LingStatusActivity open(MyLingInfo ling) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LingStatusActivity.class)
				.putExtra(LingStatusActivity.KEY_LING, ling);
		return Robolectric.buildActivity(LingStatusActivity.class, i).setup().get();
	}

	static WebView web(LingStatusActivity a) {
		return (WebView) a.findViewById(R.id.wv_frag_template);
	}

	private static String last(LingStatusActivity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/** Opens the detail tab and lets the template page finish, so it is filled from the detail. */
	static LingStatusActivity detail(MyLingInfo ling) {
		final LingStatusActivity a = open(ling);
		// The shadow WebView loads no page, so the finish callback is fired by hand. The wait ends
		// once the fill call for the invitees has been loaded.
		shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), last(a));
		TestSupport.waitFor(() -> last(a).contains("xlInviteFriends"));
		return a;
	}

	private static View tab(LingStatusActivity a, int index) {
		return a.findViewById(R.id.lableview_lingstatus).findViewById(index);
	}

	@Test
	public void tabsFollowTheLingsTime() {
		// One ling started ten minutes ago and ends in an hour. The other ended three days ago.
		int active = send(ling("进行", -600, 3600, guest));
		int closed = send(ling("结束", -3 * 86400, -3 * 86400 + 3600, guest));
		LingStatusActivity a = open(mine(active));
		assertTrue(tab(a, 1).isClickable());
		assertTrue(tab(a, 2).isClickable());
		tab(a, 2).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(a.findViewById(R.id.container_map_frag));
		LingStatusActivity b = open(mine(closed));
		// A ling that is long over locks the other two tabs and hides the host footer.
		assertFalse(tab(b, 1).isClickable());
		assertFalse(tab(b, 2).isClickable());
		assertEquals(View.GONE, b.findViewById(R.id.layout_frag_template_footer1).getVisibility());
	}

	/** Keeps every address the web views load, the page's javascript: calls among them. */
	@Implements(WebView.class)
	public static class ShadowRecordingWebView extends ShadowWebView {
		/**
		 * Static, so it collects the loads of every web view in the test and has to be cleared at
		 * the start of a test.
		 */
		static final List<String> loaded = new ArrayList<String>();

		@Override
		@Implementation
		protected void loadUrl(String url) {
			loaded.add(url);
			super.loadUrl(url);
		}
	}

	@Test
	@Config(shadows = ShadowRecordingWebView.class)
	public void hostSeesTheFilledDetailSharesAndDeletes() throws Exception {
		// a ling from another template shows that template's own page, filled
		ShadowRecordingWebView.loaded.clear();
		SendLingInfo picnic = ling("草地野餐", 3600 * 5, 3600 * 7, guest);
		picnic.templateId = 2;
		detail(mine(send(picnic)));
		String page = new String(RuntimeEnvironment.getApplication().getAssets()
				.open("templates/picnic/set_ling.html").readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("../xl.js") && page.contains("id=\"title\"") && page.contains("id=\"place\""));
		// The first load is the template's own page. The second is the preview call that fills it
		// with the ling as JSON, including the fixture's place.
		assertEquals("file:///android_asset/templates/picnic/set_ling.html", ShadowRecordingWebView.loaded.get(0));
		String preview = ShadowRecordingWebView.loaded.get(1);
		assertTrue(preview.startsWith("javascript:xlPreviewLing("));
		assertTrue(preview.contains("\"title\":\"草地野餐\"") && preview.contains("\"location\":\"西湖\""));

		int id = send(ling("聚会", 3600 * 5, 3600 * 7, guest));
		LingStatusActivity a = detail(mine(id));
		assertTrue(shadowOf(web(a)).getLastLoadedUrl().endsWith("xlInviteFriends('0', '1')"));
		assertNotNull(LingDetailDBUtility.getInstannce(a).getLingDetail(id));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_frag_template_footer1).getVisibility());

		a.findViewById(R.id.btn_frag_template_share).performClick();
		assertEquals("分享到", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		ShadowDialog.getLatestDialog().dismiss();

		a.findViewById(R.id.btn_frag_template_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting removes the ling from the local list table and opens the lings list.
		TestSupport.waitFor(() -> LingListDBUtility.getInstannce(a).getLing(id) == null);
		assertEquals(MyLingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		final String[] err = {null};
		new LingModule(a).getPersons(id, new ApiCallback() {
			public void onGetPersonsComplete(boolean ok, int all, int arrived, String e) { err[0] = ok ? "" : e; }
		});
		TestSupport.waitFor(() -> err[0] != null);
		// Once deleted on the server, asking for the ling's persons fails with ERR006.
		assertEquals(a.getString(R.string.ERR006), err[0]);
	}

	@Test
	public void inviteesAcceptOrRefuse() {
		int id = send(ling("聚会", 3600 * 5, 3600 * 7, guest, other));
		login(guest);
		LingStatusActivity a = open(mine(id));
		a.findViewById(R.id.btn_frag_template_accept).performClick();
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MyLingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		login(other);
		LingStatusActivity b = open(mine(id));
		b.findViewById(R.id.btn_frag_template_reject).performClick();
		TestSupport.waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);

		// A one-element array of a generic type, filled by the callback. Java allows it only as an
		// unchecked raw array.
		final List<Participant>[] got = new List[1];
		new LingModule(b).getPersonStatuses(id, 0, new ApiCallback() {
			public void onGetPersonStatusesComplete(boolean ok, List<Participant> list, String e) { got[0] = list; }
		});
		TestSupport.waitFor(() -> got[0] != null);
		// The guest accepted and the other invitee refused. The server returns them first and
		// second with statuses 3 and 2.
		assertEquals(3, got[0].get(0).status);
		assertEquals(2, got[0].get(1).status);
	}

	@Test
	public void pageLinksOpenParticipantsPhotoVoiceAndPlace() {
		SendLingInfo info = ling("聚会", 3600 * 5, 3600 * 7, guest);
		info.imageUrl = "http://127.0.0.1:1/media/1.jpg";
		info.recurl = "http://127.0.0.1:1/media/2.amr";
		// Gives the voice URL a one-second clip so that the shadow player can prepare it when the
		// voice link is followed.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.recurl), new ShadowMediaPlayer.MediaInfo(1000, 0));
		int id = send(info);
		LingStatusActivity a = detail(mine(id));
		String[] links = {"xlInviteFriends", "xlAddPhoto", "xlPinLocation"};
		Class<?>[] opened = {ParticipantActivity.class, PhotoWatchActivity.class, LocationMapActivity.class};
		for (int i = 0; i < links.length; i++) {
			// Each page link opens its screen, taken from the started queue in the same order as
			// the links.
			shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "xl://" + links[i]);
			assertEquals(opened[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		detail(mine(send(ling("另一个", 3600 * 5, 3600 * 7, guest)))); // a second detail screen open meanwhile
		shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "xl://xlAddVoice");
		// The voice link still plays on the first screen's own page, even with the second screen
		// open.
		assertEquals("javascript:xlPlayVoice()", last(a));
	}

	/** The host can share a ling whose detail could not be fetched (here: deleted meanwhile). */
	@Test
	public void hostSharesALingWithoutItsDetail() {
		int id = send(ling("聚会", 3600 * 5, 3600 * 7, guest));
		MyLingInfo ling = mine(id);
		final boolean[] gone = {false};
		new LingModule(RuntimeEnvironment.getApplication()).deleteLing(id, new ApiCallback() {
			public void onDeleteLingComplete(boolean ok, String e) { gone[0] = ok; }
		});
		TestSupport.waitFor(() -> gone[0]);
		LingStatusActivity a = open(ling);
		// The detail fetch fails because the ling is gone, shown by the ERR000 toast. Share still
		// opens its dialog.
		TestSupport.waitFor(() -> a.getString(R.string.ERR000).equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.btn_frag_template_share).performClick();
		assertEquals("分享到", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void eventLingHidesTheFooterWhileFollowingLinks() {
		int id = send(event("活动", 3600 * 5, 3600 * 7, guest));
		login(guest);
		LingStatusActivity a = open(mine(id));
		// An event ling loads the event page for its id rather than a template.
		assertEquals(LingModule.getEventUrl(id), last(a));
		View footer = a.findViewById(R.id.layout_frag_template_footer2);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// Following an outside link hides both the footer and the title bar.
		shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "http://share.example/more");
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_lingstatus_titlebar).getVisibility());
		shadowOf(web(a)).pushEntryToHistory(LingModule.getEventUrl(id)); // what a real WebView keeps
		shadowOf(web(a)).pushEntryToHistory("http://share.example/more");
		// With two history entries the back key goes back in the web view. onKeyDown returns true,
		// and footer and title bar come back.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_lingstatus_titlebar).getVisibility());
	}

	@Test
	public void statusFollowsTheTime() {
		// Start and end are in seconds. Starting 90 minutes ahead is not yet active, starting 30
		// minutes ahead is active, ended an hour ago is frozen, and ended 25 hours ago is closed.
		assertEquals(LingModule.LING_UNACTIVATED, LingModule.getLingStatus(NOW + 90 * 60, NOW + 3 * 3600));
		assertEquals(LingModule.LING_ACTIVATED, LingModule.getLingStatus(NOW + 30 * 60, NOW + 3 * 3600));
		assertEquals(LingModule.LING_FREEZE, LingModule.getLingStatus(NOW - 3 * 3600, NOW - 3600));
		assertEquals(LingModule.LING_CLOSED, LingModule.getLingStatus(NOW - 30 * 3600, NOW - 25 * 3600));
	}
}

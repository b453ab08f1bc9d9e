/*
 * Drives the ling editor and the template screen from start to end: a ling is made from the party
 * template, edited step by step, previewed, sent, shared and then found again in the list and on
 * the server. Each test starts activities through Robolectric and acts on them by tapping views,
 * touching views and handing back fake activity results. Any result the tests depend on is first
 * made visible by idling the main looper or by polling with TestSupport.waitFor. The helpers here
 * must be called in the order the screens ask for them. For example, walkToMore first uses the
 * time picker, which starts the map picker, and only a place result then starts the contacts
 * picker. Shadows replace the microphone and the web view, and some of them keep static state that
 * a test sets and clears.
 */
package com.talderel.xiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebViewClient;

import com.talderel.xiaoling.api.ApiCallback;
import antistatic.spinnerwheel.AbstractWheel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderel.xiaoling.model.LingDetailInfo;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.FileTool;
import com.talderel.xiaoling.tools.LingShare;
import com.talderel.xiaoling.utility.UserConfig;
import com.talderel.xiaoling.view.TimerButton;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** A ling made from a template, edited, previewed, sent and shared. */
@RunWith(RobolectricTestRunner.class)
public class CreateLingTest {

	/**
	 * The application context, shared by the helpers that build intents and activities.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * A fresh mobile number that every people() result picks as the only invitee, so assertions
	 * can compare invitee lists with a one-element list of it.
	 */
	private final String guest = LingsFixture.newMobile();

	/**
	 * Runs the tasks queued on the main looper, so that view changes posted by a click or a result
	 * are in place before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Only VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the party template with the extras TemplateActivity reads, among them the asset page
	 * that its web view loads.
	 */
	private TemplateActivity openTemplate() {
		Intent intent = new Intent(ctx, TemplateActivity.class).putExtra("key_title", "聚会")
				.putExtra("key_templateId", 1).putExtra("key_templateName", "party")
				.putExtra("key_localPath", "file:///android_asset/templates/party/set_ling.html");
		return Robolectric.buildActivity(TemplateActivity.class, intent).setup().get();
	}

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/**
	 * Removes the next started intent from the queue as it returns it. Each call therefore uses up
	 * one started screen, and the order of calls has to match the order in which the activity
	 * starts screens.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Builds the same result extra that the map picker returns, a Location under "key_location"
	 * that carries only a name.
	 */
	private static Intent place(String name) {
		Location loc = new Location();
		loc.name = name;
		return new Intent().putExtra("key_location", loc);
	}

	/**
	 * Builds the same result extra that the contacts picker returns: the one guest number under
	 * "key_peoples".
	 */
	private Intent people() {
		return new Intent().putStringArrayListExtra("key_peoples", new ArrayList<String>(Arrays.asList(guest)));
	}

	/**
	 * Starts the editor with the template name as its topic. The extra idle lets work posted
	 * during setup finish before the test acts.
	 */
	private LingEditActivity openEdit() {
		Intent start = new Intent(ctx, LingEditActivity.class).putExtra(LingEditActivity.KEY_TEMPLATE_NAME, "聚会");
		LingEditActivity e = Robolectric.buildActivity(LingEditActivity.class, start).setup().get();
		idle();
		return e;
	}

	/** Topic (the template's name) and time (tomorrow), which opens the place picker. */
	private static void topicAndTime(LingEditActivity e) {
		// The editor opens on the topic box, and confirming the topic moves it on to the time box.
		assertTrue(shown(e, R.id.topicbox_lingedit));
		click(e, R.id.btn_lingedit_topic_next);
		assertTrue(shown(e, R.id.timebox_lingedit));
		((AbstractWheel) e.findViewById(R.id.wvv_lingedit_time_date)).setCurrentItem(1);
		// Confirming a time that lies in the future starts the map picker, so the caller's next()
		// returns that intent.
		click(e, R.id.btn_lingedit_time_ok);
	}

	/** Topic, time, place, people, then "more". */
	private void walkToMore(LingEditActivity e) {
		topicAndTime(e);
		// The place result makes the editor start the contacts picker, and only after people are
		// set do "more" and preview appear.
		Intent map = next(e);
		assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
		shadowOf(e).receiveResult(map, Activity.RESULT_OK, place("三里屯"));
		Intent ppl = next(e);
		assertEquals(ContactsActivity.class.getName(), ppl.getComponent().getClassName());
		shadowOf(e).receiveResult(ppl, Activity.RESULT_OK, people());
		idle();
		assertTrue(shown(e, R.id.iv_lingedit_more) && shown(e, R.id.iv_lingedit_preview));
		click(e, R.id.iv_lingedit_more);
	}

	private static SendLingInfo preview(LingEditActivity e) {
		click(e, R.id.iv_lingedit_preview);
		// Preview ends the editor with RESULT_OK and sends back the assembled SendLingInfo under
		// KEY_SEND_LING, which this helper returns for field checks.
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		return shadowOf(e).getResultIntent().getParcelableExtra(LingEditActivity.KEY_SEND_LING);
	}

	/**
	 * Writes a real 40×40 JPEG so that decoding the file works. The three junk bytes in the
	 * failure test are the counter-case.
	 */
	private static void jpeg(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Opens the record box, then puts four bytes at the temp recording path in place of a
	 * recording, so that the upload has a file to send.
	 */
	private static void recordAndUpload(LingEditActivity e) throws Exception {
		click(e, R.id.iv_lingedit_record);
		Files.write(Paths.get(new FileTool(e).getTempRecFilePath()), new byte[] {1, 2, 3, 4});
		click(e, R.id.btn_record_upload);
	}

	private static void touch(View v, int action) {
		// MotionEvent.obtain takes (downTime, eventTime, action, x, y, metaState). Times and
		// coordinates are zero because only the action matters to the code under test.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** A microphone that another app holds while busy is set. */
	@Implements(MediaRecorder.class)
	public static class BusyMic extends ShadowMediaRecorder {
		/**
		 * The flag is static and read by every shadowed recorder. A test must reset it, as the
		 * busy-mic test does right after its press.
		 */
		static boolean busy;

		@Implementation
		protected void start() {
			// Makes start() fail the way a held microphone would. The test then checks that the
			// editor leaves recording mode again.
			if (busy) throw new RuntimeException("start failed.");
			super.start();
		}
	}

	@Test
	@Config(shadows = BusyMic.class)
	public void voiceRecordingThatFailsToStartOrIsCancelledLeavesTheRecordingMode() throws Exception {
		LingEditActivity e = openEdit();
		View start = e.findViewById(R.id.iv_record_start);
		Thread.sleep(2000); // a recording can start only 2 s after the box was built
		BusyMic.busy = true;
		// This press reaches a recorder that throws, so the start icon has to stay and the
		// recording icon must not appear.
		touch(start, MotionEvent.ACTION_DOWN);
		BusyMic.busy = false;
		assertTrue(shown(e, R.id.iv_record_start) && !shown(e, R.id.iv_recording));
		touch(start, MotionEvent.ACTION_UP);
		// With the mic free, a new press after the release enters recording mode. This shows that
		// the failed start left nothing stuck.
		touch(start, MotionEvent.ACTION_DOWN);
		assertTrue(shown(e, R.id.iv_recording));
		touch(start, MotionEvent.ACTION_CANCEL); // a parent took the gesture
		assertTrue(shown(e, R.id.iv_record_start) && !shown(e, R.id.iv_recording));
	}

	@Test
	public void voicePlaybackStopsOnTheStopIconAndEveryPlayerIsReleased() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The create listener collects every MediaPlayer the code makes, so the test can later
		// check that every one reached END.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		LingEditActivity e = openEdit();
		String rec = new FileTool(e).getTempRecFilePath();
		Files.write(Paths.get(rec), new byte[] {1, 2, 3, 4});
		// Registers a 5000 ms clip at the temp path so that the shadow player can prepare and play
		// it without real audio.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rec), new ShadowMediaPlayer.MediaInfo(5000, 0));
		click(e, R.id.iv_record_play);
		assertTrue(players.get(0).isPlaying() && shown(e, R.id.iv_record_stop));
		click(e, R.id.iv_record_stop);
		assertTrue(shown(e, R.id.iv_record_play) && !shown(e, R.id.iv_record_stop));
		click(e, R.id.iv_record_play);
		click(e, R.id.btn_record_delete); // deleted while it plays
		// Two plays made two players: the one stopped by the icon and the one that was playing
		// when the recording was deleted.
		assertEquals(2, players.size());
		for (MediaPlayer p : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
	}

	@Test
	public void timerButtonPressCancelledByAParentEndsLikeARelease() {
		TimerButton b = new TimerButton(ctx, null);
		List<String> got = new ArrayList<String>();
		b.setOnTimingListener(new TimerButton.OnTimingListener() {
			public void onStart() { got.add("start"); }
			public void onStop(int time) { got.add("stop " + time); }
			public void onTooShort() { got.add("too short"); }
		});
		touch(b, MotionEvent.ACTION_DOWN);
		// Holds the press for 2.5 s of looper time. The listener reports this as "stop 2", so the
		// cancel ends the press like a release would and does not count as too short.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		touch(b, MotionEvent.ACTION_CANCEL);
		assertEquals(Arrays.asList("start", "stop 2"), got);
		// After the cancel the button shows its idle label again.
		assertEquals("按下说话", b.getText().toString());
	}

	@Test
	public void timeBoxOpenedLateInTheEveningPresetsTomorrow() {
		TimeZone zone = TimeZone.getDefault();
		// Computes an offset that puts local time between 23:00 and midnight. For example, at
		// 10:xx UTC, (23 − 10 + 24) % 24 = 13 h. Because that is over 12 h it becomes 13 − 24 =
		// −11 h, and 10:xx − 11 h is 23:xx. At 20:xx UTC the offset is +3 h. The shift is used so
		// the offset stays within ±12 h.
		long hour = 3600000, offset = (23 - System.currentTimeMillis() / hour % 24 + 24) % 24 * hour;
		// a zone where it is now between 23:00 and midnight, so two hours on is tomorrow
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * hour ? offset - 24 * hour : offset), "late"));
		try {
			LingEditActivity e = openEdit();
			// The time wheels are left as preset. If OK is accepted, the preset must already be
			// tomorrow, since today has less than an hour left.
			click(e, R.id.btn_lingedit_topic_next);
			click(e, R.id.btn_lingedit_time_ok);
			assertFalse(shown(e, R.id.timebox_lingedit));
		} finally {
			// Restores the zone, because TimeZone.setDefault changes the whole JVM and would shift
			// the times seen by later tests.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void editRefusedLoggedOutAndExpiredSessionAsksRelogin() throws Exception {
		// With no token stored, edit only asks the user to log in. next() being null shows that no
		// editor was started.
		TemplateActivity t = openTemplate();
		click(t, R.id.iv_template_edit);
		assertEquals("您还没有登录，现在去登录吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(next(t));

		// With a token the server rejects, editing goes ahead, and only the send request is
		// refused.
		UserConfig.getInstance(ctx).putToken("expired");
		t = openTemplate();
		click(t, R.id.iv_template_edit);
		// A minimal ling with an empty location and an empty number list. This is enough for the
		// template to show its send button.
		SendLingInfo info = new SendLingInfo();
		info.location = new Location();
		info.mobileNumbers = new ArrayList<String>();
		shadowOf(t).receiveResult(next(t), Activity.RESULT_OK, new Intent().putExtra(LingEditActivity.KEY_SEND_LING, info));
		Thread.sleep(1000); // the buttons ignore a second tap within a second
		click(t, R.id.iv_template_send);
		// The relogin alert follows the server's reply and therefore comes asynchronously, so the
		// test polls for it.
		TestSupport.waitFor(() -> "登录已过期，请重新登录".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void editWalksTheOptionsInOrderThenPreviews() throws Exception {
		// A registered user, so that the uploads in this test are accepted. The failure test shows
		// that a logged-out upload is refused.
		LingsFixture.register(LingsFixture.newMobile());
		LingEditActivity e = openEdit();
		walkToMore(e);
		click(e, R.id.iv_lingedit_payment);
		// Choosing AA shows the payment result row. In the preview, AA is paymentType 1.
		click(e, R.id.btn_lingedit_payment_AA);
		assertTrue(shown(e, R.id.rl_lingedit_payment_result));
		recordAndUpload(e);
		TestSupport.waitFor(() -> shown(e, R.id.rl_lingedit_record_result));

		click(e, R.id.iv_lingedit_photo);
		click(e, R.id.btn_lingedit_photo_camera);
		Intent camera = next(e);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is faked by writing the JPEG to the temp photo path before the result comes
		// back, because the editor reads the picture from that path.
		jpeg(new FileTool(e).getTempPhotoFilePath());
		shadowOf(e).receiveResult(camera, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> shown(e, R.id.rl_lingedit_photo_result));

		SendLingInfo info = preview(e);
		assertEquals("聚会", info.title);
		assertEquals("三里屯", info.location.name);
		assertEquals(Arrays.asList(guest), info.mobileNumbers);
		assertEquals(1, info.paymentType);
		assertTrue(info.recurl.endsWith(".amr") && info.imageUrl.endsWith(".jpg"));
		// startTime is in seconds. The picked time is tomorrow, so it must be later than now.
		assertTrue(info.startTime > System.currentTimeMillis() / 1000);
	}

	@Test
	public void timeOnALaterDayCrossesIntoNextYearButAnEarlierTimeTodayIsRefused() {
		LingEditActivity e = openEdit();
		click(e, R.id.btn_lingedit_topic_next);
		AbstractWheel date = (AbstractWheel) e.findViewById(R.id.wvv_lingedit_time_date);
		AbstractWheel hour = (AbstractWheel) e.findViewById(R.id.wvv_lingedit_time_hour);
		AbstractWheel minute = (AbstractWheel) e.findViewById(R.id.wvv_lingedit_time_minute);
		// today 00:00 has passed
		date.setCurrentItem(0);
		hour.setCurrentItem(0);
		minute.setCurrentItem(0);
		click(e, R.id.btn_lingedit_time_ok);
		assertEquals("您选择的时间早于当前时间！", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(e, R.id.timebox_lingedit));
		// the last day of the wheel, 29 days on: in the next year when today is in December
		date.setCurrentItem(29);
		hour.setCurrentItem(10);
		click(e, R.id.btn_lingedit_time_ok);
		shadowOf(e).receiveResult(next(e), Activity.RESULT_OK, place("三里屯"));
		shadowOf(e).receiveResult(next(e), Activity.RESULT_OK, people());
		idle();
		Calendar day = Calendar.getInstance();
		// Builds the expected start: 29 days on at 10:00:00 local time. Adding to DAY_OF_YEAR
		// rolls into the next year when needed. set() leaves the milliseconds of now in place, and
		// the division by 1000 drops them.
		day.add(Calendar.DAY_OF_YEAR, 29);
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 10, 0, 0);
		assertEquals(day.getTimeInMillis() / 1000, preview(e).startTime);
	}

	@Test
	public void cancelledPickersComeBackAsButtonsUntilPlaceAndPeopleAreSet() {
		LingEditActivity e = openEdit();
		// the place picked before the time, then cancelled: the time box comes back
		click(e, R.id.btn_lingedit_topic_next);
		click(e, R.id.iv_lingedit_loc);
		// A place picker opened before any time is set, then cancelled, returns the editor to the
		// time box.
		shadowOf(e).receiveResult(next(e), Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(shown(e, R.id.timebox_lingedit));
		((AbstractWheel) e.findViewById(R.id.wvv_lingedit_time_date)).setCurrentItem(1);
		click(e, R.id.btn_lingedit_time_ok);
		// The map picker started by the time OK is cancelled too. The place stays an open button
		// next to the time result.
		shadowOf(e).receiveResult(next(e), Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(shown(e, R.id.iv_lingedit_loc) && shown(e, R.id.rl_lingedit_time_result));
		click(e, R.id.iv_lingedit_loc);
		shadowOf(e).receiveResult(next(e), Activity.RESULT_OK, place("望京"));
		// The place is set but the contacts picker is cancelled. People stay a button, and preview
		// stays hidden until people are set.
		shadowOf(e).receiveResult(next(e), Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(shown(e, R.id.iv_lingedit_ppl) && shown(e, R.id.rl_lingedit_loc_result));
		assertFalse(shown(e, R.id.iv_lingedit_preview));
		click(e, R.id.iv_lingedit_ppl);
		shadowOf(e).receiveResult(next(e), Activity.RESULT_OK, people());
		idle();
		assertTrue(shown(e, R.id.iv_lingedit_preview) && !shown(e, R.id.iv_lingedit_ppl));
	}

	@Test
	public void failedUploadsAndDeletedVoiceLeaveTheirOptionsUnedited() throws Exception {
		LingEditActivity e = openEdit();
		walkToMore(e);
		// no photo from the camera
		click(e, R.id.iv_lingedit_photo);
		click(e, R.id.btn_lingedit_photo_camera);
		// Removes the temp photo, so the camera's OK result has no file to read and the photo
		// option stays unedited.
		new FileTool(e).deleteFile(new FileTool(e).getTempPhotoFilePath());
		shadowOf(e).receiveResult(next(e), Activity.RESULT_OK, null);
		assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(e, R.id.iv_lingedit_photo) && !shown(e, R.id.rl_lingedit_photo_result));
		// an album pick that gives no picture
		click(e, R.id.iv_lingedit_photo);
		click(e, R.id.btn_lingedit_photo_album);
		File junk = new File(e.getCacheDir(), "junk.jpg");
		Files.write(junk.toPath(), new byte[] {1, 2, 3});
		// Makes BitmapFactory fail on data that is not an image. The three junk bytes then give no
		// picture, as a broken album pick would.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		shadowOf(e).receiveResult(next(e), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));
		assertEquals("获取图片失败", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(e, R.id.iv_lingedit_photo) && !shown(e, R.id.rl_lingedit_photo_result));
		// logged out: the server refuses the upload
		recordAndUpload(e);
		TestSupport.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown(e, R.id.iv_lingedit_record) && !shown(e, R.id.rl_lingedit_record_result));
		// logged in: a photo from the album is uploaded
		LingsFixture.register(LingsFixture.newMobile());
		click(e, R.id.iv_lingedit_photo);
		click(e, R.id.btn_lingedit_photo_album);
		File picked = new File(e.getCacheDir(), "album.jpg");
		jpeg(picked.getPath());
		shadowOf(e).receiveResult(next(e), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TestSupport.waitFor(() -> shown(e, R.id.rl_lingedit_photo_result));
		// a voice uploaded, then deleted from its result row
		recordAndUpload(e);
		TestSupport.waitFor(() -> shown(e, R.id.rl_lingedit_record_result));
		click(e, R.id.tv_lingedit_record_result);
		click(e, R.id.btn_record_delete);
		// Deleting from the result row clears the voice, so after the box is closed the record
		// button is back and the preview has no recurl.
		click(e, R.id.btn_record_cancel);
		assertTrue(shown(e, R.id.iv_lingedit_record));
		assertNull(preview(e).recurl);
	}

	@Test
	public void templatePagePreviewsSendsAndShares() throws Exception {
		LingsFixture.register(LingsFixture.newMobile());
		TemplateActivity t = openTemplate();
		WebView wv = (WebView) t.findViewById(R.id.wv_template);
		// The web view loads the local path passed in by openTemplate.
		assertEquals("file:///android_asset/templates/party/set_ling.html", shadowOf(wv).getLastLoadedUrl());
		WebViewClient page = shadowOf(wv).getWebViewClient();
		// The shadow WebView does not run a page lifecycle, so the page-finished callback is
		// called by hand. The activity answers by pushing the time slot into the page.
		page.onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:xlSetTimeslot("));

		click(t, R.id.iv_template_edit);
		Intent edit = next(t);
		assertEquals("聚会", edit.getStringExtra(LingEditActivity.KEY_TEMPLATE_NAME));
		SendLingInfo info = new SendLingInfo();
		info.title = "周末聚会";
		info.startTime = System.currentTimeMillis() / 1000 + 7200;
		info.endTime = info.startTime + 1800;
		info.location = new Location();
		info.location.name = "三里屯";
		info.mobileNumbers = new ArrayList<String>(Arrays.asList(guest));
		info.recurl = TestSupport.server().baseUrl() + "/media/0.amr";
		info.imageUrl = TestSupport.server().baseUrl() + "/media/1.jpg";
		// Handing the edited ling back swaps edit for send and fills the page again with its time
		// slot.
		shadowOf(t).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra(LingEditActivity.KEY_SEND_LING, info));
		assertTrue(shown(t, R.id.iv_template_send) && !shown(t, R.id.iv_template_edit));
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:xlSetTimeslot("));

		// the page's xl:// links
		page.shouldOverrideUrlLoading(wv, "xl://xlPinLocation");
		Intent map = next(t);
		assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
		shadowOf(t).receiveResult(map, Activity.RESULT_OK, place("望京"));
		assertEquals("javascript:xlPinLocation('望京')", shadowOf(wv).getLastLoadedUrl());
		page.shouldOverrideUrlLoading(wv, "xl://xlInviteFriends");
		Intent ppl = next(t);
		// The contacts picker starts with the numbers already picked for the ling.
		assertEquals(Arrays.asList(guest), ppl.getStringArrayListExtra("key_peoples"));
		shadowOf(t).receiveResult(ppl, Activity.RESULT_OK, people());
		assertEquals("javascript:xlInviteFriends('0', '1')", shadowOf(wv).getLastLoadedUrl());
		page.shouldOverrideUrlLoading(wv, "xl://xlAddPhoto");
		assertEquals(info.imageUrl, next(t).getStringExtra("key_photoUrl"));
		// Registers the voice URL with the shadow player, so that following the voice link can
		// play it and the page is then told to play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(info.recurl), new ShadowMediaPlayer.MediaInfo(1000, 0));
		page.shouldOverrideUrlLoading(wv, "xl://xlAddVoice");
		assertEquals("javascript:xlPlayVoice()", shadowOf(wv).getLastLoadedUrl());

		// Waits out the one-second guard against a second tap before send is pressed.
		Thread.sleep(1000); // the buttons ignore a second tap within a second
		click(t, R.id.iv_template_send);
		// The send request runs in the background. The share dialog with its skip button is how
		// the test tells that sending has finished.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_template_dialog_skip) != null);
		Dialog share = ShadowDialog.getLatestDialog();
		int[] buttons = {R.id.imgbtn_template_dialog_qq, R.id.imgbtn_template_dialog_wechat, R.id.imgbtn_template_dialog_weibo};
		SHARE_MEDIA[] media = {SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SINA};
		// Each share button posts to its own platform, and the text starts with the ling's title
		// followed by a space.
		for (int i = 0; i < 3; i++) {
			share.findViewById(buttons[i]).performClick();
			assertEquals(media[i], UMSocialService.getLastPostedPlatform());
			assertTrue(UMSocialService.getLastPostedContent().startsWith("周末聚会 "));
		}
		share.findViewById(R.id.btn_template_dialog_skip).performClick();
		assertFalse(share.isShowing());
		Intent mine = next(t);
		assertEquals(MyLingsActivity.class.getName(), mine.getComponent().getClassName());
		// Robolectric does not start the intent itself, so a list screen is built and given the
		// intent through newIntent, as an already running screen would be.
		ActivityController<MyLingsActivity> lings = Robolectric.buildActivity(MyLingsActivity.class).setup();
		lings.newIntent(mine);
		idle();
		ListView list = ((PullToRefreshListView) lings.get().findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// The list is wrapped in a HeaderViewListAdapter by the pull-to-refresh view. The count is
		// read from the wrapped adapter, so the header row is not counted.
		TestSupport.waitFor(() -> list.getAdapter() != null
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		assertEquals("周末聚会", ((TextView) row.findViewById(R.id.tv_mylings_title)).getText().toString());
		// the invitees are the picked numbers
		final LingDetailInfo[] detail = {null};
		final int[] lingId = {0};
		final LingModule module = new LingModule(ctx);
		// Reads the local list first, then fetches the detail of the first ling by its id,
		// chaining the two async calls in their callbacks.
		module.getLocalLingsList(0, 10, null, new ApiCallback() {
			public void onGetLocalLingsListComplete(List<MyLingInfo> got, Map<String, Bitmap> thumbs) {
				lingId[0] = got.get(0).lingId;
				module.getLingDetail(lingId[0], new ApiCallback() {
					public void onGetLingDetailComplete(boolean ok, LingDetailInfo d, String err) { detail[0] = d; }
				});
			}
		});
		TestSupport.waitFor(() -> detail[0] != null);
		assertEquals(Arrays.asList(guest), detail[0].mobileNumbers);
		// The last share text ends with the share link of the ling that was just sent, so the link
		// was built from the id the server gave it.
		assertTrue(UMSocialService.getLastPostedContent().endsWith(" " + LingShare.getShareUrl(lingId[0])));
	}
}

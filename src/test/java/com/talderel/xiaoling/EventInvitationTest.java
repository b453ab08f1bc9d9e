/*
 * Goes through an event invitation from start to end with two users logged in on the same device:
 * guest first, so its id and token can be kept, then host. From the event detail screen it shares
 * the event, opens the editor and changes every option, including the cancelled place pick. The
 * preview result goes back to the detail screen, which then shows send. After sending, the test
 * queries the server directly over HTTP as the guest, to check the stored ling and the host's
 * reported position. It ends with share, skip and the destroyed screen, whose location client must
 * have stopped.
 */
package com.talderel.xiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talderel.xiaoling.model.Event;
import com.talderel.xiaoling.model.EventLing;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.utility.UserConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import antistatic.spinnerwheel.AbstractWheel;

/** Event detail, share, edit every option, preview, send, position, skip. */
@RunWith(RobolectricTestRunner.class)
public class EventInvitationTest {

	/**
	 * Reads a TextView's current text as a String for comparison.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a row of the editor and lets its box be laid out. */
	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idles 100 ms of looper time so that the tapped row's box is laid out before the test
		// reaches into it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static JsonObject get(String path, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.server().baseUrl() + path).openConnection();
		// The server reads the user from the Access-Token header. Passing the guest's token lets
		// the test see the server from the guest's side while the app is logged in as host.
		c.setRequestProperty("Access-Token", token);
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}

	@Test
	public void inviteEditEveryOptionPreviewSendAndSkip() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		UserConfig config = UserConfig.getInstance(app);
		// The first login is the guest. Its token and id are read from UserConfig at once, because
		// the second login overwrites them.
		String guest = MainScreenTest.login();
		String guestToken = config.getToken();
		int guestId = config.getUserId();
		MainScreenTest.login();
		// UserConfig now holds the host, so the ling is sent from the host's account.
		int hostId = config.getUserId();
		// Places the device at latitude 39.99, which the server must later report as the host's
		// position.
		MainScreenTest.deviceAt(39.99, 116.39);

		Event event = new Event();
		event.eventId = 104;
		event.title = "香山徒步";
		event.locationName = "香山公园东门";
		event.imageUrl = "bj_xiangshan.jpg";
		// Starts one day from now in seconds, so the editor's date wheel opens on item 1.
		event.startTime = System.currentTimeMillis() / 1000 + 86400;
		ActivityController<EventDetailActivity> detailScreen = Robolectric.buildActivity(EventDetailActivity.class,
				new Intent(app, EventDetailActivity.class).putExtra("key_event", event)).setup();
		EventDetailActivity detail = detailScreen.get();
		WebView web = (WebView) detail.findViewById(R.id.xlwb_eventDetal);
		assertEquals(LingModule.getEventDetailUrl(104), shadowOf(web).getLastLoadedUrl());

		detail.findViewById(R.id.btn_eventDetail_share).performClick();
		// Item 1 of the share list posts to WEIXIN. The text is the title, a space and the event's
		// detail URL.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(SHARE_MEDIA.WEIXIN, UMSocialService.getLastPostedPlatform());
		assertEquals("香山徒步 " + LingModule.getEventDetailUrl(104), UMSocialService.getLastPostedContent());

		detail.findViewById(R.id.btn_eventDetail_inviteFriends).performClick();
		Intent editIntent = shadowOf(detail).getNextStartedActivity();
		EventEditActivity edit = Robolectric.buildActivity(EventEditActivity.class, editIntent).setup().get();
		assertEquals("香山徒步", text(edit, R.id.tv_eventEdit_topic_result));
		assertEquals("香山公园东门", text(edit, R.id.tv_eventEdit_loc_result));
		// The editor starts with the event's topic and place, no people and AA payment.
		assertEquals("0人", text(edit, R.id.tv_eventEdit_ppl_result));
		assertEquals("AA制", text(edit, R.id.tv_eventEdit_payment_result));
		edit.findViewById(R.id.iv_eventEdit_preview).performClick();
		// Preview is refused while no one is invited. The toast appears and the editor stays open.
		assertEquals("您还未邀请朋友…", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		tap(edit, R.id.tv_eventEdit_topic_result);
		((EditText) edit.findViewById(R.id.edit_lingedit_topic_edit)).setText("香山看红叶");
		edit.findViewById(R.id.btn_lingedit_topic_next).performClick();
		assertEquals("香山看红叶", text(edit, R.id.tv_eventEdit_topic_result));

		tap(edit, R.id.tv_eventEdit_time_result);
		assertEquals(1, ((AbstractWheel) edit.findViewById(R.id.wvv_lingedit_time_date)).getCurrentItem()); // the event's day
		((AbstractWheel) edit.findViewById(R.id.wvv_lingedit_time_date)).setCurrentItem(1);
		((AbstractWheel) edit.findViewById(R.id.wvv_lingedit_time_hour)).setCurrentItem(10);
		((AbstractWheel) edit.findViewById(R.id.wvv_lingedit_time_minute)).setCurrentItem(30);
		edit.findViewById(R.id.btn_lingedit_time_ok).performClick();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		tomorrow.set(Calendar.MINUTE, 30);
		// The time row shows the month and day, then on a new line the chosen start followed by
		// the end two hours later.
		assertEquals(new SimpleDateFormat("MM月dd日", Locale.CHINA).format(tomorrow.getTime()) + "\n10:30 - 12:30",
				text(edit, R.id.tv_eventEdit_time_result));

		tap(edit, R.id.tv_eventEdit_loc_result);
		// A cancelled map pick leaves the place row as it was.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.rl_eventEdit_loc_result).getVisibility());
		tap(edit, R.id.tv_eventEdit_loc_result);
		Intent map = shadowOf(edit).getNextStartedActivity();
		assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
		shadowOf(edit).receiveResult(map, Activity.RESULT_OK,
				new Intent().putExtra("key_location", new Location("颐和园", 39.999, 116.275)));
		assertEquals("颐和园", text(edit, R.id.tv_eventEdit_loc_result));

		tap(edit, R.id.tv_eventEdit_ppl_result);
		Intent contacts = shadowOf(edit).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
		shadowOf(edit).receiveResult(contacts, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				ContactsActivity.KEY_PEOPLES, new ArrayList<String>(Arrays.asList(guest, "13912345678"))));
		// Two picked numbers show as a count, even though only the first belongs to a registered
		// user.
		assertEquals("2人", text(edit, R.id.tv_eventEdit_ppl_result));

		tap(edit, R.id.tv_eventEdit_payment_result);
		edit.findViewById(R.id.btn_lingedit_payment_treat).performClick();
		assertEquals("我请客", text(edit, R.id.tv_eventEdit_payment_result));

		edit.findViewById(R.id.iv_eventEdit_preview).performClick();
		assertTrue(edit.isFinishing());
		Intent preview = shadowOf(edit).getResultIntent();
		EventLing ling = preview.getParcelableExtra(EventEditActivity.KEY_EVENT_LING);
		// startTime is in seconds and rounded down to the whole minute, because the test's
		// Calendar still has seconds and milliseconds. For example, 1700000012345 ms / 60000 =
		// 28333333, × 60 = 1699999980 s.
		assertEquals(tomorrow.getTimeInMillis() / 60000 * 60, ling.startTime);
		// Choosing treat gives paymentType 0.
		assertEquals(0, ling.paymentType);

		// The detail screen takes the preview result, switches to send mode and loads the event's
		// preview page.
		shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, preview);
		assertEquals("发令", text(detail, R.id.tv_eventDetail_title));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_eventDetail_send).getVisibility());
		assertEquals(LingModule.getEventPreviewUrl(104), shadowOf(web).getLastLoadedUrl());

		detail.findViewById(R.id.btn_eventDetail_send).performClick();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.btn_template_dialog_skip) != null);
		// The first ling in the guest's list, read from the server with updateTime 0, is the one
		// just sent, with the edited topic and place and the event id.
		JsonObject item = get("/lings?userId=" + guestId + "&updateTime=0", guestToken)
				.getAsJsonArray("lings").get(0).getAsJsonObject();
		assertEquals("香山看红叶", item.get("topic").getAsString());
		assertEquals(104, item.get("eventId").getAsInt());
		assertEquals("颐和园", item.getAsJsonObject("location").get("name").getAsString());
		final String moves = "/lings/" + item.get("lingId").getAsInt() + "/moves?userId=" + guestId;
		// Polls the moves endpoint until exactly one user is listed. That user must be the host,
		// at the device latitude given above.
		TestSupport.waitFor(() -> get(moves, guestToken).getAsJsonArray("users").size() == 1);
		JsonObject host = get(moves, guestToken).getAsJsonArray("users").get(0).getAsJsonObject();
		assertEquals(hostId, host.get("userId").getAsInt());
		assertEquals(39.99, host.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-6);

		ShadowDialog.getLatestDialog().findViewById(R.id.imgbtn_template_dialog_qq).performClick();
		assertEquals(SHARE_MEDIA.QQ, UMSocialService.getLastPostedPlatform());
		assertEquals("香山看红叶 " + LingModule.getEventDetailUrl(104), UMSocialService.getLastPostedContent());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_template_dialog_skip).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent mine = shadowOf(detail).getNextStartedActivity();
		assertEquals(MyLingsActivity.class.getName(), mine.getComponent().getClassName());
		// Skip opens the list screen on its own-lings page.
		assertEquals(MyLingsActivity.INDEX_MYLINGS, mine.getIntExtra(MyLingsActivity.KEY_PAGE_INDEX, -1));
		detailScreen.destroy();
		// The location client is a private field, read through reflection. After destroy it must
		// no longer be started.
		assertFalse(((LocationClient) ReflectionHelpers.getField(detail, "mLocClient")).isStarted());
	}
}

/*
 * Checks that ParticipantActivity groups a ling's invitees by their reply and names an
 * unregistered invitee from the phone's contacts. It also checks that tapping that invitee offers
 * a call or an SMS. The test registers three users, and the host sends a ling to two of them plus
 * an unregistered contact number. The two registered invitees reply, and the host logs back in
 * before the activity opens. Contacts answers phone lookups only for sContactNumber, which the
 * test sets before sending.
 */
package com.talderel.xiaoling;

import static com.talderel.xiaoling.LingsFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.talderel.xiaoling.adapter.SLAdapterParticipant;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.Participant;
import com.talderel.xiaoling.module.LingModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class ParticipantActivityTest {
	/**
	 * Static so that the provider instance, created by Robolectric, can read the number the test
	 * chose.
	 */
	static String sContactNumber;

	/** The phone's contacts: one contact for sContactNumber, without a photo. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Any URI other than a phone lookup of the chosen number returns null, meaning no
			// match.
			if (!uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
					|| !uri.getLastPathSegment().equals(sContactNumber)) return null;
			// One row holding contact id 7 and a name, with no photo.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] {7L, "张三"});
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Logs in as the invitee and records the reply status, waiting until the server accepts it.
	 */
	private static void reply(String mobile, int lingId, int status) {
		login(mobile);
		final boolean[] done = {false};
		new LingModule(RuntimeEnvironment.getApplication()).updateLingStatus(lingId, status, new ApiCallback() {
			public void onUpadateLingStatusComplete(boolean ok, String err) { done[0] = ok; }
		});
		TestSupport.waitFor(() -> done[0]);
	}

	@Test
	public void groupsByReplyNamesContactsAndOffersCallOrSms() {
		TestSupport.server();
		// Registers the provider under the contacts authority so that contact lookups reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		String accepted = newMobile(), refused = newMobile(), host = newMobile();
		sContactNumber = newMobile();
		register(accepted);
		register(refused);
		register(host);
		int id = send(ling("聚会", 3600 * 5, 3600 * 7, accepted, refused, sContactNumber));
		reply(accepted, id, LingModule.STATUS_ACCEPT);
		reply(refused, id, LingModule.STATUS_REJECT);
		login(host);

		Intent i = new Intent(RuntimeEnvironment.getApplication(), ParticipantActivity.class).putExtra("key_lingId", id);
		final ParticipantActivity a = Robolectric.buildActivity(ParticipantActivity.class, i).setup().get();
		final StickyListHeadersListView list = (StickyListHeadersListView) a.findViewById(R.id.stickylist_participant);
		final SLAdapterParticipant adapter = (SLAdapterParticipant) list.getAdapter();
		// One entry per group is expected once the data has loaded.
		TestSupport.waitFor(() -> adapter.getCount() == 3);
		String[] groups = {"已参加", "未回复", "已拒绝"};
		for (int n = 0; n < 3; n++) {
			// Groups come in this order: accepted, no reply, rejected, each holding one person.
			TextView title = (TextView) adapter.getHeaderView(n, null, list).findViewById(R.id.tv_header_stickylist_title);
			TextView count = (TextView) adapter.getHeaderView(n, null, list).findViewById(R.id.tv_header_stickylist_subtitle);
			assertEquals(groups[n], title.getText().toString());
			assertEquals("1人", count.getText().toString());
		}
		// Item 1 is in the no-reply group, which holds the unregistered contact.
		Participant unregistered = (Participant) adapter.getItem(1);
		assertEquals("张三", unregistered.userName);
		// Even without a contact photo, a head bitmap is expected to be set.
		assertNotNull(unregistered.headBitmap);

		String[] actions = {Intent.ACTION_CALL, Intent.ACTION_SENDTO};
		String[] schemes = {"tel:", "smsto:"};
		for (int n = 0; n < 2; n++) {
			// Clicking item 1 opens a dialog, where choice 0 calls the contact number and choice 1
			// texts it.
			list.getWrappedList().performItemClick(null, 1, 0);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(n);
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(actions[n], started.getAction());
			assertEquals(schemes[n] + sContactNumber, started.getDataString());
		}
	}
}

/*
 * Serves a fixed phone book through a ContentProvider registered under the contacts authority. It
 * opens ContactsActivity with numbers already ticked and checks the letter-sorted rows, the
 * side-bar jump, filtering, ticking and the numbers returned. open waits until the adapter holds
 * all 26 rows and the loading dialog has closed. rows renders each adapter row as "letter:name"
 * text, so order and headers are compared as one string. The second test checks that the rows
 * reach the list only through the main looper and that the query cursor gets closed. The third
 * checks that OK is refused when nothing is ticked.
 */
package com.talderel.xiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talderel.xiaoling.view.SideBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Phone contacts in letter order, side bar, filter, ticking and the returned numbers. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	/** The phone book: ContactsContract's phone rows, as ContactsActivity reads them. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Holds the most recent cursor so a test can check that it was closed.
		 */
		static Cursor sLast;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Projection, selection and sort order are ignored; every query returns the same 26
			// rows.
			MatrixCursor c = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
			c.addRow(new Object[] {"赵六", "13600136000"});
			c.addRow(new Object[] {"123 Bob", "13500135000"});
			// Spaces, dashes and the +86 prefix appear in numbers that the test expects back in
			// plain digit form.
			c.addRow(new Object[] {"张三", "138 0013 8000"});
			c.addRow(new Object[] {"李四", "+86 139-0013-9000"});
			c.addRow(new Object[] {"Alice", "13700137000"});
			c.addRow(new Object[] {"王五", "13300133000"});
			// Twenty rows, Zoe10 to Zoe29, with numbers such as 13100000010.
			for (int i = 10; i < 30; i++) c.addRow(new Object[] {"Zoe" + i, "131000000" + i});
			return sLast = c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void phoneBook() {
		// com.android.contacts is the ContactsContract authority, so the activity's phone query
		// reaches this provider.
		Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
	}

	private static ContactsActivity open(String... ticked) {
		Intent intent = new Intent().putStringArrayListExtra(ContactsActivity.KEY_PEOPLES,
				new ArrayList<String>(Arrays.asList(ticked)));
		final ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
		// The list fills in the background; the loading prompt closes once the passed numbers are ticked.
		TestSupport.waitFor(() -> list(a).getAdapter().getCount() == 26
				&& !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lv_contacts_contacts);
	}

	private static String okText(Activity a) {
		// The OK button has id 1, and its label carries the number of ticked people.
		return ((Button) a.findViewById(1)).getText().toString();
	}

	/** Name of each row, with its letter header in front when the row shows one. */
	private static String rows(Activity a, int count) {
		StringBuilder sb = new StringBuilder();
		ListView lv = list(a);
		for (int i = 0; i < count; i++) {
			// A null convertView makes the adapter build a fresh row each time.
			View row = lv.getAdapter().getView(i, null, lv);
			TextView letter = (TextView) row.findViewById(R.id.catalog);
			// A row shows its letter header only when it starts that letter's group.
			if (letter.getVisibility() == View.VISIBLE) sb.append(letter.getText()).append(':');
			sb.append(((TextView) row.findViewById(R.id.title)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void lettersSideBarFilterAndTickingReturnTheNumbers() {
		ContactsActivity a = open("13900139000");
		// The one number passed in is already ticked.
		assertEquals("确定(1)", okText(a));
		// Chinese names sort by pinyin initial (李 L, 王 W, 张 and 赵 Z), zhang before zhao before
		// Zoe, and "123 Bob" goes under # at the end.
		assertEquals("A:Alice L:李四 W:王五 Z:张三 赵六 Zoe10", rows(a, 6));
		assertTrue(rows(a, 26).endsWith("Zoe29 #:123 Bob"));

		SideBar bar = (SideBar) a.findViewById(R.id.sidrbar);
		// 22.5 bands down is the middle of band 22, the "W" band.
		float y = bar.getHeight() * 22.5f / SideBar.LETTERS.length; // "W"
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// 王五 is row 2, after Alice and 李四.
		assertEquals(2, list(a).getFirstVisiblePosition());

		EditText filter = (EditText) a.findViewById(R.id.edit_contacts_filter);
		// The filter matches the pinyin of Chinese names as well as the characters themselves.
		filter.setText("zh");
		assertEquals("Z:张三 赵六", rows(a, list(a).getAdapter().getCount()));
		filter.setText("王");
		assertEquals("W:王五", rows(a, list(a).getAdapter().getCount()));
		filter.setText("zhang");
		// "zhang" leaves only 张三, and ticking it raises the count to 2.
		list(a).performItemClick(list(a).getAdapter().getView(0, null, list(a)), 0, 0);
		assertEquals("确定(2)", okText(a));

		a.findViewById(1).performClick();
		assertTrue(a.isFinishing());
		// The result keeps the passed-in number first, then the new tick, both with the formatting
		// removed.
		assertEquals(Arrays.asList("13900139000", "13800138000"),
				shadowOf(a).getResultIntent().getStringArrayListExtra(ContactsActivity.KEY_PEOPLES));
	}

	@Test
	public void theShownListFillsOnTheMainThreadAndTheQueryIsClosed() throws Exception {
		// Only create runs, so the test catches the moment before the list is filled.
		ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class, new Intent()).create().get();
		Thread.sleep(500); // the background load is done, the main looper has not run its result
		// The background load may be done, but its rows must not appear until the main looper
		// runs.
		assertEquals(0, list(a).getAdapter().getCount());
		TestSupport.waitFor(() -> list(a).getAdapter().getCount() == 26);
		// The cursor must be closed once its rows are read.
		assertTrue(PhoneBook.sLast.isClosed());
	}

	@Test
	public void okWithNothingTickedIsRefused() {
		ContactsActivity a = open();
		a.findViewById(1).performClick();
		// The refusal shows a toast and leaves the screen open.
		assertEquals("您没有选择任何联系人！", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}

/*
 * Looks up phone contacts by number. trimPhoneNumber normalises a number, and both lookups go
 * through queryContact, which asks the PhoneLookup filter for the matching contact's id and
 * display name and reads only the first row.
 */
package com.talderel.xiaoling.tools;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;

/**
 * 通讯录工具: reads the phone's contacts through the ContactsContract provider.
 */
public class ContactsTools {

	/**
	 * 去掉号码中的空格、横线和国家码, e.g. "+86 138-0013-8000" gives "13800138000".
	 */
	public static String trimPhoneNumber(String number) {
		if (number == null) {
			return null;
		}
		// Whitespace, hyphens and parentheses go before the prefix check, so a spaced "+86 138..."
		// still matches "+86".
		String num = number.replaceAll("[\\s\\-()]", "");
		// Only the +86 and 0086 prefixes are stripped; any other country code stays in the number.
		if (num.startsWith("+86")) {
			num = num.substring(3);
		} else if (num.startsWith("0086")) {
			num = num.substring(4);
		}
		return num;
	}

	/**
	 * 根据号码查找联系人姓名; the number itself when no contact has it.
	 */
	public static String getNameFromContacts(ContentResolver cr, String number) {
		String name = number;
		Cursor cursor = queryContact(cr, number);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// When several contacts share the number, the first row's name is used.
				name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * 根据号码获取联系人头像; null when the number has no contact or the contact no photo.
	 */
	public static Bitmap getHeadImageBitmap(ContentResolver cr, String number) {
		// -1 stays when the cursor is null or empty, and the check below turns that into a null
		// result.
		long contactId = -1;
		Cursor cursor = queryContact(cr, number);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
			}
			cursor.close();
		}
		if (contactId < 0) {
			return null;
		}
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
		if (is == null) {
			return null;
		}
		// decodeStream gives null for data it cannot decode, and that null is returned as is.
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private static Cursor queryContact(ContentResolver cr, String number) {
		// A null or empty number skips the query, so the callers fall back to the number itself or
		// to a null photo.
		if (number == null || number.length() == 0) {
			return null;
		}
		// Uri.encode escapes characters such as "+" and spaces, so the whole number stays one path
		// segment of the filter Uri.
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		return cr.query(uri, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
	}
}

/*
 * Lets the user pick phone numbers from the device contacts and hands them back to the caller.
 * LoadContactsTask reads every phone row off the UI thread, tags each one with an initial letter
 * and sorts the list. Its onPostExecute then fills the full list mContactsList and the shown list
 * mFileterList, and ticks the numbers the caller passed in. The search box rebuilds mFileterList
 * from mContactsList and the side bar scrolls to a letter. Tapping a row toggles the contact's
 * selected flag and its place in mSelectedList, and the OK button returns the selected numbers as
 * the result.
 */
package com.talderel.xiaoling;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.talderel.xiaoling.model.PhoneInfo;
import com.talderel.xiaoling.tools.CharacterParser;
import com.talderel.xiaoling.tools.ContactsTools;
import com.talderel.xiaoling.tools.PinyinComparator;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.view.ClearEditText;
import com.talderel.xiaoling.view.SideBar;
import com.talderel.xiaoling.view.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsActivity extends BaseActivity implements TitleBar.OnBackBtnClickListener, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Extra key for both the numbers actionStart passes in and the numbers returned in the result
	 * Intent.
	 */
	public static final String KEY_PEOPLES="key_peoples";
	/**
	 * onClick compares the clicked view's id to this value, so it serves as the menu button's id.
	 */
	private static final int MENU_BTN_OK = 1;
	
	private ListView mLvContacts;
	private TextView mTvSectionIndicator;
	private SideBar mSideBar;
	private ClearEditText mClearEditText;
	
	private SortAdapter mAdapter;
	
	private TitleBar mTitleBar;
	
	private CharacterParser mCharParser;
	private PinyinComparator mPinyinComparator;
	
	/**
	 * Every loaded contact in sorted order; filterData always rebuilds the shown list from it.
	 */
	private List<PhoneInfo> mContactsList;
	/**
	 * The rows the adapter shows; positions from the ListView, the side bar and item clicks all
	 * index into this list.
	 */
	private List<PhoneInfo> mFileterList;
	
	/**
	 * Contacts currently ticked, kept in step with each PhoneInfo's selected flag; its size is the
	 * count shown on the OK button.
	 */
	private List<PhoneInfo> mSelectedList;
	
	private List<String> mPeoples;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		
		mFileterList = new ArrayList<PhoneInfo>();
		mSelectedList = new ArrayList<PhoneInfo>();
		
		mContactsList = new ArrayList<PhoneInfo>();
		initUI();
		// Started after initUI because its onPostExecute uses the adapter and the title bar that
		// initUI creates.
		new LoadContactsTask().execute();
	}
	
	public void getIntentData(){
		// Any number passed in that equals a loaded contact's number marks that contact as
		// selected. A number with no match is dropped and will not appear in the returned result.
		mPeoples = getIntent().getStringArrayListExtra(KEY_PEOPLES);
		if(mPeoples!=null){
			for (int i = 0; i < mPeoples.size(); i++) {
				int len = mFileterList.size();
				for (int j = 0; j < len; j++) {
					PhoneInfo phone = mFileterList.get(j);
					if(phone.number.equals(mPeoples.get(i))){
						phone.selected = true;
						mSelectedList.add(phone);
					}
				}
			}
		}
	}
	
	/**
	 * Starts the picker for a result; peoples holds the numbers to show as already selected.
	 */
	public static void actionStart(Activity activity, ArrayList<String> peoples, int requestCode){
		Intent intent = new Intent(activity, ContactsActivity.class);
		intent.putStringArrayListExtra(ContactsActivity.KEY_PEOPLES, peoples);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**获取系统通讯录列表, sorted; it runs in the background, so it fills a list of its own*/
	private List<PhoneInfo> getContactList() {
		List<PhoneInfo> contactsList = new ArrayList<PhoneInfo>();
		ContentResolver cr = getContentResolver();
		// Each row of this table is one phone number, so a contact with two numbers yields two
		// entries with the same name.
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		String name,phoneNum;
		PhoneInfo phoneInfo;
		while (cursor.moveToNext()) {
			name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			phoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			// Numbers are stored in trimmed form, which is the form getIntentData compares against
			// and the result returns.
			phoneNum = ContactsTools.trimPhoneNumber(phoneNum);
			phoneInfo = new PhoneInfo(name, phoneNum);
			contactsList.add(phoneInfo);
		}
		cursor.close();
		// filledData sets each entry's sortLetters, which PinyinComparator and the section lookups
		// rely on.
		List<PhoneInfo> sortedList = filledData(contactsList);
		Collections.sort(sortedList, mPinyinComparator);
		return sortedList;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	
	private void initUI() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar1);
		mTitleBar.setTitle(R.string.title_activity_contacts);
		mTitleBar.setBackBtnClickListener(this);
		// The number in the label counts selected contacts. It is rewritten after loading and on
		// each row tap.
		mTitleBar.addMenuButton(MENU_BTN_OK, "确定(0)", this);
		
		mCharParser = CharacterParser.getInstance();
		mPinyinComparator = new PinyinComparator();
		
		mSideBar = (SideBar) findViewById(R.id.sidrbar);
		mTvSectionIndicator = (TextView) findViewById(R.id.tv_contacts_section_indicator);
		mSideBar.setTextView(mTvSectionIndicator);
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Maps the touched letter to the first row carrying it. A result of -1 means no
				// shown contact has that letter, and the list then stays where it is.
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1)
					mLvContacts.setSelection(position);
			}
		});
		
		mLvContacts = (ListView) findViewById(R.id.lv_contacts_contacts);
		mAdapter = new SortAdapter(this);
		mLvContacts.setAdapter(mAdapter);
		mLvContacts.setOnItemClickListener(this);
		
		mClearEditText = (ClearEditText) findViewById(R.id.edit_contacts_filter);
		// Refilters on every change to the box text, including clearing it, which restores the
		// full list.
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				filterData(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	}
	
	private void selectContactsComplete(){
		int len = mSelectedList.size();
		// With nothing selected a toast is shown and the screen stays open. Otherwise the numbers
		// are returned in the order they were selected.
		if(len==0){
			TipTools.shortToast(this, "您没有选择任何联系人！");
		} else {
			ArrayList<String> selectedNumbers = new ArrayList<String>(len);
			for (int i = 0; i < len; i++) {
				PhoneInfo phoneInfo = mSelectedList.get(i);
				selectedNumbers.add(phoneInfo.number);
			}
			Intent data = new Intent();
			data.putStringArrayListExtra(KEY_PEOPLES, selectedNumbers);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Reads straight from mFileterList, so notifyDataSetChanged must follow any change to that
	 * list. A section is identified by the char code of a contact's first sort letter.
	 */
	private class SortAdapter extends BaseAdapter implements SectionIndexer {

		private Context mContext;
		public SortAdapter(Context mContext) {
			this.mContext = mContext;
		}

		public int getCount() {
			return mFileterList.size();
		}

		public Object getItem(int position) {
			return mFileterList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup arg2) {
			ViewHolder viewHolder = null;
			// A recycled row keeps its subviews in its tag, so only new rows are inflated and
			// searched.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.contact_item, null);
				viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
				viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
				viewHolder.cbContact = (CheckBox) view.findViewById(R.id.contact_checkbox);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			PhoneInfo phone = mFileterList.get(position);
			int section = getSectionForPosition(position);
			// A row shows the letter header only when it is the first row of its section. With
			// rows Alice (A), Amy (A), Bob (B), row 1 gives section 'A', whose first position is
			// 0, so Amy's header is hidden.
			if (position == getPositionForSection(section)) {
				viewHolder.tvLetter.setVisibility(View.VISIBLE);
				viewHolder.tvLetter.setText(phone.sortLetters);
			} else {
				viewHolder.tvLetter.setVisibility(View.GONE);
			}
			// The checkbox ignores touches so that taps reach onItemClick, which updates it
			// together with the selection. Its state is always redrawn from the selected flag,
			// since rows are reused.
			viewHolder.cbContact.setClickable(false);
			viewHolder.cbContact.setChecked(phone.selected);
			viewHolder.tvTitle.setText(mFileterList.get(position).name);
			return view;
		}

		public int getSectionForPosition(int position) {
			// sortLetters is always one upper-case letter or "#", as set in filledData.
			return mFileterList.get(position).sortLetters.charAt(0);
		}

		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				String sortStr = mFileterList.get(i).sortLetters;
				// Scans from the top and returns the first row whose letter matches; because the
				// list is sorted, that row heads its letter's group.
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}

		private String getAlpha(String str) {
			String sortStr = str.trim().substring(0, 1).toUpperCase();
			if (sortStr.matches("[A-Z]")) {
				return sortStr;
			} else {
				return "#";
			}
		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}

	/**
	 * Holds a row's subviews; getView stores it as the row view's tag, and onItemClick reads it
	 * back.
	 */
	final class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		CheckBox cbContact;
	}
	/**
	 * Returns a new list holding the same PhoneInfo objects, each given its sortLetters in place.
	 */
	private List<PhoneInfo> filledData(List<PhoneInfo> contactlist) {
		List<PhoneInfo> mSortList = new ArrayList<PhoneInfo>();
		for (int i = 0; i < contactlist.size(); i++) {
			// Upper-cases the first character of the name's spelling: a spelling starting with
			// "zhang" gives "Z", and one starting with a digit gives "#".
			String sortString = mCharParser.getSpelling(contactlist.get(i).name).substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]")) {
				contactlist.get(i).sortLetters = sortString.toUpperCase();
			} else {
				contactlist.get(i).sortLetters = "#";
			}
			mSortList.add(contactlist.get(i));
		}
		return mSortList;
	}
	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		// Cleared and refilled in place because the adapter reads this same list object.
		mFileterList.clear();
		if (TextUtils.isEmpty(filterStr)) {
			mFileterList.addAll(mContactsList);
		} else {
			for (PhoneInfo phone : mContactsList) {
				// A contact matches when its name contains the text or its spelling begins with
				// it. For example, typing "li" keeps a name whose spelling starts with "li".
				if (phone.name.contains(filterStr)
						|| mCharParser.getSpelling(phone.name).startsWith(filterStr)) {
					mFileterList.add(phone);
				}
			}
		}
		// Re-sorted after filtering. Selected flags survive because the same PhoneInfo objects are
		// reused.
		Collections.sort(mFileterList, mPinyinComparator);
		mAdapter.notifyDataSetChanged();
	}
	
	private class LoadContactsTask extends AsyncTask<Void, Void, List<PhoneInfo>>{

		@Override
		protected void onPreExecute() {
			// Shown for the whole load; onPostExecute dismisses it.
			TipTools.showPrompt("加载中，请稍后...", ContactsActivity.this);
		}
		
		@Override
		protected List<PhoneInfo> doInBackground(Void... params) {
			return getContactList();
		}
		
		@Override
		protected void onPostExecute(List<PhoneInfo> result) {
			// The lists the screen shows change only here, on the UI thread. getIntentData can only
			// mark contacts already loaded into mFileterList.
			mContactsList.addAll(result);
			mFileterList.addAll(result);
			getIntentData();
			TipTools.dismissShowPrompt();
			mTitleBar.setMenuButtonText(MENU_BTN_OK, "确定(" + mSelectedList.size() + ")");
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	@Override
	public void onBackBtnClickListener() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case MENU_BTN_OK:
			selectContactsComplete();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's ViewHolder gives its checkbox. The checkbox is toggled first, and its new
		// state then decides whether the contact joins or leaves mSelectedList.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.cbContact.toggle();
		// position indexes mFileterList, so a tap picks the right contact even while a filter is
		// active.
		PhoneInfo phone = mFileterList.get(position);
		if (viewHolder.cbContact.isChecked()) {
			phone.selected = true;
			mSelectedList.add(phone);
		} else {
			phone.selected = false;
			mSelectedList.remove(phone);
		}
		mTitleBar.setMenuButtonText(MENU_BTN_OK, "确定(" + mSelectedList.size() + ")");
	}
	
}

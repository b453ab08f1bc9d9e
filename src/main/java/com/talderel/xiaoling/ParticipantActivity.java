/*
 * Lists the participants who accepted a ling. The ling id arrives as an intent extra, and
 * LingModule is asked for the accepted statuses. Participants without a user id get their name and
 * avatar from the phone's contacts before the sticky list is refreshed. Tapping a row offers a
 * call or an SMS to that participant's number. Head bitmaps are recycled in onDestroy.
 */
package com.talderel.xiaoling;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.talderel.xiaoling.adapter.SLAdapterParticipant;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.fragment.LingDetailFragment;
import com.talderel.xiaoling.model.Participant;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.ContactsTools;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.tools.TipTools;

import java.util.ArrayList;
import java.util.List;

public class ParticipantActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	/**
	 * Intent extra key shared by actionStart, which writes the id, and getIntentData, which reads
	 * it.
	 */
	private static final String KEY_LING_ID = "key_lingId";
	/**
	 * Created by initUI and filled by the status callback. The adapter wraps this same list, so
	 * the callback only has to call notifyDataSetChanged.
	 */
	private List<Participant> mParticipantList;
	private SLAdapterParticipant mAdapter;
	/**
	 * Holds -1 when the intent carries no id. getParticipantList treats that as a failure and
	 * sends no request.
	 */
	private int mLingId;
	private StickyListHeadersListView mStickyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_participaint);
		// The id must be read before getParticipantList, which checks it.
		getIntentData();
		getParticipantList();
		initUI();
	}

	/**
	 * Requests only LingModule.STATUS_ACCEPT participants. The callback appends to
	 * mParticipantList and notifies mAdapter, both created in initUI, so it relies on arriving
	 * after initUI has run.
	 */
	private void getParticipantList() {
		if(mLingId == -1){
			TipTools.shortToast(this, "获取参与者情况失败！");
			return;
		}else{
			TipTools.showProgressDialog(this);
		}
		
		new LingModule(this).getPersonStatuses(mLingId, LingModule.STATUS_ACCEPT, new ApiCallback(){
			
			public void onGetPersonStatusesComplete(boolean isSuccess,
					List<Participant> participants, String message) {
				// The dialog is dismissed on both success and failure, since it was shown before
				// the request.
				TipTools.dismissProgressDialog();
				if(isSuccess){
					mParticipantList.addAll(participants);
					// Contact data is filled in before the adapter is notified, so the first
					// redraw already shows names and avatars.
					fillInfoFromContacts(mParticipantList);
					mAdapter.notifyDataSetChanged();
				}else{
					TipTools.shortToast(ParticipantActivity.this, "获取参与者情况失败！");
				}
			}	
		});
		
	}

	/**
	 * 未注册的参与者（userId 为 0）用联系人的头像和昵称填充
	 * @param users
	 */
	protected void fillInfoFromContacts(List<Participant> users) {
		// The default avatar is decoded and cut to a circle once. Every unregistered participant
		// without a contact photo shares that single bitmap.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_user_default_small);
		Bitmap defaultIcon = ImageTools.cutCircleBitmap(bm);
		// Only the decoded resource is recycled here. The circular defaultIcon derived from it
		// stays in use.
		bm.recycle();
		ContentResolver cr = getContentResolver();
		int len = users.size();
		for(int i = 0;i < len;i++){
			Participant u = users.get(i);
			// Participants with a non-zero userId are left exactly as the server returned them.
			if(u.userId == 0){
				u.userName = ContactsTools.getNameFromContacts(cr, u.mobileNumber);
				Bitmap bitmap = ContactsTools.getHeadImageBitmap(cr, u.mobileNumber);
				if(bitmap != null){
					u.headBitmap = ImageTools.cutCircleBitmap(bitmap);
					// The raw contact photo is released once its circular copy is stored on the
					// participant.
					bitmap.recycle();
				}else{
					u.headBitmap = defaultIcon;
				}
			}
		}
	}

	private void initUI() {
		mStickyList = (StickyListHeadersListView)findViewById(R.id.stickylist_participant);
		mParticipantList = new ArrayList<Participant>();
		mAdapter = new SLAdapterParticipant(this, mParticipantList);
		mStickyList.setOnItemClickListener(this);
		mStickyList.setAdapter(mAdapter);
		ImageView iv = (ImageView)findViewById(R.id.iv_participant_bg);
		// The blurred screenshot is used as the background only when LingDetailFragment supplies
		// one. Otherwise the layout's own background stays.
		Bitmap bluredShot = LingDetailFragment.getBluredScreenShot();
		if(bluredShot != null){
			iv.setImageBitmap(bluredShot);
		}
	}

	private void getIntentData() {
		mLingId = getIntent().getIntExtra(KEY_LING_ID, -1);
	}


	public static void actionStart(Context context,int lingId){
		Intent intent = new Intent(context, ParticipantActivity.class);
		intent.putExtra(KEY_LING_ID, lingId);
		context.startActivity(intent);
	}

	/**
	 * The row index is used directly as an index into mParticipantList.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index,
			long id) {
		final Participant participant = mParticipantList.get(index);
		
		// Without a number, neither calling nor texting is possible, so only a toast is shown.
		if(TextUtils.isEmpty(participant.mobileNumber)){
			TipTools.shortToast(this, "未能获取到电话号码！");
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] array = getResources().getStringArray(R.array.dialog_contacts);
			builder.setItems(array, new DialogInterface.OnClickListener() {
				// These constants must match the order of R.array.dialog_contacts: item 0 calls,
				// item 1 texts.
				private final int PHONE = 0;
				private final int SMS = 1;
				
				public void onClick(DialogInterface arg0, int arg1) {
					switch (arg1) {
					case PHONE:
						makePhoneCall(participant.mobileNumber);
						break;
					case SMS:
						sendSMS(participant.mobileNumber);
						break;
					// Any other item does nothing, but the dialog is still dismissed.
					default:
						break;
					}
					arg0.dismiss();
				}
			});
			builder.show();
		}
	}

	private void makePhoneCall(String mobileNumber) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+mobileNumber));
		startActivity(intent);
	}

	private void sendSMS(String mobileNumber) {
		Uri smsToUri = Uri.parse("smsto:"+mobileNumber);
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the participant bitmaps once the activity is gone, because rows no longer draw
		// them.
		recycleUserHeadIcons();
	}

	private void recycleUserHeadIcons() {
		// Guards against the list never having been created.
		if(mParticipantList != null){
			for(int i = 0; i < mParticipantList.size();i++){
				Bitmap bitmap = mParticipantList.get(i).headBitmap;
				if(bitmap != null){
					bitmap.recycle();
				}
			}
		}
	}
}

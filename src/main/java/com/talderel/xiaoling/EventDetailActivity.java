/*
 * Shows an event's web page and lets the user turn the event into a ling to send. The Event passed
 * in the Intent is copied into an EventLing, which drives the page URLs, the edit screen, sending
 * and sharing. Invite and edit both open EventEditActivity for a result; when it returns data, the
 * screen switches to send mode and previews the edited ling. A successful send starts a one-shot
 * location request, whose listener uploads the position, and opens a share dialog whose skip
 * button goes to MyLingsActivity. mLocClient is created in onCreate and stopped in onDestroy.
 */
package com.talderel.xiaoling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.Event;
import com.talderel.xiaoling.model.EventLing;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.Position;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.LingShare;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.view.XLWebView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class EventDetailActivity extends Activity implements View.OnClickListener {
	/**
	 * Extra key written by actionStart and read by getIntentData; both sides must use the same
	 * key.
	 */
	private static final String KEY_EVENT = "key_event";
	/**
	 * Separates edit results from social sign-in callbacks in onActivityResult, since every other
	 * request code is handed to the Umeng handler.
	 */
	private static final int REQ_EDIT = 1;
	/** 标题 */
	private TextView mTvTitle;
	
	private XLWebView mXLWebview;
	/** 分享 */
	private View mBtnShare;
	/** 编辑 */
	private View mBtnEdit;
	/** 邀请朋友 */
	private View mBtnInvite;
	/** 直接发令 */
	private View mBtnSend;
	/** Ling信息 */
	private EventLing mEventLing;
	/**
	 * Used only to look up the SSO handler when a sign-in result comes back.
	 */
	private UMSocialService mController;
	/**
	 * First image URL of the event, built once and reused by both share paths.
	 */
	private String mImgUrl;
	private LocationClient mLocClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detail);
		// Must run before initUI, which reads mEventLing.eventId to build the page URL.
		getIntentData();
		initUI();
		
		// 定位初始化
		initLocation();
	}

	private void initLocation() {
		mLocClient = new LocationClient(this);
		// The listener only fires after requestHostLocation starts the client and asks for a fix.
		mLocClient.registerLocationListener(new MyLocationListenner());
	}
	
	private void getIntentData() {
		Event event = getIntent().getParcelableExtra(KEY_EVENT);
		mEventLing = new EventLing();
		mEventLing.eventId = event.eventId;
		mEventLing.title = event.title;
		// Times are in seconds: a start time of 0 means now, and the end is always two hours (7200
		// s) later, so a start of 1000 gives an end of 8200.
		mEventLing.startTime = event.startTime == 0 ? System.currentTimeMillis() / 1000 : event.startTime;
		mEventLing.endTime = mEventLing.startTime + 2 * 60 * 60;
		// Only the place name is carried over; latitude and longitude begin at 0.
		mEventLing.location = new Location(event.locationName, 0, 0);
		mEventLing.mobileNumbers = new ArrayList<String>(0);
		// Keeps the part before the first comma, so "a.jpg,b.jpg" yields "a.jpg", while an
		// imageUrl with no comma is used whole.
		mImgUrl = LingModule.getEventImageUrl(event.imageUrl.split("\\,")[0]);
	}
	
	private void initUI() {
		mController = UMServiceFactory
				.getUMSocialService("com.umeng.share");
		findViewById(R.id.btn_eventDetail_back).setOnClickListener(this);
		mTvTitle = (TextView) findViewById(R.id.tv_eventDetail_title);
		mBtnShare = findViewById(R.id.btn_eventDetail_share);
		mBtnEdit = findViewById(R.id.btn_eventDetail_edit);
		mBtnInvite = findViewById(R.id.btn_eventDetail_inviteFriends);
		mBtnSend = findViewById(R.id.btn_eventDetail_send);
		
		mBtnShare.setOnClickListener(this);
		mBtnEdit.setOnClickListener(this);
		mBtnInvite.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		
		mXLWebview = (XLWebView) findViewById(R.id.xlwb_eventDetal);
		mXLWebview.loadUrl(LingModule.getEventDetailUrl(mEventLing.eventId));
	}

	/**
	 * The event must be non-null, because getIntentData reads its fields without a check.
	 */
	public static void actionStart(Context from, Event event) {
		Intent intent = new Intent(from, EventDetailActivity.class);
		intent.putExtra(KEY_EVENT, event);
		from.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_eventDetail_inviteFriends:
			// 邀请朋友
			inviteFriends();
			break;
		case R.id.btn_eventDetail_send:
			// 发送
			sendLing();
			break;
		case R.id.btn_eventDetail_back:
			finish();
			break;
		case R.id.btn_eventDetail_share:
			// 分享
			shareLing();
			break;
		// Edit opens the same editor as invite, passing the current mEventLing.
		case R.id.btn_eventDetail_edit:
			// 编辑
			inviteFriends();
			break;
		}
	}

	private void inviteFriends() {
		EventEditActivity.actionStartForResult(this, REQ_EDIT, mEventLing);
	}

	private void shareLing() {
		String webPageUrl = LingModule.getEventDetailUrl(mEventLing.eventId);
		String title = mEventLing.title;
		LingShare.myLingShare(this, webPageUrl, title, title, mImgUrl);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_EDIT) {
			// A null Intent means the editor closed without returning a ling, so the screen is
			// left unchanged.
			if (data != null) {
				mBtnInvite.setVisibility(View.GONE);	// 邀请朋友 button
				mBtnShare.setVisibility(View.GONE);
				mBtnSend.setVisibility(View.VISIBLE);
				mBtnEdit.setVisibility(View.VISIBLE);
				mTvTitle.setText("发令");
				// Replaces the local ling with the editor's version, so later sends and shares use
				// the edited data.
				mEventLing = data.getParcelableExtra("key_eventLing");
				String url = LingModule.getEventPreviewUrl(mEventLing.eventId);
				// The preview is injected only after the preview page finishes loading, so the
				// page is ready to receive it.
				mXLWebview.loadPage(url, new XLWebView.PageLoadingListener() {
					@Override
					public void onPageFinished() {
						mXLWebview.previewEvent(mEventLing);
					}
				});
			}
		} else {
			/**使用SSO授权必须添加如下代码 */ 
			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
					requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}
	
	private void sendLing() {
		TipTools.showProgressDialog(this);
		LingModule lingModule = new LingModule(this);
		lingModule.sendLing(this, mEventLing, new ApiCallback() {
			
			@Override
			public void onSendLingComplete(boolean success, int lingId, String description) {
				TipTools.dismissProgressDialog();
				if (success) {
					// Runs only after a successful send; the position is uploaded later by the
					// listener.
					requestHostLocation();
					showShareDialog(lingId);
				} else {
					// Failure is identified by comparing the text with the ERR008 string, so
					// description must be non-null whenever success is false.
					if (description.equals(getString(R.string.ERR008))) {
						TipTools.showInvalidTokenDialog(EventDetailActivity.this);
					} else {
						TipTools.shortToast(getApplicationContext(), description);
					}
				}
			}
		});
	}
	
	protected void requestHostLocation() {
		// The client is started once, and each call after that only asks for a new fix.
		if (!mLocClient.isStarted()) {
			mLocClient.start();
		}
		mLocClient.requestLocation();
	}
	
	/** 定位监听器 */
	private class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix still uploads one position, with every value at 0.
			Position position = new Position(0, 0, 0);
			if (location != null) {
				position.latitude = location.getLatitude();
				position.longitude = location.getLongitude();
			}
			List<Position> list = new ArrayList<Position>(1);
			list.add(position);
			LingModule lingModule = new LingModule(EventDetailActivity.this);
			// The callback overrides nothing, so the outcome of the upload is ignored.
			lingModule.uploadPositions(list, null, new ApiCallback() {
			});
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	/**
	 * 弹出分享、跳过的对话框
	 */
	@SuppressLint("InflateParams")
	protected void showShareDialog(int lingId) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 3.引入布局
		View v = getLayoutInflater().inflate(R.layout.dialog_share, null);
		// 只需给其设置监听一次，这样避免多次访问该类
		DialogClickListener listener = new DialogClickListener(dialog);
		v.findViewById(R.id.imgbtn_template_dialog_qq).setOnClickListener(
				listener);
		v.findViewById(R.id.imgbtn_template_dialog_wechat).setOnClickListener(
				listener);
		v.findViewById(R.id.imgbtn_template_dialog_weibo).setOnClickListener(
				listener);
		v.findViewById(R.id.btn_template_dialog_skip).setOnClickListener(
				listener);
		
		// 分享
		String webPageUrl = LingModule.getEventDetailUrl(mEventLing.eventId);
		// An empty description falls back to the title.
		String desc = TextUtils.isEmpty(mEventLing.description) ? mEventLing.title : mEventLing.description;
		LingShare.initLingShare(this, webPageUrl, mEventLing.title, desc, mImgUrl);
		
		// The dialog cannot be cancelled, so it only closes through the skip button; the share
		// buttons leave it open.
		dialog.setCancelable(false);
		// 4.设置布局
		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * 对话框按钮的点击事件监听器
	 */
	private class DialogClickListener implements View.OnClickListener {

		private Dialog mDialog;

		public DialogClickListener(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgbtn_template_dialog_qq:
				// QQ 分享
				LingShare.performShare(SHARE_MEDIA.QQ, EventDetailActivity.this);
				break;
			case R.id.imgbtn_template_dialog_wechat:
				// 微信好友分享
				LingShare.performShare(SHARE_MEDIA.WEIXIN, EventDetailActivity.this);
				break;
			case R.id.imgbtn_template_dialog_weibo:
				// 新浪微博分享
				LingShare.sinaShare(SHARE_MEDIA.SINA, EventDetailActivity.this);
				break;
			case R.id.btn_template_dialog_skip:
				// 跳过
				mDialog.dismiss();
				// Opens the my-lings page without finishing this activity.
				backToMylingsPage();
				break;
			}
		}
	}
	
	private void backToMylingsPage() {
		MyLingsActivity.actionStart(this, MyLingsActivity.INDEX_MYLINGS);
	}

	@Override
	protected void onDestroy() {
		// Stops location updates before the activity is torn down, so the listener does not upload
		// after destroy.
		mLocClient.stop();
		super.onDestroy();
	}
}

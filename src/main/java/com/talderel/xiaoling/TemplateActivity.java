/*
 * Shows a ling template in an XLWebView with a default SendLingInfo whose start time is two hours
 * from now and whose end is 30 minutes after that. Logged-in users tap edit to open
 * LingEditActivity; its result replaces the SendLingInfo, swaps the floating edit button for the
 * send button and re-renders the preview. Page callbacks open the map, contacts or photo viewer,
 * or play a recording, and the map and contacts results are written back into SendLingInfo and the
 * page. Sending goes through LingModule; on success it uploads the stored position and shows a
 * share dialog whose skip button leads to MyLingsActivity. The floating button hides while the web
 * view scrolls.
 */
package com.talderel.xiaoling;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.api.ApiUrl;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.Position;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.model.TemplateInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.LingShare;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.ColdingTimer;
import com.talderel.xiaoling.utility.ScrollDetector;
import com.talderel.xiaoling.utility.UserConfig;
import com.talderel.xiaoling.utility.VoicePlayer;
import com.talderel.xiaoling.view.TitleBar;
import com.talderel.xiaoling.view.XLWebView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TemplateActivity extends BaseActivity implements 
	TitleBar.OnBackBtnClickListener,View.OnClickListener,View.OnTouchListener{

	/**
	 * Used when the intent has no html path. In that case onPageFinished also loads the template
	 * name and share URL into the page.
	 */
	private static final String DEFAULT_HTML_PATH = "file:///android_asset/templates/UNKNOWN/set_ling.html";

	/**
	 * These extra keys are written by actionStart and read by getIntentData, so both must use the
	 * same keys.
	 */
	private static final String KEY_HTML_PATH = "key_localPath";
	private static final String KEY_TEMPLATE_ID = "key_templateId";
	private static final String KEY_CATEGORY_ID = "key_categoryId";
	private static final String KEY_GROUP_ID = "key_groupId";
	private static final String KEY_TEMPLATE_NAME = "key_templateName";
	private static final String KEY_TITLE = "key_title";
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE_LING_EDIT = 0;
	private static final int REQUEST_CODE_CONTACTS = 1;
	private static final int REQUEST_CODE_MAP = 2;
	
	private XLWebView mXLWebView;
	private String mHtmlPath;
	private int mTemplateId;
	private int mCategoryId;
	private int mGroupId;
	private String mTemplateName;
	private String mTitle;

	private SendLingInfo mSendLingInfo;
	private VoicePlayer mPlayer;
	/**
	 * onClick ignores taps while this reports it is still cooling down.
	 */
	private ColdingTimer mColdingTimer = new ColdingTimer();
	
	private View mIvEdit;
	private View mIvSend;
	
	/**
	 * Whichever of the edit or send button is showing. It starts as edit, becomes send after an
	 * edit result, and the scroll detector hides and shows it.
	 */
	private View mCurrBtn;
	
	/**
	 * Static, so getScreenShot can return it without an instance and every instance shares it.
	 * onDestroy recycles it when it is not null.
	 */
	private static Bitmap mScreenShot;
	private UMSocialService mController;
	private Context context;
	private ScrollDetector mScrollDetector = new ScrollDetector() {
		@Override
		public void onScrollStart() {
			mCurrBtn.setVisibility(View.GONE);
		}
		
		@Override
		public void onScrollEnd() {
			mCurrBtn.setVisibility(View.VISIBLE);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template);
		
		getIntentData();
		initUI();
	}
	
	private void initUI(){
		initWebView();
		
		mIvEdit = findViewById(R.id.iv_template_edit);
		mIvSend = findViewById(R.id.iv_template_send);
		
		mIvEdit.setOnClickListener(this);
		mIvSend.setOnClickListener(this);
		
		mCurrBtn = mIvEdit;
	}

	@SuppressWarnings("deprecation")
	private void initWebView(){
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		
		mSendLingInfo = new SendLingInfo();
		mSendLingInfo.location = new Location();
		mSendLingInfo.mobileNumbers = new ArrayList<String>();
		
		mSendLingInfo.title = mTitle;
		mSendLingInfo.paymentType = -1;
		
		// Example: at 10:00 the start is 12:00 and the end is 12:30. Both are stored as Unix
		// seconds by dividing the milliseconds by 1000.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, 2);
		mSendLingInfo.startTime = calendar.getTimeInMillis()/1000;
		
		calendar.add(Calendar.MINUTE, 30);
		mSendLingInfo.endTime = calendar.getTimeInMillis()/1000;
		
		mXLWebView =  (XLWebView) findViewById(R.id.wv_template);
		mXLWebView.setJsListener(new XLJsMethod());
		
		String pageUrl = mHtmlPath==null?DEFAULT_HTML_PATH:mHtmlPath;
		mXLWebView.loadPage(pageUrl, new XLWebView.PageLoadingListener() {
			
			@Override
			public void onPageFinished() {
				// Runs only after the page has loaded. The page gets the name and share URL only
				// on the default path, and the preview of the current SendLingInfo in every case.
				if(mHtmlPath==null){
					mXLWebView.loadContent(mTemplateName,ApiUrl.getShareUrl());
				}
				mXLWebView.previewTemplate(mSendLingInfo);
			}
		});
		
		mXLWebView.setOnTouchListener(this);
	}
	
	/**
	 * Does nothing without a recording URL. The player is created on first use, and when playback
	 * ends it tells the page and drops itself, so the next play builds a fresh player.
	 */
	private void playVoice(){
		if(!TextUtils.isEmpty(mSendLingInfo.recurl)){
			if(mPlayer==null){
				mPlayer = new VoicePlayer(this,new VoicePlayer.OnComplete() {
					@Override
					public void onComplete() {
						mXLWebView.jsAddVoice();
						mPlayer=null;
					}
				});
			}
			mPlayer.playRecord(mSendLingInfo.recurl);
			mXLWebView.jsPlayVoice();
		}
	}
	
	/** 模板界面跳转 */
	public static void actionStart(Context context,TemplateInfo info){
		Intent intent = new Intent(context,TemplateActivity.class);
		intent.putExtra(KEY_HTML_PATH, info.htmlPath);
		intent.putExtra(KEY_TEMPLATE_ID, info.id);
		// The template-name extra carries info.imageUrl. That value becomes mTemplateName, which
		// feeds loadContent and the share image URL.
		intent.putExtra(KEY_TEMPLATE_NAME, info.imageUrl);
		intent.putExtra(KEY_CATEGORY_ID, info.categoryId);
		intent.putExtra(KEY_GROUP_ID, info.groupId);
		intent.putExtra(KEY_TITLE, info.title);
		
		context.startActivity(intent);
	}
	
	private void getIntentData(){
		mHtmlPath = getIntent().getStringExtra(KEY_HTML_PATH);
		// The integer ids fall back to 0 when the extra is missing.
		mTemplateId = getIntent().getIntExtra(KEY_TEMPLATE_ID, 0);
		mTemplateName = getIntent().getStringExtra(KEY_TEMPLATE_NAME);
		mCategoryId = getIntent().getIntExtra(KEY_CATEGORY_ID, 0);
		mGroupId = getIntent().getIntExtra(KEY_GROUP_ID, 0);
		mTitle = getIntent().getStringExtra(KEY_TITLE);
	}
	
	@Override
	public void onBackBtnClickListener() {
		finish();
	}

	@Override
	public void onClick(View v) {
		//冷却期间忽略重复点击
		if(!mColdingTimer.isColding()){
			switch (v.getId()) {
			case R.id.iv_template_edit:
				startLingEdit();
				break;
				
			case R.id.iv_template_send:
				sendLing();
				break;
			}
		}
	}

	/**
	 * A user who is not logged in gets the login dialog. Otherwise the editor opens for a result,
	 * starting from the current title.
	 */
	private void startLingEdit(){
		//判断是否已登陆
		UserConfig config = UserConfig.getInstance(this);
		boolean loggedIn = config.isLoggedIn();
		if(!loggedIn){
			TipTools.showLoginDialog(TemplateActivity.this);
		}else{
			LingEditActivity.actionStartForResult(this, REQUEST_CODE_LING_EDIT,mSendLingInfo.title);
		}
	}
	
	public static Bitmap getScreenShot(){
		return mScreenShot;
	}
	
	@Override
	protected void onDestroy() {
		if(mScreenShot!=null){
			mScreenShot.recycle();
		}
		if(mPlayer!=null){
			mPlayer.release();
		}
		super.onDestroy();
	}
	
	/**
	 * The progress dialog is dismissed in the callback on both success and failure. lingModule is
	 * final so the callback can reuse it to upload the position.
	 */
	private void sendLing(){
		TipTools.showProgressDialog(TemplateActivity.this);
		final LingModule lingModule = new LingModule(this);
		lingModule.sendLing(this,mSendLingInfo, new ApiCallback() {
			@Override
			public void onSendLingComplete(boolean isSuccess,int lingId,String errDescription) {
				TipTools.dismissProgressDialog();
				if(isSuccess){
					//上传位置信息
					uploadPosition(lingModule);
					showShareDialog(lingId);
				}else{
					// The invalid-token case is detected by comparing the error text with the
					// ERR008 string resource; any other failure shows a generic toast.
					String InvalidToken = getString(R.string.ERR008);
					if(errDescription.equals(InvalidToken)){
						TipTools.showInvalidTokenDialog(TemplateActivity.this);
					}else{
						TipTools.shortToast(getApplicationContext(), R.string.tip_ling_send_failure);
					}
				}
			}
		});
	}
	
	/**
	 * Sends a one-item list holding the last latitude and longitude saved in UserConfig.
	 */
	protected void uploadPosition(LingModule lingModule){
		List<Position> list = new ArrayList<Position>();
		
		UserConfig config = UserConfig.getInstance(this);
		double latitude = config.getLatitude();
		double longitude = config.getLongitude();
		
		Position position = new Position(latitude,longitude,0);
		list.add(position);
		
		lingModule.uploadPositions(list,null, new ApiCallback() {
			
		});
	}
	
	@SuppressLint("InflateParams")
	protected void showShareDialog(int lingId){
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View layout = getLayoutInflater().inflate(R.layout.dialog_share, null);
		DialogClickListener listener = new DialogClickListener(dialog);
		layout.findViewById(R.id.imgbtn_template_dialog_qq).setOnClickListener(listener);
		layout.findViewById(R.id.imgbtn_template_dialog_wechat).setOnClickListener(listener);
		layout.findViewById(R.id.imgbtn_template_dialog_weibo).setOnClickListener(listener);
		layout.findViewById(R.id.btn_template_dialog_skip).setOnClickListener(listener);

		String webPageUrl = LingShare.getShareUrl(lingId);
		String shareImgUrl = LingShare.getShareImageUrl(mTemplateName);
		String shareText = TextUtils.isEmpty(mSendLingInfo.description)?mSendLingInfo.title:mSendLingInfo.description;
		LingShare.initLingShare(this, webPageUrl, mSendLingInfo.title, shareText, shareImgUrl);
		
		dialog.setCancelable(false);
		dialog.setContentView(layout);
		dialog.show();
	}
	
	private void jumpMyling(){
		MyLingsActivity.actionStart(this, MyLingsActivity.INDEX_MYLINGS);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is passed to the share SDK's sign-in handler first, whatever the result code.
		// The screen's own requests are handled only on RESULT_OK.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

		if(resultCode == RESULT_OK){
			switch (requestCode) {
				case REQUEST_CODE_LING_EDIT:
					onLingEditBack(data);
					break;
					
				case REQUEST_CODE_CONTACTS:
					onContactsBack(data);
					break;
					
				case REQUEST_CODE_MAP:
					onMapLocationBack(data);
					break;
			}
		}
	}
	
	private void onMapLocationBack(Intent data){
		if(data!=null){
			// "key_location" here and "key_peoples" below must match the keys the map and contacts
			// screens put in their results.
			Location loc = data.getParcelableExtra("key_location");
			if(loc!=null){
				mSendLingInfo.location = loc;
				mXLWebView.jsPinLocation(loc.name);
			}
		}
	}
	
	private void onContactsBack(Intent data){
		if(data!=null){
			ArrayList<String> list = data.getStringArrayListExtra("key_peoples");
			if(list!=null){
				mSendLingInfo.mobileNumbers = list;
				mXLWebView.jsInviteFriends(""+list.size());
			}
		}
	}
	
	/**
	 * The edited object replaces the whole SendLingInfo, including the location and numbers set
	 * earlier. The template, category and group ids are re-attached because they come from this
	 * screen's intent.
	 */
	private void onLingEditBack(Intent data){
		if(data!=null){
			
			mCurrBtn = mIvSend;
			mIvEdit.setVisibility(View.GONE);
			mIvSend.setVisibility(View.VISIBLE);
			
			mSendLingInfo = data.getParcelableExtra("key_sendLing");
            mSendLingInfo.templateId = mTemplateId;
            mSendLingInfo.categoryId = mCategoryId;
            mSendLingInfo.groupId = mGroupId;
            
			mXLWebView.previewTemplate(mSendLingInfo);
		}
	}
	
	/**
	 * Receives calls from the page's scripts. The profile and review callbacks do nothing on this
	 * screen.
	 */
	private class XLJsMethod implements XLWebView.JsMethod{
		@Override
		public void onPinLocation() {
			Intent intent = new Intent(TemplateActivity.this, BaiduMapActivity.class);
			startActivityForResult(intent, REQUEST_CODE_MAP);
		}

		@Override public void onViewProfile() {}
		@Override public void onReviewReport() {}
		@Override public void onReviewDelete() {}

		@Override
		public void onAddPhoto() {
			// Acts only when an image URL is set: it opens the viewer and passes the same URL to
			// the page.
			if(!TextUtils.isEmpty(mSendLingInfo.imageUrl)){
				PhotoWatchActivity.actionStart(TemplateActivity.this, mSendLingInfo.imageUrl);
				mXLWebView.jsAddPhoto(mSendLingInfo.imageUrl);
			}
		}

		@Override
		public void onInviteFriends() {
			ContactsActivity.actionStart(TemplateActivity.this, mSendLingInfo.mobileNumbers, REQUEST_CODE_CONTACTS);
		}

		@Override
		public void onAddVoice() {
			playVoice();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's return value decides whether the web view still handles the touch itself.
		return mScrollDetector.onTouch(v, event);
	}
	
	/** 分享dialog点击事件 */
	private class DialogClickListener implements View.OnClickListener{
		
		private Dialog mDialog;
		
		public DialogClickListener(Dialog dialog){
			mDialog = dialog;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgbtn_template_dialog_qq:
					LingShare.performShare(SHARE_MEDIA.QQ, TemplateActivity.this);
					break;
					
				case R.id.imgbtn_template_dialog_wechat:
					LingShare.performShare(SHARE_MEDIA.WEIXIN, TemplateActivity.this);
					break;
					
				case R.id.imgbtn_template_dialog_weibo:
					LingShare.sinaShare(SHARE_MEDIA.SINA, TemplateActivity.this);
					break;
					
				case R.id.btn_template_dialog_skip:
					mDialog.dismiss();
					jumpMyling();
					break;
			}
		}
	}
}

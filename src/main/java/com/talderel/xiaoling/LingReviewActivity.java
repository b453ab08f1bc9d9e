/*
 * Shows the review page for one MyLingInfo, received through actionStart, in an XLWebView. The
 * network is checked once at creation: with a connection the web layout is shown and loads an
 * event or ling review URL chosen by type; without one an error layout with its own back button is
 * shown. Page scripts reach the activity through XLJsMethod, and only the delete and report
 * callbacks act, by toggling the back button. Sharing builds its URL and image from the ling's id
 * and template key.
 */
package com.talderel.xiaoling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.LingShare;
import com.talderel.xiaoling.utility.NetUtil;
import com.talderel.xiaoling.utility.UserConfig;
import com.talderel.xiaoling.view.XLWebView;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class LingReviewActivity extends BaseActivity implements View.OnClickListener {

	private XLWebView mXLWebView;
	private MyLingInfo mLingInfo;
	private static final String KEY_LING = "key_ling";
	private View mBackBtn;
	// onClick treats a view whose id equals this constant as the share button.
	private static final int MENU_BTN_SHARE = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ling_review);

		getIntentData();
		initUI();
	}

	public static void actionStart(Context context, MyLingInfo ling) {
		Intent it = new Intent(context, LingReviewActivity.class);
		it.putExtra(KEY_LING, ling);
		context.startActivity(it);
	}

	private void getIntentData() {
		mLingInfo = getIntent().getParcelableExtra(KEY_LING);
	}
	
	private void shareLing() {
		String url = LingShare.getShareUrl(mLingInfo.lingId);
		String title = mLingInfo.topic;
		String description = mLingInfo.topic;
		String imageUrl = LingShare.getShareImageUrl(mLingInfo.templateKey);
		LingShare.myLingShare(this, url, title, description, imageUrl);
	}

	private void initUI() {
		mBackBtn = findViewById(R.id.iv_lingreview_back);
		mBackBtn.setOnClickListener(this);
		
		mXLWebView = (XLWebView) findViewById(R.id.wv_lingReview);
		setWebView(mXLWebView);

		View rlyNetworkWrong = findViewById(R.id.rlayout_network_wrong);
		View rlyLingReview = findViewById(R.id.flayout_ling_review);
		// Checked only here; there is no retry, so an offline start stays on the error layout
		// until the user goes back.
		if (NetUtil.isNetworkAvailable(this)) {
			rlyNetworkWrong.setVisibility(View.GONE);
			rlyLingReview.setVisibility(View.VISIBLE);
			// The JS listener is attached before loadUrl so callbacks from the page are handled
			// from the first load.
			mXLWebView.setJsListener(new XLJsMethod());
			// An event loads the event review URL; any other type loads the ling review URL.
			if (mLingInfo.type == LingModule.TYPE_EVENT) {
				mXLWebView.loadUrl(LingModule.getEventReviewUrl(mLingInfo.lingId));
			} else {
				mXLWebView.loadUrl(LingModule.getLingReviewUrl(mLingInfo.lingId));
			}
		} else {
			rlyLingReview.setVisibility(View.GONE);
			rlyNetworkWrong.setVisibility(View.VISIBLE);
		}

		ImageView IvLingReviewWrongBack = (ImageView) findViewById(R.id.iv_lingreview_wrong_back);
		IvLingReviewWrongBack.setOnClickListener(this);
	}

	// Five of the seven callbacks do nothing. A delete shows the back button and a report hides
	// it.
	private class XLJsMethod implements XLWebView.JsMethod {

		@Override
		public void onAddPhoto() {
			// Do nothing
		}

		@Override
		public void onAddVoice() {
			// Do nothing
		}

		@Override
		public void onInviteFriends() {
			// Do nothing
		}

		@Override
		public void onPinLocation() {
			// Do nothing
		}

		@Override
		public void onViewProfile() {
			// Do nothing
		}

		@Override
		public void onReviewDelete() {
			mBackBtn.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReviewReport() {
			mBackBtn.setVisibility(View.GONE);
		}

	}

	private void setWebView(WebView webView) {
		WebSettings websettings = webView.getSettings();
		websettings.setUseWideViewPort(false);
		websettings.setLoadWithOverviewMode(true);
		websettings.setSupportZoom(false);
		websettings.setBuiltInZoomControls(false);
		websettings.setJavaScriptEnabled(true);
		websettings.setAllowContentAccess(true);
		websettings.setJavaScriptCanOpenWindowsAutomatically(true);
		websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.requestFocusFromTouch();

		// 如果用户更新了头像则清除缓存以更新用户头像
		UserConfig cm = UserConfig.getInstance(this);
		// The flag is reset before the cache is cleared, so only the first review opened after an
		// icon change reloads from the network.
		if (cm.isInvalidateUserIcon()) {
			cm.invalidateUserIcon(false);
			webView.clearCache(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case MENU_BTN_SHARE:
			shareLing();
			break;
		case R.id.iv_lingreview_back:
			finish();// 打开灵回顾时，网络是好的，则点返回直接finish
			break;
		case R.id.iv_lingreview_wrong_back:
			finish();// 打开灵回顾时，网络错误，则点返回直接finish
			break;
		default:
			break;
		}
	}

}

/*
 * Shows one ling, read from the "key_ling" argument, inside an XLWebView with a row of action
 * buttons below it. onCreate checks whether the current account hosts the ling. onCreateView then
 * loads one of two pages: an event page that reports http link clicks, or a template page wired to
 * the XLJsMethod callbacks. For templates it also fetches the detail, pushes it into the page once
 * the page has finished loading, and then fetches participant counts. hideFooter/showFooter,
 * HttpListener and onKeyDown hide and restore the footer together with the activity's title bar as
 * the web view leaves and returns to the ling page.
 */
package com.talderel.xiaoling.fragment;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talderel.xiaoling.LingStatusActivity;
import com.talderel.xiaoling.LocationMapActivity;
import com.talderel.xiaoling.MyLingsActivity;
import com.talderel.xiaoling.ParticipantActivity;
import com.talderel.xiaoling.PhotoWatchActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.db.LingListDBUtility;
import com.talderel.xiaoling.model.LingDetailInfo;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.tools.LingShare;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.UserConfig;
import com.talderel.xiaoling.utility.VoicePlayer;
import com.talderel.xiaoling.view.XLWebView;

public class LingDetailFragment extends BaseFragment implements View.OnClickListener {

	private XLWebView mXlWebView;
	private boolean mIsHost;
	/**
	 * Read from the arguments in onCreate, and onCreateView reads its fields directly, so the
	 * arguments must carry a ling under "key_ling".
	 */
	private MyLingInfo mLingInfo;
	/**
	 * Null until the detail request succeeds, and only requested for non-event lings, so for
	 * events it stays null.
	 */
	private LingDetailInfo mLingDetailInfo;
	private static Bitmap mBluredShot; // 缓存模糊的截图
	/**
	 * Whichever of the two footer layouts initFooter made visible.
	 */
	private View mFooter;
	/**
	 * Created on the first voice tap and reused for later taps.
	 */
	private VoicePlayer mPlayer;

	/**
	 * The bundle must hold a MyLingInfo parcelable under "key_ling", which onCreate reads.
	 */
	public static LingDetailFragment newInstance(Bundle bundle) {
		LingDetailFragment frag = new LingDetailFragment();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLingInfo = getArguments().getParcelable("key_ling");

		if (mLingInfo != null) {
			AccountModule account = new AccountModule(getActivity());
			// Decides in initFooter between the host footer (delete/share) and the invitee footer
			// (reject/accept).
			mIsHost = account.isHost(mLingInfo.host.id);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup template = (ViewGroup) inflater.inflate(
				R.layout.fragment_template, container, false);

		template.setLayoutTransition(new LayoutTransition()); // 设置变化动画
		mXlWebView = (XLWebView) template.findViewById(R.id.wv_frag_template);

		// Only non-event lings fetch a detail; events show a server page for the ling id and share
		// through event urls instead.
		if (mLingInfo.type == LingModule.TYPE_EVENT) { // 活动
			float d = ImageTools.getScreenDensity(getActivity());
			// The 45dp is turned into pixels with the screen density, e.g. density 2.0 gives a
			// 90px top padding.
			template.setPadding(0, (int) (45 * d), 0, 0); // 活动模板顶部留出45dp
			mXlWebView.setHttpLinkClickListener(new HttpListener());
			mXlWebView.loadUrl(LingModule.getEventUrl(mLingInfo.lingId));
		} else {
			mXlWebView.setJsListener(new XLJsMethod());
			mXlWebView.loadUrl(LingModule.getTemplateUrl(mLingInfo.templateKey));
			// Started right after loadUrl, so the detail may arrive before or after the page
			// finishes; the callback handles both orders.
			getLingDetail();
		}

		initFooter(template);

		return template;
	}

	/**
	 * 获取令数据
	 */
	private void getLingDetail() {
		// Dismissed in the callback on both success and failure.
		TipTools.showProgressDialog(getActivity());
		LingModule lingModule = new LingModule(getActivity());
		lingModule.getLingDetail(mLingInfo.lingId, new ApiCallback() {

			@Override
			public void onGetLingDetailComplete(boolean success,
					final LingDetailInfo response, String errStr) {
				TipTools.dismissProgressDialog();
				if (success) {
					mLingDetailInfo = response;
					// Host id and name come from the list item passed in, not from the detail
					// response, and overwrite whatever the response held.
					mLingDetailInfo.hostId = mLingInfo.host.id;
					mLingDetailInfo.hostName = mLingInfo.host.userName;

					// 拼接出完整头像的路径
					UserConfig config = UserConfig.getInstance(getActivity());
					mLingDetailInfo.hostImg = config
							.getProfileCdnUriByUserId(mLingInfo.host.id);

					// 有可能页面还没加载完毕，先检查是否加载完毕，加载完后预览令
					if (mXlWebView.isPageFinished()) {
						// Counts are only requested after previewTemplate, so they are written
						// into a page that already shows the ling.
						mXlWebView.previewTemplate(response);
						getPersonCounts();
					} else {
						mXlWebView
								.setPageLoadingListener(new XLWebView.PageLoadingListener() {

									@Override
									public void onPageFinished() {
										mXlWebView
												.previewTemplate(mLingDetailInfo);
										getPersonCounts();
									}
								});
					}

				} else {
					TipTools.isInvalidToken(getActivity(), errStr,
							R.string.ERR000);
				}
			}
		});

	}

	/**
	 * 获取参与人数与到场人数
	 */
	protected void getPersonCounts() {
		LingModule lingModule = new LingModule(getActivity());
		lingModule.getPersons(mLingInfo.lingId, new ApiCallback() {

			@Override
			public void onGetPersonsComplete(boolean success, int all,
					int arrived, String errStr) {
				if (success) {
					// The page takes the arrived count first and the total second.
					mXlWebView.jsInviteFriends(arrived, all); // 到场人数/参与人数
				}
			}
		});
	}

	/**
	 * 初始化底部按钮
	 * 
	 * @param container
	 */
	private void initFooter(View container) {
		// Buttons are shown only before the ling is frozen. For any other status mFooter stays
		// null, and hideFooter/showFooter do nothing.
		int status = LingModule.getLingStatus(mLingInfo.startTime,
				mLingInfo.endTime);
		if (status == LingModule.LING_ACTIVATED || status == LingModule.LING_UNACTIVATED) {

			if (mIsHost) { // 主办方
				mFooter = container.findViewById(R.id.layout_frag_template_footer1);
				mFooter.setVisibility(View.VISIBLE);
				container.findViewById(R.id.btn_frag_template_delete)
						.setOnClickListener(this);
				container.findViewById(R.id.btn_frag_template_share)
						.setOnClickListener(this);

			} else { // 受邀方
				mFooter = container.findViewById(R.id.layout_frag_template_footer2);
				mFooter.setVisibility(View.VISIBLE);
				container.findViewById(R.id.btn_frag_template_reject)
						.setOnClickListener(this);
				container.findViewById(R.id.btn_frag_template_accept)
						.setOnClickListener(this);

			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each button only gets this listener in initFooter, so no case can fire while mFooter is
		// null.
		switch (v.getId()) {
		case R.id.btn_frag_template_delete: // 主办方－删除
			deleteLing();
			break;
		case R.id.btn_frag_template_share:
			shareLing();
			break;
		case R.id.btn_frag_template_reject: // 接受方－拒绝
			rejectInvitation();
			break;
		case R.id.btn_frag_template_accept: // 接受方－接受
			acceptInvitation();
			break;
		}
	}

	private void acceptInvitation() {
		LingModule lingModule = new LingModule(getActivity());
		// On success the user is sent to the my-lings tab; on failure the server's error text is
		// toasted and this page stays.
		lingModule.updateLingStatus(mLingInfo.lingId,
				LingModule.STATUS_ACCEPT, new ApiCallback() {

					@Override
					public void onUpadateLingStatusComplete(boolean success,
							String errStr) {
						if (success) {
							MyLingsActivity.actionStart(getActivity(),
									MyLingsActivity.INDEX_MYLINGS);
							TipTools.shortToast(getActivity(),
									"已加入活动");
						} else {
							TipTools.shortToast(getActivity(), errStr);
						}
					}
				});

	}

	private void rejectInvitation() {
		LingModule lingModule = new LingModule(getActivity());
		// Same flow as acceptInvitation, but with STATUS_REJECT and a different success toast.
		lingModule.updateLingStatus(mLingInfo.lingId,
				LingModule.STATUS_REJECT, new ApiCallback() {

					@Override
					public void onUpadateLingStatusComplete(boolean success,
							String errStr) {
						if (success) {
							MyLingsActivity.actionStart(getActivity(),
									MyLingsActivity.INDEX_MYLINGS);
							TipTools.shortToast(getActivity(),
									"拒绝了令邀请！");
						} else {
							TipTools.shortToast(getActivity(), errStr);
						}

					}
				});

	}

	private void deleteLing() {
		if (getActivity() != null) {
			// Guards against a detached fragment, because the dialog needs an activity context.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.ly_view_enquire, null);
			TextView tvEnquire = (TextView) view.findViewById(R.id.tv_enquire);
			tvEnquire.setText("确定删除该令？");
			builder.setView(view);

			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							LingModule lModule = new LingModule(getActivity());
							// The delete request starts only after the user confirms; the dialog
							// is dismissed as soon as the request is sent, not when it answers.
							lModule.deleteLing(mLingInfo.lingId,
									new ApiCallback() {
										@Override
										public void onDeleteLingComplete(
												boolean success, String errStr) {
											if (success) {
												LingListDBUtility dbUtil = LingListDBUtility
														.getInstannce(getActivity());
												// The local list row is removed only after the
												// server reports success, so the local list keeps
												// the ling when the server delete fails.
												dbUtil.deleteLing(mLingInfo.lingId);
												TipTools.shortToast(
														getActivity(),
														"删除令成功！");
												MyLingsActivity.actionStart(
														getActivity(),
														MyLingsActivity.INDEX_MYLINGS);
											} else {
												TipTools.isInvalidToken(
														getActivity(), errStr);
											}
										}
									});
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void shareLing() {
		// The subject is always the topic; the content starts as the topic and may be replaced by
		// the description below.
		String subject = mLingInfo.topic;
		String content = subject;
		String targetUrl;
		String imageUrl;

		if (mLingInfo.type == LingModule.TYPE_EVENT) { // 活动单独处理
			// Event shares are keyed by eventId, while the other branch uses lingId.
			targetUrl = LingModule.getEventDetailUrl(mLingInfo.eventId);
			imageUrl = LingModule.getEventImageUrl(mLingInfo.templateKey);
		} else {
			// The share text falls back to the topic when the description is empty or no detail
			// has arrived.
			if (mLingDetailInfo != null && !TextUtils.isEmpty(mLingDetailInfo.description)) {
				content = mLingDetailInfo.description;
			}
			targetUrl = LingShare.getShareUrl(mLingInfo.lingId);
			imageUrl = LingShare.getShareImageUrl(mLingInfo.templateKey);

		}
		LingShare.myLingShare(getActivity(), targetUrl, subject, content,
				imageUrl);

	}

	/**
	 * JS调用类
	 * 
	 */
	private class XLJsMethod implements XLWebView.JsMethod {

		@Override
		public void onPinLocation() {
			LocationMapActivity.actionStart(getActivity(),
					mLingDetailInfo.location);
		}

		@Override
		public void onReviewDelete() {

		}

		@Override
		public void onReviewReport() {

		}

		@Override
		public void onViewProfile() {

		}

		@Override
		public void onAddPhoto() {
			// Opens the photo viewer only when the detail has an image url; otherwise the tap does
			// nothing.
			if (!TextUtils.isEmpty(mLingDetailInfo.imageUrl)) {
				PhotoWatchActivity.actionStart(getActivity(),
						mLingDetailInfo.imageUrl);
			}
		}

		@Override
		public void onInviteFriends() {
			// Passes the detail's own id, not mLingInfo.lingId.
			ParticipantActivity.actionStart(getActivity(), mLingDetailInfo.id);
		}

		@Override
		public void onAddVoice() {
			// Does nothing when the detail has no recording url.
			if (!TextUtils.isEmpty(mLingDetailInfo.recurl)) {
				if (mPlayer == null)
					mPlayer = new VoicePlayer(getActivity(),
							new VoicePlayer.OnComplete() {

								@Override
								public void onComplete() {
									// Runs when playback ends, undoing the playing state that
									// jsPlayVoice set in the page.
									mXlWebView.jsAddVoice();
								}
							});

				mPlayer.playRecord(mLingDetailInfo.recurl);

				// Tells the page playback has begun; it runs right after playRecord on every tap,
				// reused player included.
				mXlWebView.jsPlayVoice();
			}
		}
	}

	private class HttpListener implements XLWebView.HttpLinkClickListener {

		@Override
		public void onHttpLinkClicked(String url) {
			// Leaving the ling page for a link hides the footer and title bar; onKeyDown brings
			// both back when the web view goes back.
			hideFooter();
			((LingStatusActivity) getActivity()).hideTitleBar();
		}

	}

	/**
	 * Static, so it is read without an instance and shared by every instance of this fragment.
	 */
	public static Bitmap getBluredScreenShot() {
		return mBluredShot;
	}

	@Override
	public void onDetach() {
		// Releases the static cached bitmap when the fragment detaches.
		if (mBluredShot != null)
			mBluredShot.recycle();
		super.onDetach();
	}

	/**
	 * Returns true only when the back key moved the web view back a page, so a caller can skip its
	 * own back handling; false leaves the key unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && mXlWebView.canGoBack()) {
			mXlWebView.goBack(); // goBack()表示返回WebView的上一页面
			showFooter(); // 显示底部Footer
			((LingStatusActivity) getActivity()).showTitleBar();
			return true;
		}
		return false;
	}

	/**
	 * Both footer toggles do nothing when initFooter chose no footer.
	 */
	public void hideFooter() {
		if (mFooter != null)
			mFooter.setVisibility(View.GONE);
	}

	public void showFooter() {
		if (mFooter != null)
			mFooter.setVisibility(View.VISIBLE);
	}

}

/*
 * Collects the fields of one SendLingInfo step by step and returns it to the caller as the
 * activity result. Three inner controllers share that object through EditController:
 * LaunchController owns the icon buttons that open an editor, EditController shows one edit box at
 * a time and writes confirmed values, and ResultController shows confirmed values as rows that can
 * be tapped to edit again. Location, people, camera and album editing go through
 * startActivityForResult, and onActivityResult routes the reply back to EditController's finish
 * methods. Each confirmed edit opens the next unset required field (topic, time, location,
 * people); once all four are set, the MORE and PREVIEW buttons appear. PREVIEW puts the info under
 * KEY_SEND_LING and finishes.
 */
package com.talderel.xiaoling;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.FileTool;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.view.PaymentEditBox;
import com.talderel.xiaoling.view.RecordEditBox;
import com.talderel.xiaoling.view.TimeEditBox;
import com.talderel.xiaoling.view.TopicEditBox;

import java.io.File;

/**
 * The activity itself listens only for the close icon; all other clicks go to the inner
 * controllers.
 */
public class LingEditActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Result extra key; its value is the SendLingInfo returned by LaunchPreview as a Parcelable.
	 */
	public final static String KEY_SEND_LING = "key_sendLing";

	/**
	 * Extra key for the initial topic text, read by getIntentData into mTopicInitial.
	 */
	public final static String KEY_TEMPLATE_NAME = "key_templateName";

	/**
	 * Request codes that onActivityResult switches on, so each must stay distinct.
	 */
	private final static int REQUEST_CODE_MAP = 1;
	private final static int REQUEST_CODE_CONTACTS = 2;
	private final static int REQUEST_CODE_CAMEARA = 3;
	private final static int REQUEST_CODE_ALBUM = 4;

	/**
	 * Created and cross-linked in initUI; onActivityResult dereferences mEditCtrlr, so it assumes
	 * onCreate has already run.
	 */
	protected EditController mEditCtrlr;
	protected ResultController mResultCtrlr;
	protected LaunchController mLaunchCtrlr;

	/**
	 * Initial topic text from the intent, null if the extra was absent; it must be set before
	 * EditController is built because initTopicEditBox reads it.
	 */
	protected String mTopicInitial;

	/**
	 * The caller gets the edited info back in its own onActivityResult under reqCode, as the
	 * KEY_SEND_LING extra.
	 */
	public static void actionStartForResult(Activity activity, int reqCode,
			String templateName) {
		Intent intent = new Intent(activity, LingEditActivity.class);
		intent.putExtra(KEY_TEMPLATE_NAME, templateName);
		activity.startActivityForResult(intent, reqCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ling_edit);
		
		// Order matters: the EditController built inside initUI passes mTopicInitial to the topic
		// box, so the intent must be read first.
		getIntentData();
		initUI();

	}

	private void getIntentData() {
		mTopicInitial = getIntent().getStringExtra(KEY_TEMPLATE_NAME);
	}

	private void initUI() {
		ViewGroup layout = (ViewGroup) findViewById(R.id.layout_lingedit);
		// LayoutTransition animates the children of this layout as edit boxes, buttons and result
		// rows switch between VISIBLE and GONE.
		LayoutTransition transition = new LayoutTransition();
		layout.setLayoutTransition(transition);
		// 点击关闭图标，退出该页面
		findViewById(R.id.iv_lignedit_close).setOnClickListener(this);

		// This single SendLingInfo is shared by every edit; its null or zero fields are how the
		// controllers tell which options are still unedited.
		SendLingInfo sengLing = new SendLingInfo();
		mLaunchCtrlr = new LaunchController();
		mEditCtrlr = new EditController(sengLing);
		mResultCtrlr = new ResultController();

		// All links must exist before launchEditBox runs, because it calls mEditCtrlr.showEditBox,
		// and edit callbacks call into mLaunchCtrlr and mResultCtrlr.
		mLaunchCtrlr.setEditController(mEditCtrlr);
		mEditCtrlr.setController(mLaunchCtrlr, mResultCtrlr);
		mResultCtrlr.setEditController(mEditCtrlr);

		// mCurrOption is still NONE here, and isOptionEdited(NONE) returns true, so no launch
		// button is re-shown on this first launch.
		mLaunchCtrlr.launchEditBox(Option.TOPIC);

		ImageView ivBackground = (ImageView) findViewById(R.id.iv_lingedit_background);
		// The blurred screenshot comes from TemplateActivity; when it returns null the background
		// keeps whatever the layout sets.
		Bitmap screenShot = TemplateActivity.getScreenShot();
		if (screenShot != null) {
			Bitmap bluredShot = ImageTools.fastblur(this, screenShot);
			ivBackground.setImageBitmap(bluredShot);
		}
	}

	/**
	 * TOPIC through PHOTO each map to a field of SendLingInfo. MORE and PREVIEW are only buttons.
	 * NONE is what getUneditedOption returns once all required fields are set.
	 */
	protected enum Option {
		NONE, TOPIC, TIME, LOC, PPL, PAYMENT, RECORD, PHOTO, MORE, PREVIEW
	}

	/**
	 * Owns the edit boxes and the shared SendLingInfo. Every confirm path writes the value and
	 * then calls finishEdit, and every cancel path calls cancelEditBox, so the state of the other
	 * two controllers follows from the data here.
	 */
	protected class EditController {
		private TopicEditBox mTopicEditBox;
		private TimeEditBox mTimeEditBox;
		private RecordEditBox mRecEditBox;
		private PaymentEditBox mPaymentEditBox;
		private View mPhotoEditBox;

		/**
		 * mHasMoreShown makes showPreviewAndMore show its buttons only once. mIsPaymentEdited
		 * exists because payment, unlike the other options, is not judged edited by a null or zero
		 * field.
		 */
		private boolean mHasMoreShown;
		private boolean mIsPaymentEdited;

		// 该活动所对应的页面需要展示的数据
		private SendLingInfo mSendLingInfo;

		private LaunchController mLaunchCtrlr;
		private ResultController mResultCtrlr;

		/**
		 * Looks up views with findViewById, so it needs setContentView to have run already.
		 */
		public EditController(SendLingInfo lingInfo) {
			mSendLingInfo = lingInfo;

			initTopicEditBox();
			initTimeEditBox();
			initPaymentEditBox();
			initRecordEditBox();
			initPhotoEditBox();
		}

		public void setController(LaunchController launchCtrlr,
				ResultController resultCtrlr) {
			mLaunchCtrlr = launchCtrlr;
			mResultCtrlr = resultCtrlr;
		}

		private void initTopicEditBox() {
			// 选取id为topicbox_lingedit的控件
			mTopicEditBox = (TopicEditBox) findViewById(R.id.topicbox_lingedit);
			// 设置此第一次展示在editbox中的文本信息
			mTopicEditBox.setTopic(mTopicInitial);
			mTopicEditBox.setOnCancelListener(new TopicEditBox.OnCancelListener() {

				@Override
				public void onCancel() {
					// Hides the keyboard before the box is hidden, so it does not stay up over the
					// next screen.
					hideSoftInput(mTopicEditBox);
					// 点击TopicEditBox的取消按钮，则取消编辑
					cancelEditBox(Option.TOPIC);
				}
			});
			mTopicEditBox.setOnConfirmListener(new TopicEditBox.OnConfirmListener() {
				@Override
				public void onConfirm(String topic) {
					// The title is set before finishEdit, so getUneditedOption no longer returns
					// TOPIC and moves on to TIME.
					mSendLingInfo.title = topic;
					hideSoftInput(mTopicEditBox);
					// 点击TopicEditBox的确定按钮，则完成编辑
					finishEdit(Option.TOPIC, topic);
				}
			});
		}

		protected void hideSoftInput(View view) {
			// hideSoftInputFromWindow needs the window token of a view that is attached to the
			// window.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		private void initTimeEditBox() {
			mTimeEditBox = (TimeEditBox) findViewById(R.id.timebox_lingedit);
			mTimeEditBox.setOnConfirmListener(new TimeEditBox.OnConfirmListener() {
				@Override
				public void onConfirm(String time, long startTime, long endTime) {
					// A nonzero startTime is what marks TIME as edited; a start time of exactly 0
					// would count as unedited.
					mSendLingInfo.startTime = startTime;
					mSendLingInfo.endTime = endTime;
					finishEdit(Option.TIME, time);
				}
			});

			mTimeEditBox.setOnCancelListener(new TimeEditBox.OnCancelListener() {
				@Override
				public void onCancel() {
					cancelEditBox(Option.TIME);
				}
			});
		}

		private void initPaymentEditBox() {
			mPaymentEditBox = (PaymentEditBox) findViewById(R.id.paymentbox_lingedit);
			mPaymentEditBox.setOnConfirmListener(new PaymentEditBox.OnConfirmListener() {
				@Override
				public void onConfirm(int paymentType, String payment) {
					// Only this flag marks payment as edited, so a cancel after a confirm re-shows
					// the payment result row instead of its launch button.
					mIsPaymentEdited = true;
					mSendLingInfo.paymentType = paymentType;

					finishEdit(Option.PAYMENT, payment);
				}
			});

			mPaymentEditBox.setOnCancelListener(new PaymentEditBox.OnCancelListener() {
				@Override
				public void onCancel() {
					cancelEditBox(Option.PAYMENT);
				}
			});
		}

		private void initRecordEditBox() {
			mRecEditBox = (RecordEditBox) findViewById(R.id.recbox_lingedit);
			mRecEditBox.setOnConfirmListener(new RecordEditBox.OnConfirmListener() {

				@Override
				public void onConfirm(String recFilePath, final String recLenStr) {
					// The progress dialog is dismissed either on the encode failure path in
					// encodeRecordFile or in the uploadRecord callback.
					TipTools.showProgressDialog(LingEditActivity.this);
					encodeRecordFile(recFilePath, recLenStr);
				}
			});

			mRecEditBox.setOnCancelListener(new RecordEditBox.OnCancelListener() {

				@Override
				public void onCancel() {
					cancelEditBox(Option.RECORD);
				}
			});

			mRecEditBox.setOnDeleteListener(new RecordEditBox.OnDeleteListener() {

				@Override
				public void onDelete() {
					// An empty recurl (null or "") means the recording was never uploaded, so only
					// the local temp file is removed. Otherwise recurl is cleared, which makes
					// isOptionEdited(RECORD) false again.
					if (TextUtils.isEmpty(mSendLingInfo.recurl)) {
						FileTool fileTool = new FileTool(LingEditActivity.this);
						String filePath = fileTool.getTempRecFilePath();
						fileTool.deleteFile(filePath);
					} else {
						mSendLingInfo.recurl = null;
					}
				}
			});
		}

		private void initPhotoEditBox() {
			mPhotoEditBox = findViewById(R.id.incl_lingedit_photo_edit);

			findViewById(R.id.btn_lingedit_photo_camera).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FileTool fileTool = new FileTool(
									LingEditActivity.this);
							// The camera writes to the temp photo path, and finishCamera looks for
							// the file at that same path afterwards.
							File file = new File(
									fileTool.getTempPhotoFilePath());
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							 //用于从拍照获取的图片，提高分辨率，以防大图片返回时进行压缩了，当然系统并没保证给我们这么大
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(file));
							startActivityForResult(intent,
									LingEditActivity.REQUEST_CODE_CAMEARA);
						}
					});

			findViewById(R.id.btn_lingedit_photo_album).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// ACTION_PICK on external image media; the chosen item's content URI
							// comes back through onActivityResult as REQUEST_CODE_ALBUM.
							Intent intent = new Intent(Intent.ACTION_PICK,
									null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intent,
									LingEditActivity.REQUEST_CODE_ALBUM);
						}
					});

			findViewById(R.id.btn_lingedit_photo_cancel)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelEditBox(Option.PHOTO);
						}
					});
		}

		/**
		 * If the option already has a value, the result row hidden for re-editing is shown again;
		 * otherwise its launch button comes back so the edit can be started later.
		 */
		private void cancelEditBox(Option option) {
			hideAllEditBox();
			if (isOptionEdited(option)) {
				mResultCtrlr.showPrevHideResult();
			} else {
				mLaunchCtrlr.showLaunchButton(option);
			}
		}

		//点击了确认按钮，则显示edit结果，然后显示下一项的edit进行展示，并隐藏该项目的launch界面（点击后，逐个进行编辑，直到未编辑为止）
		private void finishEdit(Option option, String resultText) {
			// Trace: after TOPIC is confirmed, title is set but startTime is 0, so TIME's box
			// opens and its button hides. When all four required fields are set, NONE is returned,
			// showEditBox shows MORE and PREVIEW, and hideLaunchButton(NONE) does nothing.
			mResultCtrlr.showResult(option, resultText);
			Option uneditedOption = getUneditedOption();
			showEditBox(uneditedOption);
			mLaunchCtrlr.hideLaunchButton(uneditedOption);//一开始全展示，点击完隐藏，直到无才停止
		}

		/**
		 * Only one edit box is ever visible, because showEditBox and cancelEditBox both start
		 * here.
		 */
		public void hideAllEditBox() {
			mTopicEditBox.setVisibility(View.GONE);
			mTimeEditBox.setVisibility(View.GONE);
			mPaymentEditBox.setVisibility(View.GONE);
			mRecEditBox.setVisibility(View.GONE);
			mPhotoEditBox.setVisibility(View.GONE);
		}

		//选择编辑框，会弹出相关的activity，以进行相关功能
		public void showEditBox(Option option) {
			hideAllEditBox();
			// LOC and PPL open another activity instead of a box, and PREVIEW shows nothing. Every
			// box is already hidden when the switch runs.
			switch (option) {
			case TOPIC:
				mTopicEditBox.setVisibility(View.VISIBLE);
				break;
			case TIME:
				mTimeEditBox.setVisibility(View.VISIBLE);
				break;
			case LOC:
				editLocation();
				break;
			case PPL:
				editPeople();
				break;
			case PAYMENT:
				mPaymentEditBox.setVisibility(View.VISIBLE);
				break;
			case RECORD:
				mRecEditBox.setVisibility(View.VISIBLE);
				break;
			case PHOTO:
				mPhotoEditBox.setVisibility(View.VISIBLE);
				break;
			case PREVIEW:
				break;
			case NONE:
				showPreviewAndMore();
				break;
			}

		}

		private void showPreviewAndMore() {
			// Without this guard, the MORE button could come back after the user tapped it and it
			// was hidden.
			if (mHasMoreShown) {
				return;
			} else {
				mHasMoreShown = true;
				mLaunchCtrlr.showLaunchButton(Option.MORE);
				mLaunchCtrlr.showLaunchButton(Option.PREVIEW);
			}
		}

		private void editPeople() {
			// Passes the current mobileNumbers, which are null until people were first confirmed.
			ContactsActivity.actionStart(LingEditActivity.this,
					mSendLingInfo.mobileNumbers, REQUEST_CODE_CONTACTS);
		}

		private void editLocation() {
			Intent intent = new Intent(LingEditActivity.this,
					BaiduMapActivity.class);
			startActivityForResult(intent, REQUEST_CODE_MAP);
		}

		public void finishEditLocation(Intent data) {
			// Null data means the map screen returned no result: the edit is cancelled and, if
			// time is still unset, its editor reopens.
			if (data == null) {
				cancelEditBox(Option.LOC);
				checkTimeEdit();
			} else {
				// Reads the location from the "key_location" extra; its name is shown as the
				// result text.
				mSendLingInfo.location = data.getParcelableExtra("key_location");
				finishEdit(Option.LOC, mSendLingInfo.location.name);

			}

		}

		/**
		 * After a cancelled picker, the user is returned to the time editor only while startTime
		 * is still 0. mEditCtrlr here is this same instance.
		 */
		private void checkTimeEdit() {
			if (!LingEditActivity.this.mEditCtrlr.isOptionEdited(Option.TIME)) {
				mLaunchCtrlr.launchEditBox(Option.TIME);
			}
		}

		public void finishEditPeople(Intent data) {
			if (data != null) {
				mSendLingInfo.mobileNumbers = data
						.getStringArrayListExtra("key_peoples");
				// The result text is the count of numbers plus "人", e.g. three numbers give "3人".
				finishEdit(Option.PPL, mSendLingInfo.mobileNumbers.size() + "人");
			} else {
				cancelEditBox(Option.PPL);
				checkTimeEdit();
			}
		}

		// 从相机获取图片
		public void finishCamera(int resultCode) {
			FileTool fileTool = new FileTool(LingEditActivity.this);
			String imgPath = fileTool.getTempPhotoFilePath();
			File file = new File(imgPath);
			// Both a RESULT_OK and an existing file at the temp path are required; a camera that
			// returns OK without writing the file falls into the failure branch.
			if (resultCode == RESULT_OK && file.exists()) {
				TipTools.showProgressDialog(LingEditActivity.this);
				uploadPhoto(imgPath, 1);
			} else {
				TipTools.shortToast(LingEditActivity.this,
						R.string.tip_get_img_failure);

				cancelEditBox(Option.PHOTO);//如果文件出错，则取消photo的编辑
				checkTimeEdit();
			}
		}

		// 从相册获取照片：从finishAlbum到finishEdit都相当于一个回调函数
		private void finishAlbum(Intent data) {
			// The content URI is turned into a file path by ImageTools before decoding; missing
			// data is treated like a failed pick.
			if (data != null && data.getData() != null) {

				TipTools.showProgressDialog(LingEditActivity.this);
				String imgPath = ImageTools.getRealFilePath(
						LingEditActivity.this, data.getData());
				uploadPhoto(imgPath, 1);
			} else {
				TipTools.shortToast(LingEditActivity.this,
						R.string.tip_get_img_failure);
				cancelEditBox(Option.PHOTO);
				checkTimeEdit();
			}
		}

		// 上传图片
		private void uploadPhoto(final String imgFilePath, final int photoType) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inSampleSize 4 decodes at a quarter of each dimension, e.g. 4000x3000 becomes
			// 1000x750, about 1/16 of the pixels, which keeps the Base64 payload small.
			opts.inSampleSize = 4;
			final Bitmap bitmap = BitmapFactory.decodeFile(imgFilePath, opts);
			// A file that cannot be decoded ends the flow here, with the dialog dismissed and the
			// photo edit cancelled.
			if (bitmap == null) {
				TipTools.dismissProgressDialog();
				TipTools.shortToast(LingEditActivity.this, R.string.tip_get_img_failure);
				cancelEditBox(Option.PHOTO);
				checkTimeEdit();
				return;
			}
			String base64 = ImageTools.bitmapToBase64(bitmap);

			LingModule lingModule = new LingModule(LingEditActivity.this);
			// Media type 0 is used for photos here, and 1 for recordings in uploadRecord.
			lingModule.uploadMedia(0, base64, new ApiCallback() {
				@Override
				public void onUploadMediaComplete(boolean isSuccess,
						String errStr, String url) {
					TipTools.dismissProgressDialog();
					if (isSuccess) {
						// imageUrl being non-null is what marks PHOTO as edited. The result text
						// passed on is photoType as a string, "1" from both callers.
						mSendLingInfo.imageUrl = url;

						mResultCtrlr.setPhotoResult(bitmap);
						finishEdit(Option.PHOTO, photoType + "");

						FileTool fileTool = new FileTool(LingEditActivity.this);
						// The bitmap is cached under a name derived from the returned url, and the
						// file it was decoded from is then deleted.
						String photoName = fileTool.getMediaFileName(url);
						fileTool.chachePhoto(bitmap, photoName);
						fileTool.deleteFile(imgFilePath);

						TipTools.shortToast(LingEditActivity.this,
								R.string.tip_upload_success);
					} else {
						TipTools.shortToast(LingEditActivity.this,
								R.string.tip_upload_failure);
					}
					// Recycled in both branches, after setPhotoResult and chachePhoto have used
					// it.
					bitmap.recycle();
				}
			});
		}

		// 对语音文件进行BASE64编码
		private void encodeRecordFile(String recFilePath, final String recLenStr) {
			// fileToBase64 reports back through this Handler. It is built on the calling thread,
			// which is the UI thread for the record box listener, so handleMessage can touch
			// views. what == 0 carries the Base64 string in obj; any other value is a failure.
			FileTool.fileToBase64(recFilePath, new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					if (msg.what == 0) {
						String base64Str = (String) msg.obj;
						uploadRecord(base64Str, recLenStr);
					} else {
						TipTools.dismissProgressDialog();
						TipTools.shortToast(LingEditActivity.this,
								R.string.tip_upload_failure);
					}
					return false;
				}
			}));
		}

		/**
		 * Uploads the encoded recording as media type 1. On success the temp recording is renamed
		 * to a name derived from the url. On failure the record edit is cancelled.
		 */
		protected void uploadRecord(String base64Str, final String recLenStr) {
			LingModule lingModule = new LingModule(LingEditActivity.this);
			lingModule.uploadMedia(1, base64Str, new ApiCallback() {
				@Override
				public void onUploadMediaComplete(boolean isSuccess,
						String errStr, String url) {
					TipTools.dismissProgressDialog();
					if (isSuccess) {
						// getUneditedOption does not look at recurl, so the order of this call and
						// the assignment below does not change which box opens next.
						finishEdit(Option.RECORD, recLenStr);
						mSendLingInfo.recurl = url;

						FileTool fileTool = new FileTool(LingEditActivity.this);
						String filePath = fileTool.getTempRecFilePath();
						String newName = fileTool.getMediaFileName(url);
						fileTool.renameRecFile(filePath, newName);

						TipTools.shortToast(LingEditActivity.this,
								R.string.tip_upload_success);
					} else {
						TipTools.shortToast(LingEditActivity.this,
								R.string.tip_upload_failure);

						cancelEditBox(Option.RECORD);
					}
				}
			});
		}

		/**
		 * Checks the required fields in a fixed order: topic, time, location, people. Payment,
		 * record and photo are never returned, so they are only edited when launched directly.
		 */
		public Option getUneditedOption() {
			Option result;
			if (mSendLingInfo.title == null) {
				result = Option.TOPIC;
			} else if (mSendLingInfo.startTime == 0) {
				result = Option.TIME;
			} else if (mSendLingInfo.location == null) {
				result = Option.LOC;
			} else if (mSendLingInfo.mobileNumbers == null) {
				result = Option.PPL;
			} else {
				result = Option.NONE;
			}
			return result;
		}

		/**
		 * The default is true, so NONE, MORE and PREVIEW count as edited. launchEditBox relies on
		 * this so it never tries to re-show a button for them.
		 */
		public boolean isOptionEdited(Option option) {
			boolean result = true;
			switch (option) {
			case TOPIC:
				if (mSendLingInfo.title == null) {
					result = false;
				}
				break;
			case TIME:
				if (mSendLingInfo.startTime == 0) {
					result = false;
				}
				break;
			case LOC:
				if (mSendLingInfo.location == null) {
					result = false;
				}
				break;
			case PPL:
				if (mSendLingInfo.mobileNumbers == null) {
					result = false;
				}
				break;
			case PAYMENT:
				result = mIsPaymentEdited;
				break;
			case RECORD:
				if (mSendLingInfo.recurl == null) {
					result = false;
				}
				break;
			case PHOTO:
				if (mSendLingInfo.imageUrl == null) {
					result = false;
				}
				break;
			default:
				break;
			}

			return result;
		}

		/**
		 * Returned to LaunchPreview, which puts it into the result intent.
		 */
		public Parcelable getLingInfo() {
			return mSendLingInfo;
		}

	}

	/**
	 * Maps the icon buttons to options and remembers the last launched option, so it can restore
	 * the button of an edit that was left unfinished.
	 */
	protected class LaunchController implements View.OnClickListener {

		/**
		 * Last option launched from a button (or set by MORE or PREVIEW); it starts as NONE.
		 */
		private Option mCurrOption = Option.NONE;
		private View mIvTheme;
		private View mIvTime;
		private View mIvLocation;
		private View mIvPeople;
		private View mIvPayment;
		private View mIvRecord;
		private View mIvPhoto;
		private View mIvPreview;
		private View mIvMore;

		private EditController mEditCtrlr;

		// edit过程中的启动控制器
		public LaunchController() {
			mIvTheme = findViewById(R.id.iv_lingedit_topic);
			mIvTime = findViewById(R.id.iv_lingedit_time);
			mIvLocation = findViewById(R.id.iv_lingedit_loc);
			mIvPeople = findViewById(R.id.iv_lingedit_ppl);
			mIvPayment = findViewById(R.id.iv_lingedit_payment);
			mIvRecord = findViewById(R.id.iv_lingedit_record);
			mIvPhoto = findViewById(R.id.iv_lingedit_photo);
			mIvPreview = findViewById(R.id.iv_lingedit_preview);
			mIvMore = findViewById(R.id.iv_lingedit_more);

			mIvTheme.setOnClickListener(this);
			mIvTime.setOnClickListener(this);
			mIvLocation.setOnClickListener(this);
			mIvPeople.setOnClickListener(this);
			mIvPayment.setOnClickListener(this);
			mIvRecord.setOnClickListener(this);
			mIvPhoto.setOnClickListener(this);
			mIvPreview.setOnClickListener(this);
			mIvMore.setOnClickListener(this);
		}

		public void setEditController(EditController editCtrlr) {
			mEditCtrlr = editCtrlr;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_lingedit_topic:
				launchEditBox(Option.TOPIC);
				break;
			case R.id.iv_lingedit_time:
				launchEditBox(Option.TIME);
				break;
			case R.id.iv_lingedit_loc:
				launchEditBox(Option.LOC);
				break;
			case R.id.iv_lingedit_ppl:
				launchEditBox(Option.PPL);
				break;
			case R.id.iv_lingedit_payment:
				launchEditBox(Option.PAYMENT);
				break;
			case R.id.iv_lingedit_record:
				launchEditBox(Option.RECORD);
				break;
			case R.id.iv_lingedit_photo:
				launchEditBox(Option.PHOTO);
				break;
			// MORE reveals the three optional buttons and then hides itself.
			case R.id.iv_lingedit_more:
				showMoreOptions();
				hideLaunchButton(Option.MORE);
				break;
			case R.id.iv_lingedit_preview:
				LaunchPreview();
				break;
			}
		}

		/**
		 * Example: TIME is open and unconfirmed, and the user taps LOC. startTime is still 0 and
		 * TIME differs from LOC, so the TIME button reappears, and mCurrOption becomes LOC.
		 */
		private void launchEditBox(Option option) {
			hideLaunchButton(option);
			mEditCtrlr.showEditBox(option);
			if (!mEditCtrlr.isOptionEdited(mCurrOption)
					&& mCurrOption != option) {
				showLaunchButton(mCurrOption);
			}
			mCurrOption = option;
		}

		private void showMoreOptions() {
			// Setting MORE here means the next launchEditBox sees an edited option and re-shows no
			// button.
			mCurrOption = Option.MORE;
			mIvPayment.setVisibility(View.VISIBLE);
			mIvRecord.setVisibility(View.VISIBLE);
			mIvPhoto.setVisibility(View.VISIBLE);
		}

		private void LaunchPreview() {
			mCurrOption = Option.PREVIEW;
			// Returns the shared info with RESULT_OK, whether or not the optional fields were
			// filled.
			Intent data = new Intent();
			data.putExtra(KEY_SEND_LING, mEditCtrlr.getLingInfo());
			setResult(RESULT_OK, data);
			finish();
		}

		public void hideLaunchButton(Option option) {
			showOrHideLaunchButton(option, View.GONE);
		}

		public void showLaunchButton(Option option) {
			showOrHideLaunchButton(option, View.VISIBLE);
		}

		/**
		 * NONE falls into default and changes nothing, which finishEdit relies on once all fields
		 * are set.
		 */
		private void showOrHideLaunchButton(Option option, int visibility) {
			switch (option) {
			case TOPIC:
				mIvTheme.setVisibility(visibility);
				break;
			case TIME:
				mIvTime.setVisibility(visibility);
				break;
			case LOC:
				mIvLocation.setVisibility(visibility);
				break;
			case PPL:
				mIvPeople.setVisibility(visibility);
				break;
			case PAYMENT:
				mIvPayment.setVisibility(visibility);
				break;
			case RECORD:
				mIvRecord.setVisibility(visibility);
				break;
			case PHOTO:
				mIvPhoto.setVisibility(visibility);
				break;
			case MORE:
				mIvMore.setVisibility(visibility);
				break;
			case PREVIEW:
				mIvPreview.setVisibility(visibility);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows confirmed values as rows. Tapping a row's icon or text hides that row and reopens its
	 * editor; at most one row is hidden at a time.
	 */
	protected class ResultController implements View.OnClickListener {
		private EditController mEditCtrlr;

		private View mLayoutTopic;
		private View mLayoutTime;
		private View mLayoutLoc;
		private View mLayoutPpl;
		private View mLayoutPayment;
		private View mLayoutRecord;
		private View mLayoutPhoto;

		private TextView mTvTopic;
		private TextView mTvTime;
		private TextView mTvLoc;
		private TextView mTvPpl;
		private TextView mTvPayment;
		private TextView mTvRecord;
		private TextView mTvPhoto;

		/**
		 * Both a tap target tagged PHOTO and the holder of the rounded thumbnail.
		 */
		private ImageView mIvPhoto;

		/**
		 * The row hidden most recently for re-editing; it is restored when another row is hidden
		 * or when an edit is cancelled.
		 */
		private View mCurrLayout;

		// edit过程中的结果展示控制器
		public ResultController() {
			mLayoutTopic = findViewById(R.id.rl_lingedit_topic_result);
			mLayoutTime = findViewById(R.id.rl_lingedit_time_result);
			mLayoutLoc = findViewById(R.id.rl_lingedit_loc_result);
			mLayoutPpl = findViewById(R.id.rl_lingedit_ppl_result);
			mLayoutPayment = findViewById(R.id.rl_lingedit_payment_result);
			mLayoutRecord = findViewById(R.id.rl_lingedit_record_result);
			mLayoutPhoto = findViewById(R.id.rl_lingedit_photo_result);

			mTvTopic = (TextView) findViewById(R.id.tv_lingedit_topic_result);
			mTvTime = (TextView) findViewById(R.id.tv_lingedit_time_result);
			mTvLoc = (TextView) findViewById(R.id.tv_lingedit_loc_result);
			mTvPpl = (TextView) findViewById(R.id.tv_lingedit_ppl_result);
			mTvPayment = (TextView) findViewById(R.id.tv_lingedit_payment_result);
			mTvRecord = (TextView) findViewById(R.id.tv_lingedit_record_result);
			mTvPhoto = (TextView) findViewById(R.id.tv_lingedit_photo_result);

			View ivTopic = findViewById(R.id.iv_lingedit_topic_result);
			View ivTime = findViewById(R.id.iv_lingedit_time_result);
			View ivLoc = findViewById(R.id.iv_lingedit_loc_result);
			View ivPpl = findViewById(R.id.iv_lingedit_ppl_result);
			View ivPayment = findViewById(R.id.iv_lingedit_payment_result);
			View ivRecord = findViewById(R.id.iv_lingedit_record_result);
			mIvPhoto = (ImageView) findViewById(R.id.iv_lingedit_photo_result);

			// The tags give onClick the Option of the tapped view, so one listener serves every
			// row.
			ivTopic.setTag(Option.TOPIC);
			ivTime.setTag(Option.TIME);
			ivLoc.setTag(Option.LOC);
			ivPpl.setTag(Option.PPL);
			ivPayment.setTag(Option.PAYMENT);
			ivRecord.setTag(Option.RECORD);
			mIvPhoto.setTag(Option.PHOTO);

			ivTopic.setOnClickListener(this);
			ivTime.setOnClickListener(this);
			ivLoc.setOnClickListener(this);
			ivPpl.setOnClickListener(this);
			ivPayment.setOnClickListener(this);
			ivRecord.setOnClickListener(this);
			mIvPhoto.setOnClickListener(this);

			mTvTopic.setTag(Option.TOPIC);
			mTvTime.setTag(Option.TIME);
			mTvLoc.setTag(Option.LOC);
			mTvPpl.setTag(Option.PPL);
			mTvPayment.setTag(Option.PAYMENT);
			mTvPhoto.setTag(Option.PHOTO);
			mTvRecord.setTag(Option.RECORD);

			mTvTopic.setOnClickListener(this);
			mTvTime.setOnClickListener(this);
			mTvLoc.setOnClickListener(this);
			mTvPpl.setOnClickListener(this);
			mTvPayment.setOnClickListener(this);
			mTvPhoto.setOnClickListener(this);
			mTvRecord.setOnClickListener(this);
		}

		public void setEditController(EditController editCtrlr) {
			mEditCtrlr = editCtrlr;
		}

		public void setPhotoResult(Bitmap bm) {
			if (bm != null) {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics metrix = new DisplayMetrics();
				display.getMetrics(metrix);
				 // density是屏幕的逻辑密度
				int scalePix = (int) (32 * (metrix.density));

				Bitmap mCornerBm = ImageTools.toRoundCorner(bm, scalePix);
				mIvPhoto.setImageBitmap(mCornerBm);
			}
		}

		/**
		 * Makes the row and its text visible and overwrites the text, so a re-edit replaces the
		 * earlier value.
		 */
		public void showResult(Option option, String result) {
			switch (option) {
			case TOPIC:
				mLayoutTopic.setVisibility(View.VISIBLE);
				mTvTopic.setVisibility(View.VISIBLE);
				mTvTopic.setText(result);
				break;
			case TIME:
				mLayoutTime.setVisibility(View.VISIBLE);
				mTvTime.setVisibility(View.VISIBLE);
				mTvTime.setText(result);
				break;
			case LOC:
				mLayoutLoc.setVisibility(View.VISIBLE);
				mTvLoc.setVisibility(View.VISIBLE);
				mTvLoc.setText(result);
				break;
			case PPL:
				mLayoutPpl.setVisibility(View.VISIBLE);
				mTvPpl.setVisibility(View.VISIBLE);
				mTvPpl.setText(result);
				break;
			case PAYMENT:
				mLayoutPayment.setVisibility(View.VISIBLE);
				mTvPayment.setVisibility(View.VISIBLE);
				mTvPayment.setText(result);
				break;
			case RECORD:
				mLayoutRecord.setVisibility(View.VISIBLE);
				mTvRecord.setVisibility(View.VISIBLE);
				mTvRecord.setText(result);
				break;
			case PHOTO:
				mLayoutPhoto.setVisibility(View.VISIBLE);
				mTvPhoto.setVisibility(View.VISIBLE);
				mTvPhoto.setText(result);
				break;
			default:
				break;
			}
		}

		private void hideResult(Option option) {
			// Restores the previously hidden row first, so opening a second row for editing does
			// not leave the first one hidden.
			if (mCurrLayout != null) {
				mCurrLayout.setVisibility(View.VISIBLE);
			}

			switch (option) {
			case TOPIC:
				mLayoutTopic.setVisibility(View.GONE);
				mCurrLayout = mLayoutTopic;
				break;
			case TIME:
				mLayoutTime.setVisibility(View.GONE);
				mCurrLayout = mLayoutTime;
				break;
			case LOC:
				mLayoutLoc.setVisibility(View.GONE);
				mCurrLayout = mLayoutLoc;
				break;
			case PPL:
				mLayoutPpl.setVisibility(View.GONE);
				mCurrLayout = mLayoutPpl;
				break;
			case PAYMENT:
				mLayoutPayment.setVisibility(View.GONE);
				mCurrLayout = mLayoutPayment;
				break;
			case RECORD:
				mLayoutRecord.setVisibility(View.GONE);
				mCurrLayout = mLayoutRecord;
				break;
			case PHOTO:
				mLayoutPhoto.setVisibility(View.GONE);
				mCurrLayout = mLayoutPhoto;
				break;
			default:
				break;
			}
		}

		@Override
		public void onClick(View v) {
			//通过改变编辑对应编辑框的状态（注意：同是只能编辑其中一个事件），从而也可以进行编辑
			Option option = (Option) v.getTag();
			hideResult(option);
			mEditCtrlr.showEditBox(option);
		}

		//重新显示上次被隐藏的结果项
		public void showPrevHideResult() {
			// Stays visible after this; mCurrLayout is not cleared, so a later hideResult sets it
			// VISIBLE again.
			if (mCurrLayout != null) {
				mCurrLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the camera path checks resultCode. The map, contacts and album paths treat null
		// data as a cancel.
		switch (requestCode) {
		case REQUEST_CODE_MAP:
			mEditCtrlr.finishEditLocation(data);
			break;
		case REQUEST_CODE_CONTACTS:
			mEditCtrlr.finishEditPeople(data);
			break;
		case REQUEST_CODE_CAMEARA:
			mEditCtrlr.finishCamera(resultCode);
			break;
		case REQUEST_CODE_ALBUM:
			mEditCtrlr.finishAlbum(data);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Closing here sets no result, so the caller gets no KEY_SEND_LING extra.
		switch (v.getId()) {
		case R.id.iv_lignedit_close:
			finish();
			break;
		}

	}
}

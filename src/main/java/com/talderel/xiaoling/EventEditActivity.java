/*
 * Edits an EventLing passed in by actionStartForResult and hands it back with RESULT_OK on
 * preview, but only if at least one mobile number is set. Each field appears as a result row.
 * Tapping a row hides it and opens its editor: an inline box for topic, time and payment, or a
 * separate activity for location and people, whose results return through onActivityResult.
 * Confirming writes into the shared mEventLing and re-shows the row; cancelling restores the
 * hidden row. onCreate must load the intent data before initUI and the geocoder, since both read
 * mEventLing. The geocoder asynchronously fills in coordinates for the incoming location name and
 * city.
 */
package com.talderel.xiaoling;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.talderel.xiaoling.model.EventLing;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.PaymentCode;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.view.PaymentEditBox;
import com.talderel.xiaoling.view.TimeEditBox;
import com.talderel.xiaoling.view.TopicEditBox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventEditActivity extends BaseActivity implements View.OnClickListener, OnGetGeoCoderResultListener {

	/**
	 * Request codes let onActivityResult send each returned Intent to the matching finishEdit
	 * method.
	 */
	private static final int REQUEST_CODE_MAP = 1;
	private static final int REQUEST_CODE_CONTACTS = 2;
	/**
	 * Created in initGeoCodeSearch and released in onDestroy.
	 */
	private GeoCoder mSearch;
	private ScrollView mScrollView;
	protected ResultController mResultCtrlr;
	protected EditController mEditCtrlr;
	/**
	 * The one model every editor mutates in place; previewEvent returns this same object.
	 */
	protected EventLing mEventLing;
	public static final String KEY_EVENT_LING = "key_eventLing";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_edit);

		getIntentData();
		initUI();
		initGeoCodeSearch();
	}
	
	/**
	 * The lookup is asynchronous: coordinates arrive later in onGetGeoCodeResult, not when this
	 * method returns.
	 */
	private void initGeoCodeSearch() {
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		// 获取地点详情
		GeoCodeOption option=new GeoCodeOption();
		option.address(mEventLing.location.name);
		option.city(mEventLing.location.city);
		mSearch.geocode(option);
	}
	
	private void getIntentData() {
		mEventLing = getIntent().getParcelableExtra(KEY_EVENT_LING);
	}

	private void initUI() {
		ViewGroup layout = (ViewGroup) findViewById(R.id.layout_eventEdit);
		layout.setLayoutTransition(new LayoutTransition());
		findViewById(R.id.iv_eventEdit_close).setOnClickListener(this);
		findViewById(R.id.iv_eventEdit_preview).setOnClickListener(this);
		mScrollView = (ScrollView) findViewById(R.id.sv_eventEdit);

		mEditCtrlr = new EditController();
		mResultCtrlr = new ResultController();
		// Shows the rows in the order topic, time, location, people count and payment; for
		// example, two mobile numbers display as "2人".
		mResultCtrlr.showResult(Option.TOPIC, mEventLing.title);
		mResultCtrlr.showResult(Option.TIME, initTime());
		mResultCtrlr.showResult(Option.LOC, mEventLing.location.name);
		mResultCtrlr.showResult(Option.PPL, mEventLing.mobileNumbers.size()+"人");
		// Whatever paymentType came in the intent is replaced by AA before its label is shown.
		mEventLing.paymentType=PaymentCode.TYPE_AA;
		String paymentStr = PaymentCode.getPaymentStr(this,
				mEventLing.paymentType);
		mResultCtrlr.showResult(Option.PAYMENT,paymentStr);
	}

	/**
	 * Times are stored in seconds and scaled by 1000 for Date, which takes milliseconds. The
	 * result puts month and day on the first line and the start-end range on the second, such as a
	 * 18:00 start and 22:00 end giving "...\n18:00 - 22:00".
	 */
	private String initTime() {
		SimpleDateFormat sdf=new SimpleDateFormat("M月d日\nHH:mm - ",Locale.CHINA);
		String timeStr1 = sdf.format(new Date(mEventLing.startTime*1000));
		sdf = new SimpleDateFormat("HH:mm",Locale.CHINA);
		String timeStr2 = sdf.format(new Date(mEventLing.endTime*1000));
		return timeStr1+timeStr2;
	}

	/**
	 * The caller receives the edited EventLing under KEY_EVENT_LING when the result is RESULT_OK.
	 */
	public static void actionStartForResult(Activity activity,int reqCode,EventLing eventLing) {
		Intent it = new Intent(activity, EventEditActivity.class);
		it.putExtra(KEY_EVENT_LING, eventLing);
		activity.startActivityForResult(it, reqCode);
	}

	/**
	 * NONE and PREVIEW have no case in showResult, hideResult or showEditBox, so passing them
	 * there does nothing.
	 */
	protected enum Option {
		TOPIC, TIME, LOC, PPL, PAYMENT, NONE,PREVIEW;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_MAP:
			mEditCtrlr.finishEditLocation(data);
			break;
		case REQUEST_CODE_CONTACTS:
			mEditCtrlr.finishEditPeople(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_eventEdit_preview:
			previewEvent();
			break;
		case R.id.iv_eventEdit_close:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * On a failed check the activity stays open and the user has only the toast as feedback.
	 */
	private void previewEvent() {
		if(checkParameters()){
			Intent intent = new Intent();
			intent.putExtra(KEY_EVENT_LING, mEventLing);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * The only requirement is a non-empty mobileNumbers list; title, time and location are not
	 * checked.
	 */
	private boolean checkParameters() {
		boolean isOK = true;
		if (mEventLing.mobileNumbers.size() == 0) {
			isOK = false;
			TipTools.shortToast(this, "您还未邀请朋友…");
		}
		return isOK;
	}

	/**
	 * Field initializers call findViewById, so this class must be constructed after
	 * setContentView. The icon and the text of each row carry their Option as a tag, so one
	 * onClick serves all ten views.
	 */
	protected class ResultController implements View.OnClickListener {
		private View mLayoutTopic = findViewById(R.id.rl_eventEdit_topic_result);
		private View mLayoutTime = findViewById(R.id.rl_eventEdit_time_result);
		private View mLayoutLoc = findViewById(R.id.rl_eventEdit_loc_result);
		private View mLayoutPpl = findViewById(R.id.rl_eventEdit_ppl_result);
		private View mLayoutPayment = findViewById(R.id.rl_eventEdit_payment_result);

		private TextView mTvTopic = (TextView) findViewById(R.id.tv_eventEdit_topic_result);
		private TextView mTvTime = (TextView) findViewById(R.id.tv_eventEdit_time_result);
		private TextView mTvLoc = (TextView) findViewById(R.id.tv_eventEdit_loc_result);
		private TextView mTvPpl = (TextView) findViewById(R.id.tv_eventEdit_ppl_result);
		private TextView mTvPayment = (TextView) findViewById(R.id.tv_eventEdit_payment_result);

		/**
		 * The row most recently hidden for editing; showPrevHideResult makes it visible again, and
		 * the field is never cleared.
		 */
		private View mCurrLayout;

		public ResultController() {
			View ivTopic = findViewById(R.id.iv_eventEdit_topic_result);
			View ivTime = findViewById(R.id.iv_eventEdit_time_result);
			View ivLoc = findViewById(R.id.iv_eventEdit_loc_result);
			View ivPpl = findViewById(R.id.iv_eventEdit_ppl_result);
			View ivPayment = findViewById(R.id.iv_eventEdit_payment_result);

			ivTopic.setTag(Option.TOPIC);
			ivTime.setTag(Option.TIME);
			ivLoc.setTag(Option.LOC);
			ivPpl.setTag(Option.PPL);
			ivPayment.setTag(Option.PAYMENT);
			ivTopic.setOnClickListener(this);
			ivTime.setOnClickListener(this);
			ivLoc.setOnClickListener(this);
			ivPpl.setOnClickListener(this);
			ivPayment.setOnClickListener(this);

			mTvTopic.setTag(Option.TOPIC);
			mTvTime.setTag(Option.TIME);
			mTvLoc.setTag(Option.LOC);
			mTvPpl.setTag(Option.PPL);
			mTvPayment.setTag(Option.PAYMENT);
			mTvTopic.setOnClickListener(this);
			mTvTime.setOnClickListener(this);
			mTvLoc.setOnClickListener(this);
			mTvPpl.setOnClickListener(this);
			mTvPayment.setOnClickListener(this);
		}

		/**
		 * Sets both the row layout and its text visible, so a confirmed edit also restores a row
		 * that hideResult hid.
		 */
		public void showResult(Option option, String str) {
			switch (option) {
			case TOPIC:
				mLayoutTopic.setVisibility(View.VISIBLE);
				mTvTopic.setVisibility(View.VISIBLE);
				mTvTopic.setText(str);
				break;
			case TIME:
				mLayoutTime.setVisibility(View.VISIBLE);
				mTvTime.setVisibility(View.VISIBLE);
				mTvTime.setText(str);
				break;
			case LOC:
				mLayoutLoc.setVisibility(View.VISIBLE);
				mTvLoc.setVisibility(View.VISIBLE);
				mTvLoc.setText(str);
				break;
			case PPL:
				mLayoutPpl.setVisibility(View.VISIBLE);
				mTvPpl.setVisibility(View.VISIBLE);
				mTvPpl.setText(str);
				break;
			case PAYMENT:
				mLayoutPayment.setVisibility(View.VISIBLE);
				mTvPayment.setVisibility(View.VISIBLE);
				mTvPayment.setText(str);
				break;
			default:
				break;
			}
		}

		/**
		 * Records the hidden row so a later cancel or a click on another row can restore it.
		 */
		private void hideResult(Option option) {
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

			default:
				break;
			}
		}

		@Override
		public void onClick(View v) {
			Option option = (Option) v.getTag();
			showPrevHideResult();
			hideResult(option);
			mEditCtrlr.hideAllEditBox();
			mEditCtrlr.showEditBox(option);
		}

		public void showPrevHideResult() {
			if (mCurrLayout != null) {
				mCurrLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Its constructor reads mEventLing, so it relies on getIntentData having already run. Its
	 * listeners reach back into mResultCtrlr only when triggered.
	 */
	protected class EditController {
		private TopicEditBox mTopicEditBox;
		private TimeEditBox mTimeEditBox;
		private PaymentEditBox mPaymentEditBox;

		public EditController() {
			initTopicEditBox();
			initTimeEditBox();
			initPaymentEditBox();
		}
		
		private void initTopicEditBox() {
			mTopicEditBox = (TopicEditBox) findViewById(R.id.topicbox_eventEdit);
			mTopicEditBox.setTopic(mEventLing.title);
			mTopicEditBox
					.setOnCancelListener(new TopicEditBox.OnCancelListener() {
						@Override
						public void onCancel() {
							mResultCtrlr.showPrevHideResult();
							// The topic box takes text, so the keyboard is dismissed on cancel as
							// well as on confirm.
							hideSoftInput(mTopicEditBox);
							hideAllEditBox();
						}
					});
			mTopicEditBox
					.setOnConfirmListener(new TopicEditBox.OnConfirmListener() {
						@Override
						public void onConfirm(String topic) {
							mEventLing.title = topic;
							hideSoftInput(mTopicEditBox);
							finishEdit(Option.TOPIC, topic);
						}
					});
		}

		protected void hideSoftInput(View view) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		private void initTimeEditBox() {
			mTimeEditBox = (TimeEditBox) findViewById(R.id.timebox_eventEdit);
			// startTime is scaled by 1000 here, the same way initTime scales it before building a
			// Date.
			mTimeEditBox.setTime(mEventLing.startTime * 1000);
			mTimeEditBox.setDuration(4);
			mTimeEditBox.setOnConfirmListener(new TimeEditBox.OnConfirmListener() {
						@Override
						public void onConfirm(String timeStr, long startTime,
								long endTime) {
							mEventLing.startTime = startTime;
							mEventLing.endTime = endTime;
							finishEdit(Option.TIME, timeStr);
						}
					});
			mTimeEditBox.setOnCancelListener(new TimeEditBox.OnCancelListener() {
				
				@Override
				public void onCancel() {
					mResultCtrlr.showPrevHideResult();
					hideAllEditBox();
				}
			});
		}

		private void initPaymentEditBox() {
			mPaymentEditBox = (PaymentEditBox) findViewById(R.id.paymentbox_eventEdit);
			mPaymentEditBox
					.setOnConfirmListener(new PaymentEditBox.OnConfirmListener() {
						@Override
						public void onConfirm(int paymentType, String paymentStr) {
							mEventLing.paymentType = paymentType;
							finishEdit(Option.PAYMENT, paymentStr);
						}
					});
			mPaymentEditBox.setOnCancelListener(new PaymentEditBox.OnCancelListener() {
				
				@Override
				public void onCancel() {
					mResultCtrlr.showPrevHideResult();
					hideAllEditBox();
				}
			});
		}

		/**
		 * Only re-shows the row with its new text; it leaves every edit box's visibility
		 * unchanged.
		 */
		private void finishEdit(Option option, String resultText) {
			mResultCtrlr.showResult(option, resultText);
		}

		public void hideAllEditBox() {
			mTopicEditBox.setVisibility(View.GONE);
			mTimeEditBox.setVisibility(View.GONE);
			mPaymentEditBox.setVisibility(View.GONE);
		}

		public void showEditBox(Option option) {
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
			default:
				break;
			}
			// Scrolls to the full content height, which ScrollView clamps to the bottom. This runs
			// for every option, including LOC and PPL, which leave for another activity.
			mScrollView.smoothScrollTo(0, mScrollView.getChildAt(0).getHeight());
		}

		private void editPeople() {
			// Passes the current numbers so the contacts screen starts from them; the chosen list
			// returns to finishEditPeople.
			ContactsActivity.actionStart(EventEditActivity.this,mEventLing.mobileNumbers,REQUEST_CODE_CONTACTS);
		}

		private void editLocation() {
			Intent intent = new Intent(EventEditActivity.this,BaiduMapActivity.class);
			startActivityForResult(intent, REQUEST_CODE_MAP);
		}

		/**
		 * Null data means the map was left without a pick. The old location is kept and its row
		 * shown again. Otherwise the name and coordinates are copied into the existing location
		 * object, and the "key_location" extra is required.
		 */
		public void finishEditLocation(Intent data) {
			if (data == null) {
				mResultCtrlr.showPrevHideResult();
				hideAllEditBox();
			} else {
				Location loc = data.getParcelableExtra("key_location");
				mEventLing.location.name = loc.name;
				mEventLing.location.latitude = loc.latitude;
				mEventLing.location.longitude = loc.longitude;
				finishEdit(Option.LOC, mEventLing.location.name);
			}
		}

		/**
		 * Non-null data replaces the whole number list. With null data the old list is kept. In
		 * both cases the PPL row is re-shown with the count, such as "3人" for three numbers.
		 */
		public void finishEditPeople(Intent data) {
			if(data!=null){
				mEventLing.mobileNumbers = data.getStringArrayListExtra("key_peoples");
			}else{
				hideAllEditBox();
			}
			finishEdit(Option.PPL, mEventLing.mobileNumbers.size()+"人");
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the geocoder created in initGeoCodeSearch before the activity goes away.
		mSearch.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null || result.getLocation() == null) {
			return;
		}
		mEventLing.location.latitude = result.getLocation().latitude;
		mEventLing.location.longitude = result.getLocation().longitude;
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Do nothing
	}
}

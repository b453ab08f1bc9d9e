package com.talderel.xiaoling.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.talderel.xiaoling.model.EventLing;
import com.talderel.xiaoling.model.LingDetailInfo;
import com.talderel.xiaoling.model.PaymentCode;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.UserConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class XLWebView extends WebView {
    private static final String TAG = XLWebView.class.getSimpleName();

    /**
     * Scheme prefix that marks a page navigation as a native call rather than a real link; the
     * rest of the URL is compared against the function names below.
     */
    private static final String XL_JS_PROTOCOL = "xl://";
    private static final String XL_JS_PIN_LOCATION_FN = "xlPinLocation";
    private static final String XL_JS_ADD_PHOTO_FN = "xlAddPhoto";
    private static final String XL_JS_INVITE_FRIENDS_FN = "xlInviteFriends";
    private static final String XL_JS_ADD_VOICE_FN = "xlAddVoice";
    private static final String XL_JS_VIEW_PROFILE_FN = "xlViewProfile";
    private static final String XL_JS_REPORT = "xlReport";
    private static final String XL_JS_DELETE = "xlDelete";
    private static final String XL_JS_PREVIEW_LING_FN = "xlPreviewLing";
    private static final String XL_JS_SET_PROFILE_FN = "xlSetProfile";
    private static final String XL_JS_ENTITLE_FN = "xlEntitle";
    private static final String XL_JS_SET_DATE_FN = "xlSetDate";
    private static final String XL_JS_SET_TIMESLOT_FN = "xlSetTimeslot";
    private static final String XL_JS_PLAY_VOICE_FN = "xlPlayVoice";
    private static final String XL_JS_SELECT_PAYMENT_FN = "xlSelectPayment";
    private static final String XL_JS_STOP_VOICE_FN = "xlStopVoice";
    private static final String XL_JS_DISABLE_VOICE_FN = "xlDisableVoice";
    private static final String XL_JS_LOAD_CONTENT = "xlLoadContent";

    private PageLoadingListener mPageLoadingListenter;
    private JsMethod mJsLitenser;
    private HttpLinkClickListener mHttpLinkClickListener;
    /**
     * Becomes true at the first finished page load, and nothing in this class sets it back.
     */
    private boolean mIsPageFinished;

    // whether the loading prompt is currently shown
    private boolean mIsShowing = false;

    @SuppressLint("SetJavaScriptEnabled")
    public XLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The flag is cleared before the cache so that one invalidation empties the cache only
        // once, not in every later view.
        UserConfig config = UserConfig.getInstance(getContext());
        if (config.isInvalidateUserIcon()) {
            config.invalidateUserIcon(false);
            //Invalidate the cache
            this.clearCache(true);
        }

        WebSettings websettings = this.getSettings();
        websettings.setUseWideViewPort(false);
        websettings.setLoadWithOverviewMode(true);
        websettings.setSupportZoom(false);
        websettings.setBuiltInZoomControls(false);
        websettings.setJavaScriptEnabled(true);
        websettings.setAllowContentAccess(true);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Lets the view take focus from a touch so that page inputs can receive keyboard input.
        this.requestFocusFromTouch();

        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true below means the WebView never navigates on its own; every URL is
                // either dispatched natively or loaded explicitly.
                if (url.startsWith(XL_JS_PROTOCOL)) {
                    String requestContent = url.substring(XL_JS_PROTOCOL.length());
                    if (mJsLitenser == null) {
                        return true;
                    }
                    if (XL_JS_PIN_LOCATION_FN.equals(requestContent)) {
                        mJsLitenser.onPinLocation();
                    } else if (XL_JS_ADD_PHOTO_FN.equals(requestContent)) {
                        mJsLitenser.onAddPhoto();
                    } else if (XL_JS_INVITE_FRIENDS_FN.equals(requestContent)) {
                        mJsLitenser.onInviteFriends();
                    } else if (XL_JS_ADD_VOICE_FN.equals(requestContent)) {
                        mJsLitenser.onAddVoice();
                    } else if (XL_JS_VIEW_PROFILE_FN.equals(requestContent)) {
                        mJsLitenser.onViewProfile();
                    } else if (XL_JS_REPORT.equals(requestContent)) {
                        mJsLitenser.onReviewReport();
                    } else if (XL_JS_DELETE.equals(requestContent)) {
                        // Names with no branch here are silently ignored.
                        mJsLitenser.onReviewDelete();
                    }
                    
                } else if(url.startsWith("http")){
                	loadUrl(url);
                	// 调用HttpLinkClickListener处理http链接的响应
                	if (mHttpLinkClickListener != null) {
                		mHttpLinkClickListener.onHttpLinkClicked(url);
                	}
                }
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                mIsPageFinished = true;
                if (mPageLoadingListenter != null) {
                    mPageLoadingListenter.onPageFinished();
                }
                // Dismisses the prompt on finish whatever the progress state is.
                TipTools.dismissShowPrompt();
            };
        });
        
        this.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Shows the prompt at the first progress value below 100, and hides it only when
				// 100 arrives while it is showing.
				if(newProgress!=100 && !mIsShowing){
					TipTools.showPrompt("", getContext());
					mIsShowing = true;
				}else if(newProgress==100 && mIsShowing){
					TipTools.dismissShowPrompt();
					mIsShowing = false;
				}
				super.onProgressChanged(view, newProgress);
			}
        });
    }

    /**
     * Sets the listener before loading so that onPageFinished for this very load is delivered.
     */
    public void loadPage(String url, PageLoadingListener listener) {
        mPageLoadingListenter = listener;
        loadUrl(url);
    }

    public void setPageLoadingListener(PageLoadingListener listener) {
        mPageLoadingListenter = listener;
    }

    public void setJsListener(JsMethod jsMethod) {
        mJsLitenser = jsMethod;
    }
    
    public void setHttpLinkClickListener(HttpLinkClickListener listener){
    	mHttpLinkClickListener = listener;
    }

    public void jsSetProfile(String userName, String profileUrl) {
        evaluateJavascript(XL_JS_SET_PROFILE_FN, userName, profileUrl);
    }

    public void jsEntitle(String title) {
        evaluateJavascript(XL_JS_ENTITLE_FN, title);
    }

    public void jsSetDate(String month, String day) {
        evaluateJavascript(XL_JS_SET_DATE_FN, month, day);
    }

    public void jsSetTimeslot(String startTime, String endTime) {
        evaluateJavascript(XL_JS_SET_TIMESLOT_FN, startTime, endTime);
    }

    /**
     * The month comes from the zero-based Date month. For example, a start of 5 March 14:00 and an
     * end of 16:30 give "三月", "05", "14:00" and "16:30". The end date's day is not sent.
     */
    public void jsSetLingDateAndTimeslot(Date startDate, Date endDate) {
        SimpleDateFormat df1 = new SimpleDateFormat("dd", Locale.CHINA);
        SimpleDateFormat df2 = new SimpleDateFormat("HH:mm", Locale.CHINA);

        String hostMonth = getChineseMonthString(startDate.getMonth());
        String hostDay = df1.format(startDate);
        jsSetDate(hostMonth, hostDay);

        String hostStartTimeSlot = df2.format(startDate);
        String hostEndTimeSlot = df2.format(endDate);
        jsSetTimeslot(hostStartTimeSlot, hostEndTimeSlot);
    }

    public void jsPinLocation(String selectedPlace) {
        evaluateJavascript(XL_JS_PIN_LOCATION_FN, selectedPlace);
    }

    public void jsInviteFriends(String total) {
        // Same as the int overload with 0 as the first count.
        evaluateJavascript(XL_JS_INVITE_FRIENDS_FN, "0", total);
    }

    public void jsInviteFriends(int showup, int total) {
        evaluateJavascript(XL_JS_INVITE_FRIENDS_FN, String.valueOf(showup), String.valueOf(total));
    }

    public void jsSelectPayment(String paymentString) {
        evaluateJavascript(XL_JS_SELECT_PAYMENT_FN, paymentString);
    }

    public void jsAddPhoto(String imgUrl) {
        evaluateJavascript(XL_JS_ADD_PHOTO_FN, imgUrl);
    }

    public void jsAddVoice() {
        evaluateJavascript(XL_JS_ADD_VOICE_FN);
    }

    public void jsPlayVoice() {
        evaluateJavascript(XL_JS_PLAY_VOICE_FN);
    }

    /**
     * Serializes the template fields to JSON and passes it to xlPreviewLing, then sets the member
     * count and the date and timeslot with separate calls. info.location must be non-null. The
     * user name is cut to 8 characters, but only for the account's own name; a LingDetailInfo uses
     * its host name and image unchanged.
     */
    public void previewTemplate(SendLingInfo info) {
        UserConfig config = UserConfig.getInstance(getContext());
        String userName = config.getUserName();
        if (!TextUtils.isEmpty(userName) && userName.length() > 8) {
            userName = userName.substring(0, 8);
        }
        String profileUri;

        TemplateEntity entity = new TemplateEntity();

        if (info instanceof LingDetailInfo) {
            profileUri = ((LingDetailInfo) info).hostImg;
            userName = ((LingDetailInfo) info).hostName;
        } else {
            // Writes the current user id into the caller's object, so that info is changed by this
            // call.
            info.userId = config.getUserId();
            profileUri = config.getProfileCdnUriByUserId(info.userId);
        }

        // Nulls become empty strings so that the page receives strings rather than missing or null
        // fields.
        profileUri = profileUri == null ? "" : profileUri;
        entity.profileUri = profileUri;
        userName = userName == null ? "" : userName;
        entity.userName = userName;
        entity.title = info.title == null ? "" : info.title;
        entity.hostId = info.userId;
        entity.location = info.location.name == null ? "" : info.location.name;
        entity.imageUri = info.imageUrl == null ? "" : info.imageUrl;
        entity.recordUri = info.recurl == null ? "" : info.recurl;
        entity.paymentType = PaymentCode.getPaymentStr(getContext(), info.paymentType);
        
        Gson gson = new Gson();
        String jsonString = gson.toJson(entity);

        jsPreviewLing(jsonString);

        // set member number
        if (info.mobileNumbers != null) {
            // The member count is sent only when a phone number list exists; otherwise the page
            // keeps its own value.
            jsInviteFriends(0, info.mobileNumbers.size());
        }

        // set time and date
        Date startDate = new Date(info.startTime * 1000);
        Date endDate = new Date(info.endTime * 1000);
        jsSetLingDateAndTimeslot(startDate, endDate);
    }

    /**
     * The JSON is inserted unquoted, so the page function receives it as an object literal rather
     * than as a string.
     */
    public void jsPreviewLing(String jsonString) {
        loadUrl("javascript:" + XL_JS_PREVIEW_LING_FN + "(" + jsonString + ")");
    }

    public void jsPauseVoice() {
        evaluateJavascript(XL_JS_STOP_VOICE_FN);
    }

    public void jsDisableVoice() {
        evaluateJavascript(XL_JS_DISABLE_VOICE_FN);
    }

    private void evaluateJavascript(String jsFunc) {
        loadUrl("javascript:" + jsFunc + "()");
    }

    private void evaluateJavascript(String jsFunc, String arg) {
        // Arguments are wrapped in single quotes, and escapeJs keeps quotes and newlines in the
        // value from closing the literal.
        loadUrl("javascript:" + jsFunc + "('" + escapeJs(arg) + "')");
    }

    private void evaluateJavascript(String jsFunc, String arg1, String arg2) {
        loadUrl("javascript:" + jsFunc + "('" + escapeJs(arg1) + "', '" + escapeJs(arg2) + "')");
    }

    // Escapes a value so it stays inside a single-quoted JavaScript string literal
    private String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and newlines are
        // not doubled again; for example, it's becomes it\'s and a line break becomes \n.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Takes a zero-based month index (0 to 11) and returns an empty string for any other value.
     */
    private String getChineseMonthString(int month) {
        String m = "";
        switch (month) {
            case 0:
                m = "一月";
                break;
            case 1:
                m = "二月";
                break;
            case 2:
                m = "三月";
                break;
            case 3:
                m = "四月";
                break;
            case 4:
                m = "五月";
                break;
            case 5:
                m = "六月";
                break;
            case 6:
                m = "七月";
                break;
            case 7:
                m = "八月";
                break;
            case 8:
                m = "九月";
                break;
            case 9:
                m = "十月";
                break;
            case 10:
                m = "十一月";
                break;
            case 11:
                m = "十二月";
                break;
        }
        
        return m;
    }

    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Builds the same two-argument call shape as evaluateJavascript, with both values escaped and
     * single-quoted.
     */
    public void loadContent(String templateName, String shareBaseUrl) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("javascript:");
        stringBuilder.append(XL_JS_LOAD_CONTENT);
        stringBuilder.append("(");
        stringBuilder.append("'" + escapeJs(templateName) + "'");
        stringBuilder.append(", ");
        stringBuilder.append("'" + escapeJs(shareBaseUrl) + "'");
        stringBuilder.append(")");

        String url = stringBuilder.toString();
        loadUrl(url);
    }

    public boolean isPageFinished() {
        return mIsPageFinished;
    }

    /**
     * Unlike jsPreviewLing, the JSON is escaped and passed as a string literal, so initLingPreview
     * receives text to parse.
     */
    public void previewEvent(EventLing eventLing) {
        String eventJson = getEventLingJson(eventLing);
        String url = "javascript:initLingPreview('"+escapeJs(eventJson)+"')";
        loadUrl(url);
    }

    /** Builds the JSON passed to the invitation preview page. */
    private String getEventLingJson(EventLing eventLing) {
        UserConfig config = UserConfig.getInstance(getContext());
        int userId = config.getUserId();
        EventInfo event = new EventInfo();
        event.ling_host_image = config.getProfileCdnUriByUserId(userId);
        event.ling_host_name = config.getUserName();
        event.ling_title = eventLing.title;
        event.ling_timeStr = getTimeStr(eventLing.startTime,eventLing.endTime);
        event.ling_locationStr = eventLing.location.name;
        event.ling_paymentTypeStr = PaymentCode.getPaymentStr(getContext(), eventLing.paymentType);
        event.ling_memberStr = "" + eventLing.mobileNumbers.size();
       
        return new Gson().toJson(event);
    }

    /**
     * Takes times in seconds and gives the full start followed by only the end's clock time. The
     * substring keeps the space before the end time, so 5 March 14:00 to 16:30 gives "03月05日
     * 14:00- 16:30".
     */
    private String getTimeStr(long startTime, long endTime){
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm",Locale.CHINA);
        String startTimeStr = sdf.format(new Date(startTime*1000));
        String tempStrTime = sdf.format(new Date(endTime*1000));
        String endTimeStr = tempStrTime.substring(tempStrTime.indexOf(' '),tempStrTime.length());

        return startTimeStr+"-"+endTimeStr;
    }

    public interface PageLoadingListener {
        public void onPageFinished();
    }

    public interface JsMethod {
        public void onPinLocation();

        public void onAddPhoto();

        public void onInviteFriends();

        public void onAddVoice();

        public void onViewProfile();

        public void onReviewReport();

        public void onReviewDelete();
    }
    
    /**
     * Notified when an http link in the page is clicked.
     */
    public interface HttpLinkClickListener{
    	public void onHttpLinkClicked(String url);
    }
    
    /**
     * Gson uses the field names as JSON keys, so renaming a field changes what initLingPreview
     * reads.
     */
    private class EventInfo {
        public String ling_host_image;
        public String ling_host_name;
        public String ling_title;
        public String ling_timeStr;
        public String ling_locationStr;
        public String ling_memberStr;
        public String ling_paymentTypeStr;
    }

    /**
     * Serialized by Gson for xlPreviewLing; the field names become the JSON keys the page expects.
     */
    private class TemplateEntity {
        public int userId;
        public String profileUri;
        public int hostId;
        public String userName;
        public String title;
        public String imageUri;
        public String location;
        public String recordUri;
        public String paymentType;
    }
}

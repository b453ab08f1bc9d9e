/*
 * Declares one completion hook per server or local-data operation, each with an empty body, so a
 * subclass overrides only the hooks it cares about and the rest do nothing. Most hooks take a
 * success flag, the result payload and an error description ready to show the user. A few take
 * less: onGetLocalLingsListComplete gets no flag or description, onUploadPosComplete gets only the
 * flag, and onGetActivatedLings gets no description. Nothing in this class calls the hooks;
 * whoever holds an instance passes the results in.
 */
package com.talderel.xiaoling.api;

import android.graphics.Bitmap;

import com.talderel.xiaoling.model.ActiveLing;
import com.talderel.xiaoling.model.ArrivedModel;
import com.talderel.xiaoling.model.CityEntity;
import com.talderel.xiaoling.model.Event;
import com.talderel.xiaoling.model.LingDetailInfo;
import com.talderel.xiaoling.model.MemberPosition;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.model.Participant;
import com.talderel.xiaoling.model.TemplateInfo;
import com.talderel.xiaoling.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract but with no abstract methods, so an anonymous subclass may override any subset,
 * including none.
 */
public abstract class ApiCallback {
	
	public void onSendVerifyCodeComplete(boolean success,String errDescription){}
	public void onSetPasswordComplete(boolean success,String userId,String errDescription){}
	public void onLoginComplete(boolean success,String errDescription){}
	public void onRegisterComplete(boolean success,String errDescription){}
	public void onUserInfoSetComplete(boolean success,String errDescription){}
	public void onRestPwdComplete(boolean success,String errDescription){}
	public void onBindGeTuiInfoComplete(boolean isSuccess, String errDescription) {}
	public void onGetUserInfoComplete(boolean isSuccess, UserInfo userinfo, String errDescription) {}
	/**
	 * thumbsMap comes alongside lingsList as bitmaps keyed by strings; the local-list and
	 * more-list hooks use the same pair.
	 */
	public void onGetLingsListComplete(boolean isSuccess,List<MyLingInfo> lingsList,Map<String,Bitmap> thumbsMap,String errStr){}
	public void onGetLocalLingsListComplete(List<MyLingInfo> lingsList,Map<String,Bitmap> thumbsMap){}
	public void onUploadMediaComplete(boolean isSuccess, String errDescription,String url) {}
	public void onChangePwdComplete(boolean isSuccess,String errDescription){}
	public void onSendLingComplete(boolean isSuccess,int lingId,String errDescription){}
	public void onBindMobileNumComplete(boolean isSuccess,String errDescription){}
	public void onGetLingDetailComplete(boolean isSuccess,LingDetailInfo lingDetailInfo,String errDescription) {}
	public void onDeleteLingComplete(boolean isSuccess,String errDescription){}
	public void onGetRongCloudTokenComplete(boolean isSuccess, String token,String errDescription) {}
	public void onUpadateLingStatusComplete(boolean isSuccess,String errDescription) {}
	/**
	 * Delivers only two counts, total and arrived, while onGetPersonStatusesComplete below
	 * delivers the per-participant list.
	 */
	public void onGetPersonsComplete(boolean isSuccess,int allCount,int arrivedCount,String errDescription){}
	public void onGetPersonStatusesComplete(boolean isSuccess,java.util.List<Participant> partisipList,String errDescription){}
	public void onGetMembersPositionsComplete(boolean isSuccess,ArrayList<MemberPosition> list,String errDescription){}
	public void onUploadPlatformInfoComplete(boolean isSuccess,String errDescription) {}
	public void onUploadQQInfoComplete(boolean isSuccess,String errDescription) {}
	public void onUploadWeChatInfoComplete(boolean isSuccess,String errDescription) {}
	public void onUploadSinaInfoComplete(boolean isSuccess,String errDescription) {}
	public void onPokeComplete(boolean isSuccess,String errDescription){}
	public void onUploadPosComplete(boolean isSuccess) {}
	
	/**
	 * isUpdate is a second flag beside isSuccess, so a call can succeed and still report isUpdate
	 * false; onGetNetWorkLingsListComplete has the same pair of flags but no list.
	 */
	public void onGetNetworkTemplatesComplete(boolean isSuccess,boolean isUpdate,List<TemplateInfo> templateList,String errDescription) {}
	public void onGetLocalTemplatesComplete(boolean isSuccess,List<TemplateInfo> templateList) {}
	
	public void onGetNetWorkLingsListComplete(boolean isSuccess,boolean isUpdate,String errDescription){}
	public void onGetMoreLingsListComplete(boolean isSuccess,List<MyLingInfo> lingList,Map<String, Bitmap> thumbsMap,String errDescription) {}
	/**
	 * The summary comes split into a list plus separate header and footer entries, all of type
	 * ArrivedModel.
	 */
	public void onGetLingSummaryComplete(boolean isSuccess, List<ArrivedModel> arrivedList, ArrivedModel headerInfo, ArrivedModel footerInfo, String errDescription) {}
	public void onGetActivatedLings(boolean isSuccess,ArrayList<ActiveLing> activeLings){}
	public void onGetEventsListComplete(boolean isSuccess, List<Event> eventList,String errDescription) {}
	public void onGetCityListComplete(boolean isSuccess, List<CityEntity> cityList, String errDescription) {}
}

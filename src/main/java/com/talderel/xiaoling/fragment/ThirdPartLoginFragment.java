/*
 * Signs the user in through Weibo, QQ or WeChat with the Umeng social SDK, then signs into the
 * app's own account service with the platform uid. onCreateView registers the platform handlers,
 * binds the three icons to onClick, and creates the AccountModule that login needs. Each icon runs
 * an OAuth request; on a non-empty uid the flow stores an open id in UserConfig, requests the
 * platform profile to save name, avatar URL and gender, and calls login with an account type code.
 * login opens MyLingsActivity on success, or BindMobileActivity when the error text equals the
 * ERR027 string.
 */
package com.talderel.xiaoling.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.talderel.xiaoling.BindMobileActivity;
import com.talderel.xiaoling.MyLingsActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.UserInfo;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.UserConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Map;

public class ThirdPartLoginFragment extends BaseFragment implements View.OnClickListener{
	
	// QQ
	private static final String QQLOGIN_APPID = "YOUR_QQ_APP_ID";
	/**
	 * Passed with QQLOGIN_APPID to UMQQSsoHandler in addPlatform.
	 */
	private static final String QQLOGIN_APPKEY = "YOUR_QQ_APP_KEY";
	// WE CHAT
	private static final String WECHATLOGIN_APPID = "YOUR_WECHAT_APP_ID";
	/**
	 * Passed with WECHATLOGIN_APPID to UMWXHandler in addPlatform.
	 */
	private static final String WECHATLOGIN_APPKEY = "YOUR_WECHAT_APP_KEY";
	
	private View layout;
	/**
	 * Created with the fragment; every OAuth and profile request here goes through it, and
	 * addPlatform sets the Sina SSO handler on its config.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	/**
	 * Set at the end of onCreateView; clicks only arrive after the view is returned, so login
	 * always finds it.
	 */
	private AccountModule mAccountModule;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		layout=inflater.inflate(R.layout.fragment_third_part_login, container, false);
		// Handlers are registered before the icons are clickable, so an OAuth request started from
		// onClick finds its platform configured.
		addPlatform();
		initUI();
		mAccountModule = new AccountModule(getActivity());
		return layout;
	}

	

	private void addPlatform() {
		// add QQ listener
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(getActivity(),QQLOGIN_APPID,QQLOGIN_APPKEY);
		qqSsoHandler.addToSocialSDK();
		// add WECHAT listener
		UMWXHandler wxHandler = new UMWXHandler(getActivity(),WECHATLOGIN_APPID, WECHATLOGIN_APPKEY);
		wxHandler.addToSocialSDK();
		// add sina sso
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}

	private void initUI() {
		ImageView ivLoginByWeibo=(ImageView)layout.findViewById(R.id.iv_login_by_weibo);
		ImageView ivLoginByQQ=(ImageView)layout.findViewById(R.id.iv_login_by_QQ);
		ImageView ivLoginByWeChat=(ImageView)layout.findViewById(R.id.iv_login_by_WeChat);
		
		ivLoginByWeibo.setOnClickListener(this);
		ivLoginByQQ.setOnClickListener(this);
		ivLoginByWeChat.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// Each icon id starts its own OAuth flow; any other view falls to default and does
		// nothing.
		switch (v.getId()) {
		case R.id.iv_login_by_weibo:
			loginByWeibo();
			break;
		case R.id.iv_login_by_QQ:
			loginByQQ();
			break;
		case R.id.iv_login_by_WeChat:
			loginByWeChat();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a progress prompt, runs WeChat OAuth, and on success sends the uid to login with
	 * account type "2".
	 */
	private void loginByWeChat() {
		TipTools.showPrompt("正在跳转，请稍后...", getActivity());
		// login by wechat
		mController.doOauthVerify(getActivity(), SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				TipTools.dismissShowPrompt();
				TipTools.shortToast(getActivity(), R.string.umeng_socialize_text_qq_failed);
			}
	
			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// Success needs a non-null bundle with a non-empty "uid"; anything else closes the
				// prompt and shows the failure toast.
				if(value != null && !TextUtils.isEmpty(value.getString("uid"))) {
					// login success, value is the authorise result
					String wechatUid = value.getString("uid");
					String wechatOpenid = value.getString("openid");
					UserConfig config =UserConfig.getInstance(getActivity());
					// The WeChat "openid" entry, not the uid, is what is saved as the open id.
					config.putOpenId(wechatOpenid);
					// get the UserInfo
					getWeChatUserInfo(platform);
					// The profile request is only started here; its listener writes to UserConfig
					// separately from login, which shows its own prompt.
					TipTools.dismissShowPrompt();
					// login by account service
					login(wechatUid,"2");
					
				}else {
					
					TipTools.dismissShowPrompt();
					TipTools.shortToast(getActivity(), R.string.umeng_socialize_text_qq_failed);
				}
			}
	
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				TipTools.dismissShowPrompt();
			}
		});
	}
	
	private void getWeChatUserInfo(SHARE_MEDIA platform) {
		
		mController.getPlatformInfo(getActivity(), platform, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Nothing is stored unless status is 200 and info is non-null; otherwise only the
				// status is logged.
				if (status == 200 && info != null) {
					String sex = info.get("sex").toString();
					String PlatformUserName=info.get("nickname").toString();
					String PlatformUserImageUrl=info.get("headimgurl").toString();
					String PlatformUserGender; 
					// A "sex" of "1" maps to 男; any other value, such as "2" or "0", maps to 女.
					if (sex.equals("1")) {
						PlatformUserGender="男";
					} else {
						PlatformUserGender="女";
					}
					// save into the user config
					UserConfig config =UserConfig.getInstance(getActivity());
					config.putPlatformUserName(PlatformUserName);
					config.putPlatformUserImageUrl(PlatformUserImageUrl);
					config.putPlatformUserGender(PlatformUserGender);
				} else {
					Log.d("TestData", "发生错误：" + status);
				}
			}
		});
	}

	/**
	 * Unlike the other flows this shows no prompt, and its error and cancel callbacks do nothing,
	 * so only an empty uid gives a toast.
	 */
	private void loginByQQ() {
		mController.doOauthVerify(getActivity(), SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
		
			}
		
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
			}
		
			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// A null bundle yields a null uid, which TextUtils.isEmpty treats as failure, so
				// the bundle is not read further.
				String uid = value != null ? value.getString("uid") : null;
				if (!TextUtils.isEmpty(uid)) {
					// login success
					String openid = value.getString("openid");
					UserConfig config =UserConfig.getInstance(getActivity());
					config.putOpenId(openid);
					//get UserInfo
					getQQUserInfo(platform);
					//login by QQ
					login(uid,"1");
				}else {
					TipTools.shortToast(getActivity(), R.string.umeng_socialize_text_qq_failed);
				}
			}
		
			@Override
			public void onCancel(SHARE_MEDIA platform) {
			}
		});
	}
		
	private void getQQUserInfo(SHARE_MEDIA platform) {
		mController.getPlatformInfo(getActivity(), platform,new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Status is not checked here: any non-null info is stored.
				if (info != null) {
					String PlatformUserName=info.get("screen_name").toString();
					String PlatformUserImageUrl=info.get("profile_image_url").toString();
					// Gender is stored as QQ returns it, with no mapping to 男 or 女.
					String PlatformUserGender = info.get("gender").toString();
					// save into the user config
					UserConfig config =UserConfig.getInstance(getActivity());
					config.putPlatformUserName(PlatformUserName);
					config.putPlatformUserImageUrl(PlatformUserImageUrl);
					config.putPlatformUserGender(PlatformUserGender);
					// Only the QQ flow also copies the screen name into the user name.
					config.putUserName(PlatformUserName);
				}
			}
		});
	}
		
	
	/**
	 * Same shape as the WeChat flow, toasting 授权失败 on error or empty uid and logging in with
	 * account type "3".
	 */
	private void loginByWeibo() {
		TipTools.showPrompt("正在跳转，请稍后...", getActivity());
		// login by weibo
		mController.doOauthVerify(getActivity(), SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {

			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				TipTools.dismissShowPrompt();
				Toast.makeText(getActivity(), "授权失败",Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				String SinaUid = value != null ? value.getString("uid") : null;
				if (!TextUtils.isEmpty(SinaUid)) {
					UserConfig config =UserConfig.getInstance(getActivity());
					// Weibo's uid itself is saved as the open id, since no separate openid is
					// read.
					config.putOpenId(SinaUid);
					// get the UserInfo
					getSinaUserInfo(platform);
					TipTools.dismissShowPrompt();
					// login by account service
					login(SinaUid,"3");
				}else {
					TipTools.dismissShowPrompt();
					Toast.makeText(getActivity(), "授权失败",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				TipTools.dismissShowPrompt();
			}
		});
	}

	private void getSinaUserInfo(SHARE_MEDIA platform) {
		
		mController.getPlatformInfo(getActivity(), platform, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(int status, Map<String, Object> info) {
				if (info != null) {
					String PlatformUserName=info.get("screen_name").toString();
					String PlatformUserImageUrl=info.get("profile_image_url").toString();
					String PlatformUserGender;
					// A "gender" of "1" maps to 男 and anything else to 女, the same rule as
					// WeChat's "sex".
					if (info.get("gender").toString().equals("1")){
						PlatformUserGender="男";
					} else {
						PlatformUserGender="女";
					}
					// save into the user config
					UserConfig config =UserConfig.getInstance(getActivity());
					config.putPlatformUserName(PlatformUserName);
					config.putPlatformUserImageUrl(PlatformUserImageUrl);
					config.putPlatformUserGender(PlatformUserGender);
				}
			}
		});
	}
	
	/**
	 * Signs in with the platform uid, a type code ("1" QQ, "2" WeChat, "3" Weibo) and a single
	 * space as the password argument.
	 */
	private void login(String snsAccount,String accountType) {
		TipTools.showPrompt("正在登录...", getActivity());
		mAccountModule.login(snsAccount, " ", accountType, new ApiCallback() {
			@Override
			public void onLoginComplete(boolean isSuccess, String errDescription) {
				// The screen may have been left while the call was out.
				if (getActivity() == null) {
					return;
				}
				// On success the host activity finishes after starting MyLingsActivity, so back
				// does not return here; the user info request then fires with a callback that
				// ignores its result.
				if (isSuccess) {
					
					startActivity(new Intent(getActivity(), MyLingsActivity.class)); 
					getActivity().finish();
					TipTools.dismissShowPrompt();
					mAccountModule.getUserInfo(new ApiCallback() {
						
						@Override
						public void onGetUserInfoComplete(boolean isSuccess, UserInfo userInfo, String errDescription) {}
					});
				}else {
					String unbindMobile=getActivity().getString(R.string.ERR027);
					// Only an exact match with the ERR027 text leads to mobile binding; any other
					// error text is shown as a toast.
					if (unbindMobile.equals(errDescription)) {
						// 转到绑定手机界面
						startActivity(new Intent(getActivity(), BindMobileActivity.class));
						TipTools.dismissShowPrompt();
					}else {
						TipTools.dismissShowPrompt();
						TipTools.shortToast(getActivity(), errDescription);
					}
				}
				
			}
		});
	}
}

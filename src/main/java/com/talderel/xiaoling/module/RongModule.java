/*
 * Sets up the RongCloud IM client, keeps it connected, and serves as its location provider. A
 * single instance from getInstance keeps the application context in a static field that every
 * other method uses. initRongCloud starts the SDK, registers the group-invitation message type and
 * then connects, using the token saved in UserConfig or, when none is saved, one fetched and saved
 * through LingModule. joinGroupChat reconnects with the saved token when a join fails, and
 * onStartLocation keeps the SDK's location callback until a picked location is handed back.
 */
package com.talderel.xiaoling.module;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talderel.xiaoling.LocationActivity;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.app.GroupInvitationNotification;
import com.talderel.xiaoling.app.RongCloudEvent;
import com.talderel.xiaoling.utility.LogUtil;
import com.talderel.xiaoling.utility.UserConfig;

import io.rong.imkit.RongIM;
import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;

public class RongModule implements RongIM.LocationProvider {
	
	/**
	 * Shared by all methods. Each getInstance call replaces it with the latest caller's
	 * application context, even when the instance already exists.
	 */
	private static Context mContext;
    private static RongModule mRongModule = null;
    /**
     * Set by onStartLocation, and null until the SDK first asks for a location.
     */
    private RongIM.LocationProvider.LocationCallback mLastLocationCallback;
    private RongModule() {
    }
    public static RongModule getInstance(Context context) {

    	// Only the application context is kept, so a calling activity is not held by the static
    	// field after it is destroyed.
    	mContext = context.getApplicationContext();
    	
        // Double-checked locking: the unlocked test skips the lock once the instance exists, and
        // the second test inside the lock keeps two threads that both saw null from each creating
        // one.
        if (null == mRongModule) {
        	synchronized (RongModule.class) {
        		if(null == mRongModule) {
        			mRongModule = new RongModule();
        		}
        	}
        }
        
        return mRongModule;
    }
    
	public void initRongCloud(){
    	// 初始化融云SDK
        RongIM.init(mContext);

        // 初始化事件处理类
        RongCloudEvent.init(mContext);

        // A failed registration is only printed, and setup goes on to connect.
        try {
			RongIM.registerMessageType(GroupInvitationNotification.class);
		} catch (AnnotationNotFoundException e) {
			e.printStackTrace();
		}
        
        UserConfig config = UserConfig.getInstance(mContext);
        String token = config.getRongToken();
        // Empty or null means no token is saved yet, so one is fetched first and the connection is
        // made later from that request's callback.
        if(TextUtils.isEmpty(token)) {
        	getRongToken();
        	
        } else {
        	connectRongServer(token);
        }
	}
	
	public void getRongToken() {
		LingModule module = new LingModule(mContext);
		module.getRongCloudToken(new ApiCallback(){
			@Override
			public void onGetRongCloudTokenComplete(boolean bResult, String rToken, String errStr) {
				super.onGetRongCloudTokenComplete(bResult, rToken, errStr);
				//TODO 需要处理错误的信息
				LogUtil.e("onGetRongCloudTokenComplete", "success="+bResult);
				// On failure nothing is stored and no connection is tried, and the result is only
				// logged.
				if(bResult) {        	
					UserConfig config = UserConfig.getInstance(mContext);
	                // Saved before connecting, so later initRongCloud or
	                // connectRongServer(callback) calls reuse it instead of fetching again.
	                config.putRongToken(rToken);
	                connectRongServer(rToken);
				}
			}
		});
	}
	
	/**
	 * 启动IM服务
	 * 向融云服务器发起连接的请求
	 * 包括建立长连接等。
	 * @param callback
	 */
    public void connectRongServer(RongIMClient.ConnectCallback callback) {

        // Takes the token saved in UserConfig, not a parameter, so initRongCloud or getRongToken
        // must have stored one. The outcome goes to the caller's callback.
        UserConfig config = UserConfig.getInstance(mContext);
        String token = config.getRongToken();
        
        try {
        	RongIM.connect(token, callback);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public void connectRongServer(final String token) {
        try {
			RongIM.connect(token, new RongIMClient.ConnectCallback() {

		       @Override
		       public void onSuccess(String userId) {
		            LogUtil.d("Connect:", "Login successfully.");
		            // Extra event listeners are attached only after a successful login. A failed
		            // login is just logged and not retried.
		            RongCloudEvent.getInstance().setOtherListener();
		       }

		       @Override
		       public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
		            LogUtil.d("Connect:","Login failed.");
		       }
			}
			);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /*
     * 加入群聊
     * groupId 为Ling的Id，将groupId作为融云群聊的Id
     * groupName 为Ling的名称， group name为人看到的群的名字
     */
    public boolean joinGroupChat(int groupId, String groupName) {
    	// The result only says whether the join request was sent. It is false for id 0, an empty
    	// or null name, or when RongIM has no instance yet. For example, joinGroupChat(12, "Team")
    	// sends group id "12" and returns true at once, before the server answers.
    	boolean retVal = false;
    	
    	if((groupId != 0) && (!TextUtils.isEmpty(groupName))) {
    		String strGroupId = String.valueOf(groupId);
    		RongIM rongIm = RongIM.getInstance();
    		if (rongIm != null) {
        		rongIm.joinGroup(strGroupId, groupName, new RongIM.OperationCallback() {

    				@Override
    				public void onSuccess() {
    				}

    				@Override
    				public void onError(RongIM.OperationCallback.ErrorCode errorCode) {
    					//TODO 应该加入群聊不成功的错误处理
    					//用已保存的token重新连接融云服务器
    			        UserConfig config = UserConfig.getInstance(mContext);
    			        String token = config.getRongToken();
    			        // A failed join only leads to a reconnect with the saved token, and the
    			        // join itself is not repeated.
    			        connectRongServer(token);
    				}
        		});
        		retVal = true;
        	} 
    	} 
    	
    	return retVal;
    }
    
    public RongIM.LocationProvider.LocationCallback getLastLocationCallback() {
        return mLastLocationCallback;
    }

    /**
     * Replaces whatever callback onStartLocation stored.
     */
    public void setLastLocationCallback(RongIM.LocationProvider.LocationCallback lastLocationCallback) {
        this.mLastLocationCallback = lastLocationCallback;
    }
    
    @Override
	public void onStartLocation(Context context, RongIM.LocationProvider.LocationCallback callback) {
    	// 保存回调，供位置选择界面返回结果时使用
	    mLastLocationCallback = callback;
	    // 启动位置选择界面
	    context.startActivity(new Intent(context, LocationActivity.class));
	}

}

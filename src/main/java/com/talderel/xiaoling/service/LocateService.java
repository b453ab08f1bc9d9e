/*
 * Records the device's positions while locating and reports driving distance and time to active
 * lings. The listener keeps a fix only when it is at least 500 m from the last kept one. Every
 * three minutes, while fixes are pending, the service asks the server for activated lings. It
 * turns a copy of the fixes into newest-first time gaps and starts one Baidu driving-route search
 * from the newest fix to each ling. Twenty seconds later it uploads the copied fixes with whatever
 * route results have arrived, and drops the uploaded fixes once the server confirms.
 */
package com.talderel.xiaoling.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.ActiveLing;
import com.talderel.xiaoling.model.LingPosition;
import com.talderel.xiaoling.model.Position;
import com.talderel.xiaoling.module.LingModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocateService extends Service {
	
	/**
	 * Returned from onBind; callers start and stop locating through it.
	 */
	public class ServiceBinder extends Binder
	{
		public void startLocate() {	
			// Resetting first keeps repeated startLocate calls from posting two timer chains. The
			// stopSelf inside is followed at once by startService, which starts the service again.
			stopLocate();
			// Started as well as bound, so locating goes on after the caller unbinds.
			startService(new Intent(LocateService.this, LocateService.class));
			if ( !mLocClient.isStarted()) {
			    mLocClient.start();
			}
			// Asks for a fix now instead of waiting for the first 30-second scan.
			mLocClient.requestLocation();
			// 每3分钟做一次距离计算和上传
			mLocateHandler.postDelayed(mLocateRunnable, INTERVAL_UPLOAD);
		}
		
		public void stopLocate() {
			mLocClient.stop();
			mLocateHandler.removeCallbacks(mLocateRunnable);
			// Ends the started state, and Android destroys the service once no client is bound
			// either.
			stopSelf();
		}
		
		public BDLocation getLastKnownLocation() {
			return mLocClient.getLastKnownLocation();
		}
	}
	
    private static final double MIN_DISTANCE = 500.0; // 大于0.5公里要记录
    /**
     * Scan span given to the location client: about one fix every 30 s.
     */
    private static final int INTERVAL_LOCATE = 30 * 1000;
    private static final int INTERVAL_UPLOAD = 180 * 1000; // 3分钟
    /**
     * How long route searches get before the upload runs with the results that have arrived.
     */
    private static final int CAL_TIME_OUT = 20 * 1000; // 20秒超时
    
    /**
     * Static so that the static getLastKnownLocation can reach the client without an instance.
     * Each onCreate replaces them.
     */
    private static ServiceBinder mBinder;
    private static LocationClient mLocClient;
    private Handler mCalculateHandler = new Handler();
    private static Runnable mLocateRunnable;
    private static Runnable mUploadRunnable;
    
    public MyLocationListenner myListener = new MyLocationListenner();
    private Handler mLocateHandler = new Handler();
 
    private LingModule module = new LingModule(LocateService.this);
    /**
     * Kept raw fixes in arrival order, each with an epoch time in seconds as its interval.
     */
    private List<Position> mPosList = new ArrayList<Position>();
    /**
     * Copy of mPosList taken at the start of a cycle and rewritten by processPosList. This is the
     * list that gets uploaded.
     */
    private List<Position> mTempList = new ArrayList<Position>();
    // 用于在超时后销毁路线搜索
    private List<RoutePlanSearch> mSearchList = new ArrayList<RoutePlanSearch>();
    /**
     * Route results for the current cycle, one for each ling whose search returned a route, filled
     * from listener callbacks.
     */
    private List<LingPosition> mLingPosList = new ArrayList<LingPosition>();

	@Override
	public void onCreate() {
		super.onCreate();
		mBinder = new ServiceBinder();
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);//注册监听函数
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);//打开gps
		option.setCoorType("bd09ll");//设置坐标类型
		option.setAddrType("all");
		option.setScanSpan(INTERVAL_LOCATE);
		mLocClient.setLocOption(option);
		
		mLocateRunnable = new Runnable() {
	        public void run() {
	        	// The server is queried only while fixes are pending. The runnable re-posts itself
	        	// either way, so the cycle runs until stopLocate or onDestroy removes it.
	        	if (0 != mPosList.size())
				getActivatedLings();
	            
	        	mLocateHandler.postDelayed(this, INTERVAL_UPLOAD);
	        }
	    };
	    
	    mUploadRunnable = new Runnable() {
			public void run() {
				// If no route result arrived within the timeout, nothing is uploaded and the fixes
				// stay for the next cycle.
				if(0 != mLingPosList.size())
					uploadPositionInfo(mTempList, mLingPosList);
				
				clearSearchList();
			}
		};
	}

	protected void uploadPositionInfo(List<Position> pos, List<LingPosition> lingPos) {
		module.uploadPositions(pos, lingPos, new ApiCallback(){
			@Override
			public void onUploadPosComplete(boolean bResult) {
				if (bResult){
					// Only the uploaded raw fixes are dropped, and only on success: after a failed
					// upload they, and any fix kept since, carry over to the next cycle.
					mPosList.subList(0, mTempList.size()).clear();
					mTempList.clear();
					mLingPosList.clear();
				}
			}
		});
	}
	
	private void clearSearchList(){
		// Destroys the searches but leaves them in the list, which calculateDistanceAndTime
		// empties at the next cycle.
		for (int i=0; i<mSearchList.size(); i++)
			mSearchList.get(i).destroy();
	}

	protected void getActivatedLings() {
		module.getActivatedLings(new ApiCallback(){
			@Override
        	public void onGetActivatedLings(boolean bResult, ArrayList<ActiveLing> lings) {
        		if (bResult){
        			// With no active lings, the pending fixes are discarded without being
        			// uploaded.
        			if (0 == lings.size()){
        				mPosList.clear();
        			}else{
        				// 计算process: on copies, so mPosList keeps the raw fixes in time order
        				mTempList.clear();
        				for (Position p : mPosList)
        					mTempList.add(new Position(p.latitude, p.longitude, p.interval));
        				processPosList(mTempList);
        				
        		        // After processPosList reverses the copy, index 0 is the newest fix, so
        		        // routes start from the current position.
        		        Position start = mTempList.get(0);
        		        LatLng ptStart = new LatLng(start.latitude, start.longitude);
        		        
        		    	calculateDistanceAndTime(ptStart, lings);
        			}    			
        		}
        	}
		});
	}

	protected void calculateDistanceAndTime(LatLng ptStart, ArrayList<ActiveLing> lings) {
		// The previous cycle's searches and results are dropped, so only searches started now feed
		// the next upload.
		mSearchList.clear();
		mLingPosList.clear();
		
		for (int i=0; i<lings.size(); i++){
			ActiveLing al = lings.get(i);
			LatLng ptEnd = new LatLng(al.latitude, al.longitude);
	        
	        PlanNode stNode = PlanNode.withLocation(ptStart);  
	        PlanNode enNode = PlanNode.withLocation(ptEnd);  
        	RoutePlanSearch mSearch = RoutePlanSearch.newInstance();
        	// Each search gets its own listener that carries the ling id, because results arrive
        	// asynchronously and in any order.
        	mSearch.setOnGetRoutePlanResultListener(new RoutePlanListener(al.lingId));
        	mSearch.drivingSearch((new DrivingRoutePlanOption())
                    .from(stNode).to(enNode));
        	mSearchList.add(mSearch);
		}
		
		// The upload runs after a fixed wait, not when all searches finish, so a search that
		// answers later is not part of this upload.
		mCalculateHandler.postDelayed(mUploadRunnable, CAL_TIME_OUT);
	}

	/**
	 * Turns absolute times into gaps and reverses the list. Intervals [100, 400, 700] become
	 * [-300, -300, 0] in the loop, each minus its successor's still-unchanged time, and then [0,
	 * -300, -300], newest first with gap 0. An empty list makes the get below throw.
	 */
	private void processPosList(List<Position> lst) {			
		for (int i=0; i<lst.size()-1; i++){
			Position pos1 = lst.get(i);
			Position pos2 = lst.get(i+1);
			
			pos1.interval -= pos2.interval;
		}
		
		Position pos = lst.get(lst.size()-1);
		pos.interval = 0;
		
		Collections.reverse(lst);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the process is killed, the system recreates the service, but locating resumes only
		// through ServiceBinder.startLocate.
		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Locating ends with the service: the client stops and lets go of the listener, and
		// neither timer nor route search runs on.
		mLocClient.stop();
		mLocClient.unRegisterLocationListener(myListener);
		mLocateHandler.removeCallbacks(mLocateRunnable);
		mCalculateHandler.removeCallbacks(mUploadRunnable);
		clearSearchList();
		super.onDestroy();
	}

	/**
	 * Gathers one ling's driving result into mPos. It is added to mLingPosList only when at least
	 * one route line comes back, using the first line's distance and duration.
	 */
	private class RoutePlanListener implements OnGetRoutePlanResultListener{
		
		private LingPosition mPos;
		
		public RoutePlanListener(int lingId) {
			mPos = new LingPosition();
			mPos.lingId = lingId;
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult res) {
			if (null != res){
		        List<DrivingRouteLine> lines = res.getRouteLines();
		        if (lines == null || 0 == lines.size() ){  
		            return;  
		        } 
		        
		        DrivingRouteLine line = lines.get(0);
		        mPos.distanceDrive = line.getDistance();
		        mPos.driveTime = line.getDuration();
		        
		        synchronized(mLingPosList) {		        	
		        	mLingPosList.add(mPos);
		        }
			}
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
			
		}

		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
			
		}
	}
	
	private class MyLocationListenner implements BDLocationListener {
		
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return ;
            
            // The first fix is always kept. A later fix is kept only if it is at least
            // MIN_DISTANCE metres from the last kept one: 499 m away is dropped, 500 m is kept.
            if (0 != mPosList.size()){
            	// 根据最后一个位置信息做判断
        	    Position last = mPosList.get(mPosList.size() - 1);
        	    LatLng ptStart = new LatLng(last.latitude, last.longitude);
        	    LatLng ptEnd = new LatLng(location.getLatitude(), location.getLongitude());
        	    if (DistanceUtil.getDistance(ptStart, ptEnd) < MIN_DISTANCE)
        	    	return;
            }

	    	Position position = new Position();
	    	position.latitude = location.getLatitude();
	    	position.longitude = location.getLongitude();
	    	// Epoch seconds, which processPosList later turns into gaps between fixes.
	    	position.interval = System.currentTimeMillis() / 1000; 
	    	mPosList.add(position);
        }
        public void onReceivePoi(BDLocation poiLocation) {
        }
	}

	/**
	 * Returns null until some onCreate has made the client.
	 */
	public static BDLocation getLastKnownLocation() {
		return mLocClient == null ? null : mLocClient.getLastKnownLocation();
	}
}

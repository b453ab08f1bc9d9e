/*
 * Fetches the member positions of a ling, loads each distinct avatar, and then shows two child
 * fragments, a list and a map, that the switcher button toggles. When the positions arrive, an
 * empty result adds the children at once. Otherwise loadUserIcons starts one image load per
 * distinct url; each completed or failed load stores a bitmap in the static mIconsMap and calls
 * checkLoadProgress, which adds the children once every url has an entry. Other fragments read the
 * icons through getUserIcons, and showMemberLocation hands a member to the map child before
 * toggling.
 */
package com.talderel.xiaoling.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talderel.xiaoling.R;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.MemberPosition;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.ImageTools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapFragment extends Fragment implements View.OnClickListener {

	public static final String KEY_POSITIONS = "key_positions";
	/**
	 * Passed to ImageTools.resizeBitmap for loaded avatars; the default icon uses SCALE - 1, i.e.
	 * 6.
	 */
	public static final int SCALE = 7;
	private MapListFragment mMapListFrag;
	private MapLocationFragment mMapLocFrag;
	private View mLayoutProgess, mLayoutFailed;
	protected ImageLoader mImageLoader;
	private MyLingInfo mLingInfo;
	private ImageLoadingLitener mImgLoadingListener;
	/**
	 * Keyed by avatar url and static so other fragments can read it through getUserIcons.
	 */
	private static Map<String, Bitmap> mIconsMap;
	private ArrayList<MemberPosition> mPosList;
	private View mIvSwitcher;
	/**
	 * True while the list child is the one showing.
	 */
	private boolean mShowMapList;
	/**
	 * Number of distinct avatar urls; checkLoadProgress waits until the map holds this many
	 * entries.
	 */
	private int mIconsCount;

	public static MapFragment newInstance(Bundle bundle) {
		MapFragment mapFragment = new MapFragment();
		mapFragment.setArguments(bundle);
		return mapFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLingInfo = (MyLingInfo) getArguments().get("key_ling");

		// A new map on each onCreate, so icons from an earlier instance are dropped.
		mIconsMap = new HashMap<String, Bitmap>();
		mImageLoader = ImageLoader.getInstance();
		mImgLoadingListener = new ImageLoadingLitener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map, container, false);

		mLayoutProgess = view.findViewById(R.id.layout_mapfrag_progress);
		mLayoutFailed = view.findViewById(R.id.layout_mapfrag_failed);
		mIvSwitcher = view.findViewById(R.id.iv_frag_map_switcher);
		mIvSwitcher.setOnClickListener(this);

		mLayoutProgess.setVisibility(View.VISIBLE); // 一开始显示加载界面
		loadMemberPositionData();

		return view;
	}

	/**
	 * 加载地图所需的地点数据
	 */
	private void loadMemberPositionData() {
		LingModule lingModule = new LingModule(getActivity());
		lingModule.getMembersPositions(mLingInfo.lingId, new ApiCallback() {

			@Override
			public void onGetMembersPositionsComplete(boolean success,
					ArrayList<MemberPosition> infoList, String errStr) {
				if (success) {
					mPosList = infoList;
					// With no members the children are added at once; the switcher stays hidden
					// and mShowMapList stays false, so the list is what shows.
					if (infoList.size() == 0) {
						mLayoutProgess.setVisibility(View.GONE);
						addMaps();
					} else {
						loadUserIcons(infoList);
					}

				} else {
					// On failure only the failed layout is made visible; no children are added.
					mLayoutFailed.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * 加载用户头像
	 * 
	 * @param list
	 */
	protected void loadUserIcons(ArrayList<MemberPosition> list) {

		// Members sharing an avatar url share one load and one entry.
		Set<String> urls = new HashSet<String>();
		for (int i = 0; i < list.size(); i++) {
			MemberPosition info = list.get(i);
			urls.add(info.userImageUrl);
		}
		// Counted before any load starts, since a cached icon can answer at once.
		mIconsCount = urls.size();
		for (String url : urls)
			mImageLoader.loadImage(url, mImgLoadingListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_frag_map_switcher:
			switchFragment();
			break;
		}

	}

	public void switchFragment() {
		// Needs addMaps to have run, since both children are hidden or shown here.
		mShowMapList = !mShowMapList;
		FragmentTransaction trans = getChildFragmentManager()
				.beginTransaction();
		if (mShowMapList) {
			trans.hide(mMapLocFrag);
			trans.show(mMapListFrag);
		} else {
			trans.hide(mMapListFrag);
			trans.show(mMapLocFrag);
		}
		trans.commit();
	}

	public int getLingId() {
		return mLingInfo.lingId;
	}

	public void checkLoadProgress() {
		// Each distinct url puts one entry, on success or failure, e.g. with 3 urls the third
		// callback brings the size to 3 and adds the children.
		if (mIconsMap.size() >= mIconsCount) {
			addMaps();
			// The list is added visible and the map hidden. Setting true means the first switch
			// hides the list and shows the map.
			mShowMapList = true;
			mLayoutProgess.setVisibility(View.GONE);
			mIvSwitcher.setVisibility(View.VISIBLE);
		}
	}

	private void addMaps() {

		Bundle bundle = new Bundle();
		// Both children read the same position list from this one bundle.
		bundle.putParcelableArrayList(KEY_POSITIONS, mPosList);

		// 加入列表
		mMapListFrag = MapListFragment.newInstance(bundle, this);

		// 加入地图
		mMapLocFrag = MapLocationFragment.newInstance(bundle, mLingInfo);

		FragmentTransaction trans = getChildFragmentManager()
				.beginTransaction();
		trans.add(R.id.container_map_frag, mMapLocFrag);
		trans.add(R.id.container_map_frag, mMapListFrag);
		trans.commit();
		// The map is hidden once it is added, so the first switch shows it and its
		// onHiddenChanged runs.
		getChildFragmentManager().beginTransaction().hide(mMapLocFrag).commit();
	}

	/**
	 * 用于Fragment间通信
	 * 
	 * @return
	 */
	public static Map<String, Bitmap> getUserIcons() {
		return mIconsMap;
	}

	private class ImageLoadingLitener implements ImageLoadingListener {

		/**
		 * One shared bitmap reused for every url whose load fails.
		 */
		private Bitmap mDefaultIcon;

		public ImageLoadingLitener() {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_host);
			mDefaultIcon = ImageTools.resizeBitmap(getActivity(), bitmap,
					SCALE - 1);
			// The decoded resource is only needed to build the resized copy.
			bitmap.recycle();
		}

		@Override
		public void onLoadingCancelled(String imgUrl, View arg1) {

		}

		@Override
		public void onLoadingComplete(String imgUrl, View arg1, Bitmap bitmap) {
			// 缩放Bitmap，准备添加Marker
			Bitmap smallBitmap = ImageTools.resizeBitmap(getActivity(), bitmap,
					SCALE);
			mIconsMap.put(imgUrl, smallBitmap);
			// The map keeps only the scaled copy, so the full-size bitmap is released.
			bitmap.recycle();
			checkLoadProgress();
		}

		@Override
		public void onLoadingFailed(String imgUrl, View arg1, FailReason arg2) {
			mIconsMap.put(imgUrl, mDefaultIcon);
			checkLoadProgress();
		}

		@Override
		public void onLoadingStarted(String imgUrl, View arg1) {

		}
	}

	/**
	 * Queues the member on the map child, then toggles; from the list view this brings the map
	 * into view.
	 */
	public void showMemberLocation(MemberPosition member) {
		mMapLocFrag.setPendingDisplay(member);
		switchFragment();
	}

}

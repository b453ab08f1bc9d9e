/*
 * Shows the ling's location and each located member as markers on a Baidu map, first framing them
 * all. onCreate reads the ling info and positions from the arguments and builds half-size icons.
 * onCreateView adds the markers, storing each member marker by userImageUrl and tagging it with
 * the member's index in mPosList. Selecting a member, by tapping its marker or through
 * setPendingDisplay on the next visibility change, gives its marker the full-size icon and frames
 * it with the ling location. The checkbox switches between that view and the view of all members,
 * and the icons are recycled on detach.
 */
package com.talderel.xiaoling.fragment;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.model.MemberPosition;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.tools.StringTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapLocationFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, BaiduMap.OnMarkerClickListener {

    private MapView mMapView;
    private List<MemberPosition> mPosList;
    private BaiduMap mBaiduMap;
    private TextView mTvTimeDist;
    /**
     * Full-size icons from MapFragment.getUserIcons and half-size copies made in onCreate, both
     * keyed by userImageUrl. Markers show the small icon unless they are selected.
     */
    private Map<String, Bitmap> mUserIconsMap, mUserIconsMapSmall;
    private CheckBox mChkMapRange;
    /**
     * Member markers keyed by userImageUrl; a member with a zero coordinate gets no entry.
     */
    private Map<String, Marker> mUserIconsMarker;
    /**
     * Read in onCreate from the arguments that newInstance fills, before onCreateView reads its
     * location.
     */
    private MyLingInfo mLingInfo;
    private Marker mLingMarker;
    private LatLng mLingLoc;
    /**
     * Corners saved by addMembersLocations, so that unchecking the range box can return to the
     * view of all members.
     */
    private LatLng mSouthwest;
    private LatLng mNortheast;
    private static final int ANIM_DURATION = 500;

    /**
     * The member marker now shown with the large icon; null until a member is selected.
     */
    private Marker mCurrMarker;
    /**
     * Set by setPendingDisplay and cleared only when displayMember finds a marker for the member.
     */
    private boolean mPendingDisplay;
    private MemberPosition mPendingMember;

    private static final String KEY_MEMBER = "key_member";

    public static MapLocationFragment newInstance(Bundle args, MyLingInfo lingInfo) {
        // The ling info travels in the same bundle as the positions, under key_ling.
        args.putParcelable("key_ling", lingInfo);
        MapLocationFragment fragment = new MapLocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLingInfo = getArguments().getParcelable("key_ling");
        mPosList = new ArrayList<MemberPosition>();
        mUserIconsMarker = new HashMap<String, Marker>();
        mUserIconsMap = MapFragment.getUserIcons();
        // Must follow getUserIcons, since the small icons are made from those bitmaps.
        mUserIconsMapSmall = getSmallUserIcons(mUserIconsMap);
        ArrayList<MemberPosition> list = getArguments().getParcelableArrayList("key_positions");
        mPosList.addAll(list);
    }

    /**
     * Each small bitmap is a new filtered copy at half the width and height in integer pixels,
     * e.g. 121 by 80 becomes 60 by 40.
     */
    private Map<String, Bitmap> getSmallUserIcons(Map<String, Bitmap> iconsMap) {
        Map<String, Bitmap> smallIconsMap = new HashMap<String, Bitmap>();
        Matrix matrix = new Matrix();
        matrix.postScale(0.5f, 0.5f);
        Set<String> keySet = iconsMap.keySet();
        for (String s : keySet) {
            Bitmap b = iconsMap.get(s);
            int width = b.getWidth();
            int height = b.getHeight();
            Bitmap bm = Bitmap.createScaledBitmap(b, width/2, height/2, true);
            smallIconsMap.put(s, bm);
        }
        return smallIconsMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_map_location, container, false);
        mMapView = (MapView) layout.findViewById(R.id.map_maploc);
        mBaiduMap = mMapView.getMap();
        // Starting zoom, replaced once addMembersLocations animates to the member bounds.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
        mBaiduMap.setMapStatus(msu);
        mBaiduMap.setOnMarkerClickListener(this);

        mTvTimeDist = (TextView) layout.findViewById(R.id.tv_maploc_timeDist);
        mChkMapRange = (CheckBox) layout.findViewById(R.id.chkbox_maploc_mapRange);
        mChkMapRange.setOnCheckedChangeListener(this);

        // The label shows the ling's place name until a member marker is tapped.
        mTvTimeDist.setText(mLingInfo.location.name);
        // The ling marker goes first, so mLingLoc is set before addMembersLocations uses it.
        addLingLocation(mBaiduMap);
        addMembersLocations(mBaiduMap, mPosList);
        return layout;
    }

    private void addLingLocation(BaiduMap baiduMap) {
        BitmapDescriptor lingLoc = BitmapDescriptorFactory.fromResource(R.drawable.icon_ling_loc);
        mLingLoc = new LatLng(mLingInfo.location.latitude, mLingInfo.location.longitude);
        OverlayOptions oOpts = new MarkerOptions().position(mLingLoc).icon(lingLoc).zIndex(9);
        mLingMarker = (Marker) mBaiduMap.addOverlay(oOpts);
    }

    public void addMembersLocations(BaiduMap baiduMap, List<MemberPosition> list) {
        // Running minimum and maximum latitude and longitude over the placed members. If leftLat
        // is still 90.0 afterwards, no member was placed.
        double leftLat = 90.0;
        double rightLat = 0;

        double leftLng = 180.0;
        double rightLng = 0;

        for (int i = 0; i < list.size(); i++) {
            MemberPosition memberPos = list.get(i);

            // A zero latitude or longitude counts as no position: the member gets no marker and
            // takes no part in the bounds.
            if (memberPos.latitude != 0 && memberPos.longitude != 0) {
                Bitmap icon = mUserIconsMapSmall.get(memberPos.userImageUrl);
                BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(icon);
                LatLng latLng = new LatLng(memberPos.latitude, memberPos.longitude);
                OverlayOptions oOpts = new MarkerOptions().position(latLng).icon(bd).zIndex(9);
                Marker marker = (Marker) mBaiduMap.addOverlay(oOpts);

                mUserIconsMarker.put(memberPos.userImageUrl, marker);
                // 记录该成员在列表中的下标
                Bundle bundle = new Bundle();
                // The index into mPosList lets the click handlers map a marker back to its member.
                bundle.putInt(KEY_MEMBER, i);
                marker.setExtraInfo(bundle);

                if (leftLat > memberPos.latitude) {
                    leftLat = memberPos.latitude;
                }
                if (rightLat < memberPos.latitude) {
                    rightLat = memberPos.latitude;
                }

                if (leftLng > memberPos.longitude) {
                    leftLng = memberPos.longitude;
                }
                if (rightLng < memberPos.longitude) {
                    rightLng = memberPos.longitude;
                }
            }

        }

        MapStatusUpdate u;
        // With no member located (an empty list, or only zero coordinates), the map centres on the
        // ling location.
        if (list.size() == 0 || leftLat == 90.0) {
            u = MapStatusUpdateFactory.newLatLng(mLingLoc);
        } else if (list.size() == 1) {
            MemberPosition pos = list.get(0);
            mSouthwest = new LatLng(pos.latitude, pos.longitude);
            mNortheast = mLingLoc;
            LatLngBounds bounds = new LatLngBounds.Builder().include(mNortheast).include(mSouthwest).build();
            u = MapStatusUpdateFactory.newLatLngBounds(bounds);
        } else {
            // The corners pair the minimum latitude with the maximum longitude, and the maximum
            // latitude with the minimum longitude. The builder spans both, so members at (30,120)
            // and (31,121) give corners (30,121) and (31,120), covering latitudes 30 to 31 and
            // longitudes 120 to 121.
            mSouthwest = new LatLng(leftLat, rightLng);
            mNortheast = new LatLng(rightLat, leftLng);
            LatLngBounds bounds = new LatLngBounds.Builder().include(mNortheast).include(mSouthwest).build();
            u = MapStatusUpdateFactory.newLatLngBounds(bounds);
        }
        mBaiduMap.animateMapStatus(u);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acts only once a member marker is selected; otherwise the checkbox leaves the map
        // unchanged.
        if (mCurrMarker != null && mCurrMarker != mLingMarker) {
            // nothing to do
        } else {
            return;
        }
        LatLngBounds bounds;
        if (isChecked) {
            // Checked frames the selected member with the ling; unchecked returns to the bounds
            // saved by addMembersLocations.
            bounds = new LatLngBounds.Builder().include(mCurrMarker.getPosition()).include(mLingMarker.getPosition()).build();
        } else {
            bounds = new LatLngBounds.Builder().include(mNortheast).include(mSouthwest).build();
        }
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);
        mBaiduMap.animateMapStatus(u, ANIM_DURATION);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Tapping the marker that is already selected changes nothing.
        if (mCurrMarker != marker) {

            if (marker == mLingMarker) {
                // Tapping the ling marker only resets the label; mCurrMarker and its large icon
                // stay as they are.
                mTvTimeDist.setText("" + mLingInfo.location.name);
            } else {
                // The index was stored in the marker's extra info by addMembersLocations.
                int newIndex = marker.getExtraInfo().getInt(KEY_MEMBER);
                MemberPosition newMember = mPosList.get(newIndex);

                displayMember(newMember);

                // The label becomes the distance, then '/', then the time; for example, a
                // driveTime of 900 seconds passes 15 to formatTime.
                String formatDistance = StringTools.formatDistance(newMember.distanceDrive, 1);
                // driveTime comes in seconds; formatTime takes minutes.
                String formatTime = StringTools.formatTime(newMember.driveTime / 60);
                mTvTimeDist.setText(formatDistance + "/" + formatTime);
            }
        }
        return false;
    }

    private void displayMember(MemberPosition newMember) {
        // Only a member with non-zero coordinates has a marker; for any other the map stays as it is.
        if (mUserIconsMarker.get(newMember.userImageUrl) == null) {
            return;
        }
        // The previous selection goes back to its small icon, found through its stored index.
        if (mCurrMarker != null) {
            int oldIndex = mCurrMarker.getExtraInfo().getInt(KEY_MEMBER);
            MemberPosition oldMember = mPosList.get(oldIndex);

            Bitmap bitmap = mUserIconsMapSmall.get(oldMember.userImageUrl);
            BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(bitmap);
            mCurrMarker.setIcon(bd);
        }

        // 根据userImageUrl换成大图标
        Bitmap bitmap = mUserIconsMap.get(newMember.userImageUrl);
        BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(bitmap);

        Marker marker = mUserIconsMarker.get(newMember.userImageUrl);
        marker.setIcon(bd);

        mCurrMarker = marker;

        LatLng pos = marker.getPosition();
        // Frames the selected member together with the ling location, as the checked range box
        // does.
        LatLngBounds bounds = new LatLngBounds.Builder().include(mLingLoc).include(pos).build();
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngBounds(bounds);
        mBaiduMap.animateMapStatus(msu, ANIM_DURATION);

        mPendingDisplay = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView receives the fragment's resume, pause and view-destroy calls so that it
        // follows the fragment's lifecycle.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Recycles every bitmap in both icon maps; after this, none of these icons can be drawn
        // again.
        recycleBitmap(mUserIconsMapSmall);
        recycleBitmap(mUserIconsMap);
    }

    private void recycleBitmap(Map<String, Bitmap> bitmapMap) {
        if (bitmapMap == null) {
            return;
        }
        Set<String> keySet = bitmapMap.keySet();
        for (String s : keySet) {
            Bitmap bitmap = bitmapMap.get(s);
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Only records the member; its marker is switched on the next onHiddenChanged call.
     */
    public void setPendingDisplay(MemberPosition member) {
        mPendingDisplay = true;
        mPendingMember = member;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hiding and showing. For a member with no marker, displayMember returns
        // without clearing the request, so it is tried again on each later change.
        if (mPendingDisplay && mPendingMember != null) {
            displayMember(mPendingMember);
        }
    }
}

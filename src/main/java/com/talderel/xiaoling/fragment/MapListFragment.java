/*
 * Splits a ling's member positions into an arrived group and three distance groups, and shows each
 * group as a row of member icons with a distance, a time and a progress bar. onCreate reads the
 * positions from the arguments and groups them through groupPositionList, which also fills the
 * time and distance fields for each group. onCreateView then builds the rows from those lists and
 * fields, so grouping must run first. Tapping a member opens a dialog whose buttons urge the
 * member through LingModule, open a call dialog, or ask the parent MapFragment to show the
 * member's location.
 */
package com.talderel.xiaoling.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talderel.xiaoling.R;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.MemberPosition;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.StringTools;
import com.talderel.xiaoling.tools.TipTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapListFragment extends BaseFragment implements View.OnClickListener{

    /**
     * All positions from the arguments; groupPositionList removes the arrived members from it, so
     * afterwards it holds only the members still travelling.
     */
    private List<MemberPosition> mPosList;

    /**
     * Kept from onCreateView so that addMembers and the dialogs can inflate item and dialog
     * layouts later.
     */
    private LayoutInflater mInflater;

    /**
     * Filled by groupPositionList: at or above the overall average distance, below it but at or
     * above the mid average, below that, and drive distance under 500 (arrived).
     */
    private List<MemberPosition> mMaxDistList;
    private List<MemberPosition> mMidDistList;
    private List<MemberPosition> mMinDistList;
    private List<MemberPosition> mArrivedList;

    /**
     * Time from calMaxTime and average distance from calAverageDistance for each group; mMaxTime
     * is also the maximum of every group's progress bar.
     */
    private int mMaxTime;
    private int mMidTime;
    private int mMinTime;
    private int mMaxDist;
    private int mMidDist;
    private int mMinDist;

    /**
     * The MapFragment holding this one, used for the ling id and for locating members. Taken from
     * the parent in onCreate, so a restored instance finds it too.
     */
    private MapFragment mMapFrag;
    private Map<String, Bitmap> mUserIconsMap;
    /** Members already urged, whose urge button stays disabled in later dialogs. */
    private Set<Integer> mUrgedUserIds = new HashSet<Integer>();
    /**
     * Divisor in calMaxTime: each whole thousand of drive distance becomes 4 units of time.
     */
    private double mSpeed = 0.25;

    public static final String ACTION_SHOW_MEMBER_LOC = "action.show.member.location";
    public static final String KEY_MEMBER = "key_member";

    /**
     * The arguments must carry the position list under key_positions, which onCreate reads.
     */
    public static MapListFragment newInstance(Bundle args, MapFragment mapFrag) {
        MapListFragment fragment = new MapListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes this fragment is attached as a child of a MapFragment.
        mMapFrag = (MapFragment) getParentFragment();

        mPosList = new ArrayList<MemberPosition>();
        ArrayList<MemberPosition> list = getArguments().getParcelableArrayList("key_positions");
        mPosList.addAll(list);
        if (mPosList != null) {
            // Grouping runs here, before onCreateView, because the views are built from the lists
            // and fields it fills.
            groupPositionList(mPosList);
        }

        // Icons are keyed by userImageUrl; a member with no entry gets a null bitmap in its
        // ImageView.
        mUserIconsMap = MapFragment.getUserIcons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflater = inflater;
        View layout = inflater.inflate(R.layout.fragment_map_list, container, false);
        View maxDistGrp = layout.findViewById(R.id.incl_maplist_maxDistance);
        View midDistGrp = layout.findViewById(R.id.incl_maplist_midDistance);
        View minDistGrp = layout.findViewById(R.id.incl_maplist_minDistance);
        View arrDistGrp = layout.findViewById(R.id.incl_maplist_arrived);

        // Each row gets its group's own average distance and time. The bar maximum is mMaxTime for
        // every row, so the bars compare each group against the farthest group.
        initUnarrivedGroup(maxDistGrp, mMaxDistList, mMaxDist, mMaxTime);
        initUnarrivedGroup(midDistGrp, mMidDistList, mMidDist, mMidTime);
        initUnarrivedGroup(minDistGrp, mMinDistList, mMinDist, mMinTime);
        initArrivedGroup(arrDistGrp, mArrivedList);
        return layout;
    }

    private void initArrivedGroup(View groupView, List<MemberPosition> list) {
        TextView tvDist = (TextView) groupView.findViewById(R.id.tv_maplist_distance);
        // The arrived row shows only a count, e.g. 3 members give 抵达\n3人. Its label is made
        // visible only when the count is non-zero.
        tvDist.setText("抵达\n" + list.size() + "人");
        if (list.size() == 0) {
            // nothing to do
        } else {
            tvDist.setVisibility(View.VISIBLE);
            addMembers(list, groupView);
        }

    }
    /**
     * 初始化未到达组布局
     * @param groupView
     * @param list
     * @param dist
     * @param time
     */
    private void initUnarrivedGroup(View groupView, List<MemberPosition> list, int dist, int time) {
        TextView tvDist = (TextView) groupView.findViewById(R.id.tv_maplist_distance);
        TextView tvTime = (TextView) groupView.findViewById(R.id.tv_maplist_time);
        ProgressBar pbTime = (ProgressBar) groupView.findViewById(R.id.pb_maplist_timebar);

        // Both labels read as lower bounds ('> '). The distance is the group's average and the
        // time is that of its farthest member.
        tvDist.setText("> " + StringTools.formatDistance(dist, 1));
        tvTime.setText("> " + StringTools.formatTime(time));
        pbTime.setMax(mMaxTime);
        pbTime.setProgress(time);

        /* 组中无成员时，隐藏时间控件 */
        if (list.size() == 0) {
            // nothing to do
        } else {
            tvDist.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.VISIBLE);
            pbTime.setVisibility(View.VISIBLE);
            addMembers(list, groupView);
        }
    }

    /**
     * Adds one inflated item per member and tags the item with its MemberPosition, so onClick can
     * tell which member was tapped.
     */
    private void addMembers(List<MemberPosition> list, View groupView) {
        LinearLayout layoutMembers = (LinearLayout) groupView.findViewById(R.id.ll_maplist_members);
        for (int i = 0; i < list.size(); i++) {
            View memberView = mInflater.inflate(R.layout.item_maplist_member, null);
            ImageView ivUserIcon = (ImageView) memberView.findViewById(R.id.iv_maplist_memberIcon);
            ivUserIcon.setImageBitmap(mUserIconsMap.get(list.get(i).userImageUrl));
            ivUserIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            TextView tvUserName = (TextView) memberView.findViewById(R.id.tv_maplist_memberName);
            tvUserName.setText(list.get(i).name);
            memberView.setTag(list.get(i));
            memberView.setOnClickListener(this);
            layoutMembers.addView(memberView);
        }

    }

    /**
     * 根据距离分组
     * @param list
     */
    private void groupPositionList(List<MemberPosition> list) {
        // Fresh lists on each call, so grouping again never mixes in members from an earlier run.
        mMaxDistList = new ArrayList<MemberPosition>();
        mMidDistList = new ArrayList<MemberPosition>();
        mMinDistList = new ArrayList<MemberPosition>();
        mArrivedList = new ArrayList<MemberPosition>();

        /* 删除已到达的成员 */
        MemberPosition position = null;
        // list is the same object as mPosList here, so removing from mPosList shrinks list too;
        // i-- keeps the next element from being skipped.
        for (int i = 0; i < list.size(); i++) {
            position = list.get(i);
            if (position.distanceDrive < 500) {
                mArrivedList.add(position);
                mPosList.remove(position);
                i--;
            }
        }

        /* 第一次分组 */
        int avDistance = calAverageDistance(mPosList);
        // The average covers only unarrived members, and len is read after the removal. A member
        // exactly at the average goes to the max group. Example: distances 300, 1000, 2000 and
        // 6000 leave 300 arrived and an average of 3000, so 1000 and 2000 go to mid and 6000 goes
        // to max.
        int len = list.size();
        for (int i = 0; i < len; i++) {
            position = list.get(i);
            if (position.distanceDrive < avDistance) {
                mMidDistList.add(position);
            } else {
                mMaxDistList.add(position);
            }
        }

        /* 从中间组选出最小组 */
        int avDistance2 = calAverageDistance(mMidDistList);
        // Same remove-and-step-back loop as above. Continuing the example, the mid average is
        // 1500, so 1000 moves to min and 2000 stays in mid. If every member landed in max, the mid
        // list is empty and nothing moves.
        for (int i = 0; i < mMidDistList.size(); i++) {
            position = mMidDistList.get(i);
            if (position.distanceDrive < avDistance2) {
                mMinDistList.add(position);
                mMidDistList.remove(position);
                i--;
            }
        }

        // The example gives times 24, 8 and 4 and average distances 6000, 2000 and 1000.
        mMaxTime = calMaxTime(mMaxDistList);
        mMidTime = calMaxTime(mMidDistList);
        mMinTime = calMaxTime(mMinDistList);

        mMaxDist = calAverageDistance(mMaxDistList);
        mMidDist = calAverageDistance(mMidDistList);
        mMinDist = calAverageDistance(mMinDistList);
    }

    /**
     * Takes the group's largest drive distance, divides it by 1000 in integer arithmetic and then
     * by mSpeed. For example, 6500 gives 6, and 6 / 0.25 = 24. An empty group gives 0.
     */
    private int calMaxTime(List<MemberPosition> list) {
        if (list.size() == 0) {
            return 0;
        }
        int max = 0;
        MemberPosition npos;
        for (int i = 0; i < list.size(); i++) {
            npos = list.get(i);
            if (max < npos.distanceDrive) {
                max = npos.distanceDrive;
            }
        }
        return (int) (max / 1000 / mSpeed);
    }

    /**
     * 计算数组内所有距离的平均值
     * @param list
     * @return
     */
    private int calAverageDistance(List<MemberPosition> list) {
        if (list.size() == 0) {
            return 0;
        }
        int dist = 0;
        // Integer sum and integer division, so the average rounds toward zero: 1000 and 2001 give
        // 1500.
        for (int i = 0, len = list.size(); i < len; i++) {
            dist += list.get(i).distanceDrive;
        }
        return dist / list.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is set in addMembers; only member item views register this listener.
        final MemberPosition member = (MemberPosition) v.getTag();
        View layout = mInflater.inflate(R.layout.dialog_maplist_urge, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog dialog = builder.setView(layout).create();

        ImageView ivUserIcon = (ImageView) layout.findViewById(R.id.iv_dialog_userIcon);
        TextView tvUserName = (TextView) layout.findViewById(R.id.tv_dialog_userName);

        ivUserIcon.setImageBitmap(mUserIconsMap.get(member.userImageUrl));
        tvUserName.setText(member.name);

        View ivUrge = layout.findViewById(R.id.iv_dialog_urge);
        ivUrge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Passes the urge view so the callback can disable it if the poke succeeds.
                pokeXiaoLing(v, mMapFrag.getLingId(), member.userId);
                dialog.dismiss();
            }
        });
        // The urge button stays inactive for any member whose poke already succeeded in this
        // fragment instance.
        ivUrge.setClickable(!mUrgedUserIds.contains(member.userId));

        View ivPhone = layout.findViewById(R.id.iv_dialog_phone);
        ivPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap userIcon = mUserIconsMap.get(member.userImageUrl);
                // The call dialog reuses the member's icon from the icon map.
                callPhone(userIcon, member.name, member.mobileNumber);

                dialog.dismiss();
            }
        });

        View ivLocate = layout.findViewById(R.id.iv_dialog_location);
        ivLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locating is delegated to the parent MapFragment.
                mMapFrag.showMemberLocation(member);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a confirm dialog with the member's icon, name and number; Cancel only dismisses it.
     */
    protected void callPhone(Bitmap userIcon, String userName, final String mobileNumber) {
        View layout = mInflater.inflate(R.layout.dialog_callphone, null);
        ImageView ivUserIcon = (ImageView) layout.findViewById(R.id.iv_dialog_userIcon);
        TextView tvUserName = (TextView) layout.findViewById(R.id.tv_dialog_userName);
        TextView tvMobileNum = (TextView) layout.findViewById(R.id.tv_dialog_mobileNum);

        ivUserIcon.setImageBitmap(userIcon);
        tvUserName.setText(userName);
        tvMobileNum.setText(mobileNumber);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        View cancelBtn = layout.findViewById(R.id.btn_dialog_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View callBtn = layout.findViewById(R.id.btn_dialog_callPhone);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials at once instead of opening the dialer, so it needs the
                // CALL_PHONE permission. This dialog stays open after the call starts.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(
                        "tel:" + mobileNumber));
                startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * Sends the poke for this ling and member. The result arrives later in onPokeComplete, which
     * shows a toast either way.
     */
    protected void pokeXiaoLing(final View v, int lingId, final int userId) {
        LingModule lingModule = new LingModule(getActivity());
        lingModule.poke(lingId, userId, new ApiCallback() {
            @Override
            public void onPokeComplete(boolean result, String errStr) {
                if (result) {
                    // Only a successful poke stops urging this member again, here and in later
                    // dialogs.
                    v.setClickable(false);
                    mUrgedUserIds.add(userId);
                    TipTools.shortToast(getActivity(), "催令成功！");
                } else {
                    TipTools.shortToast(getActivity(), "催令失败！");
                }
            }
        });
    }
}

/*
 * Shows the signed-in user's lings as a pull-to-refresh list read from the local database ten rows
 * at a time, and syncs with the server when the network is up. On creation it connects the
 * RongCloud chat client with a server-issued token, loads the first local page, then asks the
 * server for changes; if it reports any, the list is cleared and reloaded from the local store.
 * Pulling down repeats that sync from offset 0, while pulling up appends the next local page and
 * asks the server again when fewer than ten rows come back. All loaders share mMyLingsList, which
 * backs the adapter, and mStartPageIndex, the local offset of the next page.
 */
package com.talderel.xiaoling.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderel.xiaoling.LingReviewActivity;
import com.talderel.xiaoling.LingStatusActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.app.GroupInvitationNotification;
import com.talderel.xiaoling.app.RongCloudEvent;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.DateTools;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.NetUtil;
import com.talderel.xiaoling.utility.UserConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.imlib.AnnotationNotFoundException;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as its own pull-down, pull-up and item-click listener, so every list gesture comes back
 * into the methods below.
 */
public class MyLingsFragment extends BaseFragment
        implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
    /**
     * Page size for every local query and server check; getMoreLings also treats a page shorter
     * than this as the sign that local data has run out.
     */
    private static final int PAGE_COUNT_PER_LOAD = 10;

    private  PullToRefreshListView mPullableView;
    private List<MyLingInfo> mMyLingsList;
    private LingModule mLingModule;
    private MylingAdapter mMylingAdapter;
    private int userId;
    private View mIvEmpty;
    /**
     * options0 is used for the template image and options50 for the host avatar; both are built in
     * initOptions before the first row binds.
     */
    private DisplayImageOptions options0;
    private DisplayImageOptions options50;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Set to true whenever a local query returns nothing; the empty image is shown only when this
     * is set and the displayed list is also empty.
     */
    private boolean isLocalLingEmpty;

    public MyLingsFragment(){}

    // 本地列表已加载的条目数，用作下一页的起始位置
    private int mStartPageIndex = 0;

    /**
     * Reply button labels for ifInvitation values 1, 2 and 3: not replied, refused and accepted.
     */
    private String  BTN_NOREPLY = "未回复";
    private String  BTN_TOREFUSE ="已拒绝";
    private String  BTN_ACCEPT = "已接受";

    @Override
    public void onAttach(Activity activity) {
        // The list and module are created here, before onCreateView, because getMyLings and
        // initRongCloud use both of them.
        super.onAttach(activity);
        mMyLingsList = new ArrayList<MyLingInfo>();
        mLingModule = new LingModule(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout =  inflater.inflate(R.layout.fragment_mylings, container, false);
        // 若服务器ling列表为空则更新本地显示
        mIvEmpty = layout.findViewById(R.id.iv_myling_empty);

        UserConfig config = UserConfig.getInstance(getActivity());
        // Compared against each ling's host id in getView to hide the reply button on lings the
        // user hosts.
        userId = config.getUserId();

        initRongCloud();
        initOptions();
        getMyLings();
        initUI(layout);
        return layout;
    }

    /**
     * Starts RongIM, registers the group-invitation message type, then fetches a chat token from
     * the server and connects with it; a failed token request, registration or connect is only
     * logged or printed, so the list still works without chat.
     */
    private void initRongCloud(){
        RongIM.init(getActivity());
        RongCloudEvent.init(getActivity());

        try{
             RongIM.registerMessageType(GroupInvitationNotification.class);
        }catch(AnnotationNotFoundException e){
            e.printStackTrace();
        }


        mLingModule.getRongCloudToken(new ApiCallback(){
            @Override
            public void onGetRongCloudTokenComplete(boolean success, String rCloudToken, String errStr) {
                super.onGetRongCloudTokenComplete(success, rCloudToken, errStr);
                if(success) {
                    try {
                        /**
                         * 建立与融云服务器的连接
                         */
                        RongIM.connect(rCloudToken, new RongIMClient.ConnectCallback() {
                            @Override
                            public void onSuccess(String s) {
                                Log.d("Connect:", "Login successfully.");
                                // Event listeners are attached only after a successful connect.
                                RongCloudEvent.getInstance().setOtherListener();
                            }

                            @Override
                            public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode) {
                                Log.d("Connect:", "Login failed.");
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }
    /**
     * 1. 从本地读取第一页
     * 2. 网络可用时，与服务器同步
     */
    private void getMyLings(){
        // Reads local rows 0 to 9, so the first screen comes from the database before any network
        // round trip.
        mLingModule.getLocalLingsList(0, PAGE_COUNT_PER_LOAD, null , new ApiCallback() {
            @Override
            public void onGetLocalLingsListComplete(List<MyLingInfo> list ,Map<String,Bitmap> thumbsMap) {

                // 如果本地存在约，则显示第一页
                if(list !=null && list.size() !=0){
                    mMyLingsList.addAll(list);
                    filterExpiredEvents(mMyLingsList);
                    // The offset moves by the raw page size, not by the filtered list, so it
                    // counts database rows: a page of 10 with 2 expired events shows 8 rows but
                    // moves the offset to 10.
                    mStartPageIndex += list.size();
                    mMylingAdapter.notifyDataSetChanged();
                }else{
                    // An empty local store is remembered so the server check can switch to the
                    // empty image if the server has nothing either.
                    isLocalLingEmpty = true;
                }
//               如果网络存在，则进行 server与本地的同步。
                if(NetUtil.isNetworkAvailable(getActivity()))
                    refreshLingsList();
            }

        });
    }

    /**
     * Removes in place, from the given list, every system event whose status is LING_CLOSED; other
     * closed lings stay and are shown with the history icon.
     */
    protected void filterExpiredEvents(List<MyLingInfo> lingsList) {
        for (int i = 0; i< lingsList.size(); i++) {
            MyLingInfo lingInfo = lingsList.get(i);
            boolean isExpired = LingModule.getLingStatus(lingInfo.startTime, lingInfo.endTime) == LingModule.LING_CLOSED;
            if (lingInfo.type == LingModule.TYPE_EVENT && isExpired) {
                // 系统活动已经过期，则删去
                lingsList.remove(i);
                // Steps back after a removal so the element that slid into slot i is checked too:
                // for [expired event, B], removing index 0 moves B to 0, i becomes -1 and the loop
                // increment brings it back to 0.
                i--;
            }
        }
    }

    // 检查服务器是否存在更新
    private void checkNetLingsUpdate( final int startPageIndex,   long lastUpdateTime){
        // Asks the server whether lings changed since lastUpdateTime for the page starting at
        // startPageIndex; if so, the local store is reread from that offset through
        // getRefreshedLocalLingsList.
        mLingModule.checkNetLingsUpdate(lastUpdateTime, startPageIndex, PAGE_COUNT_PER_LOAD, new ApiCallback(){
            @Override
            public void onGetNetWorkLingsListComplete(boolean success, boolean hasUpdate, String errStr) {
                // The pull indicator and any prompt are dismissed first, whatever the outcome.
                mPullableView.onRefreshComplete();
                TipTools.dismissShowPrompt();
                if(success){
                    if(hasUpdate){
                        // Only a refresh from offset 0 drops the displayed rows and saves a new
                        // update time; a later-page check keeps them and appends.
                        if(startPageIndex == 0){ // 从头刷新
                            mMyLingsList.clear();
                            // Every refresh notifies at once so the adapter's count follows the
                            // emptied list.
                            mMylingAdapter.notifyDataSetChanged();

                            UserConfig config = UserConfig.getInstance(getActivity());
                            // Stored in seconds since the epoch, and read back by refreshLingsList
                            // as the next lastUpdateTime.
                            long updateTime = System.currentTimeMillis()/1000;
                            config.putLingUpdateTime(updateTime);
                        }
                        getRefreshedLocalLingsList(startPageIndex);
                    }else{
                        // 本地已经完全同步
                        if(isLocalLingEmpty && mMyLingsList.size() == 0){
                            // With no server update, no local rows and nothing displayed, the list
                            // is swapped for the empty image.
                            mIvEmpty.setVisibility(View.VISIBLE);
                            mPullableView.setVisibility(View.GONE);
                        }
                    }
                }else{
                    // 检查 Token 是否失效
                    TipTools.isInvalidToken(getActivity(),errStr);
                }
            }
        });
    }

    // 获取本地数据库的刷新数据，
    private void getRefreshedLocalLingsList(int StartPageIndex){

        // Reloads one page from the local database after a server sync has reported changes.
        mLingModule.getLocalLingsList(StartPageIndex, PAGE_COUNT_PER_LOAD, null, new ApiCallback() {
            @Override
            public void onGetLocalLingsListComplete(List<MyLingInfo> list , Map<String,Bitmap> thumbsMap) {
                mPullableView.onRefreshComplete();
                if(list.size() != 0){
                    // Any returned rows undo an earlier empty state by hiding the empty image and
                    // showing the list again.
                    mIvEmpty.setVisibility(View.GONE);
                    mPullableView.setVisibility(View.VISIBLE);
                    mMyLingsList.addAll(list);
                    filterExpiredEvents(mMyLingsList);
                    mMylingAdapter.notifyDataSetChanged();
                    // Set absolutely from the start offset rather than added, so a refresh from 0
                    // with 10 rows leaves the offset at 10 even if it was higher before.
                    mStartPageIndex = StartPageIndex + list.size();
                }else{
                    if(isLocalLingEmpty && mMyLingsList.size() == 0){
                        mIvEmpty.setVisibility(View.VISIBLE);
                        mPullableView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }


    private void initUI( View layout){
        mPullableView =  (PullToRefreshListView) layout.findViewById(R.id.pull_refresh_list);
        mPullableView.setOnRefreshListener(this);
        // BOTH enables pull-down for a full refresh and pull-up for the next page.
        mPullableView.setMode(PullToRefreshBase.Mode.BOTH);

        ListView lvMyling =  mPullableView.getRefreshableView();
        mMylingAdapter = new MylingAdapter();

        lvMyling.setAdapter(mMylingAdapter);// 这里仅在初始化时，加载一次

        lvMyling.setOnItemClickListener(this);// 设定点击

    }

    private void initOptions() {
        // 设置图片下载，缓存设定
        options50 = ImageTools.getImageLoaderOptions(getActivity(),50);
        options0  = ImageTools.getImageLoaderOptions(getActivity(),0);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
//        获取到新的数据后，更新列表,从头部包括的更新的完全列表
        refresh();
        // Stops the pull indicator after 5000 ms in any case, even when a load callback has
        // already done so.
        mPullableView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullableView.onRefreshComplete();
            }
        }, 5000);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

        // 从数据库加载下一页数据
        getMoreLings();

        // Same 5000 ms fallback for the pull-up indicator.
        mPullableView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullableView.onRefreshComplete();
            }
        }, 5000);

    }

    /**
     * 从数据库加载下一页数据，重复的不加入
     * 本地不足一页时，检查服务器是否有更新
     */
    private void getMoreLings(){
        // Requests the page that starts at mStartPageIndex, the count of local rows already read.
        mLingModule.getLocalLingsList(mStartPageIndex, PAGE_COUNT_PER_LOAD, null, new ApiCallback() {
            @Override
            public void onGetLocalLingsListComplete(List<MyLingInfo> list , Map<String,Bitmap> thumbsMap) {
                mPullableView.onRefreshComplete();
                if(list != null && list.size() !=0){
                    // 重复的列表不加入
                    synchronized (mMyLingsList){
                        // With nothing displayed, the whole page is added; otherwise each returned
                        // ling is checked by lingId against those already shown.
                        if(mMyLingsList.isEmpty()){
                            mMyLingsList.addAll(list);
                        }else{
                            // New rows are gathered first and appended together: if shown ids are
                            // 1 to 10 and the page holds 9 to 18, only 11 to 18 are added.
                            List<MyLingInfo> TmpLingsList = new ArrayList<MyLingInfo>();
                            for( MyLingInfo obj : list){
                                boolean isMember = false;
                                for( MyLingInfo member : mMyLingsList){
                                    if(obj.lingId == member.lingId){
                                        isMember = true;
                                        break;
                                    }
                                }
                                if(!isMember) TmpLingsList.add(obj);
                            }
                            if(!TmpLingsList.isEmpty()) mMyLingsList.addAll(TmpLingsList);
                            TmpLingsList.clear();
                        }
                    }

                    filterExpiredEvents(mMyLingsList);
                    // Still moves by the full page size, duplicates included, so the next query
                    // starts after every row read.
                    mStartPageIndex += list.size();
                    mMylingAdapter.notifyDataSetChanged();
                }else{
                    // An empty page marks local data as used up for the empty-image check.
                    isLocalLingEmpty = true;
                }
                // 本地不足一页，检测服务器列表是否存在更新
                if( (list == null || list.size() < PAGE_COUNT_PER_LOAD) && NetUtil.isNetworkAvailable(getActivity())){
                    // Passing 0 as the update time asks for changes for that page without the time
                    // saved by the last full refresh.
                    checkNetLingsUpdate(mStartPageIndex, 0); // 获取网络数据
                }
            }
        });
    }

    /**
     * The pull-to-refresh view puts its header row at position 0, so position 1 maps to index 0 of
     * mMyLingsList.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 点击对应约时，进入约进度界面
        MyLingInfo ling = mMyLingsList.get( position -1) ;

        // Ended lings open the review screen and all others open the status screen.
        if(LingModule.getLingStatus(ling.startTime, ling.endTime) == LingModule.LING_CLOSED){
            // Closed lings open the review screen; every other status opens the status screen on
            // its default page.
            LingReviewActivity.actionStart(getActivity(),ling);
        }else{
            LingStatusActivity.actionStart(getActivity(),ling);
        }
    }


    @Override
    public void refresh() {
        // Offline, nothing is reloaded; a short toast appears and the pull indicator is stopped
        // after 1500 ms.
        if(NetUtil.isNetworkAvailable(getActivity())){
            // Resetting the offset makes the next pull-up read from the top after this full
            // refresh.
            mStartPageIndex = 0;// 从头开始刷新
            refreshLingsList();

        }else{
            TipTools.shortToast(getActivity(),"网络不给力");
            mPullableView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPullableView.onRefreshComplete();
                }
            }, 1500);

        }
    }


    private void refreshLingsList(){

        UserConfig config = UserConfig.getInstance(getActivity());
        // The time saved by the last full refresh, in seconds, is sent so the server can report
        // changes since then.
        long updateTime = config.getLingUpdateTime();

        checkNetLingsUpdate(0, updateTime) ;// 获取网络数据最前面10条
    }



    /**
     * Binds mMyLingsList rows and opens the status screen on the chat, map or template page when a
     * row's icon is tapped.
     */
    private class MylingAdapter extends BaseAdapter implements View.OnClickListener {
        private UserConfig mConfig = UserConfig.getInstance(getActivity());

        /**
         * Splits an event's templateKey on commas; only the first entry is used.
         */
        private Pattern mPattern = Pattern.compile(",");

        /**
         * Caches a row's child views in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder{
            ImageView templateImg;
            ImageView ivUserImg;
            ImageView ivMap;
            ImageView ivChat;
            ImageView ivEye;

            TextView tvTitle;
            TextView tvTime;
            TextView tvDate;
            Button   btnReply;
            TextView tvNickname;
        }

        public MylingAdapter(){

        }

        @Override
        public int getCount() {
            return  mMyLingsList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are unused; clicks are resolved by position through
            // mMyLingsList.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            LayoutInflater inflator;

            // A new row is inflated, its views cached and the adapter set once as its icon
            // listener; a recycled row reuses the cached holder.
            if(convertView == null){

                inflator = LayoutInflater.from(getActivity());
                convertView = inflator.inflate(R.layout.item_lv_mylings, parent,false);
                holder = new ViewHolder();
                holder.templateImg = (ImageView) convertView.findViewById(R.id.iv_mylings_template_image);
                holder.ivUserImg = (ImageView) convertView.findViewById(R.id.iv_mylings_user_image);
                holder.ivMap   = (ImageView) convertView.findViewById(R.id.iv_mylings_map);
                holder.ivChat = (ImageView)convertView.findViewById(R.id.iv_mylings_chat);
                holder.ivEye       = (ImageView)convertView.findViewById(R.id.iv_myling_history_eye);

                holder.tvTitle =(TextView) convertView.findViewById(R.id.tv_mylings_title);
                holder.tvTime  =(TextView) convertView.findViewById(R.id.tv_mylings_time);
                holder.tvDate  =(TextView) convertView.findViewById(R.id.tv_mylings_date);
                holder.btnReply    = (Button)convertView.findViewById(R.id.btn_myling_info_reply);
                holder.tvNickname  =(TextView) convertView.findViewById(R.id.tv_mylings_user_nickname);

                holder.ivChat.setOnClickListener(this);
                holder.ivMap.setOnClickListener(this);
                holder.ivEye.setOnClickListener(this);

                convertView.setTag(holder);
            }else {
                holder =(ViewHolder)convertView.getTag();
            }

            // Index straight into the backing list, without the header offset that onItemClick
            // removes.
            MyLingInfo lingInfo = mMyLingsList.get(position);

            // 处理日期显示

            holder.tvTitle.setText(lingInfo.topic);
            holder.tvTime.setText(DateTools.getlongToTime(lingInfo.startTime));
            holder.tvDate.setText(DateTools.getlongToDate(lingInfo.startTime));

            // 暂定为主持人昵称
            holder.tvNickname.setText(lingInfo.host.userName);

            // 处理回复状态
            int id = lingInfo.host.id;

            // INVISIBLE rather than GONE keeps the button's space in the row layout for hosted
            // lings.
            if(userId == id){ //如果是主持人，不显示已接受等
                holder.btnReply.setVisibility(View.INVISIBLE);
            }else {
                holder.btnReply.setVisibility(View.VISIBLE);
                 int ifInvitation = lingInfo.ifInvitation;// 是否受邀
                 switch (ifInvitation){
                     case 1:
                         holder.btnReply.setText(BTN_NOREPLY);
                         break;
                     case 2:
                         holder.btnReply.setText(BTN_TOREFUSE);
                         break;
                     case 3:
                         holder.btnReply.setText(BTN_ACCEPT);
                         break;
                     default:
                         break;
                 }
            }

            // The icons follow the status: chat while not closed, map only while activated, and
            // the history eye only once closed.
            int lingStatus = LingModule.getLingStatus(lingInfo.startTime,lingInfo.endTime);

            switch (lingStatus){
                case LingModule.LING_UNACTIVATED:
                    holder.ivEye.setVisibility(View.GONE);
                    holder.ivChat.setVisibility(View.VISIBLE);
                    holder.ivMap.setVisibility(View.GONE);
                    break;
                case LingModule.LING_ACTIVATED:
                    holder.ivEye.setVisibility(View.GONE);
                    holder.ivChat.setVisibility(View.VISIBLE);
                    holder.ivMap.setVisibility(View.VISIBLE);
                    break;
                case LingModule.LING_FREEZE:
                    holder.ivEye.setVisibility(View.GONE);
                    holder.ivChat.setVisibility(View.VISIBLE);
                    holder.ivMap.setVisibility(View.GONE);
                    break;
                case LingModule.LING_CLOSED:// 已结束
                    holder.ivEye.setVisibility(View.VISIBLE);
                    holder.ivChat.setVisibility(View.GONE);
                    holder.ivMap.setVisibility(View.GONE);
                    break;
                default: // 其他状态保持原样
                    break;

            }

            // The host avatar URL is looked up by the host's user id and loaded with options50.
            String HostThumbnailUrl =  mConfig.getProfileCdnUriByUserId(lingInfo.host.id);

            imageLoader.displayImage(HostThumbnailUrl, holder.ivUserImg, options50);


            // Each bind rewrites the icon tags, so a recycled row always opens the ling now shown
            // in it.
            holder.ivChat.setTag(position);

//          先行传递用于解决跳转问题
            holder.ivEye.setTag(position);
            holder.ivMap.setTag(position);

            String url ;
            // Events name their image by the first comma-separated key, e.g. "a,b" gives "a";
            // other lings use the whole templateKey as a template URL.
            if(lingInfo.type == LingModule.TYPE_EVENT){  // 为系统活动进行特殊处理
                String firstUrl = mPattern.split(lingInfo.templateKey)[0];
                url = LingModule.getEventImageUrl(firstUrl);

            }else {
                url = LingModule.getTemplateNetUrl(lingInfo.templateKey);
            }

            imageLoader.displayImage(url, holder.templateImg, options0);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tapped icon's view id picks which LingStatusActivity page to open.
            switch (v.getId()){
                case R.id.iv_mylings_map:
                    startLingStatus(v,LingStatusActivity.INDEX_MAP);
                    break;
                case R.id.iv_mylings_chat:
                    startLingStatus(v,LingStatusActivity.INDEX_CHAT);
                    break;
                case R.id.iv_myling_history_eye:
                    startLingStatus(v,LingStatusActivity.INDEX_TEMP);
                    break;
                default:
                    break;
            }
        }

        /**
         * Reads the row position stored in the icon's tag by getView and opens that ling's status
         * screen on the given page.
         */
        private void startLingStatus(View v , int page){
            int position =(Integer)v.getTag();
            MyLingInfo ling = mMyLingsList.get(position);

            LingStatusActivity.actionStart(getActivity(),ling,page);
        }

    }

}

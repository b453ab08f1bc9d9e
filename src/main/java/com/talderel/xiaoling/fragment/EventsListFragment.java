/*
 * Shows a paged, pull-to-refresh list of events for a city that is first guessed from the device
 * location. onCreateView starts the location client, and each fix goes to the geocoder. The
 * reverse-geocoded city name is matched against the hosting MyLingsActivity's city list to set
 * mCityId and the activity's spinner. Pulling down reloads from offset 0, pulling up fetches the
 * next page, and changeCity restarts the list for a chosen city. All three go through
 * getEventsList, which puts results into mEventsList for the adapter to draw.
 */
package com.talderel.xiaoling.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talderel.xiaoling.EventDetailActivity;
import com.talderel.xiaoling.MyLingsActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.api.ApiUrl;
import com.talderel.xiaoling.model.CityEntity;
import com.talderel.xiaoling.model.Event;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.tools.TipTools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EventsListFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener,OnGetGeoCoderResultListener{
    /**
     * Rows per request, and also the step by which mPageStart grows after each non-empty page.
     */
    private static final int PAGE_SIZE = 10;
    private List<Event> mEventsList;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mImgOptions;

    private PullToRefreshListView mPullableView;

    private BaseAdapter mEventsAdapter;
    /**
     * 0 is used both before the location resolves and when no listed city matches the
     * reverse-geocoded name.
     */
    private int mCityId = 0;
    /**
     * Offset of the next page to fetch; a pull-down or a city change resets it to 0.
     */
    private int mPageStart;

    private LocationClient mLocClient;
    private MyLocationListenner myListener = new MyLocationListenner();
    private GeoCoder mSearch = null;// 地理编码查询实例
    /**
     * Set once a reverse-geocode result matches a listed city and never cleared, so later misses
     * keep that city.
     */
    private boolean hasCity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mImageLoader = ImageLoader.getInstance();
        mImgOptions = ImageTools.getImageLoaderOptions(getActivity(), 8);
        View layout = inflater.inflate(R.layout.fragment_events, container, false);
        mEventsList = new ArrayList<Event>();
        // The prompt stays up until a location callback arrives or the city is resolved, since
        // both paths dismiss it.
        TipTools.showPrompt("正在获取当前城市...", getActivity());
        initLocation();
        initUI(layout);
        return layout;
    }

    //初始化地理定位
    private void initLocation(){
        // 定位初始化
        mLocClient = new LocationClient(getActivity());
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setAddrType("detail");
        mLocClient.setLocOption(option);
        // start begins the client and requestLocation asks for a fix; results arrive in
        // myListener.onReceiveLocation.
        mLocClient.start();
        mLocClient.requestLocation();
        mSearch = GeoCoder.newInstance();
        // Reverse-geocode replies come back to this fragment's onGetReverseGeoCodeResult.
        mSearch.setOnGetGeoCodeResultListener(this);

    }

    private void initUI(View layout) {
        mPullableView = (PullToRefreshListView) layout.findViewById(R.id.ptrl_frag_events);
        mPullableView.setOnRefreshListener(this);
        // BOTH enables pull-down, which refreshes from the start, and pull-up, which loads the
        // next page.
        mPullableView.setMode(PullToRefreshBase.Mode.BOTH);

        ListView lvEvents = mPullableView.getRefreshableView();
        mEventsAdapter = new EventsAdapter();
        lvEvents.setAdapter(mEventsAdapter);
        lvEvents.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The list view's positions run one ahead of mEventsList, so position 1 opens event 0.
        Event event=mEventsList.get(position - 1);
        EventDetailActivity.actionStart(getActivity(), event);
    }

    /**
     * Requests PAGE_SIZE items from pageStart, e.g. 20 to 29. The offset advances only after a
     * non-empty successful page, so a failed or empty page is retried from the same offset.
     */
    private void getEventsList(int cityId, final int pageStart) {
        LingModule lingModule = new LingModule(getActivity());
        lingModule.getEventsList(cityId, pageStart, PAGE_SIZE, new ApiCallback() {

            @Override
            public void onGetEventsListComplete(boolean success, List<Event> data, String errStr) {
                // Called first so the refresh indicator stops whether the request succeeded or
                // failed.
                mPullableView.onRefreshComplete();
                if (success) {
                    if (data.size() == 0) {
                        TipTools.shortToast(getActivity(), "没有更多了！");
                    } else {
                        //如果是下拉刷新，这清除原来的数据
                        if (pageStart == 0) {
                            mEventsList.clear();
                            mEventsAdapter.notifyDataSetChanged();
                        }
                        // A page fetched from offset 0 replaces the rows; any later page is
                        // appended. For example, a pull-up at offset 10 adds rows 10 to 19.
                        mEventsList.addAll(data);
                        mEventsAdapter.notifyDataSetChanged();
                        mPageStart += PAGE_SIZE;
                        // addAll has already copied the references, so emptying the callback's
                        // list leaves mEventsList intact.
                        data.clear();
                    }
                } else {
                    TipTools.shortToast(getActivity(), "获取数据失败！");
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Resetting first means the callback sees pageStart 0 and clears the old rows before
        // adding new ones.
        mPageStart = 0;
        getEventsList(mCityId, mPageStart);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        getEventsList(mCityId, mPageStart);
    }

    /**
     * Takes a city id chosen elsewhere and drops the current offset. Because the fetch starts at
     * 0, the callback replaces the shown rows instead of appending to them.
     */
    public void changeCity(int cityId) {
        mCityId = cityId;
        mPageStart = 0;
        getEventsList(cityId, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released with the view, since each onCreateView starts a new client and geocoder.
        if (mLocClient != null){
            mLocClient.stop();
        }
        if (mSearch != null) {
            mSearch.destroy();
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // If addressDetail is null the result is ignored and the city stays unchanged.
        ReverseGeoCodeResult.AddressComponent addressDetail = result.getAddressDetail();
        if (addressDetail != null) {
            String CurrentCity = addressDetail.city;
            List<CityEntity> cityList =  ((MyLingsActivity)getActivity()).getCityList();
            // The first listed city whose name occurs in the geocoded city string wins, e.g. a
            // geocoded "Shenzhen City" matches an entry "Shenzhen". The same index i is passed to
            // setSpinnerSelection, so list order and spinner order are taken to agree.
            for (int i = 0; i < cityList.size(); i++) {
                CityEntity city = cityList.get(i);
                if(CurrentCity.contains(city.name)){
                    mCityId = city.id;
                    hasCity = true;
                    ((MyLingsActivity)getActivity()).setSpinnerSelection(i);
                    TipTools.dismissShowPrompt();
                    return;
                }
            }

            // Reached only when no entry matched. The fallback to id 0 and spinner entry 0 happens
            // only if no earlier result had matched.
            if(!hasCity){
                mCityId = 0;
                ((MyLingsActivity)getActivity()).setSpinnerSelection(0);
                TipTools.dismissShowPrompt();
            }
        }
    }

    // 定位信息监听类
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // The prompt closes on every callback, even with a null location, so a failed fix
            // still clears it.
            TipTools.dismissShowPrompt();
            if (location != null) {
                double userlongitude = location.getLongitude();
                double userlatitude = location.getLatitude();
                LatLng ptCenter = new LatLng(userlatitude, userlongitude);
                // Coordinates come in the bd09ll type set in initLocation; LatLng takes latitude
                // first.
                mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                        .location(ptCenter));


            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {

        }
    }

    private class EventsAdapter extends BaseAdapter {

        private int mImageHeight;
        private Pattern mPattern;
        private String mBaseImgUrl;

        public EventsAdapter(){
            // Poster height is two thirds of the screen width, e.g. a 1080 px wide screen gives
            // 720 px.
            mImageHeight = ImageTools.getScreenWidth(getActivity()) * 2 / 3;
            mPattern = Pattern.compile(",");
            // The trailing slash is added once here, so each row only appends a file name.
            mBaseImgUrl = ApiUrl.getEventImageUrl() + "/";
        }

        @Override
        public int getCount() {
            return mEventsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mEventsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A row is inflated only when no recycled view is passed in. Recycled rows reuse their
         * ViewHolder from the tag, so the fixed poster height is set once per row view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_lv_event, parent, false);
                holder.ivPost = (ImageView) convertView.findViewById(R.id.iv_item_events_post);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_item_events_title);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_item_events_time);
                holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_item_events_address);
                holder.tvHeat = (TextView) convertView.findViewById(R.id.tv_item_events_heat);

                //  设置图片的高度为屏幕宽度的2/3
                ViewGroup.LayoutParams params = holder.ivPost.getLayoutParams();
                params.height = mImageHeight;
                holder.ivPost.setLayoutParams(params);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Event event = (Event) getItem(position);
            // imageUrl holds comma-separated names and only the first is shown, e.g. "a.jpg,b.jpg"
            // loads the base path plus "a.jpg".
            String []imgs = mPattern.split(event.imageUrl);
            String imgUrl = mBaseImgUrl + imgs[0];
            mImageLoader.displayImage(imgUrl, holder.ivPost, mImgOptions);
            holder.tvTitle.setText(event.title);
            holder.tvTime.setText(event.startTimeStr);
            holder.tvAddress.setText(event.locationName);
            holder.tvHeat.setText("" + event.heat);
            return convertView;
        }

        /**
         * Holds the row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            public ImageView ivPost;
            public TextView tvTitle;
            public TextView tvTime;
            public TextView tvAddress;
            public TextView tvHeat;
        }
    }
}

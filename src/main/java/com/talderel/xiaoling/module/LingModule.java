/*
 * Wraps the app's server calls and local caches for lings, templates, events, cities and member
 * positions behind callback-style methods. Most network methods read the token and user id from
 * UserConfig and call an ApiClient method. In the handler's onResponse they turn the JSON into
 * model objects and pass them to the matching ApiCallback method. The template list is loaded in a
 * chain: GetTemplatesListTask reads a cached JSON file in the background and reports it, then
 * getTemplatesFromNetwork fetches the server list and compares it; when the two differ,
 * SaveTemplatesListTask rewrites that file. The Context lives in a static field set by the
 * constructor, so the static asset helpers need an instance to have been created first.
 */
package com.talderel.xiaoling.module;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.api.ApiClient;
import com.talderel.xiaoling.api.ApiResponseHandler;
import com.talderel.xiaoling.api.ApiUrl;
import com.talderel.xiaoling.db.LingDetailDBUtility;
import com.talderel.xiaoling.db.LingListDBUtility;
import com.talderel.xiaoling.model.ActiveLing;
import com.talderel.xiaoling.model.ArrivedModel;
import com.talderel.xiaoling.model.CityEntity;
import com.talderel.xiaoling.model.Event;
import com.talderel.xiaoling.model.Host;
import com.talderel.xiaoling.model.LingDetailInfo;
import com.talderel.xiaoling.model.LingPosition;
import com.talderel.xiaoling.model.Location;
import com.talderel.xiaoling.model.MemberPosition;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.model.Participant;
import com.talderel.xiaoling.model.Position;
import com.talderel.xiaoling.model.SendLingInfo;
import com.talderel.xiaoling.model.TemplateInfo;
import com.talderel.xiaoling.tools.ContactsTools;
import com.talderel.xiaoling.tools.FileTool;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.utility.UserConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LingModule {

    public static final int STATUS_ARRIVE = 6;
    public static final int STATUS_REJECT = 5;
    public static final int STATUS_ACCEPT = 4;

    public static final int TYPE_EVENT = 1;
    public static final int TYPE_LING = 0;

    /**
     * Results of getLingStatus, in the order a ling moves through them: not yet open, running,
     * within a day after its end, and over.
     */
    public static final int LING_UNACTIVATED = -1;
    public static final int LING_ACTIVATED = 0;
    public static final int LING_FREEZE = 1;
    public static final int LING_CLOSED = 2;
    /**
     * One hour, 3,600,000 ms: a ling whose start is further off than this counts as unactivated.
     */
    private static final long INTERVAL_ACTIVATE = 60 * 60 * 1000;// 这里是毫秒
    /**
     * 24 hours, 86,400,000 ms: how long after its end a ling counts as frozen before it is closed.
     */
    private static final long INTERVAL_FREEZING = 24 * 60 * 60 * 1000;// 这里是毫秒

    /**
     * Static, so every instance shares the Context from the most recent constructor call, and
     * static helpers such as getBitmapFromAssets read it without an instance of their own.
     */
    private static Context mContext;

    /**
     * Template keys whose asset folders carry an _animation suffix. Callers test membership with
     * String.contains, which is a substring test on this whole text, so a key matches if it
     * appears anywhere in it, for example camp or ghost.
     */
    private static final String specialStr = "classroom,bike_s,camp,car_s,ghost,hotpot_s,music_s";
    /**
     * 构造方法
     */
    public LingModule(Context mContext){
        // Writes the shared static field, so creating a second LingModule replaces the Context for
        // all of them.
        this.mContext=mContext;
    }
    /**
     * Bundles the paging arguments and the callback, then starts the two-step load. If the cache
     * file reads, the cached list is reported first through onGetLocalTemplatesComplete; the
     * network list follows through onGetNetworkTemplatesComplete.
     */
    public void getTemplatesList(int categoryId,int groupId, int pageStart, int pageSize,ApiCallback callback){
        TemplatesParams param = new TemplatesParams();
        param.categoryId = categoryId;
        param.groupId = groupId;
        param.pageStart = pageStart;
        param.pageSize = pageSize;
        param.callback = callback;
        new GetTemplatesListTask(param).execute();
    }
    /**
     * localList is the cached list from GetTemplatesListTask, or null when the cache could not be
     * read; a null makes any successful response count as different.
     */
    private void getTemplatesFromNetwork(final TemplatesParams param, final List<TemplateInfo> localList)
    {
        String accessToken = UserConfig.getInstance(mContext).getToken();
        ApiClient.getTemplatesList(param.categoryId,param.groupId, param.pageStart, param.pageSize, accessToken, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                List<TemplateInfo> list = null;
                if (isSuccess)
                {
                    list = resolveTemplatesList(json);
                    // When the lists differ, the cached bitmaps are recycled and the cached list
                    // is emptied, so the caller should switch to list. When they match, the new
                    // list is the one recycled and emptied, so the callback gets an empty list and
                    // the caller keeps the cached one.
                    boolean isDiff = areTemplatesListsDifferent(list, localList);
                    if (isDiff == true)
                    {
                        // Saves the raw JSON rather than the parsed list, so the cache reads back
                        // through resolveTemplatesList exactly as a server response would.
                        new SaveTemplatesListTask().execute(json);
                        clearList(localList);

                    }
                    else
                    {
                        clearList(list);
                    }
                    param.callback.onGetNetworkTemplatesComplete(true, isDiff, list, errStr);
                }
                else {
                    // On failure the cached list is left untouched and list is still null.
                    param.callback.onGetNetworkTemplatesComplete(false, false, list, errStr);
                }
            }
        });
    }

    /**
     * Recycles each bitmap before clearing the list, so no view may still be drawing one of these
     * images. A null list is ignored.
     */
    protected void clearList(List<TemplateInfo> localList) {
        if (localList != null) {
            for (TemplateInfo tp : localList) {
                if (tp.image != null)
                    tp.image.recycle();
            }
            localList.clear();
        }
    }

    /**
     * Compares in order using TemplateInfo.equals. A null on either side or a size change counts
     * as different, and so do the same items in another order. Example: two lists of 12 whose
     * items at index 3 are unequal return true at i = 3.
     */
    protected boolean areTemplatesListsDifferent(List<TemplateInfo> list,
                                               List<TemplateInfo> localList) {
        if (list == null || localList == null)
        {
            return true;
        }
        if (list.size() != localList.size())
        {
            return true;
        }
        for (int i = 0; i < list.size(); ++i)
        {
            if (list.get(i).equals(localList.get(i)) == false)
            {
                return true;
            }
        }


        return false;
    }

    private List<TemplateInfo> checkNewTemplates(List<TemplateInfo> list,
                                                 List<TemplateInfo> localList) {
        if (list == null || localList == null)
            return null;
        List<TemplateInfo> newList = new ArrayList<TemplateInfo>();
        for (int i = 0; i < localList.size(); i++) {
            TemplateInfo localTemplate = list.get(i);
            if (!list.contains(localTemplate)) {
                newList.add(localTemplate);
            }
        }
        return newList;
    }
    /**
     * Turns a JSON object with a templates array, from the server or the cache file, into
     * TemplateInfo objects in array order. Every listed field must be present: JsonObject.get
     * returns null for a missing key, so the getAs call after it throws and the whole list fails.
     * Each bitmap comes from the app's assets when one exists, with rounded corners. Otherwise
     * webUrl is set and only the height ratio is worked out.
     */
    public List<TemplateInfo> resolveTemplatesList(JsonObject json)
    {
        List<TemplateInfo> list = new ArrayList<TemplateInfo>();

        JsonArray templates = json.get("templates").getAsJsonArray();
        int len = templates.size();

        for (int i = 0; i < len; i++)
        {
            TemplateInfo tp = new TemplateInfo();

            JsonObject jObj = templates.get(i).getAsJsonObject();
            tp.id = jObj.get("id").getAsInt();
            tp.orders = jObj.get("orders").getAsInt();
            tp.title = jObj.get("title").getAsString();
            tp.ifile = jObj.get("ifile").getAsString();
            tp.afile = jObj.get("afile").getAsString();
            tp.wfile = jObj.get("wfile").getAsString();
            tp.groupId = jObj.get("groupId").getAsInt();
            tp.imageUrl = jObj.get("imageUrl").getAsString();
            tp.updateTime = jObj.get("updateTime").getAsLong();
            tp.categoryId = jObj.get("categoryId").getAsInt();
            tp.width = jObj.get("width").getAsInt();
            tp.height = jObj.get("height").getAsInt();
            tp.description = jObj.get("description").getAsString();
            // The suffix is added before the asset lookup so the folder name matches;
            // getTemplateBitmapFromAssets and getTemplateUrl apply the same rule to the bare key.
            if (specialStr.contains(tp.imageUrl)) {
                tp.imageUrl = tp.imageUrl + "_animation";
            }
            // Sets tp.image, heightRatio and htmlPath when the asset exists, and leaves image null
            // when it doesn't.
            getBitmapFromAssets(tp);

            if (tp.image == null)// 如果本地没有该模板，就去下载
            {
                tp.webUrl=getTemplateNetUrl(tp.imageUrl);
                try {
                    // The height-to-width ratio is taken from the server's size when both values
                    // are non-zero. Example: 300 wide and 450 high gives 1.5. If either is zero,
                    // the image at webUrl is fetched and the ratio comes from the decoded
                    // bounds. inSampleSize 2 halves both sides, so the ratio stays about the same.
                    if(tp.width!=0&&tp.height!=0){
                        tp.heightRatio= (double) tp.height/(double) tp.width;
                    }else {
                        URL url = new URL(tp.webUrl);
                        URLConnection conn = url.openConnection();
                        InputStream is = conn.getInputStream();
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 2;
                        tp.image = BitmapFactory.decodeStream(is, null, opts);
                        tp.heightRatio=(double) opts.outHeight/(double)opts.outWidth;
                        is.close();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NetworkOnMainThreadException e) {
                    // a list from the network is resolved on the main thread: no image, no ratio
                    e.printStackTrace();
                }
            } else
            {
                Bitmap bm = tp.image;
                // Replaces the asset bitmap with a copy rounded by 8. The original is recycled
                // right after, since only the rounded copy stays referenced.
                tp.image = ImageTools.toRoundCorner(bm, 8);
                bm.recycle();
            }
            list.add(tp);
        }
        return list;
    }

    /**
     * Thumbnail URL for a template key; for example, camp_animation becomes the thumbnail base
     * followed by /2x/camp_animation.
     */
    public static String getTemplateNetUrl(String imageUrl) {
        return ApiUrl.getTemplateThumbnailUrl() + "/2x/" + imageUrl;
    }

    /**
     * Loads templates/<key>/thumb/<key>.jpg at full size, where key is tp.imageUrl with any suffix
     * already applied by the caller. If the file can't be opened, image is set to null and the
     * method returns early, leaving heightRatio and htmlPath untouched. Otherwise the ratio comes
     * from the decoded bounds, and htmlPath points at set_ling.html in the same template folder.
     */
    public static void getBitmapFromAssets(TemplateInfo tp) {
        AssetManager am = mContext.getAssets();
        String fullName = String.format("templates/%s/thumb/%s.jpg",
                tp.imageUrl, tp.imageUrl);
        InputStream is;
        try {
            is = am.open(fullName);
        }catch (Exception ex){
            ex.printStackTrace();
            tp.image = null;
            return;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        tp.image = BitmapFactory.decodeStream(is, null, opts);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        tp.heightRatio=(double) opts.outHeight/(double)opts.outWidth;
        tp.htmlPath = "file:///android_asset/templates/" + tp.imageUrl + "/set_ling.html";

    }
    /**
     * Unlike getBitmapFromAssets, takes the bare key, adds the _animation suffix itself and
     * decodes at half size per side. Returns null when the asset is missing or unreadable.
     */
    public Bitmap getTemplateBitmapFromAssets(String imageUrl) {
        AssetManager am = mContext.getAssets();
        if (specialStr.contains(imageUrl)) {
            imageUrl = imageUrl + "_animation";
        }
        String fullName = String.format("templates/%s/thumb/%s.jpg",
                imageUrl, imageUrl);
        Bitmap map=null;
        try {
            InputStream is = am.open(fullName);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 2;
            map = BitmapFactory.decodeStream(is, null, opts);
            is.close();
        }catch (IOException ex){
            ex.printStackTrace();
        }
        return map;

    }

    /**
     * Sets the user id and the normalised numbers on lingInfo itself, so the caller's object and
     * its number list are changed, then posts the object as JSON. The callback gets the server's
     * lingId on success and 0 on failure.
     */
    public void sendLing(Context context,SendLingInfo lingInfo,ApiCallback apiCallback){

        UserConfig userConfig = UserConfig.getInstance(mContext);
        // The user id and the trimmed numbers must be set before serialization, because params is
        // fixed at the Gson call below.
        lingInfo.userId = userConfig.getUserId();
        //格式化电话号码
        for(int i=0;i<lingInfo.mobileNumbers.size();i++){
            String number = lingInfo.mobileNumbers.remove(i);
            number = ContactsTools.trimPhoneNumber(number);
            lingInfo.mobileNumbers.add(i,number);
        }
        String params = new Gson().toJson(lingInfo);
        String token = userConfig.getToken();

        ApiClient.sendLing(context,params,token,new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                if (isSuccess) {
                    int lingId = json.get("lingId").getAsInt();
                    apiCallback.onSendLingComplete(isSuccess,lingId,errStr);
                } else {
                    apiCallback.onSendLingComplete(isSuccess,0,errStr);
                }
            }
        });
    }
    /**
     * Reads a page of the current user's lings from the local database off the main thread;
     * GetLocalLingsListTask describes how bitmaps is filled.
     */
    public void getLocalLingsList(int startIndex, int pageCountPerLoad,Map<String, Bitmap> bitmaps, ApiCallback apiCallback) {
        UserConfig userConfig = UserConfig.getInstance(mContext);
        int userId = userConfig.getUserId();
        new GetLocalLingsListTask(apiCallback, bitmaps).execute(userId,
                startIndex, pageCountPerLoad);
    }

    /**
     * Asks the server for lings changed since lastTime, paged by mStartPageIndex and pageSize, and
     * writes them into the local database before reporting. The callback learns only whether the
     * request succeeded and whether any rows came back; the lings themselves are read from the
     * database afterwards.
     */
    public void checkNetLingsUpdate(long lastTime, int mStartPageIndex,
                                    int pageSize, final ApiCallback apiCallback) {
        UserConfig userConfig = UserConfig.getInstance(mContext);
        int userId = userConfig.getUserId();
        String accessToken = userConfig.getToken();
        ApiClient.getLingsList(userId, 0L, 0L, lastTime,
                "starttime", mStartPageIndex, pageSize,
                accessToken, new ApiResponseHandler(mContext) {
                    @Override
                    public void onResponse(boolean isSuccess, JsonObject json,
                                           String errStr) {
                        List<MyLingInfo> mListMyling = new ArrayList<MyLingInfo>();
                        LingListDBUtility dbUtility = LingListDBUtility
                                .getInstannce(mContext);
                        boolean isUpdate=false;
                        if (isSuccess) {
                            JsonArray lings = json.get("lings")
                                    .getAsJsonArray();
                            // An empty array leaves the database alone and reports isUpdate as
                            // false.
                            if (lings.size() != 0) {
                                updateLocalData(mListMyling, dbUtility, lings);
                                isUpdate=true;
                                apiCallback.onGetNetWorkLingsListComplete(
                                        isSuccess, isUpdate, errStr);
                            } else {

                                apiCallback.onGetNetWorkLingsListComplete(
                                        isSuccess, isUpdate, errStr);
                            }
                        } else {
                            apiCallback.onGetNetWorkLingsListComplete(
                                    isSuccess, isUpdate, errStr);
                        }
                    }

                });
    }


    /**
     * Applies each server ling to the local table. Status 1 deletes the row for that lingId; any
     * other status builds a full MyLingInfo, including host and location, and inserts it. Example:
     * entries with statuses 1, 0 and 2 delete the first ling and insert the other two. Each listed
     * field must be present, or the loop throws partway and leaves the earlier changes applied.
     */
    private void updateLocalData(List<MyLingInfo> mListMyling,
                                 LingListDBUtility dbUtility, JsonArray lings) {
        for (int j = 0; j < lings.size(); j++) {
            JsonObject lingJo = lings.get(j).getAsJsonObject();
            int status=lingJo.get("status").getAsInt();
            int lingId=lingJo.get("lingId").getAsInt();
            if(status==1){
                dbUtility.deleteLing(lingId);
            }else {
                MyLingInfo lingInfo = new MyLingInfo();
                lingInfo.address = lingJo.get("address").getAsString();
                lingInfo.type = lingJo.get("type").getAsInt();
                lingInfo.eventId = lingJo.get("eventId").getAsInt();

                lingInfo.lingId = lingJo.get("lingId").getAsInt();
                lingInfo.templateId = lingJo.get("templateId").getAsInt();
                lingInfo.templateKey = lingJo.get("templateKey").getAsString();
                lingInfo.numberOfGuests = lingJo.get(
                        "numberOfGuests").getAsInt();
                lingInfo.startTime = lingJo.get("startTime").getAsLong();
                lingInfo.endTime = lingJo.get("endTime").getAsLong();
                lingInfo.topic = lingJo.get("topic").getAsString();
                lingInfo.ifInvitation = lingJo.get(
                        "ifInvitation").getAsInt();
                JsonObject hostJo = lingJo.get("host").getAsJsonObject();
                lingInfo.host = new Host();
                lingInfo.host.id = hostJo.get("id").getAsInt();
                lingInfo.host.userName = hostJo.get("userName")
                        .getAsString();
                lingInfo.host.image = hostJo.get("image").getAsString();

                JsonObject locJo = lingJo.get("location").getAsJsonObject();
                lingInfo.location = new Location();
                lingInfo.location.longitude = locJo.get("longitude")
                        .getAsDouble();
                lingInfo.location.latitude = locJo.get("latitude")
                        .getAsDouble();
                lingInfo.location.name = locJo.get("name").getAsString();
                mListMyling.add(lingInfo);
                dbUtility.insertLing(lingInfo);
            }

        }
    }

    /**
     * Uploads the file at path; the callback gets the server URL on success and null otherwise.
     */
    public void uploadMedia(int type,String path,ApiCallback apiCallback){

        UserConfig config=UserConfig.getInstance(mContext);
        String token=config.getToken();

        ApiClient.uploadMedia(type, path, token, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errDescription) {
                String url = null;
                if(isSuccess){

                    url = json.get("url").getAsString();
                }
                apiCallback.onUploadMediaComplete(isSuccess, errDescription, url);
            }
        });
    }

    /**
     * Only calls the server; the local list table is not changed here.
     */
    public void deleteLing(int lingId,ApiCallback apiCallback){

        UserConfig config=UserConfig.getInstance(mContext);
        String token=config.getToken();
        int userId= config.getUserId();

        ApiClient.deletelLing(token, userId, lingId, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errDescription) {

                apiCallback.onDeleteLingComplete(isSuccess, errDescription);
            }
        });
    }

    /**
     * Checks the cache first. A detail found in LingDetailDBUtility is returned at once, on the
     * caller's thread, with the message success, and the network is not used. Otherwise Gson maps
     * the server JSON onto LingDetailInfo by field name, hands it to the callback and then stores
     * it, so later calls for the same lingId hit the cache. A failed request stores nothing.
     */
    public void getLingDetail(int lingId,ApiCallback apiCallback){
        final ApiCallback callback=apiCallback;
        LingDetailDBUtility dbUtility=LingDetailDBUtility.getInstannce(mContext);
        LingDetailInfo detailInfo=dbUtility.getLingDetail(lingId);
        if(detailInfo!=null){
            callback.onGetLingDetailComplete(true,detailInfo,"success");

        }else {
            String accessToken = UserConfig.getInstance(mContext).getToken();
            ApiClient.getLingDetail(accessToken, lingId, new ApiResponseHandler(mContext) {
                @Override
                public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                    if (isSuccess){
                        LingDetailInfo lingDetailInfo = new Gson().fromJson(json, LingDetailInfo.class);
                        callback.onGetLingDetailComplete(true,lingDetailInfo, errStr);
                        dbUtility.insertLingDetail(lingDetailInfo);
                    }else{
                        callback.onGetLingDetailComplete(false, null, errStr);
                    }

                }
            });
        }

    }

    /**
     * Fetches the RongCloud messaging token for the current user; null is passed on failure.
     */
    public void getRongCloudToken(ApiCallback apiCallback){

        UserConfig userConfig = UserConfig.getInstance(mContext);
        String token = userConfig.getToken();
        int userId = userConfig.getUserId();

        ApiClient.getRongCloudToken(token, userId, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errDescription) {
                String RongCloudToken = null;
                if (isSuccess) {
                    RongCloudToken = json.get("token").getAsString();
                }
                apiCallback.onGetRongCloudTokenComplete(isSuccess, RongCloudToken, errDescription);
            }
        });
    }
    public void updateLingStatus(int lingId,int status,ApiCallback apiCallback){

        UserConfig config=UserConfig.getInstance(mContext);
        int userId=config.getUserId();
        String token=config.getToken();

        ApiClient.updateLingStatus(token, userId, lingId, status, new ApiResponseHandler(mContext ) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                apiCallback.onUpadateLingStatusComplete(isSuccess,errStr);
            }
        });
    }

    /**
     * Reports the total and arrived participant counts for a ling, or 0 and 0 on failure.
     */
    public void getPersons(int lingId,ApiCallback apiCallback){

        UserConfig config=UserConfig.getInstance(mContext);
        String token=config.getToken();

        ApiClient.getPersons(token, lingId, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                if(isSuccess){
                    int allPersons = json.get("allCount").getAsInt();
                    int arrivedPersons = json.get("arriveCount").getAsInt();
                    apiCallback.onGetPersonsComplete(isSuccess,allPersons, arrivedPersons, errStr);
                }else{
                    apiCallback.onGetPersonsComplete(isSuccess,0,0,errStr);
                }
            }
        });
    }

    /**
     * Builds one Participant per entry in statuses. The head image URL is derived from userId, and
     * initOtherFields is called after the server fields are set. The list is null on failure and
     * empty when the array is empty.
     */
    public void getPersonStatuses(int lingId, int status, ApiCallback apiCallback) {

        UserConfig config=UserConfig.getInstance(mContext);
        String token=config.getToken();

        ApiClient.getPersonStatuses(token, lingId, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                ArrayList<Participant> list = null;
                if(isSuccess){
                    UserConfig userConfig = UserConfig.getInstance(mContext);
                    list = new ArrayList<Participant>();
                    JsonArray statuses = json.get("statuses").getAsJsonArray();

                    for(int i=0; i<statuses.size(); i++) {
                        Participant participant = new Participant();
                        JsonObject jo = statuses.get(i).getAsJsonObject();
                        participant.userId = jo.get("userId").getAsInt();
                        participant.status = jo.get("status").getAsInt();
                        participant.userName = jo.get("userName").getAsString();
                        participant.mobileNumber = jo.get("mobileNumber").getAsString();
                        participant.userHeadUrl = userConfig.getProfileCdnUriByUserId(participant.userId);
                        participant.initOtherFields();
                        list.add(participant);
                    }
                }
                apiCallback.onGetPersonStatusesComplete(isSuccess, list, errStr);
            }
        });
    }

    /**
     * Classifies a ling by comparing its times, given in seconds, with the clock in milliseconds.
     * Example with now at 0: a start 2 hours ahead is unactivated; a start 30 minutes ahead with
     * the end still ahead is activated; an end 3 hours ago is frozen; an end 25 hours ago is
     * closed. A start within the hour counts as activated as long as the end is still ahead.
     */
    public static int getLingStatus(long startTime,long endTime){
        long nowTime=System.currentTimeMillis();
        // Converts to milliseconds before any comparison, because the interval constants are in
        // milliseconds.
        endTime=endTime*1000;
        startTime=startTime*1000;
        if(startTime-nowTime>INTERVAL_ACTIVATE){
            return LING_UNACTIVATED;
        }
        if((endTime-nowTime)>0){
            return LING_ACTIVATED;
        }
        if((nowTime-endTime)<INTERVAL_FREEZING){
            return LING_FREEZE;
        }
        return LING_CLOSED;
    }

    /**
     * Reads each member's walk and drive times and distances, plus the last reported location from
     * a nested location object, and adds a head image URL built from the user id. The list is null
     * on failure.
     */
    public void getMembersPositions(int lingId, final ApiCallback callback) {

        UserConfig config = UserConfig.getInstance(mContext);
        int userId = config.getUserId();
        String token = config.getToken();

        ApiClient.getMembersPositions(token, userId, lingId, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                ArrayList<MemberPosition> list = null;
                if (isSuccess) {
                    list = new ArrayList<MemberPosition>();
                    JsonArray users = json.get("users").getAsJsonArray();
                    int len = users.size();
                    for (int i = 0; i < len; i++) {
                        JsonObject jo = users.get(i).getAsJsonObject();
                        MemberPosition position = new MemberPosition();
                        position.userId = jo.get("userId").getAsInt();
                        position.walkTime = jo.get("walkTime").getAsInt();
                        position.driveTime = jo.get("driveTime").getAsInt();
                        position.distanceWalk = jo.get("distanceWalk").getAsInt();
                        position.distanceDrive = jo.get("distanceDrive").getAsInt();

                        JsonObject location = jo.get("location").getAsJsonObject();
                        position.time = location.get("time").getAsLong();
                        position.latitude = location.get("latitude").getAsDouble();
                        position.longitude = location.get("longitude").getAsDouble();

                        position.mobileNumber = jo.get("mobileNumber").getAsString();
                        position.name = jo.get("name").getAsString();
                        position.userImageUrl = config.getUserHeadImageUrl(position.userId);

                        list.add(position);
                    }
                }
                callback.onGetMembersPositionsComplete(isSuccess, list, errStr);
            }
        });
    }

    /**
     * Pokes another member of the ling; only the success flag and the error text come back.
     */
    public void poke(int lingId, int otheruserId,ApiCallback apiCallback){

        UserConfig config = UserConfig.getInstance(mContext);
        String token = config.getToken();
        ApiClient.poke(token, lingId, otheruserId, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                apiCallback.onPokeComplete(isSuccess, errStr);
            }
        });
    }

    /**
     * Sends both lists in one body. A null list is sent as an empty array, so with posList null
     * the body starts {"positions":[],"lingPositions": followed by Gson's array. The callback gets
     * only the success flag.
     */
    public void uploadPositions(List<Position> posList, List<LingPosition> lingPosList, ApiCallback apiCallback){

        UserConfig config = UserConfig.getInstance(mContext);
        String token = config.getToken();
        final int userId = config.getUserId();
        final ApiCallback callback = apiCallback;
        Gson gson = new Gson();
        String positions = posList == null ? "[]" : gson.toJson(posList);
        String lingPositions = lingPosList == null ? "[]" : gson.toJson(lingPosList);
        String json = String.format("{\"positions\":%s,\"lingPositions\":%s}", positions, lingPositions);
        ApiClient.uploadPositions(mContext, token, userId, json, new ApiResponseHandler(mContext) {

            @Override
            public void onResponse(boolean isSuccess, JsonObject json,
                                   String errStr) {
                callback.onUploadPosComplete(isSuccess);
            }
        });
    }
    public void getMoreLings(int mStartPageIndex, int pagecountperload,
                             ApiCallback apiCallback) {

    }

    /**
     * Gathers every arrival record plus the first and last arrivals for a ling. firstArrived and
     * lastArrived may be JSON null, which gives null models; the list is null only when the
     * request fails.
     */
    public void getLingSummaryData(int lingId, ApiCallback apiCallback)
    {
        UserConfig config = UserConfig.getInstance(mContext);
        String token = config.getToken();
        ApiClient.getLingSummaryData(token, lingId, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                List<ArrivedModel> list = null;
                ArrivedModel fisrt = null, last = null;
                 UserConfig userConfig = UserConfig.getInstance(mContext);
                if (isSuccess)
                {
                    list = new ArrayList<ArrivedModel>();
                    JsonArray jArray = json.get("arrivedInfoModels").getAsJsonArray();
                    for (int i = 0; i < jArray.size(); ++i)
                    {
                        JsonObject jObj = jArray.get(i).getAsJsonObject();
                        ArrivedModel model = getArrivedModel(userConfig, jObj);
                        list.add(model);
                    }
                    JsonElement jsonElement = json.get("firstArrived");
                    if (jsonElement.isJsonNull())
                    {
                        fisrt = null;
                    }
                    else {
                        JsonObject jObj = jsonElement.getAsJsonObject();
                        if (jsonElement.isJsonNull())
                        {
                            fisrt =  null;
                        }
                        else {
                            fisrt = getArrivedModel(userConfig, jObj);
                        }
                    }
                    if (json.get("lastArrived").isJsonNull())
                    {
                        last = null;
                    }
                    else {
                        JsonObject jObj = json.get("lastArrived").getAsJsonObject();
                        last = getArrivedModel(userConfig, jObj);
                    }
                }
                apiCallback.onGetLingSummaryComplete(isSuccess, list, fisrt, last, errStr);
            }
            // Null fields fall back to 0 for accountId and to an empty string for the name and
            // time, so a record with no account gets the profile URL built for id 0.
            private ArrivedModel getArrivedModel(UserConfig userConfig, JsonObject jObj)
            {
                ArrivedModel model = null;
                if (jObj == null)
                {
                    return null;
                }
                model = new ArrivedModel();
                model.lingId = jObj.get("lingId").getAsInt();
                model.status = jObj.get("status").getAsInt();
                model.phoneNumber = jObj.get("phoneNumber").getAsString();
                JsonElement jsonElement = jObj.get("accountId");
                model.accountId = jsonElement.isJsonNull() ? 0 : jsonElement.getAsInt();
                jsonElement = jObj.get("accountName");
                model.accountName = jsonElement.isJsonNull() ? "" : jsonElement.getAsString();
                jsonElement = jObj.get("updateTime");
                model.updateTime = jsonElement.isJsonNull() ? "" :jsonElement.getAsString();
                model.userImgUrl = userConfig.getProfileCdnUriByUserId(model.accountId);

                return model;
            }
        });
    }
    // 加密
    public static int  encryptLingId(int lingId)
    {
        // Keeps the top byte, swaps the second and third bytes, swaps the two nibbles of the low
        // byte, then XORs the low 24 bits with the constant. The moved bit groups never overlap,
        // so each += acts as a bitwise OR. Example: 0x12 (18) becomes 0x21, and 0x21 XOR 0xAAAAAA
        // is 0xAAAA8B, which is 11184779.
        int sid = lingId & 0XFF000000;
        sid += (lingId & 0X0000FF00) << 8;
        sid += (lingId & 0X00FF0000) >> 8;
        sid += (lingId & 0X0000000F) << 4;
        sid += (lingId & 0X000000F0) >> 4;
        sid = sid ^ 0XAAAAAA;
        return  sid;
    }
    /**
     * Lists the user's active lings with position, phone number, start time and status. The
     * callback gets the list, or null on failure, but no error text.
     */
    public void getActivatedLings(ApiCallback apiCallback)
    {

        UserConfig config = UserConfig.getInstance(mContext);
        String token = config.getToken();
        int userId = config.getUserId();
        ApiClient.getActivedLings(token, userId, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errDescription) {
                ArrayList<ActiveLing> list = null;
                if (isSuccess)
                {
                    list = new ArrayList<ActiveLing>();
                    JsonArray jArray = json.get("activelyLings").getAsJsonArray();
                    for (int i = 0; i < jArray.size(); i++)
                    {
                        JsonObject jObj = jArray.get(i).getAsJsonObject();
                        ActiveLing activeLing = new ActiveLing();
                        activeLing.latitude = jObj.get("latitude").getAsDouble();
                        activeLing.longitude = jObj.get("longitude").getAsDouble();
                        activeLing.lingId = jObj.get("lingId").getAsInt();
                        activeLing.phoneNumber = jObj.get("phoneNumber").getAsString();
                        activeLing.startTime = jObj.get("startTime").getAsString();
                        activeLing.status = jObj.get("status").getAsInt();

                        list.add(activeLing);
                    }
                }
                apiCallback.onGetActivatedLings(isSuccess, list);
            }
        });
    }

    /**
     * Sent without a token. An event whose startTime is JSON null gets 0 and a fixed long-term
     * label in place of a formatted time.
     */
    public void getEventsList(int cityId, int startIndex, int pageCountPerLoad,ApiCallback callback)
    {
        ApiClient.getEventsList(cityId, startIndex, pageCountPerLoad, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errStr) {
                ArrayList<Event> list = null;
                if (isSuccess)
                {
                    list = new ArrayList<Event>();
                    JsonArray jArray = json.get("eventList").getAsJsonArray();
                    for (int i = 0; i < jArray.size(); ++i)
                    {
                        JsonObject jObj = jArray.get(i).getAsJsonObject();
                        Event event = new Event();
                        event.eventId = jObj.get("eventId").getAsInt();
                        event.heat = jObj.get("heat").getAsInt();
                        event.imageUrl = jObj.get("imageUrl").getAsString();
                        event.locationName = jObj.get("locationName").getAsString();
                        event.title = jObj.get("title").getAsString();

                        if(!jObj.get("startTime").isJsonNull()){
                            event.startTime = jObj.get("startTime").getAsLong();
                            event.startTimeStr = event.getTimeStr(event.startTime);
                        }else {
                            event.startTime = 0L;
                            event.startTimeStr = "长期";
                        }


                        list.add(event);
                    }
                }
                callback.onGetEventsListComplete(isSuccess, list, errStr);
            }
        });
    }

    /**
     *  获取领评论
     * @param lingId 领ID
     * @return 评论网址
     */
    public static String getLingReviewUrl(int lingId)
    {
        // The path carries the scrambled id, not the raw one; for example, lingId 18 gives the
        // review base followed by /11184779.
        int sid = encryptLingId(lingId);
        return ApiUrl.getLingReviewUrl() + "/" + sid;
    }

    /**
     *  获取召集评论
     * @param lingId 领ID
     * @return 评论网址
     */
    public static String getEventReviewUrl(int lingId)
    {
        int sid = encryptLingId(lingId);
        return ApiUrl.getEventReviewUrl() + "/" + sid;
    }

    /**
     *  获取召集详情
     * @param eventId 召集ID
     * @return 详情网址
     */
    public static String getEventDetailUrl(int eventId)
    {
        // Events use the same id scrambling as lings, so eventId 18 also becomes 11184779 in the
        // path.
        int sid = encryptLingId(eventId);
        return ApiUrl.getEventUrl() + "/" + sid;
    }

    /**
     *  获取活动召集预览网址
     * @param eventId 活动召集ID
     * @return 预览网址
     */
    public static String getEventPreviewUrl (int eventId)
    {
        int sid = encryptLingId(eventId);
        return  ApiUrl.getEventUrl() + "/preview/" + sid;
    }

    /**
     *  获取活动召集见面礼页面网址
     * @param eventId 活动召集ID
     * @return 领网址
     */
    public static String getEventUrl (int eventId)
    {
        int sid = encryptLingId(eventId);
        return  ApiUrl.getEventUrl() + "/ling/" + sid;
    }

    /**
     * Joins the base and the name directly, with no scrambling; getTemplateZipUrl does the same
     * with its own base.
     */
    public static String getEventImageUrl(String imgUrl)
    {
        return ApiUrl.getEventImageUrl() + "/" + imgUrl;
    }

    public static String getTemplateZipUrl(String imgUrl)
    {
        return ApiUrl.getTemplateZipUrl() + "/" + imgUrl;
    }

    public static String getTemplateUrl(String imgUrl)
    {
        String urlFormat = "file:///android_asset/templates/%s/set_ling.html";
        imgUrl = specialStr.contains(imgUrl)?imgUrl+"_animation":imgUrl;
        return String.format(urlFormat, imgUrl);
    }

    /**
     * Carries the arguments of getTemplatesList through GetTemplatesListTask to
     * getTemplatesFromNetwork.
     */
    private class TemplatesParams{
        public int categoryId;
        public int groupId;
        public int pageStart;
        public int pageSize;
        public ApiCallback callback;
    }

    /**
     * Unlike the other list calls, passes a list on failure as well. It is empty then, and also
     * empty when the server returns no cities.
     */
    public void getCityList(int status,ApiCallback apiCallback){

        final List<CityEntity> cityList = new ArrayList<>();
        ApiClient.getCityList(status, new ApiResponseHandler(mContext) {
            @Override
            public void onResponse(boolean isSuccess, JsonObject json, String errDescription) {
                if(isSuccess){
                    JsonArray cities=json.get("cityList").getAsJsonArray();
                    if(cities.size()!=0){
                        for(int i=0;i<cities.size();i++){
                            CityEntity cityEntity=new CityEntity();
                            JsonObject CityObject=cities.get(i).getAsJsonObject();
                            cityEntity.id=CityObject.get("id").getAsInt();
                            cityEntity.name=CityObject.get("name").getAsString();
                            cityList.add(cityEntity);
                        }
                    }
                    apiCallback.onGetCityListComplete(isSuccess,cityList,errDescription);
                }else {
                    apiCallback.onGetCityListComplete(isSuccess,cityList,errDescription);
                }

            }
        });
    }

    /**
     * First step of getTemplatesList: reads the cached file off the main thread, then on the main
     * thread reports it and starts the network fetch.
     */
    private class GetTemplatesListTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TEMPLATES = "templates.json";
        private TemplatesParams mParams;
        /**
         * Stays null when the cache read fails, and getTemplatesFromNetwork treats a null as
         * differing from any server list.
         */
        private List<TemplateInfo> mList;

        public GetTemplatesListTask(TemplatesParams params) {
            mParams = params;
        }

        /**
         * Reads the cached template list from the file written by SaveTemplatesListTask. If the
         * file is missing, unreadable or not a whole template list it returns false and mList
         * stays null.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // The same file that SaveTemplatesListTask writes.
            File listFile = FileTool.getTemplatesListFile(mContext);
            try {
                InputStream is = new FileInputStream(listFile);
                InputStreamReader reader = new InputStreamReader(is);
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObj = (JsonObject) jsonParser.parse(reader);
                mList = resolveTemplatesList(jsonObj);

                is.close();
                reader.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                // truncated or malformed JSON, or a missing field
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The network fetch starts whether or not the cache was read, so a first run with no
            // file still gets the server list.
            if (result)
            {
                mParams.callback.onGetLocalTemplatesComplete(true, mList);
            }
            getTemplatesFromNetwork(mParams, mList);
        }

    }

    /**
     * Overwrites the file that GetTemplatesListTask reads with the server JSON, so the next call
     * reports this list as the local one.
     */
    private class SaveTemplatesListTask extends AsyncTask<JsonObject, Void, Void>
    {

        @Override
        protected Void doInBackground(JsonObject... params) {
            File file = FileTool.getTemplatesListFile(mContext);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                OutputStreamWriter writer = new OutputStreamWriter(fos);
                String json = params[0].toString();
                writer.write(json);
                // Closing the writer flushes it and closes fos; the finally block closes fos again
                // for the paths where the writer was never closed.
                writer.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    /**
     * Loads a page of lings from the database. When a map is supplied, it adds a thumbnail for
     * each template key not already in it, so each key is decoded once across pages. A missing
     * asset stores null under its key, which stops later pages from retrying it. The map is filled
     * on the background thread, and the same map is passed back in the callback.
     */
    private class GetLocalLingsListTask extends AsyncTask<Integer, Void, Void> {
        private ApiCallback mCallback;
        private List<MyLingInfo> mList;
        private Map<String, Bitmap> mThumbsMap ;

        public GetLocalLingsListTask(ApiCallback apiCallback, Map<String, Bitmap> thumbsMap) {
            mCallback = apiCallback;
            mThumbsMap = thumbsMap;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Order set by getLocalLingsList: user id, start index, page size.
            int userId = params[0];
            int startIndex = params[1];
            int numPerPage = params[2];
            LingListDBUtility dbUtility = LingListDBUtility
                    .getInstannce(mContext);
            mList = dbUtility.getLingsList(userId, startIndex, numPerPage);
           if(mThumbsMap != null){
               for (int i = 0; i < mList.size(); i++) {
                   MyLingInfo info = mList.get(i);
                   if (!mThumbsMap.containsKey(info.templateKey)) {
                       Bitmap bitmap = getTemplateBitmapFromAssets(info.templateKey);
                       mThumbsMap.put(info.templateKey, bitmap);
                   }
               }
           }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mCallback.onGetLocalLingsListComplete(mList, mThumbsMap);
        }
    }

}

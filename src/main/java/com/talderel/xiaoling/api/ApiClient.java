/*
 * Turns each app-level request into an HTTP call on one shared AsyncHttpClient, then hands the
 * reply to the supplied ApiResponseHandler on the library's asynchronous path. Every public method
 * picks a verb and a relative path, then fills either RequestParams (form or query fields) or a
 * UTF-8 JSON body. The relative path is appended to the base URL that ApiUrl supplies. Calls that
 * take a token set the Access-Token header on the shared client before they dispatch, so the order
 * of calls across the app decides which token later requests carry.
 */
package com.talderel.xiaoling.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Static wrapper around one shared AsyncHttpClient. Headers other than the JSON Content-Type are
 * added to that client rather than to single requests. They persist on every later call until login clears them. addHeader keeps
 * one value per name, so each new Access-Token replaces the previous one.
 */
public class ApiClient {
    /**
     * Up to 5 requests share the client's connections at once; the library queues any further
     * ones.
     */
    private static final int CONNCTION_MAX = 5;
    /**
     * 1000 * 30 = 30000 ms, so a connection or read that stalls for 30 seconds fails and reaches
     * the handler's onFailure.
     */
    private static final int CONNCTION_TIME_OUT = 1000 * 30;
    private static AsyncHttpClient mClient;
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String VALUE_MULTI_PART = "multipart/form-data";
    private static final String DEVICE_TYPE_ANDROID = "Android";

    private static final String PARAM_ACCOUNT = "account";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_CURPASSWORD = "curPassword";
    private static final String PARAM_NEWPASSWORD = "newPassword";
    private static final String PARAM_VERIFY_CODE = "verifyCode";
    private static final String PARAM_MOBILE_NUM = "mobileNumber";
    private static final String PARAM_CODE = "code";
    private static final String PARAM_CODE_TYPE = "codeType";
    private static final String PARAM_ACCOUNT_TYPE = "accountType";
    private static final String PARAM_LING_ID = "lingId";
    private static final String PARAM_FROMTIME = "fromTime";
    private static final String PARAM_TOTIME = "toTime";
    private static final String PARAM_UPDATETIME = "updateTime";
    private static final String PARAM_SORT = "sort";
    private static final String PARAM_PAGE_START = "pageStart";
    private static final String PARAM_PAGE_SIZE = "pageSize";
    private static final String PARAM_USER_ID = "userId";
    private static final String PARAM_CATE_ID = "categoryId";
    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_CLIENT_ID = "clientId";
    private static final String PARAM_DEVICE = "device";
    private static final String PARAM_FILE_TYPE = "type";
    private static final String PARAM_FILE = "file";
    private static final String PARAM_STATUS = "status";
    private static final String PARAM_DEVICE_TOKEN = "deviceToken";
    private static final String PARAM_ICON = "icon";
    private static final String PARAM_OPEN_ID = "openId";
    
    
    private static final String PARAM_BIRTHDAY = "birthday";
    private static final String PARAM_NICKNAME = "nickname";
    private static final String PARAM_GENDER = "gender";
    private static final String PARAM_USERIMAGE = "image";
    private static final String PARAM_USERNAME = "name";
    private static final String HEADER_ACCESS_TOKEN = "Access-Token";

    private static final String URL_VERIFICATION = "/verification";
    private static final String URL_AUTH = "/auth";
    private static final String URL_RESET_PWD = "/auth/resetpasswd";
    private static final String URL_LINGS = "/lings";
    /**
     * The trailing slash lets a user id be appended directly: "/users/" + 7 gives "/users/7", and
     * adding "/getui" gives "/users/7/getui".
     */
    private static final String URL_USERS = "/users/";
    private static final String URL_TEMPLATES = "/templates";
    private static final String URL_BIND_GETUI = "/getui";
    private static final String URL_UPLOAD_MEDIA = "/lings/media";
    private static final String URL_BIND = "/auth/bind";
    /**
     * The %s is filled by String.format with the ling id, for example 42 gives
     * "/lings/42/arrived".
     */
    private static final String URL_LING_ARRIVED = "/lings/%s/arrived";
    private static final String URL_LING_MOVES = "/lings/%s/moves";
    private static final String URL_LING_PERSONS = "/lings/%s/getPersons";
    
    /**
     * The same path serves updateLingStatus (PUT) and getPersonStatuses (GET); only the verb tells
     * them apart.
     */
    private static final String URL_LING_STATUS = "/lings/%s/statuses";
    private static final String URL_USER_MOVES = "/users/%s/moves";
    /**
     * As with URL_USERS, the user id is concatenated right after the trailing slash, for example
     * "/chat/getToken/7".
     */
    private static final String URL_RONGCLOUD_CHAT = "/chat/getToken/";
    private static final String URL_LING_ACTIVATED = "/users/%s/activated";
    
    private static final String URL_EVENTS = "/event";
    private static final String URL_EVENTS_CITY = "/event/city";
    
    
    private static final String URL_QQ_INFO = "/qqinfo";
    private static final String URL_WECHAT_INFO = "/wcinfo";
    private static final String URL_SINA_INFO = "/sinainfo";
    
    /**
     * Takes two placeholders in order, ling id then user id: poke(token, 5, 9) posts to
     * "/lings/5/users/9/pokes".
     */
    private static final String URL_LING_POKE = "/lings/%s/users/%s/pokes";

    static {
        // A static initializer runs once per class load, so this builds the single client that
        // every method below shares.
        if(mClient == null) {
            mClient = new AsyncHttpClient();
            mClient.setMaxConnections(CONNCTION_MAX);
            mClient.setTimeout(CONNCTION_TIME_OUT);
            // Verifies server certificates and host names
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory(); 
            mClient.setSSLSocketFactory(sslSocketFactory);
        }
    }

    /**
     * Plain concatenation adds no separator, so every relative path must start with "/". The base
     * URL is read again on each call.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return ApiUrl.getBaseUrl() + relativeUrl;
    }

    /**
     * The parameterless GET used for paths that carry their ids, such as "/lings/42".
     */
    private static void get(String url, ApiResponseHandler responseHandler) {
        mClient.get(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * RequestParams become the query string of the GET URL.
     */
    private static void get(String url, RequestParams params, ApiResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(url);
        mClient.get(absoluteUrl, params, responseHandler);
    }

    /**
     * Used for JSON bodies. The content type is passed both as a request header and as the entity
     * type argument.
     */
    private static void post(Context context, String url, HttpEntity entity, ApiResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(url);
        // The JSON Content-Type goes with this request alone, not on the shared client, so later
        // form posts keep their own.
        Header[] headers = { new BasicHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON) };
        mClient.post(context, absoluteUrl, headers, entity, CONTENT_TYPE_JSON, responseHandler);
    }

    /**
     * RequestParams are sent as a form-encoded body; no per-request headers are added here.
     */
    private static void post(String url, RequestParams params, ApiResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(url);
        mClient.post(absoluteUrl, params, responseHandler);
    }

    /**
     * PUT with form-encoded params, used by verification, registration, binding and status
     * updates.
     */
    private static void put(String url, RequestParams params, ApiResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(url);
        mClient.put(absoluteUrl, params, responseHandler);
    }

    /**
     * DELETE sends no body; the target is named only by the path.
     */
    private static void delete(String url, ApiResponseHandler responseHandler) {
        String absoluteUrl = getAbsoluteUrl(url);
        mClient.delete(absoluteUrl, responseHandler);
    }

    /**
     * Uses PUT on "/verification" with three form fields; no token is set here.
     */
    public static void sendVerifyCode(String mobileNum, String codeType, String verifyCode, ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(PARAM_MOBILE_NUM, mobileNum);
        params.add(PARAM_CODE_TYPE, codeType);
        params.add(PARAM_VERIFY_CODE, verifyCode);

        put(URL_VERIFICATION, params, responseHandler);
    }

    /**
     * Registration and login share "/auth" but differ in verb: register is PUT and login is POST.
     */
    public static void register(String mobileNumber, String encryptedPwd, String code, ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(PARAM_MOBILE_NUM, mobileNumber);
        params.add(PARAM_PASSWORD, encryptedPwd);
        params.add(PARAM_CODE, code);

        put(URL_AUTH, params, responseHandler);
    }

    /**
     * The account type is sent as a string here, while setPassword takes an int and converts it
     * with String.valueOf.
     */
    public static void login(String account, String password, String accountType, ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(PARAM_ACCOUNT, account);
        params.add(PARAM_PASSWORD, password);
        params.add(PARAM_ACCOUNT_TYPE, accountType);
        
        // Login needs no token, so every header on the shared client is dropped first, including
        // any Access-Token.
        mClient.removeAllHeaders();
        // Posts the credentials as form fields to "/auth".
        post(URL_AUTH, params, responseHandler);
    }

    /**
     * Also a PUT on "/auth", like register, but with account, password and type fields instead of
     * mobile and code, and with a token header.
     */
    public static void setPassword(String account, String password, int accntType, String accessToken,ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(PARAM_ACCOUNT, account);
        params.add(PARAM_PASSWORD, password);
        params.add(PARAM_ACCOUNT_TYPE, String.valueOf(accntType));

        mClient.addHeader(HEADER_ACCESS_TOKEN,accessToken);
        put(URL_AUTH, params, responseHandler);
    }

    /**
     * POSTs to "/auth/resetpasswd"; it sets no header of its own.
     */
    public static void resetPassword(String mobileNum, String encryptedPwd, String code,ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(PARAM_MOBILE_NUM, mobileNum);
        params.add(PARAM_PASSWORD, encryptedPwd);
        params.add(PARAM_CODE, code);

        post(URL_RESET_PWD, params, responseHandler);
    }

    /**
     * The single userName is sent under both "name" and "nickname", and "birthday" always goes as
     * an empty string. The request is a POST to "/users/" + userId, for example "/users/7".
     */
    public static void setUserInfo(String userName, String gender,String image,String token,int userId,ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        mClient.addHeader(HEADER_ACCESS_TOKEN,token);
        params.add(PARAM_USERNAME, userName);
        params.add(PARAM_NICKNAME, userName);
        params.add(PARAM_GENDER, gender);
        params.add(PARAM_BIRTHDAY, "");
        params.put(PARAM_USERIMAGE, image);
        post(URL_USERS + userId, params, responseHandler);
    }
    
    /**
     * The int fields are added with put, so they go as decimal query parameters on a GET to
     * "/templates".
     */
    public static void getTemplatesList(int categoryId,int groupId,int pageStart,int pageSize,String accessToken,ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put(PARAM_CATE_ID, categoryId);
        params.put(PARAM_GROUP_ID, groupId);
        params.put(PARAM_PAGE_START, pageStart);
        params.put(PARAM_PAGE_SIZE, pageSize);
        
        /* 设置模板版本为v2 */
        String version = "v2";
        params.put("tVersion", version);
        
        mClient.addHeader(HEADER_ACCESS_TOKEN,accessToken);
        get(URL_TEMPLATES,params,responseHandler);
    }

    /**
     * The user id becomes a path segment after an added "/", so userId 7 posts to "/auth/7".
     */
    public static void changePassword(String encryptCurPassword, String encryptNewPassword, String token,int userId,ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        mClient.addHeader(HEADER_ACCESS_TOKEN,token);
        params.add(PARAM_CURPASSWORD, encryptCurPassword);
        params.add(PARAM_NEWPASSWORD, encryptNewPassword);

        post(URL_AUTH + "/" + userId, params, responseHandler);
    }

    /**
     * The ling is sent as a raw JSON string in a UTF-8 body, via the JSON overload of post. The
     * catch cannot run in practice, because Java always supports UTF-8.
     */
    public static void sendLing(Context context,String json,String accessToken,ApiResponseHandler responseHandler) {
        mClient.addHeader(HEADER_ACCESS_TOKEN, accessToken);
        HttpEntity entity = null;
        try {
            entity = new StringEntity(json,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        post(context, URL_LINGS,entity, responseHandler);
    }

    /**
     * GET on "/users/" + userId with no query fields.
     */
    public static void getUserInfo(String token, int userId, ApiResponseHandler responseHandler) {
        mClient.addHeader(HEADER_ACCESS_TOKEN,token);
        get(URL_USERS + userId,responseHandler);
    }

    /**
     * Cancels every pending request on the shared client, whoever started it, and asks running
     * ones to be interrupted.
     */
    public static void cancelTask() {
        mClient.cancelAllRequests(true);
    }

    /**
     * Links a mobile number to an openId-based account with a PUT on "/auth/bind"; no token header
     * is added here.
     */
    public static void bindMobileNumber(String mobileNum, String code, String openId, String accountType,ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(PARAM_MOBILE_NUM,mobileNum);
        params.add(PARAM_CODE, code);
        params.add(PARAM_OPEN_ID, openId);
        params.add(PARAM_ACCOUNT_TYPE, accountType);

        put(URL_BIND,params,responseHandler);
    }

    /**
     * All seven filters go as query parameters on a GET to "/lings". The long time fields are
     * written in decimal.
     */
    public static void getLingsList(int userId,long fromTime,long toTime,long updateTime,String sort,int pageStart,int pageSize,
                                    String accessToken,ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put(PARAM_USER_ID,userId);
        params.put(PARAM_FROMTIME, fromTime);
        params.put(PARAM_TOTIME, toTime);
        params.put(PARAM_UPDATETIME, updateTime);
        params.put(PARAM_SORT, sort);
        params.put(PARAM_PAGE_START, pageStart);
        params.put(PARAM_PAGE_SIZE, pageSize);
        
        mClient.addHeader(HEADER_ACCESS_TOKEN, accessToken);
        get(URL_LINGS,params,responseHandler);
    }

    /**
     * The type is turned into text with "" + type. The file argument goes as an ordinary string
     * field, not as a multipart file part.
     */
    public static void uploadMedia(int type,String file,String token,ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.add(PARAM_FILE_TYPE, "" + type);
        params.add(PARAM_FILE, file);
        
        mClient.addHeader(HEADER_ACCESS_TOKEN,token);
        post(URL_UPLOAD_MEDIA, params, responseHandler);
    }

    /**
     * Builds "/users/{id}/getui" by concatenation and sends device and clientId with a PUT.
     */
    public static void bindGeTuiInfo(String device, String clientId, String token,int userId,ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        mClient.addHeader(HEADER_ACCESS_TOKEN, token);
        params.put(PARAM_DEVICE,device);
        params.put(PARAM_CLIENT_ID,clientId);
        
        put(URL_USERS + userId + URL_BIND_GETUI, params, responseHandler);
    }

    /**
     * Only lingId shapes the request: a DELETE to "/lings/" + lingId.
     */
    public static void deletelLing(String token,int userId,int lingId,ApiResponseHandler responseHandler) {
        mClient.addHeader(HEADER_ACCESS_TOKEN,token);
        delete(URL_LINGS + "/" + lingId,responseHandler);
    }

    /**
     * GET on "/lings/" + lingId, for example "/lings/42".
     */
    public static void getLingDetail(String accessToken,int lingId,ApiResponseHandler responseHandler) {
        mClient.addHeader(HEADER_ACCESS_TOKEN,accessToken);
        get(URL_LINGS + "/" + lingId,responseHandler);
    }

    public static void getRongCloudToken(String token, int userId, ApiResponseHandler responseHandler) {
        mClient.addHeader(HEADER_ACCESS_TOKEN, token);
        get(URL_RONGCLOUD_CHAT + userId, responseHandler);
    }

    /**
     * The ids are longs and %s formats them in decimal, so lingId 42 gives "/lings/42/statuses".
     * The status and userId go as form fields.
     */
    public static void updateLingStatus(String token,long userId,long lingId,int status,
                                        ApiResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        params.put(PARAM_STATUS, status);
        params.put(PARAM_USER_ID, userId);
        
        mClient.addHeader(HEADER_ACCESS_TOKEN, token);
        put(String.format(URL_LING_STATUS,lingId), params, responseHandler);
    }

    /**
     * A POST with an empty param set; the ling id travels only in the path
     * "/lings/{id}/getPersons".
     */
    public static void getPersons(String token, int lingId,
			ApiResponseHandler apiResponseHandler) {
    	
    	String url = String.format(URL_LING_PERSONS,lingId);
    	RequestParams params = new RequestParams();
        
    	mClient.addHeader(HEADER_ACCESS_TOKEN, token);
        post(url, params, apiResponseHandler);
	}
    
    /**
     * The same "/lings/{id}/statuses" path as updateLingStatus, read with a GET and no query
     * fields.
     */
    public static void getPersonStatuses(String token, int lingId,
			ApiResponseHandler apiResponseHandler) {
    	
    	String url = String.format(URL_LING_STATUS,lingId);
    	RequestParams params = new RequestParams();
    	mClient.addHeader(HEADER_ACCESS_TOKEN, token);
    	get(url,params,apiResponseHandler);
	}

	/**
	 * The three platform uploads below build identical params and differ only in the path suffix
	 * after "/users/{id}".
	 */
	public static void uploadQQInfo(String token, int userid, String openId,
			String name, String gender, String icon,
			ApiResponseHandler responseHandler) {
		
		RequestParams params = new RequestParams();
		params.put(PARAM_OPEN_ID,openId);
		params.put(PARAM_USERNAME,name);
		params.put(PARAM_GENDER,gender);
		params.put(PARAM_ICON,icon);
		mClient.addHeader(HEADER_ACCESS_TOKEN, token);
		
		post(URL_USERS + userid + URL_QQ_INFO, params, responseHandler);
	}
	
	public static void uploadWeChatInfo(String token,int userid,String openId,String name,String gender,
			String icon,ApiResponseHandler responseHandler){
		
		RequestParams params = new RequestParams();
		params.put(PARAM_OPEN_ID,openId);
		params.put(PARAM_USERNAME,name);
		params.put(PARAM_GENDER,gender);
		params.put(PARAM_ICON,icon);
		mClient.addHeader(HEADER_ACCESS_TOKEN,token);
		
		post(URL_USERS + userid + URL_WECHAT_INFO,params,responseHandler);
	}
	
	public static void uploadSinaInfo(String token,int userid,String openId,String name,String gender,
			String icon,ApiResponseHandler responseHandler){
		
		RequestParams params = new RequestParams();
		params.put(PARAM_OPEN_ID,openId);
		params.put(PARAM_USERNAME,name);
		params.put(PARAM_GENDER,gender);
		params.put(PARAM_ICON,icon);
		mClient.addHeader(HEADER_ACCESS_TOKEN,token);
		
		post(URL_USERS + userid + URL_SINA_INFO,params,responseHandler);
	}
	
	/**
	 * accountType must be non-null, since equals is called on it. Any value other than "1" or "2",
	 * including an empty string, takes the last branch.
	 */
	public static void uploadPlatformInfo(String token,int userid,String openId,String name,String gender,
			String icon,String accountType,ApiResponseHandler responseHandler) {
		
		RequestParams params = new RequestParams();
		params.put(PARAM_OPEN_ID, openId);
		params.put(PARAM_USERNAME, name);
		params.put(PARAM_GENDER, gender);
		params.put(PARAM_ICON, icon);
		mClient.addHeader(HEADER_ACCESS_TOKEN, token);
		
		// "1" = QQ, "2" = WeChat, anything else = Sina
		if(accountType.equals("1"))
			post(URL_USERS + userid + URL_QQ_INFO,params,responseHandler);
		else if(accountType.equals("2"))
			post(URL_USERS + userid + URL_WECHAT_INFO,params,responseHandler);
		else
			post(URL_USERS + userid + URL_SINA_INFO,params,responseHandler);
	}

	/**
	 * The ling id fills the path and userId goes as a query field, for example lingId 42 and
	 * userId 7 give GET "/lings/42/moves?userId=7".
	 */
	public static void getMembersPositions(String token, int userId, int lingId,
			ApiResponseHandler apiResponseHandler) {
		
		RequestParams params = new RequestParams();
		params.put(PARAM_USER_ID, userId);
		mClient.addHeader(HEADER_ACCESS_TOKEN, token);
		
		String url = String.format(URL_LING_MOVES,lingId);
		get(url,params,apiResponseHandler);
	}

	/**
	 * The poke carries no body fields; both ids live in the path.
	 */
	public static void poke(String token, int lingId, int userId,
			ApiResponseHandler apiResponseHandler) {
		mClient.addHeader(HEADER_ACCESS_TOKEN,token);
		
		String url = String.format(URL_LING_POKE,lingId,userId);
		post(url,new RequestParams(),apiResponseHandler);
		
	}
	
	/**
	 * Positions are posted as a JSON body to "/users/{id}/moves" through the same JSON post
	 * overload as sendLing.
	 */
	public static void uploadPositions(Context context,String token,int userId,String json,ApiResponseHandler responseHandler) {
		mClient.addHeader(HEADER_ACCESS_TOKEN,token);
		
		String url = String.format(URL_USER_MOVES,userId);
		StringEntity entity = null;
        try {
            entity = new StringEntity(json,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        post(context,url,entity,responseHandler);
	}

	/**
	 * GET on "/lings/{id}/arrived" with no query fields.
	 */
	public static void getLingSummaryData(String accessToken,int lingId,ApiResponseHandler apiResponseHandler) {
		String url = String.format(URL_LING_ARRIVED, lingId);
		mClient.addHeader(HEADER_ACCESS_TOKEN, accessToken);
		get(url,apiResponseHandler);
	}

	public static void getAlbumData(String token, int lingId, int pageStart, int pageSize, ApiResponseHandler apiResponseHandler) {
	}

	/**
	 * The user id fills the path, for example 7 gives GET "/users/7/activated".
	 */
	public static void getActivedLings(String token, int userId,ApiResponseHandler apiResponseHandler) {
		mClient.addHeader(HEADER_ACCESS_TOKEN,token);

		String url = String.format(URL_LING_ACTIVATED, userId);
		get(url, apiResponseHandler);
	}
	
	/**
	 * Takes no token argument and sets no header before the GET on "/event".
	 */
	public static void getEventsList(int cityId,int pageStart,int pageSize,ApiResponseHandler apiResponseHandler) {
		RequestParams params = new RequestParams();
		params.put(PARAM_CITY_ID, cityId);
		params.put(PARAM_PAGE_START, pageStart);
		params.put(PARAM_PAGE_SIZE, pageSize);
		
		get(URL_EVENTS, params, apiResponseHandler);
	}
	/**
	 * Declared below its first use. That is legal because the static final constant is set when
	 * the class initializes, before any method runs.
	 */
	private static final String PARAM_CITY_ID = "cityId";
	
	/**
	 * Sends the status filter as a query field on a GET to "/event/city".
	 */
	public static void getCityList(int status,ApiResponseHandler apiResponseHandler) {
		RequestParams params = new RequestParams();
		params.put(PARAM_STATUS, status);
		get(URL_EVENTS_CITY,params, apiResponseHandler);
	}
}

/*
 * Adapts the HTTP library's callbacks into a single onResponse(success, json, description) call
 * that subclasses implement. Transport failures carry the network error text. Replies that are not
 * a JSON object report failure with an empty description. JSON replies report the server's own
 * "success" flag if they have one, and otherwise count as a success.
 */
package com.talderel.xiaoling.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talderel.xiaoling.module.ErrorCode;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public abstract class ApiResponseHandler extends AsyncHttpResponseHandler {
    
	/**
	 * Used only to look up localized error descriptions through ErrorCode.
	 */
	private Context mContext;
	
	public ApiResponseHandler(Context context) {
		mContext = context;
	}

	/**
	 * Status code, headers and body are all ignored; every failure maps to the "ERRNET"
	 * description and a null JSON object.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		String errorDescription = ErrorCode.getErrorDescription(mContext, "ERRNET");
		onResponse(false,null,errorDescription);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] response) {
		// Parsing happens on the success path only, so a 2xx reply that is not a JSON object still
		// ends as a failure.
		JsonObject json = byteToJsonObject(response);
		if(json == null) {
			onResponse(false,null,"");
			return;
		} else {
			// A body with a "success" key must also carry a "message" object with a "code", for
			// example {"success":false,"message":{"code":"X"}} gives onResponse(false, json,
			// description of "X"). A body without the key, such as {"id":1}, is passed on as a
			// success with an empty description.
			if(json.has("success")) {
				boolean success = json.get("success").getAsBoolean();
				String errCode = json.get("message").getAsJsonObject().get("code").getAsString();
				String errDescription = ErrorCode.getErrorDescription(mContext, errCode);
				onResponse(success,json,errDescription);
			} else {
				onResponse(true,json,"");
			}
		}
	}
	
	public abstract void onResponse(boolean success,JsonObject response,String errDescription);
	
	@Override
	public void onCancel() {
		super.onCancel();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onRetry(int retryNo) {
		super.onRetry(retryNo);
	}
	
	@Override
   	public void onPostProcessResponse(ResponseHandlerInterface instance,
   			HttpResponse response) {
   		super.onPostProcessResponse(instance, response);
   	}
	
	@Override
    public void onProgress(int bytesWritten, int totalSize) {
    	super.onProgress(bytesWritten, totalSize);
    }
	
	
	/**
	 * A JSON array or primitive fails the cast to JsonObject and is caught, so for example "[1]"
	 * also yields null.
	 */
	private JsonObject byteToJsonObject(byte[] data) {
        JsonParser parser = new JsonParser();
        JsonObject jsonObj = null;
        try {
        	// Uses the platform default charset. A null body fails here and also yields null.
        	String dataString = new String(data);
        	jsonObj = (JsonObject)parser.parse(dataString);
        } catch (Exception e) {
            // not a JSON object; null is returned
        }
        
        return jsonObj;
    }
}

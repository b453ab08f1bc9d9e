/*
 * Handles broadcasts from the igexin push SDK. For a pass-through message it first acknowledges
 * receipt to the push service, then reads contentType from the JSON payload and lingId from its
 * nested contentBody. It opens the My Lings screen for types 0, 1, 3, 4 and 5, and does nothing
 * for other types.
 */
package com.talderel.xiaoling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.talderel.xiaoling.MyLingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LingReceiver extends BroadcastReceiver {
	
	private int contentType = -1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		// getInt gives 0 when "action" is absent, which falls to the default case.
		switch (bundle.getInt("action")) {
		// 收到透传消息
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");
			// 第三方回执调用接口
			boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
			if (payload != null) {
				String data = new String(payload);
				int lingId = 0;
				try {
					//TODO 需要根据不同的消息类型调用不同的处理函数
					JSONObject objData = new JSONObject(data);
					// contentType is a field, so if parsing throws before this line it keeps its
					// earlier value. That is -1 on a fresh receiver, which no case handles.
					contentType = objData.getInt("contentType");
					
					// Read as text and parsed again, so this works whether contentBody holds a
					// nested object or a JSON string.
					String contentBody = objData.get("contentBody").toString();
					JSONObject objBody = new JSONObject(contentBody);
					lingId = objBody.getInt("lingId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				switch(contentType) {
				case 0:
					enterMylingActivity(context);
					break;
					
				case 1:
					enterMylingActivity(context);
					break;
					
				case 2:
					
					break;
					
				case 3:
					enterMylingActivity(context);
					break;
					
				case 4:
					enterMylingActivity(context);
					break;
					
				case 5:
					enterMylingActivity(context);
					break;
				}
				
				Log.e("", data);
			}
			break;
		// 获取到客户端ID
		case 10002:
			bundle.getString("clientid");
			break;
		default:
			break;
		}
	}
	
	private void enterMylingActivity(Context context) {
		Intent intentMyling = new Intent(context, MyLingsActivity.class);
		// A receiver's context is not an activity, and starting an activity from such a context
		// needs this flag.
		intentMyling.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		context.startActivity(intentMyling);
	}

}

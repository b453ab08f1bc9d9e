package com.talderel.xiaoling.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talderel.xiaoling.MyLingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LingReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Pass-through messages of types 0, 1, 3, 4 and 5 open My lings; type 2 opens nothing. */
	@Test
	public void contentTypesDecideWhetherMyLingsOpens() {
		for (int type : new int[] {0, 1, 3, 4, 5}) {
			push(10001, "{\"contentType\":" + type + ",\"contentBody\":{\"lingId\":7}}");
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals("type " + type, MyLingsActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		push(10001, "{\"contentType\":2,\"contentBody\":{\"lingId\":7}}");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** The client id broadcast is taken without opening anything. */
	@Test
	public void clientIdBroadcastOpensNothing() {
		push(10002, null);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** As the push SDK sends it: an action code with the payload bytes or the client id. */
	private void push(int action, String payload) {
		Intent i = new Intent("com.igexin.sdk.action.xiaoling").putExtra("action", action)
				.putExtra("taskid", "t1").putExtra("messageid", "m1").putExtra("clientid", "cid");
		if (payload != null) i.putExtra("payload", payload.getBytes());
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}

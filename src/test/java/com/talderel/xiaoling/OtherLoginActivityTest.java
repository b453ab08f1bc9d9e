/*
 * Opens OtherLoginActivity and checks that the first child of its layout root is a TextView with
 * the expected heading text.
 */
package com.talderel.xiaoling;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherLoginActivityTest {

	@Test
	public void opensWithItsLayout() {
		OtherLoginActivity activity = Robolectric.buildActivity(OtherLoginActivity.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("其他方式登录", ((TextView) root.getChildAt(0)).getText().toString());
	}
}

/*
 * Checks the four-page guide screen: swiping the pager moves the radio-button dots, and each of
 * the three buttons opens its own screen and closes the guide. The loop builds a new guide on each
 * pass, because a tap finishes the activity it was made on.
 */
package com.talderel.xiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide pages with their dots, and the three ways on. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Test
	public void pagesMoveTheDotsAndEachButtonOpensItsScreen() {
		int[] buttons = {R.id.btn_guide_login, R.id.btn_guide_register, R.id.tv_guide_glance};
		Class<?>[] targets = {LoginActivity.class, RegisterActivity.class, MyLingsActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
			ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
			RadioGroup dots = (RadioGroup) guide.findViewById(R.id.rg_indicator);
			assertEquals(4, pager.getAdapter().getCount());
			assertEquals(4, dots.getChildCount());
			// The dots' ids equal their page indexes, so the checked id can be compared with the
			// page number.
			assertEquals(0, dots.getCheckedRadioButtonId());
			pager.setCurrentItem(2);
			assertEquals(2, dots.getCheckedRadioButtonId());

			guide.findViewById(buttons[i]).performClick();
			assertEquals(targets[i].getName(),
					shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
			assertTrue(guide.isFinishing());
		}
	}
}

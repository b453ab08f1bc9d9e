/*
 * Tests LingModule's static rules without a server: the status a ling gets from its start and end
 * seconds against now, the integer scramble of a ling id, and the share addresses built from the
 * scrambled id under ApiUrl.getShareUrl().
 */
package com.talderel.xiaoling.module;

import static org.junit.Assert.assertEquals;

import com.talderel.xiaoling.api.ApiUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LingModule's own rules: a ling's phase by its times, the scrambled id and the page addresses. */
@RunWith(RobolectricTestRunner.class)
public class LingModuleRulesTest {

	/**
	 * Seconds per minute, since ling times are epoch seconds.
	 */
	private static final long MIN = 60;

	@Test
	public void lingStatusFollowsStartAndEndAgainstNow() {
		long now = System.currentTimeMillis() / 1000;
		// Starting 90 minutes ahead is still unactivated, but 30 minutes ahead is already
		// activated, so activation begins some time between those two offsets before the start.
		assertEquals(LingModule.LING_UNACTIVATED, LingModule.getLingStatus(now + 90 * MIN, now + 180 * MIN));
		assertEquals(LingModule.LING_ACTIVATED, LingModule.getLingStatus(now + 30 * MIN, now + 180 * MIN));
		assertEquals(LingModule.LING_ACTIVATED, LingModule.getLingStatus(now - 30 * MIN, now + 30 * MIN));
		// Ended an hour ago is frozen, ended 25 hours ago is closed, so freezing lasts for some
		// period after the end before the ling closes.
		assertEquals(LingModule.LING_FREEZE, LingModule.getLingStatus(now - 180 * MIN, now - 60 * MIN));
		assertEquals(LingModule.LING_CLOSED, LingModule.getLingStatus(now - 30 * 60 * MIN, now - 25 * 60 * MIN));
	}

	@Test
	public void pageAddressesCarryTheScrambledId() {
		// Only the scrambled value reaches the addresses below, never the raw id.
		assertEquals(0x009EB8CF, LingModule.encryptLingId(0x00123456));
		assertEquals(0x7FAAAAAA, LingModule.encryptLingId(0x7F000000));
		// Concatenating the int gives its decimal text, which is the form each address ends with.
		String sid = "/" + 0x009EB8CF;
		String share = ApiUrl.getShareUrl();
		assertEquals(share + "/review" + sid, LingModule.getLingReviewUrl(0x00123456));
		assertEquals(share + "/activity" + sid, LingModule.getEventDetailUrl(0x00123456));
		assertEquals(share + "/activity/preview" + sid, LingModule.getEventPreviewUrl(0x00123456));
		assertEquals(share + "/activity/ling" + sid, LingModule.getEventUrl(0x00123456));
		assertEquals(share + "/activity/ling/review" + sid, LingModule.getEventReviewUrl(0x00123456));
	}
}

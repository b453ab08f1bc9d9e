/*
 * Checks AccountModule's synchronous input checks: each returns false and shows one toast for bad
 * input, and returns true with no toast for good input, which the toast counts at the end of each
 * test prove.
 */
package com.talderel.xiaoling.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The input checks every account screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class AccountModuleTest {

	/**
	 * Built on the application context so the toasts it shows are recorded by ShadowToast.
	 */
	private final AccountModule module = new AccountModule(RuntimeEnvironment.getApplication());

	@Test
	public void mobileNumberMustBeElevenDigitsStartingWithOne() {
		assertFalse(module.checkMobileNumber(""));
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		// Ten digits, a leading 2 and a trailing letter are each refused, and all give the same
		// format toast checked next.
		assertFalse(module.checkMobileNumber("1380013800"));
		assertFalse(module.checkMobileNumber("23800138000"));
		assertFalse(module.checkMobileNumber("1380013800a"));
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(module.checkMobileNumber("13800138000"));
		// Four refusals gave four toasts; the valid number added none.
		assertEquals(4, ShadowToast.shownToastCount());
	}

	@Test
	public void codeAndPasswordLengthsAreBounded() {
		assertFalse(module.checkVerifyCode(""));
		// Codes of four to six digits pass; three digits or a letter are refused.
		assertFalse(module.checkVerifyCode("123"));
		assertFalse(module.checkVerifyCode("12a4"));
		assertTrue(module.checkVerifyCode("1234"));
		assertTrue(module.checkVerifyCode("123456"));
		assertFalse(module.checkPassword(""));
		assertFalse(module.checkPassword("12345"));
		// Seventeen characters is refused and sixteen passes, so the upper bound is inclusive, as
		// six is at the lower end.
		assertFalse(module.checkPassword("12345678901234567"));
		assertEquals("密码长度应为6-16位", ShadowToast.getTextOfLatestToast());
		assertTrue(module.checkPassword("123456"));
		assertTrue(module.checkPassword("1234567890123456"));
		// Six refusals, six toasts; ShadowToast counts start fresh for each test.
		assertEquals(6, ShadowToast.shownToastCount());
	}
}

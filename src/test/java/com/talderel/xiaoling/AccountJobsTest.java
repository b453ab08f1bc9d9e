/*
 * Robolectric tests that drive the account screens by typing into fields and clicking buttons.
 * Each test then checks toasts, the next started activity, UserConfig, the account the stub server
 * stores, and whether the location client runs. setUp takes the shared StubServer from TestSupport
 * and registers LocateService's binder with the shadow application. waitFor appears wherever the
 * outcome arrives after a background request. Helpers make fresh mobile numbers, register users
 * through LingsFixture, and read LocateService's client by reflection.
 */
package com.talderel.xiaoling;

import static com.talderel.xiaoling.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.igexin.sdk.PushManager;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.service.LocateService;
import com.talderel.xiaoling.stubserver.StubServer;
import com.talderel.xiaoling.utility.UserConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, login, third-party login, binding, password reset and change, profile setup and logout, driven through their screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * One generator for the whole class, so every fresh call draws a new number.
	 */
	private static final Random RANDOM = new Random();
	private StubServer server;
	private Application app;
	private LocateService.ServiceBinder locator;

	@Before
	public void setUp() {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		LocateService service = Robolectric.setupService(LocateService.class);
		// The binder comes straight from onBind, so the test holds the same object the app will be
		// given.
		locator = (LocateService.ServiceBinder) service.onBind(null);
		// With this mapping, bindService for LocateService hands the app this binder, so
		// locator.startLocate and the app act on one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocateService.class), locator);
	}

	@Test
	public void registerLogsInBindsPushStartsLocatingAndOpensProfileSetup() throws Exception {
		RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
		String mobile = fresh();
		type(a, R.id.edit_register_mobile_num, mobile);
		a.findViewById(R.id.btn_register_get_verify_code).performClick();
		TextView codeBtn = a.findViewById(R.id.btn_register_get_verify_code);
		// The countdown shows 60 and disables the button right after the click, without waiting
		// for the server.
		assertEquals("60", codeBtn.getText().toString());
		assertFalse(codeBtn.isClickable());
		// The second argument of lastCode is 0 here, 1 in the reset test and 2 in the binding
		// test, one per flow that sends a code.
		waitFor(() -> server.lastCode(mobile, 0) != null);
		type(a, R.id.edit_register_verify_code, server.lastCode(mobile, 0));
		type(a, R.id.edit_register_pwd, "secret1");
		a.findViewById(R.id.btn_register_register).performClick();

		assertStarted(UserInfoSetActivity.class, a);
		assertEquals(mobile, UserConfig.getInstance(app).getMobileNumber());
		assertTrue(UserConfig.getInstance(app).isLoggedIn());
		waitFor(() -> locating());
		String clientId = PushManager.getInstance().getClientid(app);
		// The server account must end up holding this device's push client id.
		waitFor(() -> server.account(mobile).get("clientId").toString().contains(clientId));
	}

	@Test
	public void loginShowsRefusalThenStoresSessionAndOpensMainScreen() throws Exception {
		String mobile = registerUser();
		// Only the local session is cleared; the account stays registered on the server.
		new AccountModule(app).clearUserConfig();
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		type(a, R.id.edit_login_mobileNum, mobile);
		type(a, R.id.edit_login_password, "wrong12");
		// A wrong password yields the ERR001 toast and no session.
		assertEquals(app.getString(R.string.ERR001), toastAfter(() -> a.findViewById(R.id.btn_login_login).performClick()));
		assertFalse(UserConfig.getInstance(app).isLoggedIn());

		type(a, R.id.edit_login_password, "secret1");
		a.findViewById(R.id.btn_login_login).performClick();
		assertStarted(MyLingsActivity.class, a);
		// Login finishes itself once the main screen is opened.
		assertTrue(a.isFinishing());
		assertEquals(mobile, UserConfig.getInstance(app).getMobileNumber());
		waitFor(() -> locating());
		waitFor(() -> server.account(mobile).get("clientId").toString().contains(PushManager.getInstance().getClientid(app)));
	}

	@Test
	public void loginScreenLeadsToForgotPasswordAndRegister() {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		a.findViewById(R.id.tv_login_forgetPassword).performClick();
		assertStarted(PwdForgetActivity.class, a);
		a.findViewById(R.id.btn_back).performClick();
		assertStarted(RegisterActivity.class, a);
	}

	@Test
	public void thirdPartyLoginBindsANumberOnceThenSignsInDirectly() {
		// A new ANDROID_ID for this test; the first tap on each icon is expected to lead to
		// binding.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + fresh());
		int[] icons = {R.id.iv_login_by_QQ, R.id.iv_login_by_WeChat, R.id.iv_login_by_weibo};
		// Same order as icons: each is the key under which the server stores that platform's user
		// info.
		String[] infoKeys = {"qq", "wc", "sina"};
		for (int i = 0; i < icons.length; i++) {
			LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
			login.findViewById(icons[i]).performClick();
			assertStarted(BindMobileActivity.class, login);

			BindMobileActivity bind = Robolectric.setupActivity(BindMobileActivity.class);
			String mobile = fresh();
			type(bind, R.id.edit_bindmobile_mobileNum, mobile);
			bind.findViewById(R.id.tv_bindmobile_get_verifycode).performClick();
			waitFor(() -> server.lastCode(mobile, 2) != null);
			type(bind, R.id.edit_bindmobile_verifycode, server.lastCode(mobile, 2));
			bind.findViewById(R.id.btn_bindmobile_start_xiaoling).performClick();
			assertStarted(MyLingsActivity.class, bind);
			String key = infoKeys[i];
			waitFor(() -> server.account(mobile).has(key));
			// The platform user name kept in UserConfig must match the name the server stored for
			// that platform.
			assertEquals(UserConfig.getInstance(app).getPlatformUserName(),
					server.account(mobile).getAsJsonObject(key).get("name").getAsString());

			// After logging out, a second tap on the same icon signs in with the bound number and
			// skips binding.
			new AccountModule(app).clearUserConfig();
			LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
			again.findViewById(icons[i]).performClick();
			assertStarted(MyLingsActivity.class, again);
			assertEquals(mobile, UserConfig.getInstance(app).getMobileNumber());
		}
	}

	@Test
	public void forgotPasswordResetsAndLogsInWithTheNewPassword() {
		String mobile = registerUser();
		new AccountModule(app).clearUserConfig();
		PwdForgetActivity a = Robolectric.setupActivity(PwdForgetActivity.class);
		type(a, R.id.edit_login_mobile_num, mobile);
		a.findViewById(R.id.btn_login_get_verifycode).performClick();
		waitFor(() -> server.lastCode(mobile, 1) != null);
		type(a, R.id.edit_login_verifycode, server.lastCode(mobile, 1));
		type(a, R.id.edit_login_password, "newpass1");
		a.findViewById(R.id.btn_login_verify).performClick();
		assertStarted(MyLingsActivity.class, a);
		assertEquals(mobile, UserConfig.getInstance(app).getMobileNumber());
	}

	@Test
	public void changePasswordChecksConfirmationAndCurrentPassword() {
		registerUser();
		PwdChangedActivity a = Robolectric.setupActivity(PwdChangedActivity.class);
		type(a, R.id.edit_change_old_pwd, "wrong12");
		type(a, R.id.edit_change_new_pwd, "secret2");
		type(a, R.id.edit_change_confirm_newpwd, "secret3");
		// One click action is reused for three attempts, each after changing a field.
		Runnable ok = () -> a.findViewById(R.id.btn_change_pwd_ok).performClick();
		// With both a wrong current password and a mismatched confirmation, the confirmation
		// message comes first.
		assertEquals(app.getString(R.string.tip_change_ConfirmNewPwd_wrong), toastAfter(ok));
		type(a, R.id.edit_change_confirm_newpwd, "secret2");
		// ERR005 is the toast shown when the current password is wrong.
		assertEquals(app.getString(R.string.ERR005), toastAfter(ok));
		type(a, R.id.edit_change_old_pwd, "secret1");
		assertEquals(app.getString(R.string.tip_change_pwd_OK), toastAfter(ok));
		assertTrue(a.isFinishing());
	}

	@Test
	public void profileSetupSendsNameGenderAndCroppedAvatar() {
		registerUser();
		UserInfoSetActivity a = Robolectric.setupActivity(UserInfoSetActivity.class);
		Runnable ok = () -> a.findViewById(R.id.btn_userinfoset_setuserinfo_OK).performClick();
		// An empty nickname is refused before anything is sent.
		assertEquals("昵称不能为空！", toastAfter(ok));

		a.findViewById(R.id.iv_userinfo_sex_gril).performClick();
		a.findViewById(R.id.iv_userinfoset_user_pic).performClick();
		// Choosing the negative button of the picture dialog leads to the pick intent read next.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent pick = shadowOf(a).getNextStartedActivity();
		// The picked image comes back as a content uri and leads to a crop request.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// The cropped 150x150 bitmap is returned under "data", as the crop intent delivers it.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		type(a, R.id.edit_userinfoset_username, "小王");
		assertEquals(app.getString(R.string.errtip_user_info_OK), toastAfter(ok));
		assertStarted(MyLingsActivity.class, a);
		UserConfig config = UserConfig.getInstance(app);
		assertEquals("小王", config.getUserName());
		assertEquals("女", config.getUserGender());
		// The avatar was uploaded, so its uri points under the server's /media/ path.
		assertTrue(config.getProfileUri().startsWith(server.baseUrl() + "/media/"));
	}

	@Test
	public void logoutFromPersonalTabEndsSessionAndStopsLocating() throws Exception {
		registerUser();
		locator.startLocate();
		MyLingsActivity main = Robolectric.setupActivity(MyLingsActivity.class);
		// The personal tab is found by its index id within the bottom tab bar; idling lets the tab
		// switch happen before the exit button is looked up.
		main.findViewById(R.id.tf_myling_bottom_tab).findViewById(MyLingsActivity.INDEX_PERSONAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.btn_User_exit).performClick();
		// Logging out goes through a confirmation dialog.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(UserConfig.getInstance(app).isLoggedIn());
		assertStarted(LoginActivity.class, main);
		assertTrue(main.isFinishing());
		waitFor(() -> !locating());
	}

	@Test
	public void registerChecksStopBadInputAndCountdownResets() {
		RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
		a.findViewById(R.id.btn_register_register).performClick();
		// Exactly one toast: the empty-number check stops the other checks.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

		TextView codeBtn = a.findViewById(R.id.btn_register_get_verify_code);
		type(a, R.id.edit_register_mobile_num, registerUser());
		// An already registered number gives ERR002, and the button goes straight back to its send
		// label and becomes clickable again.
		assertEquals(app.getString(R.string.ERR002), toastAfter(codeBtn::performClick));
		assertEquals(app.getString(R.string.btntxt_send_vericode), codeBtn.getText().toString());
		assertTrue(codeBtn.isClickable());

		type(a, R.id.edit_register_mobile_num, fresh());
		codeBtn.performClick();
		// The button is still disabled after 30 of the 60 seconds, and after 61 seconds in total
		// it is reset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(codeBtn.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(app.getString(R.string.btntxt_send_vericode), codeBtn.getText().toString());
		assertTrue(codeBtn.isClickable());
	}

	@Test
	public void invalidTokenShowsReloginDialogThatEndsTheSession() {
		registerUser();
		// A token the server rejects should bring up the relogin dialog instead of a toast.
		UserConfig.getInstance(app).putToken("expired-token");
		PwdChangedActivity a = Robolectric.setupActivity(PwdChangedActivity.class);
		type(a, R.id.edit_change_old_pwd, "secret1");
		type(a, R.id.edit_change_new_pwd, "secret2");
		type(a, R.id.edit_change_confirm_newpwd, "secret2");
		a.findViewById(R.id.btn_change_pwd_ok).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, ShadowToast.shownToastCount());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(UserConfig.getInstance(app).isLoggedIn());
		assertStarted(LoginActivity.class, a);
	}

	// ------------------------------------------------------------------ helpers

	private static String fresh() {
		// "1" plus ten zero-padded digits: nextDouble 0.0123 gives 123000000, so "10123000000".
		return "1" + String.format("%010d", (long) (RANDOM.nextDouble() * 1e10));
	}

	/** A new user registered through the app's AccountModule (password secret1), left logged in. */
	private static String registerUser() {
		String mobile = LingsFixture.newMobile();
		LingsFixture.register(mobile);
		return mobile;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Dialog button clicks are handed on through the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toastAfter(Runnable action) {
		// The count is taken first so a toast shown earlier cannot satisfy the wait.
		int before = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void assertStarted(Class<?> expected, Activity from) {
		// A one-slot array lets the lambda keep the intent; each getNextStartedActivity call
		// consumes one, so successive asserts see successive starts.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
	}

	private static boolean locating() throws Exception {
		// mLocClient is a private static field, so it is read by reflection with a null target.
		Field client = LocateService.class.getDeclaredField("mLocClient");
		client.setAccessible(true);
		return ((LocationClient) client.get(null)).isStarted();
	}
}

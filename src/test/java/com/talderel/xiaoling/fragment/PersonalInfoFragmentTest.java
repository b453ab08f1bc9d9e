/*
 * Runs the personal tab of MyLingsActivity for a freshly registered user on the stub server.
 * Profile settings are put into UserConfig and shared preferences before the tab opens. The tests
 * drive the nickname dialog, the avatar chooser and crop flow, and the safety and about entries.
 * Each result is read back from views, toasts, started intents or UserConfig. personalTab builds a
 * new activity on every call, so each opening reads the stored state afresh.
 */
package com.talderel.xiaoling.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talderel.xiaoling.AboutXiaolingActivity;
import com.talderel.xiaoling.LingsFixture;
import com.talderel.xiaoling.MyLingsActivity;
import com.talderel.xiaoling.PwdChangedActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.TestSupport;
import com.talderel.xiaoling.utility.UserConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Name shown and edited, avatar cropped and sent, safety and about opened, update marker follows "no update". */
	@Test
	public void personalTabShowsEditsAndOpens() {
		TestSupport.server();
		LingsFixture.register(LingsFixture.newMobile());
		UserConfig config = UserConfig.getInstance(app);
		config.putUserNickName("小王");
		// A stored update flag, which opening the tab must hide and clear after the app's check
		// finds no update.
		app.getSharedPreferences("version", Context.MODE_PRIVATE).edit().putBoolean("hasUpdate", true).commit();
		MyLingsActivity main = personalTab();

		TextView name = (TextView) main.findViewById(R.id.tv_personal_userName);
		assertEquals("小王", name.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.tv_personal_new).getVisibility());
		assertFalse(app.getSharedPreferences("version", Context.MODE_PRIVATE).getBoolean("hasUpdate", true));

		name.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_personal_nameset)).setText("阿明");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new nickname reaches UserConfig only after the server's answer comes back through
		// the main looper.
		TestSupport.waitFor(() -> "阿明".equals(UserConfig.getInstance(app).getUserNickName()));

		Object before = ((ImageView) main.findViewById(R.id.iv_personal_user_pic)).getDrawable();
		main.findViewById(R.id.iv_personal_user_pic).performClick();
		// Item 1 of the chooser is the album; its pick result then starts a crop.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 相册
		Intent pick = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A crop result carrying no bitmap changes nothing; only the later result with a 150×150
		// bitmap is uploaded.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", "none")); // no bitmap
		Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		TestSupport.waitFor(() -> "更换头像成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertNotSame(before, ((ImageView) main.findViewById(R.id.iv_personal_user_pic)).getDrawable());
		// Opened again, the tab shows the stored avatar from its url.
		ImageView shown = (ImageView) personalTab().findViewById(R.id.iv_personal_user_pic);
		TestSupport.waitFor(() -> shown.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

		main.findViewById(R.id.lv_personal_safety).performClick();
		assertEquals(PwdChangedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.lv_personal_about_xiaoling).performClick();
		Intent about = shadowOf(main).getNextStartedActivity();
		Activity aboutPage = Robolectric.buildActivity(AboutXiaolingActivity.class, about).setup().get();
		// The about page fills its version text when it starts.
		assertTrue(((TextView) aboutPage.findViewById(R.id.tv_about_version)).getText().length() > 0);
	}

	/** A platform account without a nickname shows the platform's user name; a blank nickname, or one the server refuses, leaves it. */
	@Test
	public void platformNameShowsAndBlankNicknameIsRefused() {
		TestSupport.server();
		LingsFixture.register(LingsFixture.newMobile());
		UserConfig config = UserConfig.getInstance(app);
		// Account type "1" with an empty nickname makes the tab show the platform user name.
		config.putAccountType("1");
		config.putUserNickName("");
		config.putPlatformUserName("QQ小李");
		TextView name = (TextView) personalTab().findViewById(R.id.tv_personal_userName);
		assertEquals("QQ小李", name.getText().toString());

		name.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_personal_nameset)).setText("  ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the main looper so the refusal toast is posted before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
		assertEquals("QQ小李", name.getText().toString());

		// With a token the server refuses, the save fails, a new dialog replaces the editor, and
		// the shown name stays.
		config.putToken("expired"); // the session ran out meanwhile
		name.performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.edit_personal_nameset)).setText("阿明");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != edit); // the relogin prompt
		assertEquals("QQ小李", name.getText().toString());
	}

	private MyLingsActivity personalTab() {
		MyLingsActivity main = Robolectric.buildActivity(MyLingsActivity.class).setup().get();
		// Clicks the view found under INDEX_PERSONAL, then idles so the tab switch completes.
		main.findViewById(MyLingsActivity.INDEX_PERSONAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}
}

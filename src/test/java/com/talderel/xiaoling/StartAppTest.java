/*
 * Resolves the launcher activity from the manifest and starts it under Robolectric once the stub
 * server is up. It then prints the server settings and every visible, non-empty text on the first
 * screen. print walks the view tree depth first, skipping hidden subtrees entirely.
 */
package com.talderel.xiaoling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the stub server, then the app launched through the manifest's MAIN/LAUNCHER
 * intent under Robolectric, printing what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void launcherOpensTheGuideScreen() throws Exception {
		// Calling server() here also makes sure it is running before the launch.
		System.out.println("stub server: " + TestSupport.server().settings());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertNotNull(info);
		// Points the intent at the resolved activity explicitly so that buildActivity receives a
		// complete launch intent.
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity first = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		assertEquals(GuideActivity.class, first.getClass());
		System.out.println("first screen: " + first.getClass().getSimpleName());
		print(first.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A hidden view hides its children too, so the whole subtree is skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Every depth uses the same indent, so the printed output is flat.
				print(group.getChildAt(i), indent);
			}
		}
	}
}

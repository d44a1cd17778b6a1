/*
 * Checks the launcher screen Main and the menus of the app's screens under Robolectric, and
 * supplies helpers that RecordTest reuses. launch builds whatever activity the package manager
 * lists as the launcher, so the tests follow the manifest instead of naming Main. tap clicks a
 * button and returns the Intent it started, or null. clickMenu builds the options menu as the
 * screen does and selects items by title.
 */
package com.tallevia.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import net.youmi.android.AdView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** Opens the options menu as the app builds it and taps the item with this title. */
	static void clickMenu(Activity activity, String title) {
		// Every item with the given title is selected, so a duplicate title would fire twice; a
		// title not in the menu does nothing and leaves no started Intent to read.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				activity.onOptionsItemSelected(menu.getItem(i));
	}

	static Main launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is loaded by name from the launch Intent's component and built with that
		// Intent; if the manifest named another launcher, the cast to Main would fail.
		Class<?> launched = Class.forName(launcher.getComponent().getClassName());
		return (Main) Robolectric.buildActivity(launched.asSubclass(Activity.class), launcher).setup().get();
	}

	static Intent tap(Activity activity, int button) {
		((Button) activity.findViewById(button)).performClick();
		// getNextStartedActivity removes the recorded Intent from the queue, so each tap sees only
		// what its own click started, or null if nothing was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherStartsMainWithThreeButtonsAndTheAd() throws Exception {
		Main main = launch();
		assertEquals("电子客票验真", ((Button) main.findViewById(R.id.checket)).getText().toString());
		assertEquals("行程单验真", ((Button) main.findViewById(R.id.checkreceipt)).getText().toString());
		assertEquals("客票记录", ((Button) main.findViewById(R.id.displayrecord)).getText().toString());
		assertTrue(main.findViewById(R.id.ad) instanceof AdView);
	}

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		Main main = launch();
		assertEquals(checkET.class.getName(), tap(main, R.id.checket).getComponent().getClassName());
		assertEquals(checkReceipt.class.getName(), tap(main, R.id.checkreceipt).getComponent().getClassName());
		assertEquals(Display.class.getName(), tap(main, R.id.displayrecord).getComponent().getClassName());
	}

	@Test
	public void aboutMenuShowsTheAboutTextAndExitFinishes() throws Exception {
		Main main = launch();
		clickMenu(main, "关于");
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The menu only records the Intent; the about screen is built from it here so its text can
		// be read.
		about screen = Robolectric.buildActivity(about.class, intent).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.about)).getText().toString().contains("机票专家"));
		// 退出 finishes Main rather than starting another screen.
		clickMenu(main, "退出");
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutNetworkTheCheckButtonsOfferWirelessSettings() throws Exception {
		Main main = launch();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Without an active network, the check button starts nothing and shows the dialog instead.
		assertEquals(null, tap(main, R.id.checket));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("没有可用的网络", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(main.getMainLooper()).idle();
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.settings.WirelessSettings", settings.getComponent().getClassName());

		// Drops what the first dialog started, so the null check at the end concerns only the
		// second dialog.
		shadowOf(main).clearNextStartedActivities();
		assertEquals(null, tap(main, R.id.checkreceipt));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button only closes the dialog and starts nothing.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void helpMenusOpenTheirHelpScreens() throws Exception {
		// The help items sit in the form screens' menus, not in Main's.
		checkET et = Robolectric.buildActivity(checkET.class).setup().get();
		clickMenu(et, "帮助");
		Intent intent = shadowOf(et).getNextStartedActivity();
		helpET help = Robolectric.buildActivity(helpET.class, intent).setup().get();
		assertTrue(((TextView) help.findViewById(R.id.about)).getText().toString().contains("13位"));
		checkReceipt receipt = Robolectric.buildActivity(checkReceipt.class).setup().get();
		clickMenu(receipt, "帮助");
		// For helpReceipt only the started class is checked; its screen is not built.
		assertEquals(helpReceipt.class.getName(), shadowOf(receipt).getNextStartedActivity().getComponent().getClassName());
	}
}

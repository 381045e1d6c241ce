/*
 * Tests the QXDM tab end to end against the MlogdRule daemon. The Before method makes the device
 * an MSM8960 qcom board with telephony, which is what makes the third tab appear. openQxdmTab
 * selects that tab, and chooseFilter clicks the button and picks a dialog item, joining the worker
 * threads ThNonUI1 and ThNonUI2 in turn. Results are checked both on the UI and by asking the
 * daemon through MlogInterface. The After method clears the static fInProcess flag, which would
 * otherwise carry over to later tests.
 */
package com.symbol.mlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.Socket;

import mlogd.Mlogd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The QXDM tab of an MSM8960/qcom device with telephony. */
@RunWith(RobolectricTestRunner.class)
public class MlogQxdmFragmentTest {
	@Rule public MlogdRule device = new MlogdRule();
	private ActivityController<MlogTabActivity> screen;
	private Activity activity;

	@Before
	public void msm8960() {
		ShadowBuild.setBoard("MSM8960");
		ShadowBuild.setHardware("qcom");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	@After
	public void clearFlag() {
		MlogQxdmFragment.fInProcess = false;
	}

	private Button openQxdmTab() {
		screen = Robolectric.buildActivity(MlogTabActivity.class).setup();
		activity = screen.get();
		ActionBar bar = activity.getActionBar();
		// The default board in MlogTabActivityTest gets only two tabs; here the third is the QXDM
		// one.
		assertEquals(3, bar.getTabCount());
		assertEquals("QXDM logs", bar.getTabAt(2).getText());
		bar.selectTab(bar.getTabAt(2));
		// Idling lets the tab's fragment create its views before findViewById.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(R.id.action1);
	}

	private void chooseFilter(Button button, int item) throws InterruptedException {
		button.performClick();
		// The filter dialog exists only after ThNonUI1 has finished and the work it posted has
		// run.
		MlogdRule.join("ThNonUI1");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Choosing an item hands the start to ThNonUI2.
		MlogdRule.join("ThNonUI2");
	}

	@Test
	public void loggingStartsWithTheChosenFilterAndStops() throws Exception {
		Mlogd mlogd = device.start("06.54");
		Button button = openQxdmTab();
		assertTrue(((TextView) activity.findViewById(R.id.qxdm_tab_details_id)).getText().toString()
				.startsWith("QXDM logs are written to the /sdcard/mlog/modem Folder"));
		assertEquals("Start QXDM logging", button.getText().toString());

		button.performClick();
		MlogdRule.join("ThNonUI1");
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP at (-500, -500) lands outside the dialog, which must cancel it.
		ShadowAlertDialog.getLatestAlertDialog().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -500, -500, 0));
		assertFalse("a tap outside the filters cancels them", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling must clear fInProcess, or the button would stay blocked.
		assertFalse(MlogQxdmFragment.fInProcess);

		chooseFilter(button, 1);
		// Item 1 sends the filter "CS" as text, with parameter and value both 0.
		assertTrue(mlogd.requests.contains("SetQxdmFilter 0 0 CS"));
		assertTrue(new MlogInterface().GetQxdmState().getbResult());
		assertEquals("Stop QXDM logging", button.getText().toString());

		// With logging on, the same button stops it on ThNonUI1 without showing a dialog.
		button.performClick();
		MlogdRule.join("ThNonUI1");
		assertFalse(new MlogInterface().GetQxdmState().getbResult());
		assertEquals("Start QXDM logging", button.getText().toString());
	}

	@Test
	public void userDefinedStartsLoggingWithoutAFilter() throws Exception {
		Mlogd mlogd = device.start("06.54");
		// Item 8 starts logging but sends no filter request.
		chooseFilter(openQxdmTab(), 8);

		assertTrue(new MlogInterface().GetQxdmState().getbResult());
		assertFalse(mlogd.requests.stream().anyMatch(r -> r.startsWith("SetQxdmFilter")));
	}

	@Test
	public void stoppingFinishesWhenTheScreenIsLeftMidway() throws Exception {
		Mlogd mlogd = device.start("06.54");
		// Logging is already on before the tab opens, so the click below means stop.
		new MlogInterface().SetQxdmState(true);
		Button button = openQxdmTab();
		// The daemon serves one request at a time: this one keeps the stop's waiting.
		try (Socket busy = new Socket(InetAddress.getLoopbackAddress(), mlogd.getPort())) {
			button.performClick();
			// The activity is torn down while the stop is still blocked; once the busy socket
			// closes, the thread must still finish its work.
			screen.pause().stop().destroy();
		}
		MlogdRule.join("ThNonUI1");

		assertFalse(new MlogInterface().GetQxdmState().getbResult());
		assertFalse(MlogQxdmFragment.fInProcess);
	}

	@Test
	public void daemonFailureShowsAToast() throws Exception {
		// No daemon is started, so the request fails and the toast shows MlogInterface's fixed
		// failure description.
		openQxdmTab().performClick();
		MlogdRule.join("ThNonUI1");

		assertEquals("Mlog service not responding", ShadowToast.getTextOfLatestToast());
		assertFalse(MlogQxdmFragment.fInProcess);
	}

	@Test
	public void daemonNoticesRefreshTheButtonAndMtp() throws Exception {
		Mlogd mlogd = device.start("06.54");
		Button button = openQxdmTab();
		// The state changes behind the UI's back; only the broadcast makes the button re-read it.
		new MlogInterface().SetQxdmState(true);
		activity.sendBroadcast(new Intent("com.symbol.mlogd.broadcast.action").putExtra("Code", "RefreshQxdmStopStartButton"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stop QXDM logging", button.getText().toString());

		// Clearing first ensures the request checked below is the one caused by RefreshMTP.
		mlogd.requests.clear();
		activity.sendBroadcast(new Intent("com.symbol.mlogd.broadcast.action").putExtra("Code", "RefreshMTP"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mlogd.requests.get(0).startsWith("RefreshFS"));
	}
}

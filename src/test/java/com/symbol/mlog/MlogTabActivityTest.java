/*
 * Tests the main tabbed screen on a default device, which has neither the TC55 product nor the
 * QXDM board. It covers the tabs and buttons, each export button's copy through the MlogdRule
 * daemon, the log view, About, Back during an export, and the settings screen. press() sets up a
 * fresh activity, clicks a button and joins the named worker thread, so the copy and the UI
 * updates it posted are done before the asserts. Exported files land under /sdcard/mlog/android in
 * the rule's device folder. The After method clears the static fExtractingLogs flag so it cannot
 * carry into the next test.
 */
package com.symbol.mlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;

import java.net.InetAddress;
import java.net.Socket;

import mlogd.Mlogd;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MlogTabActivityTest {
	@Rule public MlogdRule device = new MlogdRule();

	@After
	public void clearFlags() {
		MlogActionFragment.fExtractingLogs = false;
	}

	private Activity press(int button, String thread) throws InterruptedException {
		Activity activity = Robolectric.setupActivity(MlogTabActivity.class);
		activity.findViewById(button).performClick();
		MlogdRule.join(thread);
		return activity;
	}

	@Test
	public void startsWithTabsMenuAndDaemonInstallWhenNoDaemonAnswers() {
		Activity activity = Robolectric.setupActivity(MlogTabActivity.class);

		ActionBar bar = activity.getActionBar();
		// Without the QXDM board conditions only two tabs exist.
		assertEquals(2, bar.getTabCount());
		assertEquals("Android logs", bar.getTabAt(0).getText());
		assertEquals("Log view", bar.getTabAt(1).getText());
		assertEquals("Export logs", ((Button) activity.findViewById(R.id.action1)).getText().toString());
		assertEquals("Export tombstones and ANRs", ((Button) activity.findViewById(R.id.action2)).getText().toString());
		assertEquals("Export flash wear", ((Button) activity.findViewById(R.id.action3)).getText().toString());
		assertEquals("Export all", ((Button) activity.findViewById(R.id.action4)).getText().toString());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle());
		assertEquals("About", menu.findItem(R.id.menu_about).getTitle());
		// No daemon answers, so opening the screen starts the installation service.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(MlogDaemonInstallationService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void androidTabNamesTheExtractFolder() throws Exception {
		device.start("06.54");
		Activity activity = Robolectric.setupActivity(MlogTabActivity.class);

		assertEquals("Android logs are exported to the /sdcard/mlog/android Folder",
				((TextView) activity.findViewById(R.id.android_tab_details_id)).getText().toString());
	}

	@Test
	public void exportLogsCopiesThemAndRefreshesMtp() throws Exception {
		Mlogd mlogd = device.start("06.54");
		device.put("/data/log/main.log");
		Activity activity = press(R.id.action1, "ThNonUI_action1");

		assertTrue(device.file("/sdcard/mlog/android/log/main.log").isFile());
		assertEquals("Export logs", ((Button) activity.findViewById(R.id.action1)).getText().toString());
		// The last daemon request is RefreshFS, so the MTP refresh follows the copy.
		assertTrue(mlogd.requests.get(mlogd.requests.size() - 1).startsWith("RefreshFS"));
		// A successful export shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void exportFinishesWhenTheScreenIsLeftMidway() throws Exception {
		Mlogd mlogd = device.start("06.54");
		device.put("/data/log/main.log");
		ActivityController<MlogTabActivity> screen = Robolectric.buildActivity(MlogTabActivity.class).setup();
		// The daemon serves one request at a time: this one keeps the export's waiting.
		try (Socket busy = new Socket(InetAddress.getLoopbackAddress(), mlogd.getPort())) {
			screen.get().findViewById(R.id.action1).performClick();
			// The activity is destroyed while the export waits on the busy daemon; after the
			// socket closes the thread must still copy the files and clear the flag.
			screen.pause().stop().destroy();
		}
		MlogdRule.join("ThNonUI_action1");

		assertTrue(device.file("/sdcard/mlog/android/log/main.log").isFile());
		assertFalse(MlogActionFragment.fExtractingLogs);
	}

	@Test
	public void daemonFailureShowsItsDescription() throws Exception {
		device.start("06.54");
		// With no files put, the daemon reports a failure whose description is shown word for
		// word.
		press(R.id.action1, "ThNonUI_action1");

		assertEquals("No logs to extract", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportTombstonesAndAnrsCopiesBothAndToastsAMissingOne() throws Exception {
		device.start("06.54");
		device.put("/data/tombstones/tombstone_00");
		press(R.id.action2, "ThNonUI_action2");
		// The tombstone is copied even though the ANR traces are missing; the missing one only
		// adds a toast.
		assertTrue(device.file("/sdcard/mlog/android/tombstones/tombstone_00").isFile());
		assertTrue(ShadowToast.showedToast("No ANR traces to extract"));

		device.put("/data/anr/traces.txt");
		press(R.id.action2, "ThNonUI_action2");
		assertTrue(device.file("/sdcard/mlog/android/anr/traces.txt").isFile());
	}

	@Test
	public void exportOthersCopiesTheFlashWearRecordOnly() throws Exception {
		Mlogd mlogd = device.start("06.54");
		device.put(Mlogd.FWL_RECORD);
		device.put("/data/resets/reset_0");
		// On a non-TC55 product this button copies only the flash wear record and never asks the
		// daemon for resets.
		press(R.id.action3, "ThNonUI_action3");

		assertTrue(device.file("/sdcard/mlog/android/flash_wear.txt").isFile());
		assertFalse(device.file("/sdcard/mlog/android/resets").exists());
		assertFalse(mlogd.requests.stream().anyMatch(r -> r.startsWith("ExtractAbnormalReset")));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void exportAllCopiesEverything() throws Exception {
		device.start("06.54");
		for (String file : new String[] {"/data/log/main.log", "/data/tombstones/t0", "/data/anr/traces.txt", Mlogd.FWL_RECORD})
			device.put(file);
		Activity activity = press(R.id.action4, "ThNonUI_action4");

		for (String file : new String[] {"log/main.log", "tombstones/t0", "anr/traces.txt", "flash_wear.txt"})
			assertTrue(file, device.file("/sdcard/mlog/android/" + file).isFile());
		// The button's label is restored once the export ends.
		assertEquals("Export all", ((Button) activity.findViewById(R.id.action4)).getText().toString());
	}

	@Test
	public void logViewShowsTheTextOfEachButton() {
		Activity activity = Robolectric.setupActivity(MlogTabActivity.class);
		ActionBar bar = activity.getActionBar();
		bar.selectTab(bar.getTabAt(1));
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// Each pair holds the expected title and the name inside the last line. Each view must
		// have 101 lines, the last beginning "99 <name> View Test".
		String[][] views = {{"LOGCAT LOG", "Logcat"}, {"KERNEL LOG", "Kernel"}, {"QXDM LOG", "QXDM"}};
		int[] buttons = {R.id.logcat, R.id.kernel, R.id.qxdm};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(views[i][0], ((TextView) activity.findViewById(R.id.logViewTitle)).getText().toString());
			String[] lines = ((TextView) activity.findViewById(R.id.logView)).getText().toString().split("\n");
			assertEquals(101, lines.length);
			assertTrue(lines[100].startsWith("99 " + views[i][1] + " View Test"));
		}
	}

	@Test
	public void aboutShowsPackageManagerAndDaemonVersions() throws Exception {
		device.start("06.54");
		Activity activity = Robolectric.setupActivity(MlogTabActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_about);

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The three versions are joined by newlines, and the daemon was started with the same
		// "06.54".
		assertEquals("MLogPackage v06.54\nMLogManager v06.54\nMLogService   v06.54",
				shadowOf(about).getMessage().toString());
	}

	@Test
	public void backIsRefusedWhileAnExportRuns() {
		Activity activity = Robolectric.setupActivity(MlogTabActivity.class);
		// Setting the flag directly makes the screen behave as if an export were running.
		MlogActionFragment.fExtractingLogs = true;
		pressBack(activity);
		assertFalse(activity.isFinishing());

		MlogActionFragment.fExtractingLogs = false;
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(Activity activity) {
		// Back acts on key-up after a tracked key-down, so both events are sent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void settingsShowDaemonModesAndSetOnlyTheChangedOne() throws Exception {
		Mlogd mlogd = device.start("06.54");
		MlogInterface daemon = new MlogInterface();
		// The on-boot mode is set before the screen opens, so its checkbox must show the daemon's
		// value. The requests are then cleared so that only the ones the screen causes are
		// counted.
		daemon.SetBoolParam(MlogInterface.PRM_EXTRACT_LOGS_ON_BOOT_MODE, true);
		mlogd.requests.clear();
		Activity tabs = Robolectric.setupActivity(MlogTabActivity.class);
		shadowOf(tabs).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(tabs).getNextStartedActivity();
		ActivityController<MlogSettingActivity> settings =
				Robolectric.buildActivity(MlogSettingActivity.class, intent).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager()
				.findFragmentById(android.R.id.content);
		// The key is spelled "presistMode", matching what the preference is looked up by.
		CheckBoxPreference persist = (CheckBoxPreference) fragment.findPreference("presistMode");
		CheckBoxPreference onBoot = (CheckBoxPreference) fragment.findPreference("ExtractLogsOnBootMode");
		assertFalse(persist.isChecked());
		assertTrue(onBoot.isChecked());
		persist.setChecked(true);
		// Pausing the settings activity applies the changes on ApplySettingThread.
		settings.pause();
		MlogdRule.join("ApplySettingThread");

		assertTrue(daemon.GetBoolParam(MlogInterface.PRM_PERSIST_MODE).getbResult());
		// Only the changed preference is sent, as parameter 1 with value 1 and empty text; the
		// unchanged on-boot mode is not sent again.
		assertTrue(mlogd.requests.contains("SetBoolParam 1 1 "));
		assertFalse(mlogd.requests.stream().anyMatch(r -> r.startsWith("SetBoolParam 2")));
	}
}

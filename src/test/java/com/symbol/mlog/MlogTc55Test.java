/*
 * Checks the TC55 branches. On TC55 the third export button also copies resets and recovery logs,
 * and boot arms a flash wear alarm instead of starting an install. The product is set before each
 * test, before any activity or receiver reads it.
 */
package com.symbol.mlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import mlogd.Mlogd;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** The TC55 branches; MlogCommon keeps the product it first reads, so they have a class of their own. */
@RunWith(RobolectricTestRunner.class)
public class MlogTc55Test {
	@Rule public MlogdRule device = new MlogdRule();

	@Before
	public void tc55() {
		ShadowBuild.setProduct("TC55");
	}

	@Test
	public void exportOthersAlsoCopiesResetsAndRecovery() throws Exception {
		device.start("06.54");
		device.put(Mlogd.FWL_RECORD);
		device.put("/data/resets/reset_0");
		Activity activity = Robolectric.setupActivity(MlogTabActivity.class);
		Button others = activity.findViewById(R.id.action3);
		// The button's label lists the extra content only on TC55.
		assertEquals("Export resets, recovery and flash wear", others.getText().toString());
		others.performClick();
		MlogdRule.join("ThNonUI_action3");

		assertTrue(device.file("/sdcard/mlog/android/flash_wear.txt").isFile());
		assertTrue(device.file("/sdcard/mlog/android/resets/reset_0").isFile());
		// The missing recovery log adds a toast but does not stop the other copies.
		assertTrue(ShadowToast.showedToast("No recovery logs to extract"));

		device.put("/cache/recovery/last_log");
		// On the same activity, Export all now finds the recovery log and copies it.
		activity.findViewById(R.id.action4).performClick();
		MlogdRule.join("ThNonUI_action4");
		assertTrue(device.file("/sdcard/mlog/android/recovery/last_log").isFile());
	}

	@Test
	public void bootArmsTheFlashWearAlarm() throws Exception {
		device.start("06.54");
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// The daemon answers, so boot starts no installation service.
		assertNull(shadowOf(app).getNextStartedService());
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The test expects a 10000 ms repeating alarm, together with 10 stored under
		// mlogFlashHealthMonitoringTime in the MlogFWL preferences.
		assertEquals(10000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
		assertEquals(10, app.getSharedPreferences("MlogFWL", Context.MODE_PRIVATE).getInt("mlogFlashHealthMonitoringTime", 0));
	}
}

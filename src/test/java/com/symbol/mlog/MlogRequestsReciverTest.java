/*
 * Tests the app's broadcast receiver and the services it leads to. send() broadcasts, drains the
 * main looper and returns the next service the app asked to start, or null. responses() lists the
 * LOGS_RESPONSE broadcasts in the order they were sent. The tests cover relaying daemon notices to
 * the internal action, LOGS_REQUEST extraction through MlogExtractService, boot with and without a
 * daemon, and the flash wear monitor's first and later runs.
 */
package com.symbol.mlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.util.List;

import mlogd.Mlogd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MlogRequestsReciverTest {
	@Rule public MlogdRule device = new MlogdRule();
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent send(Intent broadcast) {
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private List<Intent> responses() {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.symbol.mlog.LOGS_RESPONSE".equals(i.getAction())).toList();
	}

	@Test
	public void daemonNoticesAreRelayedInside() {
		// The notice is rebroadcast on the internal action with both extras unchanged.
		send(new Intent("com.symbol.mlogd.broadcast.action").putExtra("Code", "RefreshMTP").putExtra("Data", "d"));

		Intent relayed = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.symbol.mlogd.broadcast.action_int".equals(i.getAction())).findFirst().get();
		assertEquals("RefreshMTP", relayed.getStringExtra("Code"));
		assertEquals("d", relayed.getStringExtra("Data"));
	}

	@Test
	public void logsRequestExtractsIntoTheLegacyPathOfAnEmulatedOne() throws Exception {
		device.start("06.54");
		device.put("/data/log/main.log");
		Intent request = send(new Intent("com.symbol.mlog.LOGS_REQUEST").putExtra("LogsPath", "/storage/emulated/0/req"));
		// Robolectric only records the start, so the test runs MlogExtractService itself with the
		// recorded intent.
		Robolectric.buildService(MlogExtractService.class, request).create().startCommand(0, 1);
		MlogdRule.await(() -> !responses().isEmpty());

		Intent response = responses().get(0);
		assertEquals("Success", response.getStringExtra("Result"));
		assertEquals("/storage/emulated/0/req", response.getStringExtra("LogsPath"));
		// The response repeats the requested /storage/emulated/0 path, while the files land under
		// /storage/emulated/legacy with the same remainder.
		assertTrue(device.file("/storage/emulated/legacy/req/log/main.log").isFile());
	}

	@Test
	public void logsRequestWithoutPathOrWhileBusyFails() throws Exception {
		device.start("06.54");
		device.put("/data/log/main.log");
		ServiceController<MlogExtractService> service = Robolectric.buildService(MlogExtractService.class).create();
		// An intent without LogsPath is refused with "Invalid path".
		service.withIntent(new Intent()).startCommand(0, 1);
		assertEquals("Invalid path", responses().get(0).getStringExtra("ResultDescription"));
		// A sticky service restarted by the system gets no intent.
		service.get().onStartCommand(null, 0, 2);
		assertEquals("Invalid path", responses().get(1).getStringExtra("ResultDescription"));

		service.withIntent(new Intent().putExtra("LogsPath", "/sdcard/a")).startCommand(0, 3);
		// The second request arrives while the first extraction still runs. It is refused at once
		// with "Busy", so its response comes third, ahead of the first request's "Success".
		service.withIntent(new Intent().putExtra("LogsPath", "/sdcard/b")).startCommand(0, 4);
		assertEquals("Failure", responses().get(2).getStringExtra("Result"));
		assertEquals("Busy", responses().get(2).getStringExtra("ResultDescription"));
		MlogdRule.await(() -> responses().size() == 4);
		assertEquals("Success", responses().get(3).getStringExtra("Result"));
	}

	@Test
	public void bootStartsTheDaemonInstallWhenNoDaemonAnswers() {
		// With no daemon answering, boot starts the installation service and arms no alarm.
		Intent started = send(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertEquals(MlogDaemonInstallationService.class.getName(), started.getComponent().getClassName());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void bootWithTheDaemonAnsweringInstallsNothing() throws Exception {
		device.start("06.54");
		assertNull(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));
	}

	@Test
	public void flashWearMonitorRecordsAndArmsTheAlarmOnItsFirstRun() throws Exception {
		device.start("06.54");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ServiceController<MlogFlashWearLevelService> service = Robolectric.buildService(MlogFlashWearLevelService.class).create();
		service.startCommand(0, 1);
		MlogdRule.await(() -> device.file(Mlogd.FWL_RECORD).isFile());

		// The first run arms a repeating alarm of 12 hours, that is 43,200,000 ms.
		assertEquals(12 * 3600 * 1000L, alarms.getNextScheduledAlarm().getIntervalMs());
		assertTrue(Files.readString(device.file(Mlogd.FWL_RECORD).toPath()).contains(" first: "));

		// The first run is over, and the service free again, once its thread has ended.
		MlogdRule.await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(MlogFlashWearLevelService.class.getName())));
		long firstLength = device.file(Mlogd.FWL_RECORD).length();
		// The second start writes a "periodic" record. The first alarm was already taken out by
		// getNextScheduledAlarm, so null below means this run armed none.
		service.startCommand(0, 2);
		MlogdRule.await(() -> device.file(Mlogd.FWL_RECORD).length() > firstLength);
		assertTrue(Files.readString(device.file(Mlogd.FWL_RECORD).toPath()).contains(" periodic: "));
		assertNull(alarms.getNextScheduledAlarm());
	}
}

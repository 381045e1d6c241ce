/*
 * Runs MlogDaemonInstallationService under Robolectric against a recording privileged command
 * runner and the MlogdRule test daemon. install() binds the runner, starts the service, drains the
 * main looper and waits until the service stops itself, so each test checks only the end state:
 * the installed file and the commands the runner received. The cases cover no daemon, a daemon
 * reporting a matching version, and one reporting another version.
 */
package com.symbol.mlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mlogd.Mlogd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MlogDaemonInstallationServiceTest.ImplicitServiceIntents.class)
public class MlogDaemonInstallationServiceTest {
	/**
	 * Until start is called, nothing listens on the port the rule sets, so the service finds no
	 * daemon.
	 */
	@Rule public MlogdRule device = new MlogdRule();
	private final Application app = RuntimeEnvironment.getApplication();
	private final Runner runner = new Runner();
	/**
	 * The test expects the daemon binary to be installed as "mlogd" in the app's data directory.
	 */
	private final File installed = new File(app.getApplicationInfo().dataDir, "mlogd");

	/** The host's behaviour at the app's target SDK: an implicit service Intent is accepted. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		@Implementation
		protected void validateServiceIntent(Intent service) {
		}
	}

	/** The device's privileged command service, as the test binds it. */
	static class Runner extends IPrivilegedCommandRunner.Stub {
		final List<String> commands = Collections.synchronizedList(new ArrayList<>());

		@Override
		public int execute(String command) {
			commands.add(command);
			// The running count serves as the handle, so the first command gets 1 and the second
			// gets 2.
			return commands.size();
		}

		@Override
		public int wait(int handle, int timeout) {
			return 0;
		}
	}

	private MlogDaemonInstallationService install() throws InterruptedException {
		// Registering the runner under this component makes the service's bind to it deliver the
		// Runner instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.symbol.osx", "Runner"), runner);
		MlogDaemonInstallationService service =
				Robolectric.buildService(MlogDaemonInstallationService.class).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		// Draining the looper alone is not enough, since the service works off the main thread;
		// polling for stopSelf marks the end of its work.
		MlogdRule.await(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void copiesTheDaemonAndHasTheRunnerLaunchIt() throws Exception {
		install();

		try (InputStream asset = app.getAssets().open("mlogd")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(installed.toPath()));
		}
		// The chmod must come before the launch, and the launch passes the single argument MLOG.
		assertEquals(List.of("/system/bin/chmod 777 " + installed, installed + " MLOG"), runner.commands);
	}

	@Test
	public void installsNothingWhileACompatibleDaemonAnswers() throws Exception {
		// The version "06.54" is the one the About test shows for the package, so this daemon
		// counts as compatible.
		device.start("06.54");
		install();

		assertFalse(installed.exists());
		assertTrue(runner.commands.isEmpty());
	}

	@Test
	public void terminatesADaemonOfAnotherVersionBeforeTheCopy() throws Exception {
		Mlogd old = device.start("06.53");
		install();

		// The other-version daemon must have received a terminate request before the copy.
		assertTrue(old.requests.stream().anyMatch(r -> r.startsWith("TerminateMlogd")));
		// After the terminate request nothing answers any more, so the version request fails and
		// reads "Unknown".
		assertEquals("Unknown", new MlogInterface().GetSrvVersion().getsResult());
		assertTrue(installed.isFile());
		// The same two commands as a fresh install follow: chmod, then launch.
		assertEquals(2, runner.commands.size());
	}
}

/*
 * JUnit rule that gives each test a temporary device folder and controls where MlogInterface
 * connects. before() creates the folder and points mlogd.port at a port that was just freed, so
 * requests fail until start() runs a daemon on its own thread and repoints the property. after()
 * stops the daemon and deletes the folder. The static helpers join and await wait for background
 * work, then drain the main looper so the work it posted runs too.
 */
package com.symbol.mlog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import mlogd.Mlogd;

import org.junit.rules.ExternalResource;

/** A device folder for a test, with the mlogd stand-in serving it once started. */
public class MlogdRule extends ExternalResource {
	public File device;
	public Mlogd mlogd;

	@Override
	protected void before() throws IOException {
		device = Files.createTempDirectory("device").toFile();
		// The app's external storage exists on the device, for RefreshMTP.
		file(Environment.getExternalStorageDirectory().getPath()).mkdirs();
		// Binding port 0 picks a free port, and closing it leaves nothing listening, so requests
		// are refused rather than reaching a daemon from an earlier test.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("mlogd.port", Integer.toString(closed.getLocalPort()));
		}
	}

	@Override
	protected void after() {
		if (mlogd != null)
			mlogd.stop();
		try (Stream<Path> files = Files.walk(device.toPath())) {
			// Reverse order deletes children before their directories, since File.delete fails on
			// a directory that is not empty.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException ignored) {
		}
	}

	public Mlogd start(String version) throws IOException {
		// Port 0 lets the daemon pick a free port, which getPort then reports for the property.
		mlogd = new Mlogd(device, 0, version);
		new Thread(mlogd, "mlogd").start();
		System.setProperty("mlogd.port", Integer.toString(mlogd.getPort()));
		return mlogd;
	}

	public File file(String devicePath) {
		return new File(device, devicePath);
	}

	public void put(String devicePath) throws IOException {
		File f = file(devicePath);
		f.getParentFile().mkdirs();
		// Each file's content names its own path, so copies can be told apart.
		Files.writeString(f.toPath(), "content of " + devicePath);
	}

	/** Waits for the app's worker threads of that name, then runs what they posted. */
	public static void join(String threadName) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(threadName))
				t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to 10 s, then asserts the condition, so a timeout fails the
		// test instead of passing silently.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}
}

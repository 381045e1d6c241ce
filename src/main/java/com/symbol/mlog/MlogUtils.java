/*
 * Manages the mlogd service. It checks whether the running service reports the expected version,
 * can stop an incompatible one, and installs a fresh copy by extracting the bundled asset into the
 * app's data folder and launching it. InstallMlogd runs the sequence IsMlogdInstalled, then
 * CopyMlogd, then RunMlogd, and runs the last step only when the copy succeeded. It also holds a
 * stream-copy helper and little-endian int conversion helpers.
 */
package com.symbol.mlog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class MlogUtils {

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
	 * caller must close them.
	 */
	public void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Returns true only when the service reports version MLOGD_VAR, compared ignoring case.
	 * "Unknown" or an empty string means no service is running, and false is returned without
	 * termination.
	 */
	public boolean IsMlogdInstalled(boolean TerminateIt, boolean fPrintMsgs) {
		boolean MlogdInstalled = false;
		if (fPrintMsgs)
			Log.i("mLog", "+IsMlogdInstalled");
		
		// A new MlogInterface is made on each call and asked for the service version string.
		MlogInterface MlogCmnds = new MlogInterface();
		MlogResult mRes = MlogCmnds.GetSrvVersion();
		if (!mRes.getsResult().equals("Unknown") && !mRes.getsResult().equals("")) {
			if (mRes.getsResult().equalsIgnoreCase(MlogCommon.MLOGD_VAR)) {
				if (fPrintMsgs)
					Log.i("mLog", "Mlog service already installed - v" + mRes.getsResult());
				MlogdInstalled = true;
			} else if (TerminateIt) {
				Log.i("mLog", "Mlog service version incompatible - v" + mRes.getsResult());

				Log.i("mLog", "+TerminateMlogd");
				// Makes up to two terminate attempts, each followed by a 500 ms pause and a fresh
				// version query. The loop breaks early once the query reads "Unknown" or empty, so
				// retries reaching max_retries means a version was still reported after both
				// attempts.
				int retries = 0, max_retries = 2;
				for (; retries < max_retries; retries++) {
					MlogCmnds.TerminateMlogd();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					MlogResult mRes2 = MlogCmnds.GetSrvVersion();
					if (mRes2.getsResult().equals("Unknown") || mRes2.getsResult().equals(""))
						break;
				}
				if (retries >= max_retries)
					Log.e("mLog", "Can not terminate Mlog service!!!");
				Log.i("mLog", "-TerminateMlogd");
				// Reported as not installed whether or not termination worked, so InstallMlogd
				// still goes on to copy and launch.
				MlogdInstalled = false;
			}
		}

		if (fPrintMsgs)
			Log.i("mLog", "-IsMlogdInstalled");
		return MlogdInstalled;
	}

	private boolean CopyMlogd(Context context, String mlogdpath) {
		Log.i("mLog", "+CopyMlogd");
		AssetManager assets = context.getAssets();
		InputStream in;
		try {
			in = assets.open("mlogd");

			File fi = null;
			try {
				fi = new File(mlogdpath);

				// Any existing file is deleted and recreated so the copy starts from an empty
				// file. An IOException here returns false before the output stream is opened.
				if (fi.exists()) {
					fi.delete();
				}
				fi.createNewFile();
			} catch (IOException e) {
				Log.e("mLog", "Exception: delete old mlogd or create new mlogd failed");
				return false;
			}

			OutputStream out = new FileOutputStream(mlogdpath);

			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			// Any failure while opening the asset or copying returns false, and that makes
			// InstallMlogd skip RunMlogd.
			Log.i("mLog", "Exception: " + e.getMessage());
			return false;
		}
		Log.i("mLog", "-CopyMlogd");
		return true;
	}

	private void RunMlogd(Context context, IPrivilegedCommandRunner mProxyRunner, String mlogdpath) {
		Log.i("mLog", "+RunMlogd");

		// Without a command runner, both steps go through Runtime.exec with the "/system/bin/super
		// 0" prefix. Only the chmod is waited for; the launch is started and left running.
		if (mProxyRunner == null) {
			try {
				Runtime.getRuntime().exec("/system/bin/super 0 /system/bin/chmod 777 " + mlogdpath).waitFor();
			} catch (Exception e) {
				Log.e("mLog", "getRuntime() exception1!", e);
			}

			try {
				Runtime.getRuntime().exec("/system/bin/super 0 " + mlogdpath + " MLOG");
			} catch (Exception e) {
				Log.e("mLog", "getRuntime() exception2!", e);
			}
		} else {
			try {
				String command1 = String.format("/system/bin/chmod 777 " + mlogdpath);
				// Each command's returned handle is passed to wait with 100 before the next
				// command runs, so the chmod is waited on before the launch.
				int m = mProxyRunner.execute(command1);
				mProxyRunner.wait(m, 100);
				String command2 = String.format(mlogdpath + " MLOG");
				m = mProxyRunner.execute(command2);
				mProxyRunner.wait(m, 100);
			} catch (Exception e) {
				Log.e("mLog", "ProxyRunner() exception!", e);
			}
		}
		Log.i("mLog", "-RunMlogd");
	}

	public void InstallMlogd(Context context, IPrivilegedCommandRunner mProxyRunner) {
		// TerminateIt is true here, so a service reporting another version is stopped before a new
		// copy is installed.
		if (!IsMlogdInstalled(true, false)) {
			Log.i("mLog", "+InstallMlogd");
			String mlogdpath = getDataDir(context) + "/mlogd";
			if (CopyMlogd(context, mlogdpath))
				RunMlogd(context, mProxyRunner, mlogdpath);
			Log.i("mLog", "-InstallMlogd");
		}
	}

	// Converts little-endian byte array to int
	static int fromByteArray(byte[] bytes) {
		// Needs at least four bytes, with bytes[0] as the least significant. bytes[3] needs no
		// mask because shifting by 24 keeps only its own bits. For example, {1,0,0,0} gives 1 and
		// {0,0,0,-128} gives Integer.MIN_VALUE.
		return bytes[3] << 24 | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
	}

	// Changes int to little-endian array of 4 bytes
	static byte[] toByteArray(int value) {
		// ByteBuffer writes big-endian, so swapping 0 with 3 and 1 with 2 reverses the order. For
		// example, 1 becomes {0,0,0,1} and then {1,0,0,0}.
		byte chars[] = ByteBuffer.allocate(4).putInt(value).array();
		byte t;
		t = chars[0];
		chars[0] = chars[3];
		chars[3] = t;
		t = chars[1];
		chars[1] = chars[2];
		chars[2] = t;
		return chars;
	}

	// Gets application data folder
	static String getDataDir(Context context) {
		// Stays null when the package lookup fails, and that null is returned.
		String datadir = null;

		try {
			datadir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return datadir;
	}
}

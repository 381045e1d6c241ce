/*
 * Runs one flash wear-level monitoring pass through MlogInterface on a background thread each time
 * the service is started, and on the first run arms a repeating alarm that starts this service
 * again. A stored time preference tells the two cases apart: while it holds the first-run value,
 * MonitorFWL gets true and the interval alarm is set, after which the preference holds the
 * next-interval value. fInProcess keeps a second start from launching another thread while one is
 * still running, and the thread stops the service when it finishes.
 */
package com.symbol.mlog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class MlogFlashWearLevelService extends Service {

	private boolean fInProcess = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int ret = START_NOT_STICKY;

		SharedPreferences prefs = getSharedPreferences(MlogCommon.PREFS_MLOG_WL_NAME,MODE_PRIVATE);
		final int curtime = prefs.getInt(MlogCommon.PREFS_MLOG_WL_TIME_NAME, MlogCommon.PREFS_MLOG_WL_TIME_FIRST);

		if (!fInProcess) {
			fInProcess = true;
			Thread ThNonUI = new Thread() {
				public void run() {
					MlogInterface MlogCmnds = new MlogInterface();
					MlogCmnds.MonitorFWL(curtime == MlogCommon.PREFS_MLOG_WL_TIME_FIRST);

					// stop service
					Intent ServIntent = new Intent();
					ServIntent.setClassName("com.symbol.mlog", "com.symbol.mlog.MlogFlashWearLevelService");
					stopService (ServIntent);
					fInProcess = false;
				}
			};
			ThNonUI.start();
			// START_STICKY is returned only when this call launched a monitoring thread; a start
			// that arrives while one is running returns START_NOT_STICKY.
			ret = START_STICKY;
		}

		// Periodic service on first run
		if (curtime == MlogCommon.PREFS_MLOG_WL_TIME_FIRST) {
			// Storing the next-interval value first means later alarm-driven starts skip this
			// block and only monitor.
			int time = MlogCommon.PREFS_MLOG_WL_TIME_NEXT;
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt(MlogCommon.PREFS_MLOG_WL_TIME_NAME, time);
			ed.commit();

			// Set service intent
			Intent i = new Intent(this, MlogFlashWearLevelService.class);
			PendingIntent sender = PendingIntent.getService(this, 0, i, 0);
			long firsttime = SystemClock.elapsedRealtime();
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

			// A zero interval cancels any alarm held by the same PendingIntent instead of arming
			// one; otherwise the interval is in seconds, so 60 would give a first fire 60000 ms
			// from now and then every 60000 ms.
			if (time == 0) {
				am.cancel(sender);
			}
			else {
				Log.i("mLog", "Arm timer for MlogFlashWearLevelService, AlarmTime = " + Integer.toString(time) + " [Sec]");
				// Repeat every 12 hours
				am.setRepeating(AlarmManager.ELAPSED_REALTIME, firsttime  + (time*1000), time*1000, sender);
			}
		}

		return ret;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("mLog","MlogFlashWearLevelService IBinder");
		throw new UnsupportedOperationException("Not yet implemented");
	}
}

/*
 * Handles three broadcasts. A logs request forwards its logs-path extra to MlogExtractService.
 * Boot completion starts the daemon installation service when IsMlogdInstalled reports false and,
 * on TC55 only, resets the wear-level preference to its first-run value and arms a repeating alarm
 * for MlogFlashWearLevelService. A daemon broadcast is re-sent under the internal action name that
 * MlogQxdmFragment listens for. Services are addressed by explicit class name.
 */
package com.symbol.mlog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class MlogRequestsReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String getActionStr = intent.getAction();
		if (getActionStr.equals(context.getResources().getString(R.string.LOGS_REQUEST_INTENT))) {
			Log.d("mLog","+MlogRequestToExtractReciver");
			String logsPath = intent.getStringExtra(context.getResources().getString(R.string.EXTRA_INTENT_LOGSPATH));
			Intent ServIntent = new Intent();
			ServIntent.setClassName("com.symbol.mlog", "com.symbol.mlog.MlogExtractService");
			ServIntent.putExtra(context.getResources().getString(R.string.EXTRA_INTENT_LOGSPATH), logsPath);
			context.startService(ServIntent);
			Log.d("mLog","-MlogRequestToExtractReciver");
		} else if (getActionStr.equals("android.intent.action.BOOT_COMPLETED")) {
			Log.d("mLog","+MlogRequestsBootCompleteReciver");

			// Check if Mlogd is installed
			MlogUtils mu = new MlogUtils();
			if (!mu.IsMlogdInstalled(false, true)) {
				Intent deamonIntent = new Intent();
				deamonIntent.setClassName("com.symbol.mlog", "com.symbol.mlog.MlogDaemonInstallationService");
				context.startService(deamonIntent);
			}

			if (MlogCommon.PRODUCT.equalsIgnoreCase("TC55")) {
				SharedPreferences prefs = context.getSharedPreferences(MlogCommon.PREFS_MLOG_WL_NAME,Context.MODE_PRIVATE);
				// Resetting to the first-run value makes the next MlogFlashWearLevelService start
				// do a first-pass monitor and install its own interval alarm; it uses the same
				// intent and request code 0, so that alarm replaces this one.
				int time = MlogCommon.PREFS_MLOG_WL_TIME_FIRST;
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt(MlogCommon.PREFS_MLOG_WL_TIME_NAME, time);
				ed.commit();

				// Set service intent
				Intent i = new Intent(context, MlogFlashWearLevelService.class);
				PendingIntent sender = PendingIntent.getService(context, 0, i, 0);
				long firsttime = SystemClock.elapsedRealtime();
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				if (time == 0) {
					am.cancel(sender);
				}
				else {
					Log.i("mLog", "Arm timer for MlogFlashWearLevelService, AlarmTime = " + Integer.toString(time) + " [Sec]");
					// The stored value is in seconds and is multiplied by 1000 for both the first
					// delay and the repeat interval.
					am.setRepeating(AlarmManager.ELAPSED_REALTIME, firsttime  + (time*1000), time*1000, sender);
				}
			}
			Log.d("mLog","-MlogRequestsBootCompleteReciver");
		} else if (getActionStr.equals(MlogCommon.MLOGD_BROADCAST_ACTION_NAME)) {
			Log.i("mLog","MLOGD_BROADCAST_ACTION_NAME," + intent.getStringExtra("Code") + "," + intent.getStringExtra("Data"));
			try {
				Intent IntIntent = new Intent();
				// Only the Code and Data extras are copied onto the internal broadcast.
				IntIntent.setAction(MlogCommon.MLOGD_BROADCAST_ACTION_NAME_INT);
				IntIntent.putExtra("Code", intent.getStringExtra("Code"));
				IntIntent.putExtra("Data", intent.getStringExtra("Data"));
				context.sendBroadcast(IntIntent);
			} catch (Exception e) {
				Log.e("mLog","MLOGD_BROADCAST_ACTION_NAME Exception: "+e.getMessage());
			}
		}
	}
}

/*
 * Shows MlogSettingFragment and keeps two boolean options, persist mode and extract-logs-on-boot,
 * in step between the default shared preferences and the values held through MlogInterface. On
 * resume it waits for any earlier apply thread, then copies the current values into the
 * preferences; on pause a background thread writes back only the values that differ. The static
 * ApplySettingThread links each pause to the next resume, so the resume reads values after the
 * last pause's writes finish.
 */
package com.symbol.mlog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class MlogSettingActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static MlogInterface MlogCmnds;
	/**
	 * Static so the thread started by one instance's onPause can still be joined by a new
	 * instance's onResume.
	 */
	private static Thread ApplySettingThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MlogCmnds = new MlogInterface();
	}

	private void initSettings() {
		SharedPreferences.Editor preferencesMod = PreferenceManager.getDefaultSharedPreferences(this).edit();

		MlogResult Res1 = MlogCmnds.GetBoolParam(MlogCmnds.PRM_PERSIST_MODE);
		// The preference keys here must match the ones ApplySettings reads, spelling included.
		preferencesMod.putBoolean("presistMode", Res1.getbResult());

		MlogResult Res2 = MlogCmnds.GetBoolParam(MlogCmnds.PRM_EXTRACT_LOGS_ON_BOOT_MODE);
		preferencesMod.putBoolean("ExtractLogsOnBootMode", Res2.getbResult());

		preferencesMod.commit();
	}


	private boolean ApplySettings(SharedPreferences preferencesMod) {
		MlogResult Res1;
		MlogResult Res2;
		// Set to true when at least one value was written.
		boolean fRet = false;
		// Compare with the current settings and apply only the differences.
		MlogInterface MlogCmnds = new MlogInterface();
		Res1 = MlogCmnds.GetBoolParam(MlogCmnds.PRM_PERSIST_MODE);
		Res2 = MlogCmnds.GetBoolParam(MlogCmnds.PRM_EXTRACT_LOGS_ON_BOOT_MODE);
		// A missing key reads as false; if the service reports persist mode on and the key is
		// absent, the values differ and persist mode is switched off.
		boolean val1 = preferencesMod.getBoolean("presistMode", false);
		boolean val2 = preferencesMod.getBoolean("ExtractLogsOnBootMode", false);
		if (Res1.getbResult() != val1) {
			MlogCmnds.SetBoolParam(MlogCmnds.PRM_PERSIST_MODE, val1);
			fRet = true;
		}
		if (Res2.getbResult() != val2) {
			MlogCmnds.SetBoolParam(MlogCmnds.PRM_EXTRACT_LOGS_ON_BOOT_MODE, val2);
			fRet = true;
		}
		return fRet;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The fragment is replaced on every resume, so it is rebuilt rather than restored.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new MlogSettingFragment()).commit();

		// The values left by the last pause are applied before the service's are read back.
		try {
			if (ApplySettingThread != null)
				ApplySettingThread.join();
		} catch (InterruptedException e) {
			Log.w("mLog", "ApplySettingThread join Interrupted");
		}
		// Written before the listener is registered, so these commits do not reach
		// onSharedPreferenceChanged.
		initSettings();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		final SharedPreferences SRef = PreferenceManager.getDefaultSharedPreferences(this);
		// Unregistered before the apply thread starts, so no listener is active while the activity
		// is paused.
		SRef.unregisterOnSharedPreferenceChangeListener(this);
		ApplySettingThread = new Thread("ApplySettingThread") {
			public void run() {
				if (ApplySettings(SRef)) {
					Log.i("mLog", "Settings Applied");
				}
			}
		};
		ApplySettingThread.start();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// The listener only logs; getBoolean returns false for a key with no stored value.
		Log.i("mLog", "+MlogSettingActivity::onSharedPreferenceChanged: key = " + key + ", val = " + sharedPrefs.getBoolean(key, false));
		if (key.equals("presistMode")) {
			sharedPrefs.getBoolean("presistMode", false);
		}
		Log.i("mLog", "-MlogSettingActivity::onSharedPreferenceChanged: key = " + key + ", val = " + sharedPrefs.getBoolean(key, false));
	}
}

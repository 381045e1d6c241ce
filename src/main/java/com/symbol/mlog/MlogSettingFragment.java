/*
 * Builds its preference screen only from the R.xml.settings resource when it is created, and holds
 * no state of its own.
 */
package com.symbol.mlog;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class MlogSettingFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);
	}
}

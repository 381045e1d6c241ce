package com.symbol.mlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MlogTabActivityTest {
	@Rule public MlogdRule device = new MlogdRule();

	@Test
	public void startsWithTabsMenuAndDaemonInstallWhenNoDaemonAnswers() {
		Activity activity = Robolectric.setupActivity(MlogTabActivity.class);

		ActionBar bar = activity.getActionBar();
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
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(MlogDaemonInstallationService.class.getName(), started.getComponent().getClassName());
	}
}

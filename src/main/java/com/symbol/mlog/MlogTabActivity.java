package com.symbol.mlog;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the tabbed UI: Android logs and Log view tabs always, and a QXDM logs tab only on
 * MSM8960/qcom boards with telephony. MlogCmnds is static, so it is shared by all instances and
 * replaced on every onCreate.
 */
public class MlogTabActivity extends Activity {
	private static MlogInterface MlogCmnds = null;
	private static final int RESULT_SETTINGS = 1;

	//+++ BUTTON_BACK Handler +++
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean fkeyDown = false;

		// Back is consumed (true is returned) while any QXDM operation or log extraction flag is
		// set, so the activity cannot be left mid-operation. Otherwise the default handling
		// applies.
		if(keyCode == KeyEvent.KEYCODE_BACK && (MlogQxdmFragment.fInProcess ||
				MlogActionFragment.fExtractingAllLogs || MlogActionFragment.fExtractingTombsAndAnrs ||
				MlogActionFragment.fExtractingRecoveryAndResets || MlogActionFragment.fExtractingLogs) )
		{
			Log.i("mLog", "KEYCODE_BACK deny");
			fkeyDown = true;
		}
		else
		{
			// activity handles the event
			fkeyDown = super.onKeyDown(keyCode, event);
		}

		return fkeyDown;
	}
	//--- BUTTON_BACK Handler ---

	/*
	 * IsWANSupported
	 */
	private boolean IsWANSupported()
	{
		Boolean telephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		Boolean telephonyGSM = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
		// WAN counts as supported when the device reports either the generic telephony feature or
		// the GSM one.
		Boolean IsWANSupported = telephony || telephonyGSM;
		if(IsWANSupported)
			Log.i("mLog", "WAN is supported");
		else
			Log.i("mLog", "WAN is not supported");

		return IsWANSupported;
	}
	/*
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		String label;
		ActionBar.Tab tab;
		TabListener<MlogActionFragment> tl;
		TabListener<MlogQxdmFragment> tlr;
		TabListener<MlogViewFragment> tlv;

		Log.i("mLog", "+onCreate");
		super.onCreate(savedInstanceState);

		Log.i("mLog", "Mlog running (" + MlogCommon.PRODUCT + "/" + MlogCommon.HARDWARE + "/" + MlogCommon.BOARD + ")");

		//Handle mlogd installation
		Log.i("mLog", "onCreate: +Handle mlogd installation");
		MlogUtils mlogUtils = new MlogUtils();
		// Checks with logging only and never terminates a service of another version here.
		// Installation itself is left to the started service.
		if (!mlogUtils.IsMlogdInstalled(false, true)) {
			Intent deamoninstallationIntent = new Intent(this, MlogDaemonInstallationService.class);
			startService(deamoninstallationIntent);
		}
		Log.i("mLog", "onCreate: -Handle mlogd installation");

		//initialize tabs
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		//create android logs tab
		label = getResources().getString(R.string.android_logs);
		tab = actionBar.newTab();
		tab.setText(label);
		tl = new TabListener<MlogActionFragment>(this, label, MlogActionFragment.class);
		tab.setTabListener(tl);
		actionBar.addTab(tab);

		//create log view tab
		label = getResources().getString(R.string.log_view);
		tab = actionBar.newTab();
		tab.setText(label);
		tlv = new TabListener<MlogViewFragment>(this, label, MlogViewFragment.class);
		tab.setTabListener(tlv);
		actionBar.addTab(tab);

		//create QXDM logs tab (MSM8960 qcom only)
		if (MlogCommon.BOARD.equalsIgnoreCase("MSM8960") && MlogCommon.HARDWARE.equalsIgnoreCase("qcom") && IsWANSupported()) {
			label = getResources().getString(R.string.qxdm_logs);
			tab = actionBar.newTab();
			tab.setText(label);
			tlr = new TabListener<MlogQxdmFragment>(this, label, MlogQxdmFragment.class);
            tab.setTabListener(tlr);
			actionBar.addTab(tab);
		}

		// Retrieve an Application Debugable flag
		// Do nothing at this time
		try {
			// The debuggable flag is only logged, and only when set. If the package cannot be
			// found, only a log line is written.
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
			Boolean fAppDebugable = false;
			if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				fAppDebugable = true;
			}
			if(fAppDebugable == true)
				Log.i("mLog", "Default Debug Mode = " + fAppDebugable);
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.i("mLog", "Fail to get Application DEBUGGABLE flag");
		}

		// MlogCmnds is assigned last. ApplySettings and menuAbout dereference it, so they rely on
		// onCreate having completed.
		MlogCmnds = new MlogInterface();
		Log.i("mLog", "-onCreate");
	}
	
	/*
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/*
	 * onStop
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/*
	 * onResume
	 */	
	@Override
	protected void onResume() {
		super.onResume();
		// Logs the external storage state on every resume; the state is not acted on.
		checkExternalStorageState();
	}
	
	/*
	 * onPause
	 */	
	@Override
	protected void onPause() {
		super.onPause();
	}	

	/*
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_mlog_tab, menu);
		return true;
	}
	
	/*
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean fMenuAction = false;

	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.menu_settings:
	        	// The settings screen is not opened during monkey test runs, and the item then
	        	// reports false (not handled).
	        	if(!ActivityManager.isUserAMonkey()) {
		        	System.gc();
		            Intent i = new Intent(this, MlogSettingActivity.class);
		            startActivityForResult(i, RESULT_SETTINGS);
		            fMenuAction = true;
	        	}
	            break;
	        case R.id.menu_about:
	        	menuAbout();
	            fMenuAction = true;
	            break;
	        default:
	        	break;
	    }
	    
	    return fMenuAction;
	}
	
	/*
	 * ApplySettings
	 */
	public void ApplySettings()
	{
	    // Called from doInBackground, so it runs on a worker thread and must not touch views.
	    SharedPreferences preferencesMod = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    // Get mode param
	    MlogResult OrigMode = MlogCmnds.GetBoolParam(MlogCmnds.PRM_PERSIST_MODE);
	    // Get extract logs on boot mode param
	    MlogResult OrigBootMode = MlogCmnds.GetBoolParam(MlogCmnds.PRM_EXTRACT_LOGS_ON_BOOT_MODE);
	    
	    // Get Presist Mode value
	    boolean NewMode = preferencesMod.getBoolean("presistMode", false);
	    // Get Extract Logs On Boot Mode value
	    boolean NewBootMode = preferencesMod.getBoolean("ExtractLogsOnBootMode", false);
	    
	    // A parameter is written only when the stored preference differs from the value the
	    // service reports, so unchanged settings cause no set call.
	    if(OrigMode.getbResult() != NewMode)
	    {
	    	MlogCmnds.SetBoolParam(MlogCmnds.PRM_PERSIST_MODE , NewMode);
	    }
	    if(OrigBootMode.getbResult() != NewBootMode)
	    {
	    	MlogCmnds.SetBoolParam(MlogCmnds.PRM_EXTRACT_LOGS_ON_BOOT_MODE , NewBootMode);
	    } 
	}	
	
	/*
	 * IsApplySettingsNeeded
	 */
	private boolean IsApplySettingsNeeded()
	{
		return false;
	}

	/*
	 * onActivityResult
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
		{
		  case RESULT_SETTINGS:
		    // The confirmation dialog appears only when IsApplySettingsNeeded returns true.
		    if(IsApplySettingsNeeded())
		    {
		       AlertDialog.Builder builder = new AlertDialog.Builder(this);
		       builder.setTitle("Setting Change!");
		       builder.setMessage("Apply Changes")
		       .setCancelable(false)
		       .setIcon(R.drawable.ic_launcher2)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		       {
			       @Override
			       public void onClick(DialogInterface dialog, int id) 
			       {
			    	   
			    	   // Settings are applied off the UI thread while a non-cancelable progress
			    	   // dialog blocks input. onPostExecute first dismisses the progress dialog,
			    	   // then cancels the Yes/No dialog.
			    	   new AsyncTask<Void, Void, Void>() 
			    	   {
					           private ProgressDialog pd = null;
	
		                       // can use UI thread here
			    		       @Override
					           protected void onPreExecute() 
					           {
					               pd = new ProgressDialog(builder.getContext());
					               if(pd != null)
		                           {
					            	   pd.setTitle("Processing...");
					            	   pd.setMessage("Please wait.");
					            	   pd.setCancelable(false);
					            	   pd.setIndeterminate(true);
					                   pd.show();						   
		                           }	    	   
					           }
			    	   
	   	                       // automatically done on worker thread (separate from UI thread)
					           @Override
					           protected Void doInBackground(final Void... args) 
					           {
					        	   // Apply settings 
					               ApplySettings();
					               return null;
					           }
			    	   
	    	                   // can use UI thread here
					           @Override
					           protected void onPostExecute(final Void unused) 
						       {
						           // Close the progress dialog
						           if(pd != null)
	                               {
						               pd.dismiss();
	                               }
					           
	                               dialog.cancel();
						       }
					       }.execute((Void[]) null);
			       }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() 
		       {
				       @Override
				       public void onClick(DialogInterface dialog, int id) 
				       {
					       dialog.cancel();
				       }
		       });
		       AlertDialog alert = builder.create();
		       
	           alert.show();
		    }
		   break;	
		  default:
		   break;
		}
	}
	
	/*
	 * menuAbout
	 */
	private void menuAbout()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		MlogResult mRes = MlogCmnds.GetSrvVersion();
		String PackVer = null;
		int iPackCode = 0;
		
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			PackVer = packageInfo.versionName;
			iPackCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("mLog", "Get package version info by API failed");
		}
		
		// The leading space makes the text read "v Unknown" after the "v" prefix.
		if(PackVer == null )
			PackVer = " Unknown";
		
		String strPackcode = "";
		if(iPackCode != 0 )
			strPackcode = Integer.toString(iPackCode);
		
		builder.setTitle("MLog About");
		// MLOG_VAR has the same value as MLOGD_VAR, the version that IsMlogdInstalled requires of
		// the service.
		builder.setMessage("MLogPackage" + " v" + PackVer + "\n" +
						   "MLogManager" + " v" + MlogCommon.MLOG_VAR + "\n" + 
				           "MLogService" + "   v" + mRes.getsResult()) 
	           .setCancelable(false)
	           .setIcon(R.drawable.ic_launcher)
	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int id) 
	           {
		           dialog.cancel();
	           }
	           });
			
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/*
	 *  Private classes and methods
	 */
	/*
	 *class TabListener
	 */	
	 private class TabListener<T extends Fragment> implements ActionBar.TabListener {
		 private Fragment mFragment;
		 private final Activity mActivity;
		 private final String mTag;
		 private final Class<T> mClass;

	   /**
	   * Constructor used each time a new tab is created.
	   * @param activity  The host Activity, used to instantiate the fragment
	   * @param tag  The identifier tag for the fragment
	   * @param clz  The fragment's Class, used to instantiate the fragment
	   */
	   public TabListener(Activity activity, String tag, Class<T> clz) {
	       mActivity = activity;
	       mTag = tag;
	       mClass = clz;
	       // Check to see if we already have a fragment for this tab, probably
	       // from a previously saved state.  If so, deactivate it, because our
	       // initial state is that a tab isn't shown.
	       mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);
	       // A fragment restored under the same tag starts detached, because no tab is shown until
	       // onTabSelected runs.
	       if (mFragment != null && !mFragment.isDetached()) {
	           FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
	           ft.detach(mFragment);
	           ft.commit();
	       }
	   }

	   /* The following are each of the ActionBar.TabListener callbacks */

	   @Override
	   public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	       // Check if the fragment is already initialized
	       if (mFragment == null) {
	           // If not, instantiate and add it to the activity
	           mFragment = Fragment.instantiate(mActivity, mClass.getName());
	           // The tab label is used as the fragment tag, and the constructor finds the fragment
	           // again by that tag, so tab labels must differ.
	           ft.add(android.R.id.content, mFragment, mTag);
	       } else {
	           // If it exists, simply attach it in order to show it
	           ft.attach(mFragment);
	       }
	   }

	   @Override
	   public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	       // mFragment is still null only if the tab was never selected.
	       if (mFragment != null) {
	           // Detach the fragment, because another one is being attached
	           ft.detach(mFragment);
	       }
	   }

	   @Override
	   public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	       // User selected the already selected tab. Usually do nothing.
	   }
	 }
	
	/*
	 * checkExternalStorageState
	 */
	private void checkExternalStorageState() 
	{
		String state;
		
		state = Environment.getExternalStorageState();
		Log.i("mLog", Environment.getExternalStorageDirectory() + ": " +  state);
	}
}

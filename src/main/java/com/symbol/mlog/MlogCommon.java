/*
 * Holds device build fields and shared constants, and provides RefreshMTP. The action fragment and
 * the extract service call RefreshMTP after writing logs so the new files become visible over MTP.
 */
package com.symbol.mlog;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

public final class MlogCommon {
	//---------------- VARIABLES ----------------------------------
	public static final String PRODUCT = Build.PRODUCT;
	public static final String BOARD = Build.BOARD;
	public static final String HARDWARE = Build.HARDWARE;
	//------------------ CONSTANTS ---------------------------------
	public static final String MLOGD_BROADCAST_ACTION_NAME = "com.symbol.mlogd.broadcast.action";
	public static final String MLOGD_BROADCAST_ACTION_NAME_INT = "com.symbol.mlogd.broadcast.action_int";
	public static final String MLOG_VAR = "06.54";
	public static final String MLOGD_VAR = "06.54";
	//-------------------------------------------------------------
	//mlogd <-> mlog broadcast codes:
	public static final String MLOGD_BROADCAST_ACTION_CODE_01 = "RefreshQxdmStopStartButton";
	public static final String MLOGD_BROADCAST_ACTION_CODE_02 = "RefreshMTP";			
	//-------------------------------------------------------------
	public static final String PREFS_MLOG_WL_NAME = "MlogFWL";
	public static final String PREFS_MLOG_WL_TIME_NAME = "mlogFlashHealthMonitoringTime";
	public static final int PREFS_MLOG_WL_TIME_FIRST = 10;
	public static final int PREFS_MLOG_WL_TIME_NEXT = 43200;
	//-------------------------------------------------------------
	public static final String EXTERNAL_STORAGE_EMULATED_LEGACY_STR = "/storage/emulated/legacy";
	public static final String  EXTERNAL_STORAGE_EMULATED_STR = "/storage/emulated/";
	//-------------------------------------------------------------
	
    /*==========================================================
    //--           REFRESH MOBILE FS FOR MTP                ---
    //==========================================================*/
    public static void RefreshMTP(Context context)
    {
        Log.i("mLog","+RefreshMTP");
		try {
			// A fresh MlogInterface is built on each call, so this static helper needs no setup
			// before use.
			MlogInterface MlogCmnds = new MlogInterface();		
			MlogResult Res = MlogCmnds.RefreshFS("file://" + Environment.getExternalStorageDirectory());
			if(Res.getErr().equals("Failure")){
				Log.w("mLog","MTP refresh failed");
				// Callers on background threads pass null and get only the log entry; the extract
				// service does this.
				if(context != null)
					Toast.makeText(context, Res.getErrDsc(), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Any exception from the refresh is logged and swallowed, so a failed refresh never
			// aborts the caller's export.
			Log.w("mLog","Exception occured while MTP refreshed!!!");
		}
        Log.i("mLog","-RefreshMTP");
    }	
}

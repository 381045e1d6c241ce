/*
 * A started service that extracts logs to a path the caller gives and answers with a broadcast.
 * The broadcast carries the result, a description and the requested path, under extra names read
 * from string resources. A start while busy, or one with no path extra, is answered at once with a
 * "Failure" broadcast. Otherwise a worker thread maps the path, runs ExtractLogToPath, refreshes
 * MTP, broadcasts the outcome, stops the service and clears the busy flag.
 */
package com.symbol.mlog;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MlogExtractService  extends Service 
{
	private boolean fInProcess = false;
	
	@Override
	public IBinder onBind(Intent arg0) {
		Log.d("mLog","MlogExtractService IBinder");
		// Binding is not supported; callers must start the service instead.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("mLog","+MlogExtractService");
		int ret = START_NOT_STICKY;
		final String logsPath;
		String LOGS_RESPONSE_INTENT = getResources().getString(R.string.LOGS_RESPONSE_INTENT); 
		String EXTRA_INTENT_RESULT = getResources().getString(R.string.EXTRA_INTENT_RESULT);
		String EXTRA_INTENT_RESULTDESCRIPTION = getResources().getString(R.string.EXTRA_INTENT_RESULTDESCRIPTION);
		String EXTRA_INTENT_LOGSPATH = getResources().getString(R.string.EXTRA_INTENT_LOGSPATH);
		String result;
		String resultDescription;
		
		// A null intent, as delivered on a sticky restart, is treated like a missing path.
		logsPath = intent == null ? null : intent.getStringExtra(getResources().getString(R.string.EXTRA_INTENT_LOGSPATH));
		if(fInProcess){
			Log.w("mLog","MlogExtractService busy!!!");
			result = "Failure";
			resultDescription = "Busy";
			Intent i = new Intent();
			i.setAction(LOGS_RESPONSE_INTENT);
			i.putExtra(EXTRA_INTENT_RESULT, result);
			i.putExtra(EXTRA_INTENT_RESULTDESCRIPTION, resultDescription);
			// The response carries the requested path back to the caller, even on rejection.
			i.putExtra(EXTRA_INTENT_LOGSPATH, logsPath);
			sendBroadcast(i);
			ret = START_NOT_STICKY;
		}
		else{
			if(logsPath == null){
				Log.e("mLog","MlogExtractService logsPath in null!!!");
				result = "Failure";
				resultDescription = "Invalid path";
				Intent i = new Intent();
				i.setAction(LOGS_RESPONSE_INTENT);
				i.putExtra(EXTRA_INTENT_RESULT, result);
				i.putExtra(EXTRA_INTENT_RESULTDESCRIPTION, resultDescription);
				i.putExtra(EXTRA_INTENT_LOGSPATH, logsPath);
				sendBroadcast(i);
				ret = START_NOT_STICKY;
			}
			else{	
				fInProcess = true;
				// Sticky only while work is running; every rejected request returns not sticky.
				ret = START_STICKY;
					Log.d("mLog","MlogExtractService run service");
					new Thread() 
					{
			           public void run() {
							String ActLogPath;

							//map an emulated storage path to the legacy one:
							if(logsPath.startsWith(MlogCommon.EXTERNAL_STORAGE_EMULATED_STR)){
								String sTmp = logsPath.substring(MlogCommon.EXTERNAL_STORAGE_EMULATED_STR.length());
								if(sTmp != null){
									int iTmp = sTmp.indexOf("/");
									if(iTmp > 0){
										sTmp = sTmp.substring(iTmp);
										ActLogPath = MlogCommon.EXTERNAL_STORAGE_EMULATED_LEGACY_STR + sTmp;
									}else
										ActLogPath = logsPath;
								}else
									ActLogPath = logsPath;
							}else
								ActLogPath = logsPath;
							
							Log.i("mLog","ReqLogsPath = " + logsPath);
							Log.i("mLog","ActLogPath = " + ActLogPath);
							MlogInterface MlogCmnds = new MlogInterface();
							
							MlogResult Res = MlogCmnds.ExtractLogToPath(ActLogPath);
							String result, resultDescription;
							if(Res.getErr().equals("Failure")){
								result = "Failure";
								resultDescription = Res.getErrDsc();
							}
							else{
								result = "Success";
								resultDescription = "Success";
							}
							
							//notify MTP:
							MlogCommon.RefreshMTP(null);
							
							try {
								Thread.sleep(50);
							} catch (InterruptedException e1) {
								Log.i("mLog","Thread.sleep failed");
							}

							//Broadcast the result
							Intent i = new Intent();
							i.setAction(LOGS_RESPONSE_INTENT);
							i.putExtra(EXTRA_INTENT_RESULT, result);
							i.putExtra(EXTRA_INTENT_RESULTDESCRIPTION, resultDescription);
							// The path the caller requested is reported back, not the mapped one.
							i.putExtra(EXTRA_INTENT_LOGSPATH, logsPath);
							sendBroadcast(i);
										
							Intent ServIntent = new Intent();
							// The service stops itself by explicit component name from the worker
							// thread, and fInProcess is cleared after that.
							ServIntent.setClassName("com.symbol.mlog","com.symbol.mlog.MlogExtractService");
							stopService(ServIntent);	
							fInProcess = false;
			           }
			        }.start(); 
				
			}
		}
			
		Log.d("mLog","-MlogExtractService");
		return ret;
	}
}

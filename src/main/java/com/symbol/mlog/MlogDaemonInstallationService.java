/*
 * A started service that installs a daemon through a privileged command proxy. onStartCommand
 * marks the service busy and binds to the proxy service. When the connection arrives, a background
 * thread passes the proxy to MlogUtils.InstallMlogd and then stops the service. onDestroy unbinds
 * and clears the busy flag, so a later start can run again.
 */
package com.symbol.mlog;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.symbol.osx.proxyframework.IPrivilegedCommandRunner;

public class MlogDaemonInstallationService extends Service
{
	/**
	 * Set on the first start and cleared only in onDestroy; a start that arrives while it is set
	 * does not bind again.
	 */
	private boolean fInProcess = false;
	//--------------------------- PROXY ONLY DEFINITIONS --------------------------
	private IPrivilegedCommandRunner mProxyRunner = null;
	private boolean fProxyBound = false;
	private ServiceConnection mProxyRunnerConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Stored before the thread starts, so the install thread uses the bound proxy.
			mProxyRunner = IPrivilegedCommandRunner.Stub.asInterface(service);
			Log.i("mLog","mLogeamonInstallationService: mProxyRunner connected");
			new Thread() {
		           public void run() {
					try {
						// Raises the install thread's priority; if this fails the error is only
						// printed and the install still runs.
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					} catch (Exception e) {
						e.printStackTrace();
					}
		             Log.i("mLog","mLogeamonInstallationService: +Thread Handle install");
					MlogUtils mu = new MlogUtils();
					try{
						// Exceptions from the install are printed, and the service stops either
						// way.
						mu.InstallMlogd(getBaseContext(), mProxyRunner);
					}catch(Exception e){
						e.printStackTrace();
					}
					stopSelf();
					Log.i("mLog","mLogeamonInstallationService: -Thread Handle install");
		           }
		        }.start();		
		}

		public void onServiceDisconnected(ComponentName name)
		{
			// Only the reference is dropped; the binding itself stays until onDestroy unbinds it.
			mProxyRunner = null;
			Log.i("mLog","mLogeamonInstallationService: mProxyRunner disconnected");
		}
	};
	//-----------------------------------------------------------------------------
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int ret = START_STICKY;
		Log.i("mLog","mLogeamonInstallationService: +onStartCommand");
		if (fInProcess == true)
		{
			Log.i("mLog","mLogeamonInstallationService: onStartCommand: allready in use, Exit");
			stopSelf();
			ret = START_NOT_STICKY;
		}
		else
		{
			fInProcess = true;
			// When binding fails no connection callback will ever call stopSelf, so the service
			// stops right away.
			if(!bindServices())
				stopSelf();
			Log.i("mLog","mLogeamonInstallationService: -onStartCommand");
		}
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindServices();
		fInProcess = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	//--------------------------- PROXY ONLY DEFINITIONS --------------------------
	private boolean bindServices()
	{
	    boolean ok=true;
	    //Bind Proxy service
	    try
	    {        
	    	Log.i("mLog","mLogeamonInstallationService: Connecting to Proxy service");
	        // The proxy is found by an implicit intent whose action is the AIDL interface's class
	        // name.
	        Intent proxyIntent = new Intent(IPrivilegedCommandRunner.class.getName());
	        // fProxyBound records whether unbindServices has a binding to release.
	        ok = fProxyBound = bindService(proxyIntent, mProxyRunnerConnection, Context.BIND_AUTO_CREATE);
	    }
	    catch (SecurityException e)
	    {
	    	Log.e("mLog","mLogeamonInstallationService: Exception binding to proxy: " + e.getMessage());
	        ok=false;
	    }
	    return ok;        
	}

	private void unbindServices()
	{
	    // Unbinding a connection that was never bound throws, so only a recorded binding is
	    // released.
	    if (fProxyBound)
	    {
	        try
	        {
	        	Log.i("mLog","mLogeamonInstallationService: Disconnecting from Proxy service");
	            unbindService(mProxyRunnerConnection);
	            fProxyBound = false;
	        }
	        catch (Exception e)
	        {
	        	Log.e("mLog","mLogeamonInstallationService: Exception unbinding from proxy: " + e.getMessage());
	        }
	    }
	}
	//-----------------------------------------------------------------------------
}

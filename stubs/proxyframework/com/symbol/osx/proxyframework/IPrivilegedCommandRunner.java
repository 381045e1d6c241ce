/*
 * Stand-in for the client interface of the device's privileged command service, which is outside
 * code. It holds only what this app calls. The service behind it belongs to the device; here a
 * caller binds its own Stub, and asInterface answers that local Stub only (null otherwise).
 */
package com.symbol.osx.proxyframework;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrivilegedCommandRunner extends IInterface {
	/** Starts a shell command with privileges and returns its handle. */
	int execute(String command) throws RemoteException;

	/** Waits at most timeout ms for the command of the handle and returns its state. */
	int wait(int handle, int timeout) throws RemoteException;

	abstract class Stub extends Binder implements IPrivilegedCommandRunner {
		private static final String DESCRIPTOR = IPrivilegedCommandRunner.class.getName();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPrivilegedCommandRunner asInterface(IBinder binder) {
			return binder == null ? null : (IPrivilegedCommandRunner) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}

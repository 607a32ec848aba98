/*
 * Wraps a remote binder as an UnusedRestrictionsCallback so the stub can hand it on like a local
 * callback.
 */
package ipc.unusedrestrictions;

import android.os.IBinder;

public final class UnusedRestrictionsProxy implements UnusedRestrictionsCallback {
	
    public IBinder binder;

    public UnusedRestrictionsProxy(IBinder remote) {
        this.binder = remote;
    }

    @Override
	public final IBinder asBinder() {
        return this.binder;
    }

}

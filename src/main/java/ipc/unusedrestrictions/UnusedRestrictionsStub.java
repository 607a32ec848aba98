/*
 * Serves binder transactions for the unused-app-restrictions backport service. An interface query
 * is answered with the descriptor. The first call code unpacks a callback binder and passes it to
 * the enclosing service. A binder that lives in this process and implements
 * UnusedRestrictionsCallback is used directly; any other binder is wrapped in
 * UnusedRestrictionsProxy.
 */
package ipc.unusedrestrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.content.UnusedAppRestrictionsBackportService$a;

public abstract class UnusedRestrictionsStub extends Binder implements IInterface {

  private static final String DESCRIPTOR = "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService";
  
  /* Construct the Stub object and attaches it to the interface. */
  public UnusedRestrictionsStub() {
      this.attachInterface(this, DESCRIPTOR);
  }

  @Override
  public final IBinder asBinder() {
      return this;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {

      switch (code) {
          case IBinder.INTERFACE_TRANSACTION: {
              reply.writeString(DESCRIPTOR);
              return true;
          }

          case IBinder.FIRST_CALL_TRANSACTION: {

              // Rejects the parcel unless the caller wrote this same descriptor first, so data
              // meant for another interface is not misread.
              data.enforceInterface(DESCRIPTOR);

              IBinder b = data.readStrongBinder();
              UnusedRestrictionsCallback callback;
              if(b == null) {
            	  callback = null;
              }else {
                  IInterface iInterface = b
                          .queryLocalInterface("androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback");
                  // queryLocalInterface gives null for a binder from another process, so that case
                  // always gets a proxy.
                  if(iInterface == null || !(iInterface instanceof UnusedRestrictionsCallback)) {
                	  callback = new UnusedRestrictionsProxy(b);
                  }else {
                      callback = (UnusedRestrictionsCallback) iInterface;
                  }
              }

              // This cast only holds when the concrete stub is
              // UnusedAppRestrictionsBackportService$a; any other subclass fails here with
              // ClassCastException.
              UnusedAppRestrictionsBackportService$a inner =
                      (UnusedAppRestrictionsBackportService$a) this;
              /* Only notify the service, with the callback to answer on, when one was passed. */
              if (callback != null) {
                  inner.this$0.a(callback);
              }

              return true;
          }

          default:
              return super.onTransact(code, data, reply, flags);
      }
  }
}

/*
 * Exercises the Binder stub returned by an UnusedAppRestrictionsBackportService. The stub answers
 * with its interface descriptor and turns a first-call transaction into a call of a, with a
 * callback that wraps the passed binder. Store records those calls so the test can count them and
 * compare the binder.
 */
package ipc.unusedrestrictions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import androidx.core.content.UnusedAppRestrictionsBackportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnusedRestrictionsStubTest {
    static final String DESCRIPTOR = "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService";

    static class Store extends UnusedAppRestrictionsBackportService {
        int asked;
        UnusedRestrictionsCallback callback;

        @Override
        public void a(UnusedRestrictionsCallback callback) {
            asked++;
            this.callback = callback;
        }
    }

    /**
     * Writes the interface token and then the callback binder, and rewinds to position 0 so
     * onTransact reads the parcel from the start.
     */
    static Parcel call(String descriptor, IBinder callback) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        data.writeStrongBinder(callback);
        data.setDataPosition(0);
        return data;
    }

    @Test
    public void answersItsDescriptorAndPassesCallsWithACallback() throws Exception {
        Store store = new Store();
        UnusedRestrictionsStub stub = (UnusedRestrictionsStub) store.onBind(null);
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION must reply with the descriptor string.
        assertTrue(stub.onTransact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        reply.setDataPosition(0);
        assertEquals(DESCRIPTOR, reply.readString());

        // A null binder is still reported as handled but never reaches a, so asked stays 0.
        assertTrue(stub.onTransact(IBinder.FIRST_CALL_TRANSACTION, call(DESCRIPTOR, null), Parcel.obtain(), 0));
        assertEquals(0, store.asked);
        Binder client = new Binder();
        assertTrue(stub.onTransact(IBinder.FIRST_CALL_TRANSACTION, call(DESCRIPTOR, client), Parcel.obtain(), 0));
        assertEquals(1, store.asked);
        assertSame(client, store.callback.asBinder());

        // A parcel carrying another descriptor is rejected with a SecurityException before a runs,
        // which leaves the count at 1.
        assertThrows(SecurityException.class, () -> stub.onTransact(IBinder.FIRST_CALL_TRANSACTION, call("other.Interface", new Binder()), Parcel.obtain(), 0));
        assertEquals(1, store.asked);
    }
}

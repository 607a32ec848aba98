// Stand-in for androidx.core.content.UnusedAppRestrictionsBackportService (not served by the
// registries here): a bound service whose binder is the project's UnusedRestrictionsStub, and whose
// a() the app store that subclasses it implements.
package androidx.core.content;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ipc.unusedrestrictions.UnusedRestrictionsCallback;

public abstract class UnusedAppRestrictionsBackportService extends Service {

    /** Called when a client asks for the unused-app restrictions status, to answer on callback. */
    public abstract void a(UnusedRestrictionsCallback callback);

    @Override
    public IBinder onBind(Intent intent) {
        return new UnusedAppRestrictionsBackportService$a(this);
    }
}

// Stand-in for the binder class inside androidx.core.content.UnusedAppRestrictionsBackportService
// (not served by the registries here): the stub bound to its service.
package androidx.core.content;

import ipc.unusedrestrictions.UnusedRestrictionsStub;

public class UnusedAppRestrictionsBackportService$a extends UnusedRestrictionsStub {
    public final UnusedAppRestrictionsBackportService this$0;

    public UnusedAppRestrictionsBackportService$a(UnusedAppRestrictionsBackportService service) {
        this.this$0 = service;
    }
}

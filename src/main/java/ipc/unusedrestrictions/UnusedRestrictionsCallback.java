/*
 * Extends Android's IInterface, so implementations must supply asBinder(); it adds no methods of
 * its own.
 */
package ipc.unusedrestrictions;

import android.os.IInterface;

public interface UnusedRestrictionsCallback extends IInterface {
}

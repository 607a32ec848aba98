/*
 * Static helpers with no shared state: picking the auto-login provider for a Wi-Fi SSID, binary
 * search over a sorted int array, FINE-level logging of scheduler tasks, and short text for
 * nanosecond durations.
 */
package androidx.activity;

import java.util.logging.Level;

import portal.autologin.AutoLoginProvider;
import portal.autologin.CcmGuestAutologin;
import portal.autologin.CtmWifiAutologin;
import portal.autologin.GalaxyWifiAutologin;
import portal.autologin.GenericAutologin;
import portal.autologin.GenericWifiLogin;
import portal.autologin.HkAirportAutologin;
import portal.autologin.HkGovAutologin;
import portal.autologin.HkdlGuestAutologin;
import portal.autologin.KwhWifiLogin;
import portal.autologin.MacauAirportWifiLogin;
import portal.autologin.MpiPublicWifiLogin;
import portal.autologin.MtFreeWifiLogin;
import portal.autologin.PccwFreeWifiLogin;
import portal.autologin.SandsResortsWifiLogin;
import portal.autologin.SheratonWifiLogin;
import portal.autologin.SofitelWifiLogin;
import portal.autologin.StageApWifiLogin;
import portal.autologin.StudioCityWifiLogin;
import portal.autologin.Wifi3y5Provider;
import portal.autologin.WifigoProvider;
import portal.autologin.WifiguideMoProvider;
import task.scheduler.Task;
import task.scheduler.TaskQueue;
import task.scheduler.TaskScheduler;

public final class AppHelper {

    /**
     * The provider for a network: the first specific provider that lists exactly this SSID, else
     * the generic portal login.
     */
    public static AutoLoginProvider providerFor(String ssid) {
        // Built afresh on each call, and the order matters because the first provider that lists
        // the SSID wins.
        AutoLoginProvider[] providers = {
                new WifigoProvider(), new WifiguideMoProvider(), new MacauAirportWifiLogin(),
                new CtmWifiAutologin(), new CcmGuestAutologin(), new MtFreeWifiLogin(),
                new StageApWifiLogin(), new SandsResortsWifiLogin(), new SheratonWifiLogin(),
                new SofitelWifiLogin(), new GalaxyWifiAutologin(), new StudioCityWifiLogin(),
                new KwhWifiLogin(), new MpiPublicWifiLogin(), new HkAirportAutologin(),
                new Wifi3y5Provider(), new HkGovAutologin(), new HkdlGuestAutologin(),
                new PccwFreeWifiLogin(), new GenericWifiLogin() };
        for (AutoLoginProvider provider : providers) {
            for (String name : provider.getSsids()) {
                // String.equals is case-sensitive, and a null ssid equals no name, so it falls
                // through to the generic login.
                if (name.equals(ssid))
                    return provider;
            }
        }
        return new GenericAutologin();
    }

    /**
     * Binary search of keys[0..size): the index of key, or the bitwise complement of its
     * insertion point.
     */
    public static int binarySearch(int size, int key, int[] keys) {
        int low = 0;
        // Only keys[0..size) is read and must be ascending; with size 0, high is -1, the loop is
        // skipped and ~0, that is -1, is returned.
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift halves low + high correctly even when their sum overflows int.
            int mid = (low + high) >>> 1;
            if (keys[mid] < key)
                low = mid + 1;
            else if (keys[mid] > key)
                high = mid - 1;
            else
                return mid;
        }
        // On a miss, low is the insertion point. With keys {1, 3, 5} and key 4: mid 1 gives 3 < 4,
        // so low is 2; mid 2 gives 5 > 4, so high is 1; the result is ~2 = -3, and ~(-3) gives
        // back 2.
        return ~low;
    }

    public static void log(Task task, TaskQueue queue, String message) {
        // The line reads queue name, task name and message, since TaskQueue.toString returns its
        // name, e.g. "net login: done".
        TaskScheduler.logger.log(Level.FINE, queue + " " + task.name + ": " + message);
    }

    /**
     * An elapsed time in nanoseconds as right-aligned text in the largest fitting unit, e.g.
     * "  12 ms".
     */
    public static String formatDuration(long nanos) {
        // The unit is chosen by magnitude, so a negative duration gets the same unit as a positive
        // one, while the sign stays in the printed number.
        long abs = Math.abs(nanos);
        // The thresholds sit at the rounding boundary: 999,600,000 ns rounds to 1 and prints "   1
        // s " rather than "1000 ms". The trailing space keeps every unit seven characters wide.
        if (abs >= 999500000L)
            return String.format("%4d s ", Math.round(nanos / 1e9));
        if (abs >= 999500L)
            return String.format("%4d ms", Math.round(nanos / 1e6));
        if (abs >= 1000L)
            return String.format("%4d µs", Math.round(nanos / 1e3));
        return String.format("%4d ns", nanos);
    }
}

/*
 * Keeps a restored Bundle that callers drain key by key, plus an insertion-ordered map of named
 * StateProvider callbacks. Reading restored state is allowed only once restored is true, and this
 * class never sets restored, restoredState or recreateAllowed itself.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;

public final class SavedStateRegistry {
    public Bundle restoredState;
    public boolean recreateAllowed;
    public boolean restored;
    public final SafeIterableMap<String, StateProvider> providers;

    public SavedStateRegistry() {
        providers = new SafeIterableMap<>();
    }

    public final Bundle consumeRestoredStateForKey(String key) {
        Bundle bundle;
        // Before restored is true this throws instead of returning null.
        if (!restored) {
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        } else {
            if (restoredState == null) {
                bundle = null;
            } else {
                bundle = restoredState.getBundle(key);
            }
            // Removing the key makes each saved bundle readable once: a second call with the same
            // key returns null.
            if (restoredState != null) {
                restoredState.remove(key);
            }

            // Once the last key is consumed the whole bundle is dropped; for example, with keys a
            // and b, consuming both leaves restoredState null.
            if (restoredState == null || restoredState.isEmpty()) {
                restoredState = null;
            }
            return bundle;
        }
    }

    public final void registerSavedStateProvider(String key, StateProvider provider) {

        Object value;
        SafeIterableMap<String, StateProvider> providerMap = this.providers;
        // A new key is appended at the tail by linking mStart, mEnd, mNext and mPrevious and
        // bumping mSize directly, so providers keep their registration order.
        SafeIterableMap.Entry<String, StateProvider> entry = providerMap.get(key);
        if (entry != null) {
            value = entry.mValue;
        } else {
            SafeIterableMap.Entry<String, StateProvider> newEntry = new SafeIterableMap.Entry<String, StateProvider>(key, provider);
            ++providerMap.mSize;
            SafeIterableMap.Entry<String, StateProvider> last = providerMap.mEnd;

            if (last == null) {
                providerMap.mStart = newEntry;
            } else {
                last.mNext = newEntry;
                newEntry.mPrevious = last;
            }

            providerMap.mEnd = newEntry;
            value = null;
        }
        // A key already mapped to a non-null provider throws, and the earlier provider stays in
        // place.
        if (value != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }

    public interface RecreateListener {
        void onRecreate(SavedStateOwner owner);
    }

    public interface StateProvider {
        Bundle saveState();
    }
}

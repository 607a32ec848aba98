/*
 * Checks SavedStateRegistry's restored-state handling, provider registration into its linked map,
 * and which lifecycle events make RegistryObserver touch its registry.
 */
package app.savedstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateRegistryTest {

    @Test
    public void restoredStateIsGivenOncePerKey() {
        SavedStateRegistry registry = new SavedStateRegistry();
        // Consuming before the restored flag is set throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> registry.consumeRestoredStateForKey("a"));
        registry.restored = true;
        // Restored but without a saved bundle, any key yields null.
        assertNull(registry.consumeRestoredStateForKey("a"));

        Bundle a = new Bundle();
        a.putInt("n", 1);
        registry.restoredState = new Bundle();
        registry.restoredState.putBundle("a", a);
        registry.restoredState.putBundle("b", new Bundle());
        assertEquals(1, registry.consumeRestoredStateForKey("a").getInt("n"));
        // A key is removed once consumed, so a second call for it gets null.
        assertNull(registry.consumeRestoredStateForKey("a"));
        assertEquals(1, registry.restoredState.size());
        registry.consumeRestoredStateForKey("b");
        // Consuming the last remaining key drops the whole bundle to null.
        assertNull(registry.restoredState);
    }

    @Test
    public void aKeyTakesOneProvider() {
        SavedStateRegistry registry = new SavedStateRegistry();
        SavedStateRegistry.StateProvider first = Bundle::new;
        registry.registerSavedStateProvider("a", first);
        registry.registerSavedStateProvider("b", Bundle::new);
        // A second provider for a key already registered throws IllegalArgumentException, and the
        // first stays in place.
        assertThrows(IllegalArgumentException.class, () -> registry.registerSavedStateProvider("a", Bundle::new));
        assertEquals(2, registry.providers.mSize);
        assertEquals(first, registry.providers.get("a").mValue);
        // Entries are linked in registration order: the start is "a", its next is "b", and with
        // two entries the end's previous is the start.
        assertEquals("b", registry.providers.mStart.mNext.mKey);
        assertEquals(registry.providers.mStart, registry.providers.mEnd.mPrevious);
    }

    @Test
    public void theObserverNeedsItsRegistryOnStartAndStopOnly() {
        // The observer is built with a null registry. ON_CREATE and ON_RESUME never touch it,
        // while ON_START and ON_STOP dereference it and so throw.
        RegistryObserver observer = new RegistryObserver(null);
        observer.onStateChanged(null, Lifecycle.Event.ON_CREATE);
        observer.onStateChanged(null, Lifecycle.Event.ON_RESUME);
        assertThrows(NullPointerException.class, () -> observer.onStateChanged(null, Lifecycle.Event.ON_START));
        assertThrows(NullPointerException.class, () -> observer.onStateChanged(null, Lifecycle.Event.ON_STOP));
        new RegistryObserver(new SavedStateRegistry()).onStateChanged(null, Lifecycle.Event.ON_START);
    }
}

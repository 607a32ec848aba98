/*
 * Lifecycle observer bound to one SavedStateRegistry; on ON_START and ON_STOP its only effect is
 * dereferencing the registry, which throws NullPointerException if it is null, and every other
 * event is ignored.
 */
package app.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class RegistryObserver implements LifecycleEventObserver {

    public final SavedStateRegistry registry;

    public RegistryObserver(SavedStateRegistry registry) {
        this.registry = registry;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {

            registry.getClass();

        } else if (event == Lifecycle.Event.ON_STOP) {

            registry.getClass();
        }
    }
}

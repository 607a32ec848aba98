/*
 * A LifecycleOwner that also exposes the SavedStateRegistry holding its saved state.
 */
package app.savedstate;

import androidx.lifecycle.LifecycleOwner;

public interface SavedStateOwner extends LifecycleOwner {

    public abstract SavedStateRegistry getSavedStateRegistry();
}

// Stand-in for android.arch.lifecycle (not served by the registry): only what support library 28.0.0 touches.
// This app keeps no view models, so the store holds nothing.
package android.arch.lifecycle;

public class ViewModelStore {
    /**
     * Does nothing, where the real store clears its view models.
     */
    public final void clear() {
    }
}

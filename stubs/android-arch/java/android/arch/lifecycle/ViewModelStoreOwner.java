// Stand-in for android.arch.lifecycle (not served by the registry): only what support library 28.0.0 touches.
package android.arch.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}

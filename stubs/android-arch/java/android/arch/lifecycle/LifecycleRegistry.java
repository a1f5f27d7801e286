// Stand-in for android.arch.lifecycle (not served by the registry): only what support library 28.0.0 touches.
// It tracks the owner's state from the events it is handed.
package android.arch.lifecycle;

public class LifecycleRegistry extends Lifecycle {
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner provider) {
    }

    public void markState(State state) {
        this.state = state;
    }

    public void handleLifecycleEvent(Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                state = State.CREATED;
                break;
            case ON_START:
            case ON_PAUSE:
                state = State.STARTED;
                break;
            case ON_RESUME:
                state = State.RESUMED;
                break;
            case ON_DESTROY:
                state = State.DESTROYED;
                break;
            default:
                // ON_ANY is ignored here, where the real registry throws.
                break;
        }
    }

    @Override
    public State getCurrentState() {
        return state;
    }
}

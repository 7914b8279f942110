/*
 * Adapts a HostActivity to several owner interfaces by forwarding the back dispatcher, model
 * store, state registry, lifecycle and view lookups to that activity. The activity, owner and
 * context fields all hold the same reference. It also keeps a Handler and its own ChildManager.
 */
package unnamed;

import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;

public final class ActivityContextAdapter extends ActivityHostBase implements ModelStoreOwner, BackDispatcherOwner, RegistryOwner, AttachListener {
    public final HostActivity activity;
    public final HostActivity owner;
    public final HostActivity context;
    public final Handler handler;
    public final ChildManager childManager;

    public ActivityContextAdapter(HostActivity hostActivity) {
        this.activity = hostActivity;
        // The no-argument Handler binds to the constructing thread's Looper, so construction needs
        // a thread that has one, normally the main thread.
        Handler mainHandler = new Handler();
        this.owner = hostActivity;
        this.context = hostActivity;
        this.handler = mainHandler;
        this.childManager = new ChildManager();
    }

    @Override
    public final boolean hasWindow() {
        Window window = this.activity.getWindow();
        // peekDecorView does not create the decor view, so this reports true only after the
        // window's view hierarchy already exists.
        return window != null && window.peekDecorView() != null;
    }

    @Override
    public final OnBackPressedDispatcher getBackDispatcher() {
        return this.activity.getBackDispatcher();
    }

    @Override
    public final void onAttached() {
    }

    @Override
    public final ModelStore getModelStore() {
        return this.activity.getModelStore();
    }

    @Override
    public final StateRegistry getStateRegistry() {
        // Casts the activity's registry to StateRegistry, so a registry of any other type fails
        // here with ClassCastException.
        return (StateRegistry) this.activity.stateController.registry;
    }

    @Override
    public final Lifecycle getLifecycle() {
        return this.activity.lifecycle;
    }

    @Override
    public final View findViewById(int id) {
        return this.activity.findViewById(id);
    }
}

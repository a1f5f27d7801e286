package com.cyrevik.almeaqli;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; clients get the service itself from it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Weak, so a client holding the binder does not keep the service alive; get() may return
        // null.
        serviceReference = new WeakReference<>(service);
    }
}

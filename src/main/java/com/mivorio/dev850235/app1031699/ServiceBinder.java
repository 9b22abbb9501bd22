package com.mivorio.dev850235.app1031699;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; callers check get() for null.
 */
class ServiceBinder<T> extends Binder {
    /**
     * Clients call serviceReference.get() on each use rather than holding the service themselves.
     */
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

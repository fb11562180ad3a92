/*
 * Hands a bound client a weakly held service object of any type.
 */
package com.welvirex.lagurohani;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by a service's onBind. Clients read the service with serviceReference.get(). The
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers check for null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

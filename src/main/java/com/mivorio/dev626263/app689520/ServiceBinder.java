/*
 * A service returns one of these from onBind. The client calls serviceReference.get(), which gives
 * null once the service has been collected, so callers must check the result.
 */
package com.mivorio.dev626263.app689520;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: hands the bound client the service itself. The reference
 * is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}

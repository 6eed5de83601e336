/*
 * A Binder that carries its service weakly; a client reads serviceReference.get(), which returns
 * null once the service has been collected.
 */
package com.mivorio.dev842139.app995173;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the weak reference lets the service go once it is destroyed. */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}

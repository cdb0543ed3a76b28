/*
 * A client casts the binder it receives and calls serviceRef.get(), which returns null once the
 * service has been collected.
 */
package com.sellarex.KicauBurungKolibri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; weak, so a client that outlives the service does not keep it. */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

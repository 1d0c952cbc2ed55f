/*
 * Binder that holds its service only through a weak reference, so holding the binder does not keep
 * the service reachable.
 */
package com.branerix.souidane;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}

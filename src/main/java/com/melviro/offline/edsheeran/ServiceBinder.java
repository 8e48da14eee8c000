/*
 * Carries a local service to its bound clients in the same process; clients call serviceRef.get(),
 * which may return null.
 */
package com.melviro.offline.edsheeran;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients, who read the service from serviceRef. The
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

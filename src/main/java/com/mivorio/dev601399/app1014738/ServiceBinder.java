/*
 * Generic binder keeping a weak reference to the service that created it.
 */
package com.mivorio.dev601399.app1014738;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's local services return: it hands the bound service itself to its client.
 * The reference is weak, so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * get() returns null once the service has been garbage collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        this.serviceRef = new WeakReference<T>(service);
    }
}

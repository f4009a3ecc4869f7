package com.velrorio.ahmed_diraniii;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; get() may then yield null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

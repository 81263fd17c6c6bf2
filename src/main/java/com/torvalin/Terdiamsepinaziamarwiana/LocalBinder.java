/*
 * Wraps a service in a Binder so a client bound in the same process can reach the service object
 * itself. Clients read it through serviceRef.get(), which returns null once the service has been
 * collected.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for in-process bindings: it hands the bound service itself to the client.
 */
public class LocalBinder<T> extends Binder {

    /** Weak, so a connection left open does not keep a destroyed service alive. */
    public final WeakReference<T> serviceRef;

    public LocalBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}

/*
 * A client in the same process casts the IBinder it receives and calls getService to reach the
 * service object directly.
 */
package com.lanrivia.app;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind; it hands the service itself to the client.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

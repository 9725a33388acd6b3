/*
 * Wraps a service instance so that onBind can return it and a client in the same process can cast
 * the binder and call getService.
 */
package com.pelvolix.arabic.christian;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

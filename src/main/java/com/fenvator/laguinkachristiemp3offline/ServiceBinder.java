package com.fenvator.laguinkachristiemp3offline;

import android.os.Binder;

/**
 * Handed to clients that bind in this process, so they can call the service directly.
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

/*
 * Hands the service object itself to clients bound in the same process, typed so that getService
 * needs no cast.
 */
package com.mellazo.roqyah.aldusty;

import android.os.Binder;

/**
 * A local binder that hands a bound client the service itself.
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

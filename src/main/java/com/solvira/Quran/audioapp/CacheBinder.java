package com.solvira.Quran.audioapp;

import android.os.Binder;

/**
 * Hands the bound service to its clients in the same process.
 */
public class CacheBinder<T extends CacheCallback> extends Binder {

    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

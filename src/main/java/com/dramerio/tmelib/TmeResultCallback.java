package com.dramerio.tmelib;

/**
 * Receives a result of the library on the main thread.
 */
public interface TmeResultCallback<T> {
    /**
     * result may be null, as when the settings cannot be fetched.
     */
    void onResult(T result);
}

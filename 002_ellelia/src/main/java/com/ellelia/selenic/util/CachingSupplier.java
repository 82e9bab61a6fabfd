/*
 * Wraps a supplier so its get runs at most once: the first call checks a volatile flag, rechecks
 * it under a lock, stores the result and drops the delegate, and later calls return the stored
 * value.
 */
package com.ellelia.selenic.util;

import java.util.function.Supplier;

public class CachingSupplier<T> implements Supplier<T> {
    private volatile Supplier<T> delegate;
    private volatile boolean initialized;
    private T value;

    public CachingSupplier(Supplier<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T get() {
        if (!initialized) {
            // double-checked locking
            synchronized (this) {
                if (!initialized) {
                    T t = delegate.get();
                    value = t;
                    initialized = true;
                    // Clearing the delegate releases it and makes toString report the stored value
                    // instead.
                    delegate = null;
                    return t;
                }
            }
        }
        return value;
    }

    @Override
    public String toString() {
        Supplier<T> delegate = this.delegate;
        return delegate == null ? "<supplier that returned " + value + ">" : delegate.toString();
    }
}

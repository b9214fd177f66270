package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Creates the instance on the first request and hands out the same instance afterwards.
 */
final class zzj<T> implements Provider<T> {
    private static final Object UNINITIALIZED;

    private volatile Provider<T> provider;

    private volatile Object instance;

    zzj(ComponentFactory<T> factory, ComponentContainer container) {
        // UNINITIALIZED is a private sentinel, so a factory that returns null is stored once and
        // not called again.
        instance = UNINITIALIZED;
        provider = () -> factory.create(container);
    }

    @Override
    public final T get() {
        Object result = instance;

        if (result == UNINITIALIZED) {
            // Double-checked so only one thread runs the factory.
            synchronized (this) {
                result = instance;

                if (result == UNINITIALIZED) {
                    result = provider.get();
                    instance = result;
                    // Drops the lambda so the factory and container can be collected after
                    // creation.
                    provider = null;
                }
            }
        }

        return (T) result;
    }

    static {
        UNINITIALIZED = new Object();
    }
}

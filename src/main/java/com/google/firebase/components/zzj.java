package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Creates the instance on the first request and hands out the same instance afterwards.
 */
final class zzj<T> implements Provider<T> {
    private static final Object c;

    private volatile Provider<T> b;

    private volatile Object a;

    zzj(ComponentFactory<T> factory, ComponentContainer container) {
        // c is a private sentinel, so a factory that returns null is stored once and not called
        // again.
        a = c;
        b = () -> factory.create(container);
    }

    @Override
    public final T get() {
        Object instance = a;

        if (instance == c) {
            // Double-checked so only one thread runs the factory.
            synchronized (this) {
                instance = a;

                if (instance == c) {
                    instance = b.get();
                    a = instance;
                    // Drops the lambda so the factory and container can be collected after
                    // creation.
                    b = null;
                }
            }
        }

        return (T) instance;
    }

    static {
        c = new Object();
    }
}

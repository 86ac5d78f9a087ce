package com.ixvizo.sig.oppleblesiglib.foundation;

/**
 * An event of the mesh stack, delivered to the {@link EventHandler} on the main thread.
 */
public abstract class Event<T> {
    /** Prefix of the library's event type names. */
    public static final String PREFIX = "com.ixvizo.sig.oppleblesiglib.";
    private final T type;

    protected Event(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }
}

/*
 * Stand-in for the Bindroid library (com.bindroid), which no served registry has: a small
 * replacement with only the members this app calls. See README.md.
 */
package com.bindroid.trackable;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A value whose readers are recorded: each reader that read it during an evaluation is run
 * whenever the value changes.
 */
public class TrackableField<T> {
    private static final ThreadLocal<Runnable> EVALUATING = new ThreadLocal<>();

    private final Set<Runnable> readers = new CopyOnWriteArraySet<>();
    private volatile T value;

    /** Runs evaluation on this thread, recording reader for every field that it reads. */
    public static void track(Runnable reader, Runnable evaluation) {
        Runnable outer = EVALUATING.get();
        EVALUATING.set(reader);
        try {
            evaluation.run();
        } finally {
            EVALUATING.set(outer);
        }
    }

    public T get() {
        Runnable reader = EVALUATING.get();
        if (reader != null) {
            readers.add(reader);
        }
        return value;
    }

    public void set(T newValue) {
        if (Objects.equals(value, newValue)) {
            return;
        }
        value = newValue;
        for (Runnable reader : readers) {
            reader.run();
        }
    }
}

package com.android.internal.util;

/**
 * Stand-in for a platform interface that ACRA 4.9.2 calls (IOUtils, LogCatCollector) and that
 * newer Android releases, as run by Robolectric here, no longer ship.
 */
public interface Predicate<T> {
    boolean apply(T t);
}

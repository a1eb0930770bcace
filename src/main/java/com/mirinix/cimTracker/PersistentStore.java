/*
 * Declares a key-value store with separate accessors for strings and longs. Keys must be non-null,
 * while values may be null, both when setting and when reading.
 */
package com.mirinix.cimTracker;

import android.support.annotation.NonNull;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.core.util.Nullable;

/**
 * Persistent key-value data store.
 */
public interface PersistentStore {
    void set(@NonNull String key, @Nullable String value);

    @Nullable
    String getString(@NonNull String key);

    void set(@NonNull String key, @Nullable Long value);

    @Nullable
    Long getLong(@NonNull String key);
}

/*
 * Holds string-keyed values in a concurrent map in memory only, so they are lost when the process
 * stops; each method passes straight through to that map.
 */
package com.norsarel.plhidepro.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** In-memory key-value store whose contents do not survive a restart. */
public final class TransientStore<V> {

    /**
     * ConcurrentHashMap rejects null keys and values, so put needs both non-null.
     */
    private final Map<String, V> backing = new ConcurrentHashMap<>();

    @Nullable
    public V get(@NotNull final String key) {
        return backing.get(key);
    }

    public void put(@NotNull final String key, @NotNull final V value) {
        backing.put(key, value);
    }

    @Nullable
    public V remove(@NotNull final String key) {
        return backing.remove(key);
    }

    public void clear() {
        backing.clear();
    }

    public int size() {
        return backing.size();
    }
}

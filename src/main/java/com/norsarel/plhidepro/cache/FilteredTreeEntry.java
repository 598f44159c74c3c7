package com.norsarel.plhidepro.cache;

import java.util.List;

/**
 * Cached result of a per-player filter pass over the Brigadier command tree.
 * {@code rootNodes} is the list of top-level command names retained after
 * filtering. {@code generation} tags the state the entry was computed from;
 * an entry from an older generation is considered stale.
 */
public record FilteredTreeEntry(long generation, List<String> rootNodes) {
    public FilteredTreeEntry {
        // List.copyOf makes an immutable copy and throws on a null list or null element. Readers
        // that need to mutate must copy first.
        rootNodes = List.copyOf(rootNodes);
    }
}

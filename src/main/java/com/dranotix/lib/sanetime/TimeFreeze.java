/*
 * Keeps an immutable copy of named epoch-millisecond times; the constructor copies the given map,
 * so later changes to the caller's map never show in toDictionary.
 */
package com.dranotix.lib.sanetime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A frozen set of named times, each in milliseconds since the epoch.
 */
public final class TimeFreeze {

    private final Map<String, Long> fields;

    public TimeFreeze(Map<String, Long> fields) {
        this.fields = Collections.unmodifiableMap(new HashMap<>(fields));
    }

    /**
     * @return the named times this freeze was made with
     */
    public Map<String, Long> toDictionary() {
        return fields;
    }
}

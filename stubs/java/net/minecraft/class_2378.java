// Stand-in for Minecraft's (defaulted) Registry (net.minecraft.class_2378): ids to entries, in registration order;
// unknown ids give the default entry. Entries are made by the stand-in register(id).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class class_2378<T> {
    private final Map<class_2960, T> entries = new LinkedHashMap<>();
    private final Function<class_2960, T> factory;
    private final class_2960 defaultId;

    public class_2378(class_2960 defaultId, Function<class_2960, T> factory) {
        this.factory = factory;
        this.defaultId = defaultId;
        register(defaultId);
    }

    /** stand-in: creates and registers the entry for the id (the existing one when already registered) */
    public synchronized T register(class_2960 id) {
        return entries.computeIfAbsent(id, factory);
    }

    /** stream() */
    public synchronized Stream<T> method_10220() {
        return new ArrayList<>(entries.values()).stream();
    }

    /** getId(T), the default id for an unregistered entry */
    public synchronized class_2960 method_10221(T value) {
        for (Map.Entry<class_2960, T> entry : entries.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return defaultId;
    }

    /** get(Identifier), the default entry for an unknown id */
    public synchronized T method_10223(class_2960 id) {
        T value = entries.get(id);
        return value != null ? value : entries.get(defaultId);
    }
}

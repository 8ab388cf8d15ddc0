/*
 * Supplies new, empty collections as the mapping function for computeIfAbsent, with the collection
 * type chosen by kind. The class implements raw Function, so callers cast the result.
 */
package me.quavorix.voipmessages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.Function;

/**
 * Factory functions for computeIfAbsent; {@code kind} picks which empty collection is made.
 */
public final class CollectionFactory implements Function {

    private final int kind;

    public CollectionFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object key) {
        // Each call returns a new instance, so every new key gets its own collection. Kinds 1 and
        // 2 build the same type.
        switch (kind) {
            case 0:
                return new ArrayList<Integer>();
            case 1:
                return new ArrayList<String>();
            case 2:
                return new ArrayList<String>();
            default:
                return new LinkedHashMap<>();
        }
    }
}

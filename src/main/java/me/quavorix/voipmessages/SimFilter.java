/*
 * Tests one object against a stored argument, with the test chosen by kind, for use with
 * removeIf and similar filters.
 */
package me.quavorix.voipmessages;

import java.util.Set;
import java.util.function.Predicate;

/** Predicates for removeIf and filters, picked by kind. */
public final class SimFilter implements Predicate {
    private final int kind;
    private final Object arg;

    public SimFilter(Object arg, int kind) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final boolean test(Object obj) {
        switch (kind) {
            case 0:
                // Cases 0 and 1 match pending rows whose location field equals arg.
                return ((String) obj).startsWith((String) arg + "\t");
            case 1: {
                String location = (String) arg;
                String row = (String) obj;
                return row.startsWith(location + "\t");
            }
            case 2:
                // Matches a number whose normalized form equals arg.
                return Ui.normalize((String) obj).equals(arg);
            default: {
                Set set = (Set) arg;
                Store.Msg item = (Store.Msg) obj;
                // The id is boxed, so the set must hold Long values for a match.
                return set.contains(item.id);
            }
        }
    }
}

/*
 * Tests one object against a stored argument, with the test chosen by classId, for use with
 * removeIf and similar filters.
 */
package me.quavorix.voipmessages;

import java.util.Set;
import java.util.function.Predicate;

/** Predicates for removeIf and filters, picked by classId. */
public final class SimFilter implements Predicate {
    private final int classId;
    private final Object arg;

    public SimFilter(Object obj, int i) {
        this.classId = i;
        arg = obj;
    }

    @Override
    public final boolean test(Object obj) {
        int i = this.classId;
        Object localArguments = arg;
        switch (i) {
            case 0:
                // Cases 0 and 1 match pending rows whose location field equals arg.
                return ((String) obj).startsWith((String) localArguments + "\t");
            case 1: {
                String str = (String) localArguments;
                String str2 = (String) obj;
                return str2.startsWith(str + "\t");
            }
            case 2:
                // Matches a number whose normalized form equals arg.
                return Ui.normalize((String) obj).equals((String) localArguments);
            default: {
                Set set = (Set) localArguments;
                Store.Msg item = (Store.Msg) obj;
                // The id is boxed, so the set must hold Long values for a match.
                return set.contains(item.id);
            }
        }
    }
}

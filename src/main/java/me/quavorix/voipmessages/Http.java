/*
 * Holds one HTTP response's status code, header map and body bytes, and finds its Content-Type.
 * contentType() scans the map with a case-insensitive key match. It skips null keys and matching
 * entries whose value list is empty, then returns the first value of the first usable entry, or
 * null.
 */
package me.quavorix.voipmessages;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/** HTTP helpers' types. */
final class Http {
/** Immutable-ish bag for an HTTP response. */
static final class Response {
    final int status;
    final byte[] body;
    final Map headers;

    Response(int status, Map headers, byte[] body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    /** First Content-Type header value, or null. */
    final String contentType() {
        Iterator it = this.headers.entrySet().iterator();

        while(true) {
            Entry entry;
            while(true) {
                if (!it.hasNext()) {
                    return null;
                }

                entry = (Entry)it.next();
                if (entry.getKey() != null && ((String)entry.getKey()).equalsIgnoreCase("Content-Type")) {
                    break;
                }
            }

            // A matching key with no values does not end the search, so a later key differing only
            // in case, such as "content-type", can still supply the value.
            if (!((List)entry.getValue()).isEmpty()) {
                return (String)((List)entry.getValue()).get(0);
            }
        }
    }
}
}

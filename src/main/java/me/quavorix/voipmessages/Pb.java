/*
 * Decodes protobuf bytes in one pass into a map from field number to all of that field's raw
 * values, in arrival order. Varints and fixed-width fields are stored as Long, and
 * length-delimited fields as byte arrays. The accessors interpret these values only when asked:
 * scalars take the last occurrence, and embedded messages are parsed again on each call. Truncated
 * input and unknown wire types throw IllegalArgumentException.
 */
package me.quavorix.voipmessages;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A minimal protobuf reader — varints, fixed-width, and length-delimited fields. Any other wire type
 * throws.
 */
final class Pb {

    /** field number -> decoded values. */
    private final HashMap<Integer, List<Object>> parsed = new HashMap<>();

    static Pb parse(byte[] b) {
        Pb reader = new Pb();
        // A one-element array acts as a cursor that varint and fixed advance in place.
        int[] i = {0};
        while (i[0] < b.length) {
            long key = varint(b, i);
            // The key's low 3 bits give the wire type and the rest the field number. Key 18 gives
            // field 2, wire 2.
            int field = (int) (key >>> 3);
            int wire = (int) (key & 7);
            Object value;
            switch (wire) {
                case 0:
                    value = varint(b, i);
                    break;
                case 1:
                    value = fixed(b, i, 8);
                    break;
                case 5:
                    value = fixed(b, i, 4);
                    break;
                case 2:
                    long size = varint(b, i);
                    // Checking the length against the remaining bytes keeps arraycopy from reading
                    // past the end.
                    if (size < 0 || size > b.length - i[0]) {
                        throw new IllegalArgumentException("protobuf: truncated");
                    }
                    int len = (int) size;
                    byte[] data = new byte[len];
                    System.arraycopy(b, i[0], data, 0, len);
                    i[0] += len;
                    value = data;
                    break;
                default:
                    throw new IllegalArgumentException("protobuf: wire type " + wire);
            }
            // Repeats are appended, not replaced, so both last and the list accessors can use
            // them.
            reader.parsed.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
        }
        return reader;
    }

    private static long varint(byte[] b, int[] i) {
        long r = 0;
        int shift = 0;
        while (true) {
            if (i[0] >= b.length) throw new IllegalArgumentException("protobuf: truncated");
            int c = b[i[0]++] & 0xff;
            // Each byte contributes its low 7 bits, least significant first. For the bytes 0xAC
            // 0x02, 44 | (2 << 7) gives 300.
            r |= (long) (c & 0x7f) << shift;
            if ((c & 0x80) == 0) return r;
            shift += 7;
        }
    }

    private static long fixed(byte[] b, int[] i, int n) {
        if (n > b.length - i[0]) throw new IllegalArgumentException("protobuf: truncated");
        long v = 0;
        // Little-endian: the bytes 01 00 00 00 read as 1.
        for (int k = 0; k < n; k++) v |= (long) (b[i[0] + k] & 0xff) << (8 * k);
        i[0] += n;
        return v;
    }

    private Object last(int field) {
        List<Object> values = parsed.get(field);
        // Returning the last value makes a later copy of a scalar field override earlier ones.
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** String field: last occurrence, or "". */
    String str(int field) {
        Object v = last(field);
        // A missing field, or one stored as a number, yields the empty string.
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : "";
    }

    /** Integer field: last occurrence, or 0. */
    long num(int field) {
        Object v = last(field);
        // Fixed-width values are also stored as Long, so num returns those as well as varints.
        return v instanceof Long ? (Long) v : 0;
    }

    /** Repeated string field (field 9). */
    ArrayList<String> strs() {
        ArrayList<String> result = new ArrayList<>();
        List<Object> values = parsed.get(9);
        if (values != null) {
            for (Object v : values) {
                if (v instanceof byte[]) result.add(new String((byte[]) v, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** Embedded message field: last occurrence parsed, or empty. */
    Pb msg(int field) {
        Object v = last(field);
        // Parsing runs on every call, and a malformed nested message throws here. An absent field
        // gives an empty Pb whose accessors return defaults.
        return v instanceof byte[] ? parse((byte[]) v) : new Pb();
    }

    /** Repeated embedded message field. */
    ArrayList<Pb> msgs(int field) {
        ArrayList<Pb> result = new ArrayList<>();
        List<Object> values = parsed.get(field);
        if (values != null) {
            for (Object v : values) {
                if (v instanceof byte[]) result.add(parse((byte[]) v));
            }
        }
        return result;
    }

    /** Whether field 15 is present. */
    boolean has() {
        // Only presence is tested; any number of occurrences or any value counts.
        return parsed.containsKey(15);
    }
}

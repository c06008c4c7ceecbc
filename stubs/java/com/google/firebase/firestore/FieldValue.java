/* Stand-in for Cloud Firestore's FieldValue: the server-timestamp sentinel, which the store replaces with the write time, and a numeric increment, which it adds to the stored number. */
package com.google.firebase.firestore;

import java.util.Date;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue(null);
    private final Long increment;

    private FieldValue(Long increment) {
        this.increment = increment;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    // the value stored in place of old; a field that holds no number counts from 0
    Object apply(Object old) {
        if (increment == null) {
            return new Date();
        }
        if (old instanceof Double || old instanceof Float) {
            return ((Number) old).doubleValue() + increment;
        }
        return old instanceof Number ? ((Number) old).longValue() + increment : increment;
    }
}

/* Stand-in for Cloud Firestore's Query: equality and range filters, order by and limit, run over the stored documents of one collection. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    // each filter is {field, sign, value}: sign 0 for equal, -1 for less than, 1 for greater than
    private final List<Object[]> filters;
    private final String orderField;
    private final Direction direction;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<Object[]>(), null, Direction.ASCENDING, -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters, String orderField, Direction direction, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    private Query where(String field, int sign, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, sign, value});
        return new Query(firestore, path, more, orderField, direction, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, 0, value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, -1, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, 1, value);
    }

    /**
     * Each call here replaces the earlier order, while Firestore adds it as a further sort key
     * after those already given.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, path, filters, field, direction, limit);
    }

    /**
     * A limit of zero or below is accepted here, with a negative one meaning no limit, while
     * Firestore throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, filters, orderField, direction, limit);
    }

    public Task<QuerySnapshot> get() {
        // a range filter orders by its field, as Firestore does; otherwise documents come in id order
        String sortField = orderField;
        for (Object[] f : filters) {
            if (sortField == null && (Integer) f[1] != 0) {
                sortField = (String) f[0];
            }
        }
        List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : firestore.documents(path).entrySet()) {
            if (matches(doc.getValue()) && (sortField == null || doc.getValue().containsKey(sortField))) {
                found.add(doc);
            }
        }
        if (sortField != null) {
            final String field = sortField;
            // Values of different kinds count as equal in this sort, while Firestore orders them
            // by its fixed order of value types.
            Collections.sort(found, (a, b) -> {
                Integer c = compare(a.getValue().get(field), b.getValue().get(field));
                return c == null ? 0 : c;
            });
            if (direction == Direction.DESCENDING) {
                Collections.reverse(found);
            }
        }
        List<DocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : found) {
            if (limit >= 0 && result.size() == limit) {
                break;
            }
            result.add(new DocumentSnapshot(new DocumentReference(firestore, path, doc.getKey()), new HashMap<>(doc.getValue())));
        }
        return FirebaseFirestore.answer(new QuerySnapshot(result));
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            Integer c = compare(data.get((String) f[0]), f[2]);
            if (c == null || Integer.signum(c) != (Integer) f[1]) {
                return false;
            }
        }
        return true;
    }

    // Firestore compares only values of one kind (all numbers count as one); null means not comparable
    @SuppressWarnings("unchecked")
    static Integer compare(Object a, Object b) {
        // A null, list or map never compares here, so whereEqualTo with one of these matches
        // nothing, while Firestore matches equal values of those kinds.
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return null;
    }
}

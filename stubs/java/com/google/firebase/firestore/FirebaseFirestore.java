/* Stand-in for Cloud Firestore: an in-memory document store, seeded from the class-path resource seed.json beside this class. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.UUID;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("seed.json")) {
            JSONObject seed = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (Iterator<String> c = seed.keys(); c.hasNext(); ) {
                String path = c.next();
                JSONObject docs = seed.getJSONObject(path);
                for (Iterator<String> d = docs.keys(); d.hasNext(); ) {
                    String id = d.next();
                    JSONObject fields = docs.getJSONObject(id);
                    Map<String, Object> data = new HashMap<>();
                    for (Iterator<String> f = fields.keys(); f.hasNext(); ) {
                        String field = f.next();
                        data.put(field, fields.get(field));
                    }
                    documents(path).put(id, data);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Firestore stand-in: cannot read seed.json", e);
        }
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    // the documents of one collection, ordered by id as Firestore returns them
    Map<String, Map<String, Object>> documents(String collectionPath) {
        Map<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs == null) {
            docs = new TreeMap<>();
            collections.put(collectionPath, docs);
        }
        return docs;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    // sentinels become what they stand for against the old value; dates are copied so the caller's object stays its own
    static Object resolve(Object value, Object old) {
        if (value instanceof FieldValue) {
            return ((FieldValue) value).apply(old);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    // results reach the caller on the main thread, as the real client delivers them
    static <T> Task<T> answer(final T result) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> result);
    }

    static <T> Task<T> fail(final Exception e) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, () -> {
            throw e;
        });
    }
}

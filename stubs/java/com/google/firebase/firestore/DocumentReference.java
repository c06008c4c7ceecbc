/* Stand-in for Cloud Firestore's DocumentReference: read, whole write, single-field update and sub-collections of one stored document. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, this.collectionPath + "/" + id + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data = firestore.documents(collectionPath).get(id);
        return FirebaseFirestore.answer(new DocumentSnapshot(this, data == null ? null : new HashMap<>(data)));
    }

    public Task<Void> set(Map<String, Object> data) {
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            stored.put(e.getKey(), FirebaseFirestore.resolve(e.getValue(), null));
        }
        firestore.documents(collectionPath).put(id, stored);
        return FirebaseFirestore.answer(null);
    }

    /**
     * The field name is used as a literal key here, whereas the real update reads dots in it as a
     * path into nested maps.
     */
    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = firestore.documents(collectionPath).get(id);
        if (data == null) {
            return FirebaseFirestore.fail(new IllegalStateException("NOT_FOUND: No document to update: " + collectionPath + "/" + id));
        }
        data.put(field, FirebaseFirestore.resolve(value, data.get(field)));
        return FirebaseFirestore.answer(null);
    }
}

/* Stand-in for Cloud Firestore's DocumentReference: read, single-field update and sub-collections of one stored document. */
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

    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = firestore.documents(collectionPath).get(id);
        if (data == null) {
            return FirebaseFirestore.fail(new IllegalStateException("NOT_FOUND: No document to update: " + collectionPath + "/" + id));
        }
        data.put(field, FirebaseFirestore.resolve(value));
        return FirebaseFirestore.answer(null);
    }
}

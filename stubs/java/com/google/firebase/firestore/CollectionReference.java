/* Stand-in for Cloud Firestore's CollectionReference: a query over all documents of one collection path, plus document lookup and add with a generated id. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path, documentPath);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        String id = FirebaseFirestore.newId();
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            stored.put(e.getKey(), FirebaseFirestore.resolve(e.getValue()));
        }
        firestore.documents(path).put(id, stored);
        return FirebaseFirestore.answer(document(id));
    }
}

/* Stand-in for Cloud Firestore's CollectionReference: a query over all documents of one collection path, plus document lookup, and add or a new reference with a generated id. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path, documentPath);
    }

    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        DocumentReference document = document();
        document.set(data);
        return FirebaseFirestore.answer(document);
    }
}

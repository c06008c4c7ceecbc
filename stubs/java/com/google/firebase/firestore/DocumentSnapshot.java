/* Stand-in for Cloud Firestore's DocumentSnapshot: a copy of one document's fields (or none if it does not exist) with typed getters. */
package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    private Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    // numbers stored as int or long read as double, as in Firestore
    public Double getDouble(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.doubleValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Date getDate(String field) {
        Date d = (Date) get(field);
        return d == null ? null : new Date(d.getTime());
    }

    public GeoPoint getGeoPoint(String field) {
        return (GeoPoint) get(field);
    }
}

/* Stand-in for Firebase Auth's FirebaseUser: the signed-in account's id, e-mail and creation time. */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final FirebaseUserMetadata metadata;

    FirebaseUser(String uid, String email, long creationTimestamp) {
        this.uid = uid;
        this.email = email;
        this.metadata = new FirebaseUserMetadata(creationTimestamp);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }
}

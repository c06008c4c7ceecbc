/*
 * Saves free-text messages from the signed-in user to Firestore as new documents carrying the user
 * id, email, body and a server-set added time, with deleted and checked flags that both start
 * false.
 */
package com.selsatec.app.db;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class UserResponse {

    final String dbname = "user-response";
    CollectionReference db = null;
    public String uid = "";
    public String email = "";

    public  UserResponse(){
        db = FirebaseFirestore.getInstance().collection(dbname);
        uid = FirebaseAuth.getInstance().getUid();
        // Without a signed-in user, getCurrentUser returns null and getEmail throws; the catch
        // keeps email as an empty string.
        try {
            email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        }catch (Exception e){

        }
    }

    public void addNew(String body, OnSuccessListener<DocumentReference> successListener, OnFailureListener failureListener){
        Map<String, Object> newResponse = new HashMap<>();
        newResponse.put("user_id", uid);
        newResponse.put("email", email);
        newResponse.put("body", body);
        newResponse.put("deleted",false);
        newResponse.put("checked",false);
        newResponse.put("added", FieldValue.serverTimestamp());
        // Each call adds a new document with a generated id; the outcome reaches the caller only
        // through the two listeners.
        db.add(newResponse).addOnSuccessListener(successListener).addOnFailureListener(failureListener);
    }

}

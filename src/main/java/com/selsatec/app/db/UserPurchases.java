/*
 * Records purchases for the signed-in user in Firestore, each as a new document tagged with user
 * id, email, sku, type, amount and a server-set added time. It also reads back the user's live
 * purchases, filtered on the deleted flag.
 */
package com.selsatec.app.db;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

public class UserPurchases {

    final String dbname = "user-purchases";
    CollectionReference db = null;
    public String uid = "";
    public String email = "";

    public  UserPurchases(){
        db = FirebaseFirestore.getInstance().collection(dbname);
        uid = FirebaseAuth.getInstance().getUid();
        // getCurrentUser returns null when nobody is signed in, so getEmail would throw; the catch
        // leaves email as an empty string in that case.
        try {
            email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        }catch (Exception e){

        }
    }

    public void getPurchases(OnCompleteListener<QuerySnapshot> listener){
        db.whereEqualTo("user_id", uid).whereEqualTo("deleted",false).get().addOnCompleteListener(listener);
    }

    public void addNewPurchase(String sku,String type,double amount,String gpid, OnSuccessListener<DocumentReference> successListener, OnFailureListener failureListener){
        Map<String, Object> newResponse = new HashMap<>();
        newResponse.put("user_id", uid);
        newResponse.put("email", email);
        newResponse.put("sku", sku);
        newResponse.put("type", type);
        newResponse.put("amount", amount);
        newResponse.put("deleted",false);
        newResponse.put("gpid", gpid);
        // serverTimestamp is filled in by Firestore when the write is applied, so the time comes
        // from the server clock, not the device.
        newResponse.put("added", FieldValue.serverTimestamp());
        db.add(newResponse).addOnSuccessListener(successListener).addOnFailureListener(failureListener);
    }

}

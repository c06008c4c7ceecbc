/*
 * Finds or creates the signed-in user's subscription record in Firestore and remembers its
 * document id in fid so later updates can target it. getSubscription must run first: when no
 * record exists, it adds a default one of type classic with a server-set start. Until fid is set,
 * updateSubscription does nothing.
 */
package com.selsatec.app.db;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

public class UserSubscription {

    final String dbname = "user-subscriptions";
    CollectionReference db = null;
    public String uid = "";

    /**
     * Set asynchronously: for a newly created record it is filled only when the add succeeds,
     * which can be after the listener passed to getSubscription has already run.
     */
    String fid = "";

    public  UserSubscription(){
        db = FirebaseFirestore.getInstance().collection(dbname);
        uid = FirebaseAuth.getInstance().getUid();
    }

    public void updateSubscription(String type,String subscriptionId,boolean measure) {
        if (!fid.equals("")) {
            try {
                DocumentReference subscription = db.document(fid);
                // The two fields are sent as separate updates, each its own write.
                subscription.update("type", type);
                subscription.update("subscription_id", subscriptionId);
            } catch (Exception e) {

            }
        }
    }

    public void getSubscription(OnCompleteListener<QuerySnapshot> listener){
        try {
            db.whereEqualTo("user_id", uid).whereEqualTo("deleted",false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    // The listener receives the lookup task, so for a new user it sees an empty
                    // result even while a default record is being added.
                    if (task.getResult().isEmpty()) {
                        Map<String, Object> details = new HashMap<>();
                        details.put("deleted", false);
                        details.put("user_id", uid);
                        details.put("subscription_start", FieldValue.serverTimestamp());
                        details.put("type","classic");
                        details.put("subscription_id","");
                        db.add(details).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                fid = documentReference.getId();
                            }
                        });
                    } else {
                        // If several live records exist, the first one returned is used.
                        DocumentReference dr = task.getResult().getDocuments().get(0).getReference();
                        fid = dr.getId();
                    }
                    listener.onComplete(task);
                }
            });
        }catch (Exception e){

        }
    }

}

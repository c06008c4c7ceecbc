/*
 * Looks up and redeems coupon codes in the Firestore coupon-codes collection, where each code is a
 * document id. checkCoupon hands the raw read to the caller, while markUsed reads the same
 * document and, when it exists, stamps it used with the signed-in user's id before passing the
 * read result on.
 */
package com.selsatec.app.db;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

//stores a list of coupon codes and whether they are used yet
public class CouponCodes {
    final String dbname = "coupon-codes";
    CollectionReference db = null;
    public String uid = "";

    public CouponCodes() {
        db = FirebaseFirestore.getInstance().collection(dbname);
        // Captured once; it is null if no user is signed in at construction, and a later sign-in
        // is not picked up.
        uid = FirebaseAuth.getInstance().getUid();
    }

    //couponcode is the document id
    public void checkCoupon(String couponCode, OnCompleteListener<DocumentSnapshot> listener) {
        db.document(couponCode).get().addOnCompleteListener(listener);
    }

    public void markUsed(String couponCode, final OnCompleteListener<DocumentSnapshot> listener) {
        db.document(couponCode).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // Only an existing document is updated; the two fields go out as separate,
                // unawaited updates, and the listener is told about the read, not the writes.
                if (task.isSuccessful() && task.getResult().exists()) {

                    DocumentReference dr = db.document(task.getResult().getId());
                    dr.update("used",true);
                    dr.update("uid",uid);
                }
                if (listener!=null)
                    listener.onComplete(task);
            }
        });
    }
}

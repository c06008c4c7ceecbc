/*
 * Tracks referrals between users in one Firestore collection and rewards referrers by editing
 * their record in the subscriptions collection. consumeReferral records, once per pair, that the
 * current user arrived through another user's referral, then calls updatePoints for the referrer.
 * checkReferrer lets the referrer see a new referral by marking it viewed. updatePoints shifts the
 * referrer's subscription_start date rather than storing a points total.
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

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserReferrer {

    final String dbname = "user-referrer";
    final String dbusername = "user-subscriptions";
    CollectionReference db = null;
    CollectionReference dbuser = null;
    public String uid = "";

    public  UserReferrer(){
        db = FirebaseFirestore.getInstance().collection(dbname);
        dbuser = FirebaseFirestore.getInstance().collection(dbusername);
        uid = FirebaseAuth.getInstance().getUid();
    }

    /**
     * from is the referring user's id. A record is added only when the lookup succeeds and finds
     * none for this from and to pair, so a call made after that record exists adds nothing. The
     * listener receives the lookup task in every case.
     */
    public void consumeReferral(String from,OnCompleteListener<QuerySnapshot> listener){
        db.whereEqualTo("to", uid).whereEqualTo("from",from).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if(task.isSuccessful() && task.getResult().isEmpty()){
                    Map<String, Object> details = new HashMap<>();
                    details.put("from",from);
                    details.put("to",uid);
                    details.put("viewed",false);
                    details.put("opened", FieldValue.serverTimestamp());
                    db.add(details).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {

                        }
                    });
                    updatePoints(from,1000);
                }
                listener.onComplete(task);
            }
        });
    }

    /**
     * Marks only the first unviewed referral made by the current user as viewed on each call, so
     * several pending referrals surface one at a time.
     */
    public  void checkReferrer(OnCompleteListener<QuerySnapshot> listener){
        try {
            db.whereEqualTo("from", uid).whereEqualTo("viewed",false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful() && !task.getResult().isEmpty()) {
                        DocumentReference dr = task.getResult().getDocuments().get(0).getReference();
                        dr.update("viewed", true);
                    }
                    listener.onComplete(task);
                }
            });
        }catch (Exception e){

        }
    }

    /**
     * Nothing happens for a blank referrer id; otherwise the first subscription document with that
     * user_id is changed.
     */
    public void updatePoints(String from,int pointsToAdd){
        if(!from.trim().equals("")) {
            dbuser.whereEqualTo("user_id", from).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (!task.getResult().isEmpty()) {
                        DocumentReference dr = task.getResult().getDocuments().get(0).getReference();

                        Date subscriptionStart = task.getResult().getDocuments().get(0).getDate("subscription_start");

                        Calendar calendarStart = Calendar.getInstance();
                        calendarStart.setTime(subscriptionStart);
                        // The period is taken to end 60 days after subscription_start; diffInDays
                        // is the time left until that end, negative once it has passed.
                        calendarStart.add(Calendar.DATE, 60);
                        Calendar calendarNow = Calendar.getInstance();

                        long diffInTime = calendarStart.getTimeInMillis() - calendarNow.getTimeInMillis();
                        // Example: a start 10 days ago leaves 50 days, so the start moves 30 days
                        // later, leaving 80; a start 70 days ago gives minus 10, so the start
                        // becomes 30 days before now, leaving 30.
                        double diffInDays = diffInTime / (1000.0 * 60 * 60 * 24);

                        // Expired: restart from 30 days ago; otherwise push the start forward by 30 days
                        if (diffInDays <= 0) {
                            calendarNow.add(Calendar.DATE, -30);
                            dr.update("subscription_start", calendarNow.getTime());
                        } else {
                            long milliSeconds = 30L;
                            milliSeconds = milliSeconds * 1000 * 60 * 60 * 24;
                            subscriptionStart.setTime(subscriptionStart.getTime() + milliSeconds);
                            dr.update("subscription_start", subscriptionStart);
                        }
                    }
                }
            });
        }
    }
}

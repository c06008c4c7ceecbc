/*
 * Manages the signed-in user's profile (name, email, points) in user-details and their
 * subscription in user-subscriptions. getDetails must run first: it finds or creates the profile
 * and stores its id in profileId, which every other method writes through. Until then add30Days,
 * addXDays, updatePoints and setPoints do nothing. add30Days and addXDays read the profile, then
 * the user's first non-deleted subscription, and move its subscription_start so the 60-day window
 * covers more days; add30Days also charges 1000 points. Callers get the raw Firestore tasks
 * through completion listeners.
 */
package com.selsatec.app.db;

import android.content.Context;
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
import com.selsatec.app.util.PreferenceHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

//store email address and points score
public class UserDetails {
    final String dbname = "user-details";
    final String dbnameSub = "user-subscriptions";
    CollectionReference db = null;
    CollectionReference dbsub = null;
    public String uid = "";
    /**
     * Document id of the profile, set by getDetails; empty until then.
     */
    public String profileId = "";
    public UserDetails() {
        db = FirebaseFirestore.getInstance().collection(dbname);
        dbsub = FirebaseFirestore.getInstance().collection(dbnameSub);
        // Captured once at construction; a later change of signed-in user is not seen.
        uid = FirebaseAuth.getInstance().getUid();
    }
    public void add30Days(final OnCompleteListener<DocumentSnapshot> onCompleteListener, final OnCompleteListener<QuerySnapshot> onCompleteListener2) {
        if (!profileId.trim().equals("")) {
            // The try only covers starting the read; exceptions thrown later inside the callbacks
            // are not caught here.
            try {
                final DocumentReference profile = db.document(profileId);
                profile.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // A failed profile read ends with the first listener. A successful one
                        // goes on to the subscription query and reports only through the second
                        // listener.
                        if (task.isSuccessful()) {
                            dbsub.whereEqualTo("user_id", uid).whereEqualTo("deleted", false).get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> taskSub) {
                                            if (taskSub.isSuccessful() && !taskSub.getResult().isEmpty()) {
                                                // Only the first matching subscription is used. With
                                                // none, nothing changes, but the second listener is
                                                // still called.
                                                DocumentReference dr = taskSub.getResult().getDocuments().get(0).getReference();
                                                double currentPoints = task.getResult().getDouble("points");
                                                Date subscriptionStart = taskSub.getResult().getDocuments().get(0).getDate("subscription_start");

                                                Calendar calendarStart = Calendar.getInstance();
                                                calendarStart.setTime(subscriptionStart);
                                                // A subscription runs for 60 days from
                                                // subscription_start, so start + 60 days is the end
                                                // date and moving the start later extends it.
                                                calendarStart.add(Calendar.DAY_OF_MONTH, 60);

                                                Calendar calendarNow = Calendar.getInstance();
                                                // Days left = (end − now) in fractional days. Zero
                                                // or less means expired, so the start is reset to
                                                // now − 30 days and the end becomes now + 30. For
                                                // example, a start 70 days ago gives −10, and the
                                                // new end is 30 days from today.
                                                if ((calendarStart.getTimeInMillis() - calendarNow.getTimeInMillis()) / (1000.0 * 60 * 60 * 24) <= 0) {
                                                    calendarNow.add(Calendar.DAY_OF_MONTH,-30);
                                                    dr.update("subscription_start",calendarNow.getTime());
                                                } else {
                                                    // Still active, so the start moves by 30 days in
                                                    // milliseconds: 30 × 86,400,000 = 2,592,000,000.
                                                    // That is beyond the int range, so it is computed in
                                                    // a long. For example, a start 50 days ago (end in
                                                    // 10 days) becomes a start 20 days ago (end in 40).
                                                    long secondsToAdd = 30;
                                                    secondsToAdd = secondsToAdd * 24 * 60 * 60 * 1000;
                                                    subscriptionStart.setTime(subscriptionStart.getTime()+secondsToAdd);
                                                    dr.update("subscription_start",subscriptionStart);
                                                }

                                                // The charge applies in both branches. Below 1000
                                                // the balance is set to 0 rather than going
                                                // negative: 1250 becomes 250, 600 becomes 0.
                                                if (currentPoints >= 1000) {
                                                    currentPoints = currentPoints - 1000;
                                                    profile.update("points",currentPoints);
                                                } else {
                                                    currentPoints = 0;
                                                    profile.update("points",currentPoints);
                                                }
                                            }
                                            // An empty subscription result still reaches the
                                            // caller here as a successful task.
                                            if (onCompleteListener2!=null)
                                                onCompleteListener2.onComplete(taskSub);
                                        }
                                    });
                        } else {
                            if (onCompleteListener!=null)
                                onCompleteListener.onComplete(task);
                        }
                    }
                });
            } catch (Exception e) {}
        }
    }
    //add X days to the subscription
    public void addXDays(final int days, final OnCompleteListener<DocumentSnapshot> onCompleteListener, final OnCompleteListener<QuerySnapshot> onCompleteListener2) {
        // Same read-then-query flow and listener rules as add30Days, with a variable day count and
        // no points charge.
        if (!profileId.trim().equals("")) {
            try {
                final DocumentReference profile = db.document(profileId);
                profile.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            dbsub.whereEqualTo("user_id", uid).whereEqualTo("deleted", false).get()
                                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                        @Override
                                        public void onComplete(@NonNull Task<QuerySnapshot> taskSub) {
                                            if (taskSub.isSuccessful() && !taskSub.getResult().isEmpty()) {
                                                DocumentReference dr = taskSub.getResult().getDocuments().get(0).getReference();
                                                double currentPoints = task.getResult().getDouble("points");
                                                Date subscriptionStart = taskSub.getResult().getDocuments().get(0).getDate("subscription_start");

                                                Calendar calendarStart = Calendar.getInstance();
                                                calendarStart.setTime(subscriptionStart);
                                                calendarStart.add(Calendar.DAY_OF_MONTH, 60);

                                                Calendar calendarNow = Calendar.getInstance();
                                                if ((calendarStart.getTimeInMillis() - calendarNow.getTimeInMillis()) / (1000.0 * 60 * 60 * 24) <= 0) {
                                                    // Expired case: start = now + days − 60, so the end
                                                    // lands exactly `days` from now. For example, days =
                                                    // 7 puts the start 53 days ago and leaves 7 days.
                                                    calendarNow.add(Calendar.DAY_OF_MONTH,days-60);
                                                    dr.update("subscription_start",calendarNow.getTime());
                                                } else {
                                                    // Active case adds days × 86,400,000 ms in long
                                                    // arithmetic; 90 days is 7,776,000,000 ms. A
                                                    // negative days shortens the subscription.
                                                    long secondsToAdd = days;
                                                    secondsToAdd = secondsToAdd * 24 * 60 * 60 * 1000;
                                                    subscriptionStart.setTime(subscriptionStart.getTime()+secondsToAdd);
                                                    dr.update("subscription_start",subscriptionStart);
                                                }
                                            }
                                            if (onCompleteListener2!=null)
                                                onCompleteListener2.onComplete(taskSub);
                                        }
                                    });
                        } else {
                            if (onCompleteListener!=null)
                                onCompleteListener.onComplete(task);
                        }
                    }
                });
            } catch (Exception e) {}
        }
    }
    /**
     * Finds the user's non-deleted profile, creating one on first use, and sets profileId before
     * calling the listener on both success paths. The listener gets the original query task, so
     * after a creation it sees an empty result even though a profile now exists.
     */
    public void getDetails(final Context context, final OnCompleteListener<QuerySnapshot> listener) {
        try {
            db.whereEqualTo("user_id", uid).whereEqualTo("deleted", false).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // On a failed query profileId stays unchanged and the task is passed
                            // straight back.
                            if (!task.isSuccessful()) {
                                listener.onComplete(task);
                                return;
                            }
                            if (task.getResult().isEmpty()) {
                                String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
                                // The default name is the part of the email before '@', so
                                // name@host gives "name". This needs a signed-in user whose email
                                // contains '@'.
                                int indexAt = email.indexOf('@');
                                //create new
                                Map<String, Object> details = new HashMap<>();
                                //deleted is just ignore current record option
                                details.put("deleted", false);
                                details.put("verified", true);
                                details.put("user_id", uid);
                                details.put("points", 0);
                                details.put("last_accessed", FieldValue.serverTimestamp());
                                details.put("name", email.substring(0,indexAt));
                                details.put("email", email);
                                details.put("pointsversion", 1);
                                // db.document() generates the id locally, so profileId is usable
                                // at once, before the set reaches the server.
                                DocumentReference newDoc = db.document();
                                profileId = newDoc.getId();
                                newDoc.set(details);
                            } else {
                                DocumentReference dr = task.getResult().getDocuments().get(0).getReference();
                                //for users who signed in before points/10
                                Double pv = task.getResult().getDocuments().get(0).getDouble("pointsversion");
                                if (pv==null) {
                                    Double points = task.getResult().getDocuments().get(0).getDouble("points");
                                    points = points / 10;
                                    dr.update("points",points);
                                    dr.update("pointsversion",1);
                                    PreferenceHelper.getInstance(context).putStringSettingsValue("pointsversion","updated");
                                } else {
                                    PreferenceHelper.getInstance(context).putStringSettingsValue("pointsversion","normal");
                                }
                                // Extra matching profiles are ignored; the first becomes
                                // profileId.
                                profileId = dr.getId();
                                //keep this user active
                                dr.update("last_accessed",FieldValue.serverTimestamp());
                            }
                            listener.onComplete(task);
                        }
                    });
        } catch (Exception e) {}
    }

    public void updateName(String name) {
        // Needs getDetails to have set profileId first; any exception thrown while starting the
        // update is swallowed.
        try {
            DocumentReference contact = db.document(profileId);
            contact.update("name", name);
        } catch (Exception e) {

        }
    }

    /**
     * pointsToAdd may be negative. The increment is applied on the server, so changes made at the
     * same time are not lost.
     */
    public void updatePoints(final int pointsToAdd, final OnCompleteListener<DocumentSnapshot> onCompleteListener) {
        if (!profileId.trim().equals("")) {
            try {
                final DocumentReference profile = db.document(profileId);

                profile.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // The read result is not inspected: the increment is sent whether the read
                        // succeeded or not, and the listener gets the read task, not the write
                        // outcome.
                        profile.update("points",FieldValue.increment(pointsToAdd));

                        if (onCompleteListener!=null)
                            onCompleteListener.onComplete(task);
                    }
                });
            } catch (Exception e) {}
        }
    }

    public void setPoints(final int points, final OnCompleteListener<DocumentSnapshot> onCompleteListener) {
        if (!profileId.trim().equals("")) {
            try {
                final DocumentReference profile = db.document(profileId);

                profile.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // Overwrites points with an absolute value, unlike updatePoints. The read
                        // before it only delays the listener call; its data is unused.
                        profile.update("points",points);

                        if (onCompleteListener!=null)
                            onCompleteListener.onComplete(task);
                    }
                });
            } catch (Exception e) {}
        }
    }
}

/*
 * Keeps a per-user list of recently visited destinations in Firestore, using a deleted flag for
 * soft deletion. addNewHistory looks for a live entry at exactly the same coordinates and either
 * refreshes it or inserts a new document, so a repeat visit moves an entry to the top instead of
 * duplicating it. getHistory reads the live entries newest first by last_accessed, and
 * resetHistory hides them by flagging them deleted.
 */
package com.selsatec.app.db;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.search.SearchResult;

import java.util.HashMap;
import java.util.Map;

public class UserHistory {

    final String dbname = "user-recent-destinations";
    CollectionReference db = null;
    public String uid = "";

    public  UserHistory(){
        db = FirebaseFirestore.getInstance().collection(dbname);
        uid = FirebaseAuth.getInstance().getUid();
    }

    /**
     * Returns at most 20 live entries, most recent first; combining equality filters with orderBy
     * on another field needs a composite index in Firestore.
     */
    public void getHistory(OnCompleteListener<QuerySnapshot> listener){
        db.whereEqualTo("user_id", uid).whereEqualTo("deleted",false).orderBy("last_accessed", Query.Direction.DESCENDING).limit(20).get().addOnCompleteListener(listener);
    }

    /**
     * Soft-deletes each live entry that has a location, then passes the original query task to the
     * listener; the flag updates are started but not awaited, so the listener may run before they
     * are written.
     */
    public void resetHistory(OnCompleteListener<QuerySnapshot> listener){
        db.whereEqualTo("user_id", uid).whereEqualTo("deleted",false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    for (DocumentSnapshot document : task.getResult()) {
                        GeoPoint ge = document.getGeoPoint("location");
                        if (ge != null) {
                            DocumentReference contact = db.document(document.getId());
                            contact.update("deleted", true);
                        }
                    }
                }
                if(listener!=null) {
                    listener.onComplete(task);
                }
            }
        });
    }

    public void addNewHistory(SearchResult searchResult, OnSuccessListener<DocumentReference> successListener, OnFailureListener failureListener ){
        // GeoPoint equality means only identical latitude and longitude count as the same
        // destination; a point differing in the last decimal produces a new entry.
        db.whereEqualTo("user_id", uid).whereEqualTo("deleted",false).whereEqualTo("location",new GeoPoint(searchResult.lat,searchResult.lon)).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // On a failed lookup nothing is written here; the failure listener chained below
                // reports the error instead.
                if (!task.isSuccessful()) {
                    return;
                }
                if (task.getResult().isEmpty()) {
                    Map<String, Object> newFav = new HashMap<>();
                    newFav.put("deleted", false);
                    newFav.put("user_id", uid);
                    String googleid = "";
                    if (searchResult.placesResult!=null && searchResult.placesResult.getPlaceId()!=null && !searchResult.placesResult.getPlaceId().trim().equals(""))
                        googleid = searchResult.placesResult.getPlaceId().trim();
                    newFav.put("google_place_id", googleid);
                    newFav.put("full_address", searchResult.location);
                    newFav.put("last_accessed", FieldValue.serverTimestamp());
                    newFav.put("location", new GeoPoint(searchResult.lat, searchResult.lon));
                    newFav.put("name", searchResult.name);
                    newFav.put("type", searchResult.type);
                    db.add(newFav).addOnSuccessListener(successListener).addOnFailureListener(failureListener);
                }else {
                     // Reuses the first matching entry: its timestamp is always refreshed, while
                     // type and place id are overwritten only when the new result supplies
                     // non-empty values, so an earlier place id is not wiped by a result without
                     // one.
                     String googleid = "";
                    if (searchResult.placesResult!=null && searchResult.placesResult.getPlaceId()!=null && !searchResult.placesResult.getPlaceId().trim().equals(""))
                        googleid = searchResult.placesResult.getPlaceId().trim();
                    DocumentReference contact = db.document(task.getResult().getDocuments().get(0).getId());
                    contact.update("last_accessed", FieldValue.serverTimestamp());
                    if(searchResult.type != null && !searchResult.type.equals(""))
                        contact.update("type", searchResult.type);
                    if(!googleid.trim().equals(""))
                        contact.update("google_place_id", googleid);
                    // Called straight away with the existing document reference, without waiting
                    // for the updates above to finish.
                    successListener.onSuccess(contact);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (failureListener != null) {
                    failureListener.onFailure(e);
                }
            }
        });
    }
}

/*
 * Keeps a user's saved addresses, such as home and work, in the Firestore user-address collection.
 * getAddresses returns the signed-in user's non-deleted entries, and addNew stores a SearchResult
 * under a type label. removeHome and removeWork soft-delete the entries whose ids the caller has
 * placed in homeId and workId.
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
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.selsatec.app.search.SearchResult;

import java.util.HashMap;
import java.util.Map;

//favourites for searching (eg. home, work)
public class UserAddress {
    final String dbname = "user-address";
    CollectionReference db = null;
    public String uid = "";
    /**
     * Set by the caller; an empty or blank id makes the matching remove method do nothing.
     */
    public String homeId = "";
    public String workId = "";


    public UserAddress() {
        db = FirebaseFirestore.getInstance().collection(dbname);
        uid = FirebaseAuth.getInstance().getUid();
    }


    public void getAddresses(final OnCompleteListener<QuerySnapshot> listener) {
        db.whereEqualTo("user_id", uid).whereEqualTo("deleted", false).get().addOnCompleteListener(listener);
    }


    public void removeHome() {
        // Marks the document deleted so getAddresses stops returning it, then clears the id so a
        // second call does nothing.
        if (!homeId.trim().equals("")) {
            DocumentReference contact = db.document(homeId.trim());
            contact.update("deleted", true);
            homeId = "";
        }
    }

    public void removeWork() {
        if (!workId.trim().equals("")) {
            DocumentReference contact = db.document(workId.trim());
            contact.update("deleted", true);
            workId = "";
        }
    }


    public void addNew(SearchResult searchResult, String name, final OnSuccessListener<DocumentReference> successListener, final OnFailureListener failureListener) {

        Map<String, Object> newFav = new HashMap<>();

        newFav.put("deleted", false);
        newFav.put("user_id", uid);
        String googleid = "";
        // A non-blank Places id wins: it is stored trimmed, and the place's formatted address
        // replaces searchResult.location, which also changes the caller's object. Otherwise
        // google_place_id is stored as an empty string and the existing location text is kept.
        if (searchResult.placesResult!=null && searchResult.placesResult.getPlaceId()!=null && !searchResult.placesResult.getPlaceId().trim().equals("")) {
            googleid = searchResult.placesResult.getPlaceId().trim();
            searchResult.location = searchResult.placesResult.getFormatted_address();
        }
        newFav.put("google_place_id", googleid);
        newFav.put("full_address", searchResult.location);
        newFav.put("location", new GeoPoint(searchResult.lat, searchResult.lon));
        newFav.put("type", name);
        newFav.put("last_accessed", FieldValue.serverTimestamp());

        // Add a new document with a generated ID
        db.add(newFav)
                .addOnSuccessListener(successListener)
                .addOnFailureListener(failureListener);
    }


}

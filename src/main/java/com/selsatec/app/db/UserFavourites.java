/*
 * Stores a user's saved places in the Firestore collection named by dbname, one document per
 * place, each tagged with the signed-in user's id. Records are never removed: removal sets a
 * deleted flag, and the read query returns only documents where that flag is false. Callers
 * receive the listed places through a completion listener and the new document's reference through
 * the success listener.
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

public class UserFavourites {

    final String dbname = "user-favourites";
    CollectionReference db = null;
    /**
     * Read once in the constructor, so an instance keeps the id of whoever was signed in when it
     * was built.
     */
    public String uid = "";

    public  UserFavourites(){
        db = FirebaseFirestore.getInstance().collection(dbname);
        uid = FirebaseAuth.getInstance().getUid();
    }

    public void getFavourites(OnCompleteListener<QuerySnapshot> listener){
        db.whereEqualTo("user_id", uid).whereEqualTo("deleted",false).get().addOnCompleteListener(listener);
    }

    /**
     * fid is a document id, such as the one returned when the favourite was added; the update has
     * no listener, so its outcome is not reported.
     */
    public void removeFavourite(String fid){
        DocumentReference contact = db.document(fid);
        contact.update("deleted", true);

    }

    public void updateFavourite(String fid, String newname){
        DocumentReference contact = db.document(fid);
        contact.update("name", newname);
    }

    public void addNewFavourite(SearchResult searchResult, String name, OnSuccessListener<DocumentReference> successListener, OnFailureListener failureListener){
        Map<String, Object> newFav = new HashMap<>();
        newFav.put("deleted",false);
        newFav.put("user_id", uid);
        // A missing or blank place id is stored as an empty string rather than left out, so every
        // record carries the field.
        String googleid = "";
        if (searchResult.placesResult!=null && searchResult.placesResult.getPlaceId()!=null && !searchResult.placesResult.getPlaceId().trim().equals(""))
            googleid = searchResult.placesResult.getPlaceId().trim();
        newFav.put("google_place_id",googleid);
        newFav.put("full_address",searchResult.location);
        newFav.put("location",new GeoPoint(searchResult.lat,searchResult.lon));
        newFav.put("last_accessed", FieldValue.serverTimestamp());
        newFav.put("name",name);
        db.add(newFav).addOnSuccessListener(successListener).addOnFailureListener(failureListener);
    }

}

/*
 * Reads and writes road incidents in the Firestore incidents collection, each tagged with the
 * signed-in user's id. addNewIncident stores a report with a GeoPoint and a zero count. getHistory
 * finds non-deleted incidents near a location by turning a 50 km radius into a GeoPoint range via
 * boundingBox. thumbsUp and checkThumbed share a per-incident thumbs-up sub-collection, and
 * removeIncident only sets the deleted flag that getHistory filters on. All calls are
 * asynchronous; thumbsUp and removeIncident report nothing back.
 */
package com.selsatec.app.db;

import android.app.Activity;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

//stores details of an incident (reported by one user)
public class Incidents {
    final String dbname = "incidents";
    CollectionReference db = null;
    public String uid = "";
    public Incidents() {
        db = FirebaseFirestore.getInstance().collection(dbname);
        // Read once at construction; it is null if no user is signed in then, and every record
        // written later carries that value.
        uid = FirebaseAuth.getInstance().getUid();
    }

    //returns a bounding box which is 2 corners of a rectangle
    public GeoPoint[] boundingBox(double lattitude, double longitude, double distanceInKilometers) {
        // Converts the distance to an angle by dividing by the Earth's mean radius, and widens
        // longitude by 1/cos(latitude) because meridians converge. For example, 50 km gives
        // 50/6371 ≈ 0.00785 rad ≈ 0.45°, so at latitude 0 the box is ±0.45° each way, while at
        // latitude 60 (cos 0.5) longitude spans ±0.90°. Near the poles cos approaches 0 and the
        // longitude span grows without limit; no clamping to ±90/±180 is applied.
        double latitudeRadian = Math.toRadians(lattitude);
        double earthRadiusInKm = 6371;
        double maxLatitude = lattitude + Math.toDegrees(distanceInKilometers / earthRadiusInKm);
        double minLatitude = lattitude - Math.toDegrees(distanceInKilometers / earthRadiusInKm);
        double maxLongitude = longitude + Math.toDegrees(distanceInKilometers / earthRadiusInKm / Math.cos(latitudeRadian));
        double minLongitude = longitude - Math.toDegrees(distanceInKilometers / earthRadiusInKm / Math.cos(latitudeRadian));

        //lower long, lower lat
        //upper long, upper lat
        double x1 = minLongitude;
        double x2 = maxLongitude;
        double y1 = maxLatitude;
        double y2 = minLatitude;
        // min/max put the smaller values first whatever the sign of the offsets, so index 0 holds
        // the lower corner and index 1 the upper.
        double lLon = Math.min(x1,x2);
        double lLat = Math.min(y1,y2);
        double uLon = Math.max(x1,x2);
        double uLat = Math.max(y1,y2);

        return new GeoPoint[]{new GeoPoint(lLat,lLon),new GeoPoint(uLat,uLon)};
    }


    public void getHistory(android.location.Location location, final OnCompleteListener<QuerySnapshot> listener) {
        //get all incidents within the latitude band of a generously defined bounding box around location
        //(a range filter orders geo points latitude first, so the caller checks the longitude)
        try {
            // 50 km radius. Any exception from here on, such as from a null location, becomes a
            // failed task below instead of propagating.
            GeoPoint[] bb = boundingBox(location.getLatitude(), location.getLongitude(), 50);
            //bb[0] is lower left (smaller values)
            //bb[1] is upper right (larger values)

            db.whereEqualTo("deleted", false)
                    .whereLessThan("location", bb[1])
                    .whereGreaterThan("location", bb[0])
                    .get()
                    .addOnCompleteListener(listener);
        } catch (final Exception e) {
            // Reports the failure synchronously through the same listener. The task says it is
            // complete and not successful, carries the caught exception and has a null result, so
            // the caller's usual isSuccessful check handles both paths. Its add-listener methods
            // register nothing and return null, so only its status can be read.
            listener.onComplete(new Task<QuerySnapshot>() {
                @Override
                public boolean isComplete() {
                    return true;
                }

                @Override
                public boolean isSuccessful() {
                    return false;
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }

                @Nullable
                @Override
                public Exception getException() {
                    return e;
                }

                @Override
                public QuerySnapshot getResult() {
                    return null;
                }

                @Override
                public <X extends Throwable> QuerySnapshot getResult(@NonNull Class<X> aClass) throws X {
                    return null;
                }

                @NonNull
                @Override
                public Task<QuerySnapshot> addOnSuccessListener(@NonNull OnSuccessListener<? super QuerySnapshot> onSuccessListener) {
                    return null;
                }

                @NonNull
                @Override
                public Task<QuerySnapshot> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super QuerySnapshot> onSuccessListener) {
                    return null;
                }

                @NonNull
                @Override
                public Task<QuerySnapshot> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super QuerySnapshot> onSuccessListener) {
                    return null;
                }

                @NonNull
                @Override
                public Task<QuerySnapshot> addOnFailureListener(@NonNull OnFailureListener onFailureListener) {
                    return null;
                }

                @NonNull
                @Override
                public Task<QuerySnapshot> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener onFailureListener) {
                    return null;
                }

                @NonNull
                @Override
                public Task<QuerySnapshot> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener onFailureListener) {
                    return null;
                }
            });
        }
    }

    /**
     * location is read without a null check, so it must be non-null. The incident starts with
     * count 0 and deleted false so getHistory can find it, and the server fills last_verified on
     * write.
     */
    public void addNewIncident(String detaills, String type, String side, Location location, OnSuccessListener<DocumentReference> successListener, OnFailureListener failureListener) {
        // Create a new incident
        Map<String, Object> newIncident = new HashMap<>();
        newIncident.put("name", detaills);
        newIncident.put("type", type);
        newIncident.put("count", 0);

        newIncident.put("side", side);
        newIncident.put("deleted", false);
        newIncident.put("user_id", uid);
        newIncident.put("last_verified", FieldValue.serverTimestamp());
        newIncident.put("location",new GeoPoint(location.getLatitude(),location.getLongitude()));
        // Android's getBearing gives degrees, and 0 when the Location has no bearing.
        newIncident.put("bearing", location.getBearing());

        // Add a new document with a generated ID
        db.add(newIncident).addOnSuccessListener(successListener).addOnFailureListener(failureListener);
    }

    //record who left a thumbs up and increase the incident's count
    public void thumbsUp(String incidentid) {

        // Three independent writes fire without waiting: the vote record, a count increment and a
        // fresh last_verified. Nothing here blocks a repeat vote by the same user.
        final DocumentReference incident = db.document(incidentid);
        CollectionReference thumbsup = incident.collection("thumbs-up");

        Map<String, Object> thumbsupRec = new HashMap<>();
        thumbsupRec.put("user_id",uid);
        thumbsupRec.put("last_verified", FieldValue.serverTimestamp());

        thumbsup.add(thumbsupRec);

        //get parent and increase
        incident.update("count",FieldValue.increment(1));
        incident.update("last_verified",FieldValue.serverTimestamp());
    }
    /**
     * Queries the same thumbs-up sub-collection for this uid; a non-empty result means the user
     * has already voted on this incident.
     */
    public void checkThumbed(String incidentid, OnCompleteListener<QuerySnapshot> listener) {
        DocumentReference incident = db.document(incidentid);
        CollectionReference thumbsup = incident.collection("thumbs-up");
        thumbsup.whereEqualTo("user_id", uid).get().addOnCompleteListener(listener);
    }

    //flag as deleted
    public void removeIncident(String inicidentid) {
        DocumentReference incident = db.document(inicidentid);
        // Soft delete: the document stays, but getHistory's deleted == false filter no longer
        // returns it.
        incident.update("deleted",true);
    }
}

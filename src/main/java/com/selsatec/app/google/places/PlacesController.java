/*
 * Wraps the Google Places web service behind Retrofit and RxJava and pairs place lookups with
 * Mapbox optimized-trip routing. The constructor builds one HTTP client whose interceptor adds the
 * key to each request. Each public method starts a request chain, stores the Observable in a
 * field, and reports through a callback once the chain ends, whether it succeeds, fails or is
 * cancelled. The direction methods run two calls in a row: they fetch place details, then request
 * a route from the caller's position to that place. They write both results into a shared
 * SearchResult before handing it to the callback.
 */
package com.selsatec.app.google.places;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.selsatec.app.mapbox.MapboxNavigationController;
import com.selsatec.app.mapbox.OptimizedTripResult;
import com.selsatec.app.search.SearchResult;
import com.selsatec.app.util.PreferenceHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Builds request chains and subscribes to them at once. The Observable fields keep the latest
 * chain of each kind, so a new call replaces the stored one.
 */
public class PlacesController {

    /**
     * Held so that callbacks from background threads can be posted to its UI thread with
     * runOnUiThread.
     */
    private Activity activity;

    private int proximityRadius = 5000;

    /**
     * Appended as the "key" query parameter by GoogleApiInterceptor on every request sent through
     * this controller's client.
     */
    private static final String API_KEY = "YOUR_GOOGLE_API_KEY";

    /**
     * OkHttp interceptor that copies each outgoing request with one extra query parameter, so the
     * Retrofit interface methods never need a key argument.
     */
    private static class GoogleApiInterceptor implements Interceptor {

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            // Rebuilds the URL from the original, keeping the path and existing parameters and
            // adding the key at the end.
            HttpUrl url = request.url()
                    .newBuilder()
                    .addQueryParameter("key", API_KEY)
                    .build();
            // Requests are immutable, so a new one is built around the new URL; headers and body
            // carry over unchanged.
            request = request.newBuilder()
                    .url(url)
                    .build();
            // Hands the rewritten request on down the chain, so the network sees only the keyed
            // URL.
            return chain.proceed(request);
        }
    }

    /**
     * Receives the full list of nearby places gathered by getNearby. The list may be empty if the
     * request failed or returned nothing.
     */
    public interface NearByCallback {
        void onResponse(List<PlacesResult> results);
    }
    /**
     * Receives the predictions collected by the autocomplete methods, posted on the UI thread.
     */
    public interface AutoCompleteCallback {
        void onResponse(List<AutocompleteResult> results);
    }
    /**
     * Receives the SearchResult after the place and any route have been stored into it. The same
     * object is passed back whether or not those calls succeeded.
     */
    public interface PlaceAndDirectionsCallback {
        void onResponse(SearchResult results);
    }

    /**
     * Retrofit endpoint declarations, resolved against BASE_URL. Each method returns a cold
     * Observable, so no request is sent until it is subscribed.
     */
    public interface GooglePlacesClient {
        /**
         * Looks up one place by id. The direction methods use its geometry as the route
         * destination.
         */
        @GET("details/json")
        Observable<PlacesDetailAPI> details(
                @Query("placeid") String placeid
        );

        /**
         * Location is sent as "lat,lng" text and radius in metres, as built by
         * getAutocompleteByText.
         */
        @GET("autocomplete/json")
        Observable<AutocompleteAPI> autocomplete(
                @Query("input") String query,
                @Query("location") String location,
                @Query("radius") int radius
        );

        /**
         * The path carries the strictbounds flag itself, and Retrofit appends input, location and
         * radius after it, so results are limited to the given circle.
         */
        @GET("autocomplete/json?strictbounds")
        Observable<AutocompleteAPI> autocompleteDistance(
                @Query("input") String query,
                @Query("location") String location,
                @Query("radius") int radius
        );

        /**
         * Types gets the caller's query string in getNearby; sensor is always sent as true from
         * there.
         */
        @GET("nearbysearch/json")
        Observable<PlacesAPI> nearBy(
                @Query("location") String location,
                @Query("radius") int radius,
                @Query("sensor") boolean sensor,
                @Query("types") String types
        );

        /**
         * Sends its second argument under the query name written here in place of a radius.
         */
        @GET("nearbysearch/json")
        Observable<PlacesAPI> nearByDistance(
                @Query("location") String location,
                @Query("rankyby") String rankyby,
                @Query("sensor") boolean sensor,
                @Query("types") String types
        );
    }

    /**
     * Read once when the class loads. A "places.base.url" system property overrides the default,
     * and the default ends with a slash so the relative endpoint paths resolve under it.
     */
    private static final String BASE_URL = System.getProperty("places.base.url", "https://maps.googleapis.com/maps/api/place/");

    /**
     * Created once in the constructor and shared by every request method and by
     * getGooglePlacesClient callers.
     */
    private final GooglePlacesClient googlePlacesClient;

    /**
     * Supplies the Mapbox client used for the second, routing call in the direction methods.
     */
    private MapboxNavigationController mapboxNavigationController;
    private PreferenceHelper preferenceHelper;

    /**
     * Wires the HTTP stack and reads the preferences singleton. It must run before any request
     * method, since they all use the client and the "nav_profile" setting.
     */
    public PlacesController(Activity act) {
        activity = act;
        // The only interceptor, so each call made through this client gets the key parameter.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new GoogleApiInterceptor())
                .build();

        // Gson turns JSON bodies into the API model classes. The RxJava2 adapter is what lets the
        // interface methods return Observables.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .baseUrl(BASE_URL)
                .build();

        googlePlacesClient = retrofit.create(GooglePlacesClient.class);
        mapboxNavigationController = new MapboxNavigationController(act);

        preferenceHelper = PreferenceHelper.getInstance(act);
    }

    /**
     * Exposes the same keyed client so other code can build its own chains on these endpoints.
     */
    public GooglePlacesClient getGooglePlacesClient() {
        return googlePlacesClient;
    }

    /**
     * Holds the latest autocomplete chain; both autocomplete methods overwrite it.
     */
    Observable<AutocompleteResult> autoComplete;
    /**
     * Kept only by getAutocompleteByText so its next call can cancel the previous request.
     */
    private Disposable autoCompleteDisposable;
    /**
     * Streams each prediction of one response into resultList, then posts that list to the
     * callback. Example: a response with three predictions makes three doOnNext calls and one
     * callback with a list of size 3.
     */
    public void getAutocompleteByText(String query, LatLng latLng, int radius, final AutoCompleteCallback callback) {
        final List<AutocompleteResult> resultList = new ArrayList<>();
        // Disposing the earlier request also runs its doFinally, so the earlier callback still
        // fires with whatever that request had collected.
        if (autoCompleteDisposable != null) autoCompleteDisposable.dispose();

        // Location is sent as "latitude,longitude", e.g. 40.4,-3.7 becomes "40.4,-3.7". On
        // failure, retry(3) resubscribes up to three more times, so at most four requests are
        // made. Because the retry sits before flatMapIterable, predictions from a failed try are
        // never added.
        autoComplete = googlePlacesClient.autocomplete(
                query,
                latLng.latitude + "," + latLng.longitude,
                radius
        )
                .retry(3)
                .flatMapIterable((@io.reactivex.annotations.NonNull AutocompleteAPI autocompleteAPI) -> autocompleteAPI.getPredictions())
                .doOnNext(new Consumer<AutocompleteResult>() {
                    @Override
                    public void accept(AutocompleteResult autocompleteResult) throws Exception {
                        // Collects predictions one by one; this is the only place resultList
                        // grows.
                        resultList.add(autocompleteResult);
                    }
                })
                .onErrorReturn(new Function<Throwable, AutocompleteResult>() {
                    @Override
                    public AutocompleteResult apply(Throwable throwable) throws Exception {
                        // The fallback sits after doOnNext, so this empty result ends the stream
                        // without being added to resultList. The callback then gets only the
                        // predictions gathered before the error.
                        return new AutocompleteResult();
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Need to run this stuff on the main thread!
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                // doFinally runs upstream of observeOn, on the io thread, so the
                                // callback is posted to the UI thread explicitly.
                                callback.onResponse(resultList);
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());


        // Subscribing starts the network call on the io scheduler. The disposable is stored so the
        // next call of this method can cancel it.
        autoCompleteDisposable = autoComplete.subscribe();
    }

    /**
     * Same collect-then-callback flow as getAutocompleteByText, but it uses the strictbounds
     * endpoint and makes a single attempt with no retry.
     */
    public void getAutocompleteByTextandDistance(String query, LatLng latLng, int radius, final AutoCompleteCallback callback) {
        final List<AutocompleteResult> resultList = new ArrayList<>();
        if (autoComplete != null) autoComplete.unsubscribeOn(Schedulers.io());

        // The lat,lng text and radius are built just as in getAutocompleteByText.
        autoComplete = googlePlacesClient.autocompleteDistance(
                query,
                latLng.latitude + "," + latLng.longitude,
                radius
        )
                .flatMapIterable((@io.reactivex.annotations.NonNull AutocompleteAPI autocompleteAPI) -> autocompleteAPI.getPredictions())
                .doOnNext(new Consumer<AutocompleteResult>() {
                    @Override
                    public void accept(AutocompleteResult autocompleteResult) throws Exception {
                        // Adds each prediction from the response to the list handed to the
                        // callback.
                        resultList.add(autocompleteResult);
                    }
                })
                .onErrorReturn(new Function<Throwable, AutocompleteResult>() {
                    @Override
                    public AutocompleteResult apply(Throwable throwable) throws Exception {
                        // Placed after doOnNext, so on an error this placeholder ends the stream
                        // without being added to resultList.
                        return new AutocompleteResult();
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Need to run this stuff on the main thread!
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the UI thread because doFinally here also runs before
                                // observeOn, on the io thread.
                                callback.onResponse(resultList);
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());


        // Starts the request.
        autoComplete.subscribe();
    }

    /**
     * Holds the latest details chain started by getGooglePlace.
     */
    Observable<PlacesDetailAPI> googlePlace;
    /**
     * Fetches details for the place id of the SearchResult's autocomplete entry and stores them in
     * that same SearchResult. Here observeOn comes first, so the doOnNext and doFinally steps run
     * on the main thread and the callback is called directly.
     */
    public void getGooglePlace(final SearchResult searchResult, final PlaceAndDirectionsCallback callback) {
        if (googlePlace != null) googlePlace.unsubscribeOn(Schedulers.io());
        // Requires getAutocompleteResult() to be set, since its place id is read while the chain
        // is built.
        googlePlace = googlePlacesClient.details(searchResult.getAutocompleteResult().getPlaceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Function<Throwable, PlacesDetailAPI>() {
                    @Override
                    public PlacesDetailAPI apply(Throwable throwable) throws Exception {
                        return new PlacesDetailAPI();
                    }
                })
                .doOnNext(new Consumer<PlacesDetailAPI>() {
                    @Override
                    public void accept(PlacesDetailAPI placesDetailAPI) throws Exception {
                        // Runs on success and also on the fallback, so setPlacesResult is always
                        // called with the result of whichever PlacesDetailAPI arrived.
                        searchResult.setPlacesResult(placesDetailAPI.getResult());
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Fires once when the chain completes; after a failure it fires too, since
                        // onErrorReturn turns the error into completion.
                        callback.onResponse(searchResult);
                    }
                });

        googlePlace.subscribe();
    }

    /**
     * Holds the latest detail-then-route chain started by getPlaceAndDirections.
     */
    Observable<OptimizedTripResult> placeAndDirections;
    /**
     * Looks up the place, then asks Mapbox for an optimized trip from the caller's position to it.
     * Both results are written into searchResult, and the callback gets it once the whole chain
     * ends.
     */
    public void getPlaceAndDirections(SearchResult searchResult, LatLng fromYourLatLng, final PlaceAndDirectionsCallback callback) {
        // Mapbox takes longitude first, the reverse of LatLng order. Example: latitude 40.0 and
        // longitude -3.5 give "-3.5,40.0".
        final String yourLatLon = Double.toString(fromYourLatLng.longitude) + "," + Double.toString(fromYourLatLng.latitude);
        if (placeAndDirections != null) placeAndDirections.unsubscribeOn(Schedulers.io());
        // The routing profile comes from stored settings. A blank or whitespace-only value falls
        // back to "driving".
        String np = preferenceHelper.getStringSettingsValue("nav_profile");
        if (np.trim().equals("")) np = "driving";
        final String navProfile = np;
        // Detail lookup for the autocomplete entry's place id. Errors become an empty
        // PlacesDetailAPI, so the route step still runs.
        placeAndDirections = googlePlacesClient.details(searchResult.getAutocompleteResult().getPlaceId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Function<Throwable, PlacesDetailAPI>() {
                    @Override
                    public PlacesDetailAPI apply(Throwable throwable) throws Exception {
                        return new PlacesDetailAPI();
                    }
                })
                .doOnNext(new Consumer<PlacesDetailAPI>() {
                    @Override
                    public void accept(PlacesDetailAPI placesDetailAPI) throws Exception {
                        // Store results here
                        searchResult.setPlacesResult(placesDetailAPI.getResult());

                    }
                })
                .map(place -> place.getResult() != null ? place.getResult() : new PlacesResult())
                .flatMap(place -> {
                        // Do the second call with the results of the first

                        Observable<OptimizedTripResult> observable=Observable.empty();

                        // The map step never yields null, so in effect the route is requested when
                        // the place has geometry or when searchResult.lat and lon are both
                        // numbers. Otherwise the empty Observable completes at once, and only the
                        // callback runs.
                        if ((place != null || (!Double.isNaN(searchResult.lat) && !Double.isNaN(searchResult.lon))) && (place.getGeometry() != null || (!Double.isNaN(searchResult.lat) && !Double.isNaN(searchResult.lon)))) {
                            String ll;
                            // Geometry from the details response wins; the stored lat and lon are
                            // used only when there is none. Both are written longitude first.
                            if (place.getGeometry() == null)
                                ll = Double.toString(searchResult.lon) + "," + Double.toString(searchResult.lat);
                            else
                                ll = Double.toString(place.getGeometry().getLocation().getLng()) + "," + Double.toString(place.getGeometry().getLocation().getLat());

                            // The coordinates string joins origin and destination with ";".
                            // Example: "-3.5,40.0;-3.7,40.4" is a two-stop trip under the chosen
                            // profile.
                            observable = mapboxNavigationController.getMapboxNavigationClient().optimizedTrip(
                                    navProfile,
                                    yourLatLon + ";" + ll
                            )
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .onErrorReturn(new Function<Throwable, OptimizedTripResult>() {
                                        @Override
                                        public OptimizedTripResult apply(Throwable throwable) throws Exception {
                                            // A routing failure yields an empty
                                            // OptimizedTripResult, which doOnNext below then
                                            // stores in searchResult.
                                            return new OptimizedTripResult();
                                        }
                                    })
                                    .doOnNext(new Consumer<OptimizedTripResult>() {
                                        // Stores the trip, so the callback sees it inside
                                        // searchResult rather than as a separate argument.
                                        @Override
                                        public void accept(OptimizedTripResult tripResult) throws Exception {
                                            // store results here
                                            searchResult.setOptimizedTripResult(tripResult);
                                        }
                                    });

                        }

                        return observable;
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs after both calls finish, or after the details call alone when no
                        // destination was found.
                        callback.onResponse(searchResult);
                    }
                });

        placeAndDirections.subscribe();
    }

    /**
     * Holds the latest chain started by getOptimizedDirections.
     */
    Observable<OptimizedTripResult> optimizedDirections;
    /**
     * Like getPlaceAndDirections, but it can work from an already fetched place or from bare
     * coordinates. When the coordinates are used, it clears the stored place so the result shows
     * no place.
     */
    public void getOptimizedDirections(SearchResult searchResult, LatLng fromYourLatLng, final PlaceAndDirectionsCallback callback) {
        final String yourLatLon = Double.toString(fromYourLatLng.longitude) + "," + Double.toString(fromYourLatLng.latitude);
        if (optimizedDirections != null) optimizedDirections.unsubscribeOn(Schedulers.io());

        // An empty id is sent when neither a place nor an autocomplete entry is present. The chain
        // then relies on the stored lat and lon for the destination.
        String placeid = "";
        // An existing place result takes precedence over the autocomplete entry as the source of
        // the id.
        if (searchResult.placesResult != null) placeid = searchResult.placesResult.getPlaceId();
        else if (searchResult.autocompleteResult != null)
            placeid = searchResult.autocompleteResult.getPlaceId();

        String np = preferenceHelper.getStringSettingsValue("nav_profile");
        if (np.trim().equals("")) np = "driving";
        final String navProfile = np;
        // The flow and fallbacks match getPlaceAndDirections: details, store, map to a non-null
        // place, then route.
        optimizedDirections = googlePlacesClient.details(placeid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Function<Throwable, PlacesDetailAPI>() {
                    @Override
                    public PlacesDetailAPI apply(Throwable throwable) throws Exception {
                        return new PlacesDetailAPI();
                    }
                })
                .doOnNext(new Consumer<PlacesDetailAPI>() {
                    @Override
                    public void accept(PlacesDetailAPI placesDetailAPI) throws Exception {
                        // Store results here
                        searchResult.setPlacesResult(placesDetailAPI.getResult());

                    }
                })
                .map(place -> place.getResult() != null ? place.getResult() : new PlacesResult())
                .flatMap(place -> {
                        // Do the second call with the results of the first

                        Observable<OptimizedTripResult> observable=Observable.empty();

                        // As before, the map step rules out null, so a route is requested when
                        // there is geometry or when both stored coordinates are numbers.
                        if ((place != null || (!Double.isNaN(searchResult.lat) && !Double.isNaN(searchResult.lon))) && (place.getGeometry() != null || (!Double.isNaN(searchResult.lat) && !Double.isNaN(searchResult.lon)))) {
                            String placeLatLon;
                            // Reaching the else branch means geometry is present, because the
                            // outer test already required geometry or valid coordinates.
                            if ((place.getGeometry() == null)&& (!Double.isNaN(searchResult.lat) && !Double.isNaN(searchResult.lon))) {
                                // Overwrites the place stored a moment earlier in doOnNext, so
                                // callers see a coordinate-only result instead of a place without
                                // a location.
                                searchResult.setPlacesResult(null);
                                placeLatLon = Double.toString(searchResult.lon) + "," + Double.toString(searchResult.lat);

                            }
                            else
                                placeLatLon = Double.toString(place.getGeometry().getLocation().getLng()) + "," + Double.toString(place.getGeometry().getLocation().getLat());

                            // The origin is the caller's position, and the destination is the
                            // place or the stored coordinates, each written as "lng,lat" and
                            // joined by ";".
                            observable = mapboxNavigationController.getMapboxNavigationClient().optimizedTrip(
                                    navProfile,
                                    yourLatLon + ";" + placeLatLon
                            )
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .onErrorReturn(new Function<Throwable, OptimizedTripResult>() {
                                        @Override
                                        public OptimizedTripResult apply(Throwable throwable) throws Exception {
                                            return new OptimizedTripResult();
                                        }
                                    })
                                    .doOnNext(new Consumer<OptimizedTripResult>() {
                                        @Override
                                        public void accept(OptimizedTripResult tripResult) throws Exception {
                                            // store results here
                                            searchResult.setOptimizedTripResult(tripResult);
                                        }
                                    });

                        }

                        return observable;
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                                // Called once when the chain terminates, with whatever place and
                                // trip were stored into searchResult.
                                callback.onResponse(searchResult);
                    }
                });


        optimizedDirections.subscribe();
    }

    /**
     * Holds the latest chain started by either getPlaceAndDirectionsOnDemand overload.
     */
    Observable<OptimizedTripResult> placeAndDirectionsOnDemand;
    /**
     * Convenience form with no fallback destination, so a route is requested only if the place
     * details include geometry.
     */
    public void getPlaceAndDirectionsOnDemand(String placeFromMapbox, LatLng fromYourLatLng, final PlaceAndDirectionsCallback callback) {
        getPlaceAndDirectionsOnDemand(placeFromMapbox, fromYourLatLng, null, callback);
    }
    /**
     * Builds a fresh SearchResult for a bare place id, then routes to that place. If the place has
     * no geometry, it routes to toLatLon instead.
     */
    public void getPlaceAndDirectionsOnDemand(String placeFromMapbox, LatLng fromYourLatLng, LatLng toLatLon, final PlaceAndDirectionsCallback callback) {
        final String yourLatLon = Double.toString(fromYourLatLng.longitude) + "," + Double.toString(fromYourLatLng.latitude);
        if (placeAndDirectionsOnDemand != null) placeAndDirectionsOnDemand.unsubscribeOn(Schedulers.io());

        // A new object on each call, so concurrent calls do not share results; it starts with
        // empty strings for both constructor arguments.
        final SearchResult searchResult = new SearchResult("", "");

        String np = preferenceHelper.getStringSettingsValue("nav_profile");
        if (np.trim().equals("")) np = "driving";
        final String navProfile = np;
        placeAndDirectionsOnDemand = googlePlacesClient.details(placeFromMapbox)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Function<Throwable, PlacesDetailAPI>() {
                    @Override
                    public PlacesDetailAPI apply(Throwable throwable) throws Exception {
                        return new PlacesDetailAPI();
                    }
                })
                .doOnNext(new Consumer<PlacesDetailAPI>() {
                    @Override
                    public void accept(PlacesDetailAPI placesDetailAPI) throws Exception {
                        // Store results here
                        searchResult.setPlacesResult(placesDetailAPI.getResult());

                    }
                })
                .map(place -> place.getResult() != null ? place.getResult() : new PlacesResult())
                .flatMap(place -> {
                        // Do the second call with the results of the first

                        Observable<OptimizedTripResult> observable=Observable.empty();

                        // The map step never yields null, so this reduces to: the place has
                        // geometry, or toLatLon was given.
                        if ((place != null || toLatLon != null ) && (place.getGeometry() != null || toLatLon != null)) {
                            String placeLatLon;
                            // The fallback destination is used only when the details lack
                            // geometry. The place is then cleared so the result carries just the
                            // route.
                            if ((place.getGeometry() == null)&& toLatLon != null) {
                                searchResult.setPlacesResult(null);
                                placeLatLon = Double.toString(toLatLon.longitude) + "," + Double.toString(toLatLon.latitude);
                            }
                            else
                                placeLatLon = Double.toString(place.getGeometry().getLocation().getLng()) + "," + Double.toString(place.getGeometry().getLocation().getLat());

                            // Same two-stop Mapbox request as the other direction methods, with
                            // profile and coordinates built the same way.
                            observable = mapboxNavigationController.getMapboxNavigationClient().optimizedTrip(
                                    navProfile,
                                    yourLatLon + ";" + placeLatLon
                            )
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .onErrorReturn(new Function<Throwable, OptimizedTripResult>() {
                                        @Override
                                        public OptimizedTripResult apply(Throwable throwable) throws Exception {
                                            return new OptimizedTripResult();
                                        }
                                    })
                                    .doOnNext(new Consumer<OptimizedTripResult>() {
                                        @Override
                                        public void accept(OptimizedTripResult tripResult) throws Exception {
                                            // store results here
                                            searchResult.setOptimizedTripResult(tripResult);
                                        }
                                    });

                        }

                        return observable;
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {

                        // Delivered once the details call and any routing call have both ended.
                        callback.onResponse(searchResult);
                    }
                });


        placeAndDirectionsOnDemand.subscribe();
    }

    /**
     * Holds the latest nearby-search chain.
     */
    Observable<PlacesResult> nearbyObservable;
    /**
     * Flattens the nearby-search response into single places and gathers them into resultList. The
     * list is posted to the callback on the UI thread once the stream ends.
     */
    public void getNearby(String query, LatLng latLng, int radius, final NearByCallback callback) {
        final List<PlacesResult> resultList = new ArrayList<>();
        if (nearbyObservable != null) nearbyObservable.unsubscribeOn(Schedulers.io());

        // Location is "latitude,longitude", radius is in metres, and the query string is sent as
        // the place types filter.
        nearbyObservable = googlePlacesClient.nearBy(
                latLng.latitude + "," + latLng.longitude,
                radius,
                true,
                query
        )
                .flatMapIterable((@io.reactivex.annotations.NonNull PlacesAPI placesAPI) -> placesAPI.getResults())
                .onErrorResumeNext(new Function<Throwable, Observable<PlacesResult>>() {
                    @Override
                    public Observable<PlacesResult> apply(Throwable throwable) throws Exception {
                        // Placed before doOnNext, so an error simply ends the stream. Places
                        // already emitted stay in resultList, and none are added after it.
                        return Observable.empty();
                    }
                })
                .doOnNext(new Consumer<PlacesResult>() {
                    @Override
                    public void accept(PlacesResult placesResult) throws Exception {
                        // Each place from the response is added in order, so the list keeps the
                        // order of the API's results.
                        resultList.add(placesResult);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Need to run this stuff on the main thread!
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // doFinally runs upstream of observeOn, off the main thread, so
                                // the callback is posted to the UI thread.
                                callback.onResponse(resultList);
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());



        // Starts the request on the io scheduler; the returned Disposable is not kept.
        nearbyObservable.subscribe();
    }
}

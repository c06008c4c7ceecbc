/*
 * Builds a Retrofit client for the Mapbox optimized-trips endpoint. Gson parses the responses and
 * RxJava 2 Observables deliver them. Every request first passes through an OkHttp interceptor that
 * appends the access_token query parameter. The constructor does all the wiring once, and callers
 * reach the endpoints only through the returned client interface.
 */
package com.selsatec.app.mapbox;

import android.app.Activity;
import android.support.annotation.NonNull;

import io.reactivex.Observable;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class MapboxNavigationController {

    private final static String API_KEY = "YOUR_MAPBOX_ACCESS_TOKEN";
    /**
     * The base URL is read once, when the class loads, from a system property, with a fixed
     * default when the property is unset; setting the property afterwards has no effect.
     */
    private final static String BASE_URL = System.getProperty("mapbox.base.url", "https://api.mapbox.com/");

    private final MapboxNavigationClient mapboxNavigationClient;
    private Activity activity;

    public MapboxNavigationController(Activity activity) {

        this.activity = activity;

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new MapboxNavigationInterceptor())
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .baseUrl(BASE_URL)
                .build();

        // Retrofit returns a proxy implementing the interface, so each method call builds an HTTP
        // GET from its annotations against BASE_URL.
        mapboxNavigationClient = retrofit.create(MapboxNavigationClient.class);
    }

    public MapboxNavigationClient getMapboxNavigationClient() {
        return mapboxNavigationClient;
    }

    private static class MapboxNavigationInterceptor implements Interceptor {

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();

            // addQueryParameter appends to whatever query the request already carries, such as
            // roundtrip or source, rather than replacing it.
            HttpUrl url = request.url().newBuilder()
                    .addQueryParameter("access_token", API_KEY)
                    .build();

            request = request.newBuilder()
                    .url(url)
                    .build();

            // The rewritten request, not the original, is sent on, so the token reaches the server
            // on every call made by this client.
            return chain.proceed(request);
        }
    }

    public interface MapboxNavigationClient {

        @GET("optimized-trips/v1/mapbox/{profile}/{locations}")
        Observable<OptimizedTripResult> optimizedTrip(
                @Path("profile") String profile,
                @Path("locations") String locations
        );

        @GET("optimized-trips/v1/mapbox/{profile}/{locations}")
        Observable<OptimizedTripResult> optimizedTripDetailed(
                @Path("profile") String profile,
                @Path("locations") String locations,
                @Query("roundtrip") String roundTrip,
                @Query("source") boolean sourceFirst,
                @Query("destination") boolean destinationLast
        );
    }
}

package com.velnenor.androidapp.walkmate.utils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.velnenor.androidapp.walkmate.R;
import com.velnenor.androidapp.walkmate.model.GeoTag;
import com.velnenor.androidapp.walkmate.model.NewPlaceBean;
import com.velnenor.androidapp.walkmate.persistence.ApplicationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the places web service: names of the places near the points of a training, and new
 * places typed by the user. The base address of the service is the string resource
 * places_service_base_url.
 */
public final class GooglePlacesUtils {

    /**
     * Receives the places found near each requested point.
     */
    public interface OnPlaceRequestListener {
        /**
         * Both lists hold one entry per requested point, in the order the points were given. A
         * point whose request failed gets empty lists.
         *
         * @param placeNames the places near each point.
         * @param htmlAttributions the attributions to show with the places of each point.
         */
        void onRequestCompleted(ArrayList<ArrayList<GeoTag>> placeNames,
                ArrayList<List<String>> htmlAttributions);
    }

    /**
     * Radius, in meters, around a point in which places are searched.
     */
    private static final int SEARCH_RADIUS = 100;

    private GooglePlacesUtils() {
    }

    /**
     * Requests the places near each point. The listener is called once, on the main thread, after
     * every request has answered.
     *
     * @param listener receives the places.
     * @param points the points as {latitude, longitude}.
     */
    public static void requestPlaceName(final OnPlaceRequestListener listener,
            final double[]... points) {
        final ArrayList<ArrayList<GeoTag>> placeNames = new ArrayList<>();
        final ArrayList<List<String>> attributions = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            placeNames.add(new ArrayList<GeoTag>());
            attributions.add(new ArrayList<String>());
        }

        if (points.length == 0) {
            listener.onRequestCompleted(placeNames, attributions);
            return;
        }

        final int[] pending = {points.length};
        String language = Locale.getDefault().getLanguage();

        for (int i = 0; i < points.length; i++) {
            final int index = i;
            String url = getBaseUrl() + "nearbysearch/json?location=" + points[i][0] + ","
                    + points[i][1] + "&radius=" + SEARCH_RADIUS + "&language=" + language;

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            readPlaces(response, placeNames.get(index), attributions.get(index));
                            if (--pending[0] == 0) {
                                listener.onRequestCompleted(placeNames, attributions);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.LOGW("Places request failed: " + error);
                            if (--pending[0] == 0) {
                                listener.onRequestCompleted(placeNames, attributions);
                            }
                        }
                    });
            ApplicationData.getRequestQueue().add(request);
        }
    }

    /**
     * Sends a place the user typed to the places service. The answer is only logged.
     *
     * @param place the new place.
     */
    public static void sendNewPlaceInfo(NewPlaceBean place) {
        JSONObject body;
        try {
            body = new JSONObject(new Gson().toJson(place));
        } catch (JSONException e) {
            Logger.LOGW("Couldn't build the new place request: " + e.getMessage());
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                getBaseUrl() + "add/json", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Logger.LOGD("New place sent: " + response.optString("status"));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.LOGW("Sending the new place failed: " + error);
                    }
                });
        ApplicationData.getRequestQueue().add(request);
    }

    private static String getBaseUrl() {
        return ApplicationData.getAppContext().getString(R.string.places_service_base_url);
    }

    /**
     * Reads a nearby search answer: {"html_attributions": [...], "results": [{"name", "types",
     * "vicinity"}, ...], "status"}.
     */
    private static void readPlaces(JSONObject response, List<GeoTag> places,
            List<String> attributions) {
        JSONArray htmlAttributions = response.optJSONArray("html_attributions");
        if (htmlAttributions != null) {
            for (int i = 0; i < htmlAttributions.length(); i++) {
                attributions.add(htmlAttributions.optString(i));
            }
        }

        JSONArray results = response.optJSONArray("results");
        if (results == null) {
            Logger.LOGW("Places request answered " + response.optString("status"));
            return;
        }
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i);
            if (result == null) {
                continue;
            }
            List<String> types = new ArrayList<>();
            JSONArray jsonTypes = result.optJSONArray("types");
            if (jsonTypes != null) {
                for (int j = 0; j < jsonTypes.length(); j++) {
                    types.add(jsonTypes.optString(j));
                }
            }
            places.add(new GeoTag(result.optString("name"), types,
                    result.optString("vicinity")));
        }
    }
}

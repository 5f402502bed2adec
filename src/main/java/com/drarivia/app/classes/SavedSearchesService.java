/*
 * Sends saved searches to the search hub's /saved-searches endpoint through the shared Volley
 * queue. add POSTs and update PUTs the JSON from SavedSearch.toJson, and remove DELETEs by id.
 * Each request waits 7 seconds with no retry, and failures are only logged, so callers get no
 * result. Responses arrive after the method has returned, so the SavedSearch passed in changes
 * later.
 */
package com.drarivia.app.classes;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarivia.app.R;

import org.json.JSONObject;

public class SavedSearchesService {

    public static void add (final SavedSearch search) {

        try {
            JSONObject searchJSON = search.toJson();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    Constants.SEARCHHUB_URL + "/saved-searches",
                    searchJSON,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // A reply with data carries the server id. A reply without it is
                            // treated as a failure, and only its error text is logged.
                            if (response.has("data")) {
                                search.id = response.optString("data");
                                Log.d("aurelia",response.toString());
                                Toast.makeText(DrariViaApplication.getContext(), R.string.saved, Toast.LENGTH_SHORT).show();
                                // Only a successful add puts the search into the current user's
                                // in-memory list.
                                UserProfileService.getInstance().getUser().savedSearches.add(search);
                            } else {
                                Log.e("aurelia",response.optString("error"));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            logVolleyError(error);
                        }
                    }
            );
            // A 7000 ms timeout with 0 retries means one slow reply is a failure; the backoff
            // multiplier has no effect without retries.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Utilities.volleyRequestQueue.add(jsObjRequest);
        } catch(Exception e) {e.printStackTrace();}
    }

    public static void update(final SavedSearch search) {
        try {
            JSONObject searchJSON = search.toJson();

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    Request.Method.PUT,
                    Constants.SEARCHHUB_URL + "/saved-searches",
                    searchJSON,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.has("data")) {
                                // Overwrites the id with whatever the server returns in data.
                                search.id = response.optString("data");
                                Log.d("aurelia",response.toString());
                            } else {
                                Log.e("aurelia",response.optString("error"));
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            logVolleyError(error);
                        }
                    }
            );
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Utilities.volleyRequestQueue.add(jsObjRequest);
        } catch(Exception e) {e.printStackTrace();}
    }

    public static void remove(String searchId) {
        try {
            // Uri.encode escapes the id, so characters such as & or spaces can't break the query
            // string.
            String url = Constants.SEARCHHUB_URL + "/saved-searches?searchId=" + Uri.encode(searchId);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                    Request.Method.DELETE,
                    url,
                    "",
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("aurelia",response.toString());
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            logVolleyError(error);
                        }
                    }
            );
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Utilities.volleyRequestQueue.add(jsObjRequest);
        } catch(Exception e) {e.printStackTrace();}
    }

    private static void logVolleyError(VolleyError error) {
        // Errors without a message leave no log line.
        if (error != null) {
            if (error.getMessage() != null) {
                Log.e("aurelia",error.getMessage());
            }

        }
    }
}

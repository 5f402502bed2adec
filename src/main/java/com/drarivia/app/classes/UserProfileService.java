/*
 * A single shared instance links sign-in events to the profile server and to listeners. get stores
 * the FirebaseUser and fetches the profile by uid. On success the reply fills the UserProfile, a
 * UserDataLoadedEvent is posted and every registered IProfileListener is called. update sends the
 * profile's JSON with PUT and passes the reply to the listeners' onProfileUpdated. Both requests
 * use a 7-second timeout with no retries, and failed replies reach no listener. Sign-in loads the
 * profile only while none is held, and sign-out clears it so the next sign-in loads again.
 */
package com.drarivia.app.classes;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarivia.app.classes.events.EventBusFactory;
import com.drarivia.app.classes.events.UserDataLoadedEvent;
import com.drarivia.app.interfaces.IAuthListener;
import com.drarivia.app.interfaces.IProfileListener;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserProfileService implements IAuthListener {

    private static UserProfileService mInstance = new UserProfileService();

    public static UserProfileService getInstance() {
        return mInstance;
    }

    private UserProfile userProfile = new UserProfile();

    private List<IProfileListener> observers = new ArrayList<>();

    /**
     * Reuses the stored user. If none is stored, user.getUid() in get throws, and the catch there
     * prints the exception.
     */
    public void refresh() {
        get(userProfile.getFirebaseUser());
    }

    public void get(FirebaseUser user) {
        try {
            userProfile.setFirebaseUser(user);
            // The user is stored before the request, so isSignedIn is true even if the fetch then
            // fails.
            String URL = Constants.PROFILES_URL + "/userprofile?uid=" + user.getUid();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (com.android.volley.Request.Method.GET, URL, "", new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The profile is filled before listeners run, so they read the new
                            // values through getUser.
                            userProfile.fromJson(response);
                            onGotProfile(response);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

            // Sets a 7000 ms timeout and zero retries; the backoff multiplier only applies between
            // retries.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Utilities.volleyRequestQueue.add(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void update() {
        try {
            JSONObject param = userProfile.toJson();
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.PUT, Constants.PROFILES_URL + "/userprofile", param, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    onProfileUpdated(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(7000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Utilities.volleyRequestQueue.add(jsObjRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public UserProfile getUser() {
        return userProfile;
    }

    public void setBlockedCountries(String[] ar) {
        // Only the local profile changes, and the array is kept by reference; update() must be
        // called to send the change.
        userProfile.blockedCountries = ar;
    }

    public void setBlockedSellers(String[] ar) {
        // Like setBlockedCountries, this stores the array by reference and sends nothing until
        // update() runs.
        userProfile.blockedSellers = ar;
    }

    private UserProfileService() {

    }

    public void register(IProfileListener o) {
        if (o == null) throw new NullPointerException("Null Observer");
        // Null listeners are rejected, and a listener already present is not added a second time.
        if (!observers.contains(o)) observers.add(o);

    }

    public void unregister(IProfileListener o) {
        observers.remove(o);
    }

    private void onGotProfile(JSONObject response) {
        // The event is posted before any listener callback runs.
        EventBusFactory.getEventBus().post(new UserDataLoadedEvent());

        for (IProfileListener observer: observers
             ) {
            observer.onGotProfile(response);
        }
    }

    private void onProfileUpdated(JSONObject response) {
        for (IProfileListener observer: observers
        ) {
            observer.onProfileUpdated(response);
        }
    }


    @Override
    public void onSignIn(FirebaseUser user) {
        // Skips the fetch when profile data is already loaded; onSignOut resets this through
        // clear.
        if (!userProfile.gotUserData()) get(user);
    }

    @Override
    public void onSignOut() {
        userProfile.clear();
    }

    @Override
    public void onSignUp() {

    }

    @Override
    public void onSignUpError(String e) {

    }

    @Override
    public void onSignInError(String e) {
    }

    @Override
    public void onSendResetSuccess() {

    }

    @Override
    public void onSendResetError(String e) {

    }
}

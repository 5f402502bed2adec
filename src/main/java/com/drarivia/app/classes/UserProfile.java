/*
 * Holds the signed-in user's profile: server fields, block lists, saved searches, watched items
 * and the FirebaseUser. fromJson fills it from the server's reply, toJson builds the body for an
 * update, and clear empties it on sign-out. gotUserData checks uid, which fromJson sets and clear
 * resets. isSignedIn checks the FirebaseUser stored through setFirebaseUser. The watched-item list
 * is one instance that is emptied and refilled in place, so a reference from getWatchedItems stays
 * live across reloads.
 */
package com.drarivia.app.classes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.drarivia.app.classes.websocket.WsMessage;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    public String uid; //firebase id
    private String firebaseEmail;
    public String notificationsEmail;
    public boolean notificationsOn = true;
    public String[] blockedSellers = new String[0];
    public String[] blockedCountries = new String[0];
    public List<SavedSearch> savedSearches = new ArrayList<>();

    public ArrayList<WatchedItem> getWatchedItems() {
        return watchedItems;
    }

    private ArrayList<WatchedItem> watchedItems = new ArrayList<>();

    private FirebaseUser firebaseUser;

    /**
     * optString yields "" and optBoolean yields false for missing keys. Watched items replace the
     * current list's contents.
     */
    void fromJson(JSONObject json) {
        // uid becomes "" rather than null when the key is missing, so gotUserData is true after
        // any fromJson call.
        uid = json.optString("uid");
        notificationsEmail = json.optString("notificationsEmail");
        // A missing flag turns notifications off, overriding the field's initial true.
        notificationsOn = json.optBoolean("notificationsOn");
        blockedSellers = toArray(json.optJSONArray("blockedSellers"));
        blockedCountries = toArray(json.optJSONArray("blockedCountries"));
        // The server key is "searches". The resulting list is sorted by id and replaces the old
        // list object rather than refilling it.
        savedSearches = toSearchesList(json.optJSONArray("searches"));
        try {
            // The array is turned into text and re-read with the shared Jackson mapper, so
            // WatchedItem binds through its Lombok-generated accessors.
            // A profile without the array (a new user's) has no watched items.
            JSONArray watched = json.optJSONArray("watchedItems");
            WatchedItem[] items = WsMessage.objectMapper.treeToValue(WsMessage.objectMapper.readTree((watched != null ? watched : new JSONArray()).toString()), WatchedItem[].class);
            // Clearing comes only after parsing succeeds, so a JsonProcessingException leaves the
            // previous watched items in place.
            watchedItems.clear();
            watchedItems.addAll(new ArrayList<>(Arrays.asList(items)));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only uid, the notification fields and the block lists are sent; saved searches and watched
     * items are left out of the body.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("notificationsEmail", notificationsEmail);
            json.put("notificationsOn", notificationsOn);
            json.put("blockedSellers", new JSONArray(Arrays.asList(blockedSellers)));
            json.put("blockedCountries", new JSONArray(Arrays.asList(blockedCountries)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * True once fromJson has run, even when uid came back empty, and false again after clear.
     */
    public boolean gotUserData() {
        return uid != null;
    }

    public boolean isSignedIn() {
        return firebaseUser != null;
    }

    /**
     * A missing array (null) gives an empty one.
     */
    private static String[] toArray(JSONArray ar) {
        if (ar == null) ar = new JSONArray();
        String[] values = new String[ar.length()];
        for (int i = 0; i < ar.length(); i++) {
            values[i] = ar.optString(i);
        }
        return values;
    }

    private static List<SavedSearch> toSearchesList(JSONArray ar) {
        if (ar == null) ar = new JSONArray();
        List<SavedSearch> searches = new ArrayList<>();
        int l = ar.length();
        for (int i = 0; i < l; i++) {
            SavedSearch s = null;
            try {
                s = new SavedSearch().parse(ar.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            searches.add(s);
        }
        // Direction 0 means no swap, so the searches end up in ascending id order.
        Collections.sort(searches, new SortUtilities.SavedSearchesComparator(0));

        return searches;
    }

    public String getDisplayName() {
        // Call only while isSignedIn() is true, because the FirebaseUser is dereferenced directly.
        return firebaseUser.getDisplayName();
    }

    public String getPhotoUrl() {
        // An account without a photo gives "" instead of null.
        return firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : "";
    }

    public List<String> getBlockedCountries() {
        // Returns a copy, so edits to the returned list don't reach the profile's array.
        return new ArrayList<>(Arrays.asList(blockedCountries));
    }

    public List<String> getBlockedSellers() {
        return new ArrayList<>(Arrays.asList(blockedSellers));
    }

    public void clear() {
        blockedCountries = new String[0];
        blockedSellers = new String[0];
        savedSearches.clear();
        watchedItems.clear();
        uid = null;
        firebaseUser = null;
        // notificationsOn ends up false here, not the field's initial true, which matches what
        // fromJson gives for a missing flag.
        notificationsEmail = "";
        notificationsOn = false;
    }

    FirebaseUser getFirebaseUser() {
        return firebaseUser;
    }

    void setFirebaseUser(FirebaseUser firebaseUser) {
        this.firebaseUser = firebaseUser;
        // Passing a null user leaves the previous email in place.
        if (firebaseUser != null)
            setFirebaseEmail(firebaseUser.getEmail());
    }

    void setFirebaseEmail(String firebaseEmail) {
        this.firebaseEmail = firebaseEmail;
    }

    public String getFirebaseEmail() {
        return firebaseEmail;
    }


}

/*
 * Callbacks with the JSON result of profile fetches and updates.
 */
package com.drarivia.app.interfaces;

import org.json.JSONObject;

public interface IProfileListener {
    void onGotProfile(JSONObject result);
    void onProfileUpdated(JSONObject result);
}

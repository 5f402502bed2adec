/*
 * Callback that gets the JSON object parsed from a POST response.
 */
package com.drarivia.app.interfaces;

import org.json.JSONObject;

public interface IPostRequestListener {
	void onPostResponse(JSONObject response);
}

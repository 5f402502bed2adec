/*
 * Callbacks for status results: one object for one item, array for several.
 */
package com.drarivia.app.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IGetItemStatusTaskListener {
	void onGotItemStatus(JSONObject response);
	void onGotItemStatuses(JSONArray response);
}

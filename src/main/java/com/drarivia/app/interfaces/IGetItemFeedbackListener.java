package com.drarivia.app.interfaces;

import org.json.JSONObject;

/**
 * IGetItemFeedbackListener
 *
 * Listener for a processed item feedback
 */

public interface IGetItemFeedbackListener {
    /**
     * Feedback arrives as a raw JSONObject; implementers parse it themselves.
     */
    void onGotItemFeedback(JSONObject feedback);
}

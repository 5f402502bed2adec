package com.drarivia.app.interfaces;

import org.json.JSONObject;

/**
 * IGetRatesListener
 *
 * Listener for exchange rates processed by service
 */

public interface IGetRatesListener {
    /**
     * Rates arrive as one JSONObject rather than as typed values.
     */
    void onGetRatesProcessed(JSONObject rates);
}

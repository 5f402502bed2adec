package com.drarivia.app.interfaces;

import org.json.JSONArray;

/**
 * IGetImagesListener
 *
 * Listener for images processed by service
 */

public interface IGetImagesListener {
    /**
     * Images arrive as a raw JSONArray; implementers extract fields themselves.
     */
    void onGetImagesProcessed(JSONArray images);
}

package com.drarivia.app.interfaces;

/**
 * IGetItemDescriptionListener
 *
 * Listener for items that get description from service
 */

public interface IGetItemDescriptionListener {
    /**
     * Receives the description text produced by the service call.
     */
    void onGotItemDescription(String description);
}

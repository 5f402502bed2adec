/*
 * Carries an item id and a locale currency as plain public fields.
 */
package com.drarivia.app.classes;

public class WatchedItemStatusRequest {
    public String localeCurrency;
    public String itemId;
}

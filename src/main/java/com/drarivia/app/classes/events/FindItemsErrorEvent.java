/*
 * Carries the errorMessage text taken from a findItemsError message payload.
 */
package com.drarivia.app.classes.events;

public class FindItemsErrorEvent {
    public String error;
}

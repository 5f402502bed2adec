/*
 * Empty marker event, posted when the server sends a noMoreItems message.
 */
package com.drarivia.app.classes.events;

public class NoMoreItemsEvent {
}

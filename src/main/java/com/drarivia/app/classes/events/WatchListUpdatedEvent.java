/*
 * Empty marker event; its type is the whole message on the bus.
 */
package com.drarivia.app.classes.events;

public class WatchListUpdatedEvent {
}

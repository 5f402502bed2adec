/*
 * Holds one static Guava EventBus, shared by every caller of getEventBus.
 */
package com.drarivia.app.classes.events;

import com.google.common.eventbus.EventBus;

public class EventBusFactory {

    private static final EventBus eventBus = new EventBus();

    public static EventBus getEventBus() {
        return eventBus;
    }
}

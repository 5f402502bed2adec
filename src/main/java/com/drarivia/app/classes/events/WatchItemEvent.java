/*
 * Event with Lombok-generated accessors for added and removed flags, an item id and the item.
 */
package com.drarivia.app.classes.events;

import com.drarivia.app.classes.WatchedItem;

import lombok.Data;

@Data
public class WatchItemEvent {
    private boolean wasAdded;
    private boolean wasRemoved;
    private String itemId;
    private WatchedItem item;
}

package com.drarivia.app.classes.events;

import com.drarivia.app.classes.EbayItemStatus;

/**
 * Event whose public statuses field holds an array of EbayItemStatus values.
 */
public class ItemStatusesEvent {
    public EbayItemStatus[] statuses;
}

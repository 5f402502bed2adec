/*
 * Carries the EbayItem array mapped from an eBayItemsWithoutShipping message payload.
 */
package com.drarivia.app.classes.events;

import com.drarivia.app.classes.EbayItem;

public class EbayItemsWithoutShippingEvent {
    public EbayItem[] items;
}

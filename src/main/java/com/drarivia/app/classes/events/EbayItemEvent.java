/*
 * Carries one EbayItem mapped from the payload of an ebayItem message.
 */
package com.drarivia.app.classes.events;

import com.drarivia.app.classes.EbayItem;

public class EbayItemEvent {
    public EbayItem item;
}

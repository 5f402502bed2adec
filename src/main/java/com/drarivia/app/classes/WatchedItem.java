/*
 * Lombok @Data generates accessors, equals, hashCode and toString for these fields.
 */
package com.drarivia.app.classes;

import lombok.Data;

@Data
public class WatchedItem {
    private String _id;
    private String uid;
    private EbayItem ebayItem;
    private boolean notified;
    private int priority = 0;
}

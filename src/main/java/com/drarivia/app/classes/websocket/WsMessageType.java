/*
 * Message type names, matched by constant name against the JSON type field.
 */
package com.drarivia.app.classes.websocket;

public enum WsMessageType {
    ebayItem, eBayItemsWithoutShipping, noMoreItems, findItemsError, endResponse, executeNewSearch, search, next, categories, ping, other, pong;
}

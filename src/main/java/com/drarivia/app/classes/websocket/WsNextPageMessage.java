/*
 * Message whose only content is its type, which is set to next.
 */
package com.drarivia.app.classes.websocket;

public class WsNextPageMessage extends WsMessage {
    public WsNextPageMessage() {
        this.type = WsMessageType.next;
    }
}

/*
 * Search request of type search that carries search options plus extra per-user data, with
 * accessors generated by Lombok.
 */
package com.drarivia.app.classes.websocket;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class WsSearchMessage extends WsMessage {
    private ExtraSearchData extraPayload;
    private WsSearchOptions payload;

    public WsSearchMessage() {
        this.type = WsMessageType.search;
    }
}

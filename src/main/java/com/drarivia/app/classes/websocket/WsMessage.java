/*
 * Base for WebSocket messages. The type field is what every message shares, and getMessageType
 * reads that type back out of raw JSON text.
 */
package com.drarivia.app.classes.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class WsMessage {
    public static final ObjectMapper objectMapper = new ObjectMapper();

    public WsMessageType type;

    public static WsMessageType getMessageType(String text) {
        // Returned when the text is not JSON or when its type value names no enum constant.
        WsMessageType tp = WsMessageType.other;
        try {
            JsonNode msg = WsMessage.objectMapper.readTree(text);
            tp = WsMessage.objectMapper.treeToValue(msg.get("type"), WsMessageType.class);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return tp;
    }
}

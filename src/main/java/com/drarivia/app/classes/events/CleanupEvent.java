/*
 * Empty marker event, posted by the WebSocket handler when a send finds no open socket.
 */
package com.drarivia.app.classes.events;

public class CleanupEvent {
}

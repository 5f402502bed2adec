/*
 * Empty marker event, posted when the server sends an endResponse message.
 */
package com.drarivia.app.classes.events;

public class EndResponseEvent {
}

/*
 * Empty marker event; subscribers react to its type alone, since it carries no data.
 */
package com.drarivia.app.classes.events;

public class UserDataLoadedEvent {
}

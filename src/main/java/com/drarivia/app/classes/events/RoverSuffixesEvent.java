/*
 * Event whose single public field holds an array of LocaleRoverSuffix entries.
 */
package com.drarivia.app.classes.events;

import com.drarivia.app.classes.LocaleRoverSuffix;

public class RoverSuffixesEvent {
    public LocaleRoverSuffix[] localeRoverSuffixes;
}

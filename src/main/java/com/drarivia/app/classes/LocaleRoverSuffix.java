/*
 * Holds a locale, a locale site string and a suffix.
 */
package com.drarivia.app.classes;

public class LocaleRoverSuffix {
    public String locale;
    public String localeSite;
    public String suffix;
}

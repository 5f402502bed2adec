/*
 * Lists the two icon sizes a search list layout can use.
 */
package com.drarivia.app.classes;

public enum SearchListLayout {
    SMALL_ICONS,
    LARGE_ICONS
}

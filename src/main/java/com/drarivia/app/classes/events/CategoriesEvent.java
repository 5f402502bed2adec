/*
 * Posted by the WebSocket handler with category histograms parsed from a categories message.
 */
package com.drarivia.app.classes.events;

import com.drarivia.app.classes.CategoryHistogram;

public class CategoriesEvent {
    public CategoryHistogram[] categories;
}

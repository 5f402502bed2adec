/*
 * Event whose public categories field holds a list of Category objects.
 */
package com.drarivia.app.classes.events;

import com.drarivia.app.classes.Category;

import java.util.ArrayList;

public class BrowseCategoriesEvent {
    public ArrayList<Category> categories;
}

/*
 * Pairs a title, icon, icon color and single-action flag with a list of sub-items that starts
 * empty.
 */
package com.drarivia.app.classes;

import java.util.ArrayList;
import java.util.List;

public class HomeItem{
    public String title;
    public int icon;
    public int iconColor;
    public boolean isSingleAction;

    public List<HomeSubItem> items = new ArrayList<>();
}

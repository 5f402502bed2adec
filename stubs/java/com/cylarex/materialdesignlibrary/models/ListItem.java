// Stand-in for the cylarex material design library, written for this app: a drawer item's title
// and icon.
package com.cylarex.materialdesignlibrary.models;

public class ListItem {
    private String mTitle;
    private int mIcon;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /** A drawable resource id. */
    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int icon) {
        this.mIcon = icon;
    }
}

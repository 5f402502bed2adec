// Stand-in for the cylarex material design library, written for this app: an account shown in the
// drawer header.
package com.cylarex.materialdesignlibrary.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class Account {
    private String mTitle;
    private String mDescription;
    private Drawable mPicture;
    private final Drawable mBackground;

    public Account(String title, String description, Drawable picture, Drawable background) {
        mTitle = title;
        mDescription = description;
        mPicture = picture;
        mBackground = background;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public Drawable getPicture() {
        return mPicture;
    }

    public void setPicture(Drawable picture) {
        this.mPicture = picture;
    }

    public void setPicture(Context context, int pictureResource) {
        this.mPicture = ContextCompat.getDrawable(context, pictureResource);
    }

    public Drawable getBackground() {
        return mBackground;
    }
}

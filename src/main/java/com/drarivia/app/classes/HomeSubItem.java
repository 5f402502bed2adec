/*
 * Pairs title, subtitle and action text with a click listener.
 */
package com.drarivia.app.classes;

import android.view.View;

public class HomeSubItem {
    public String title;
    public String subTitle;
    public String action;
    public View.OnClickListener onClickListener;
}

// Stand-in for the cylarex material design library, written for this app: the drawer items below
// the divider, each running its listener when clicked.
package com.cylarex.materialdesignlibrary.handlers;

import android.app.Activity;
import android.view.View;

import com.cylarex.materialdesignlibrary.models.NavigationDrawerListItemBottom;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerBottomHandler {
    private final Activity mActivity;
    private final List<NavigationDrawerListItemBottom> mItems = new ArrayList<>();

    public NavigationDrawerBottomHandler(Activity activity) {
        mActivity = activity;
    }

    /** title is a string resource, icon a drawable resource. */
    public NavigationDrawerBottomHandler addItem(int title, int icon, View.OnClickListener onClickListener) {
        NavigationDrawerListItemBottom item = new NavigationDrawerListItemBottom();
        item.setTitle(mActivity.getString(title));
        item.setIcon(icon);
        item.setOnClickListener(onClickListener);
        mItems.add(item);
        return this;
    }

    public List<NavigationDrawerListItemBottom> getItems() {
        return mItems;
    }
}

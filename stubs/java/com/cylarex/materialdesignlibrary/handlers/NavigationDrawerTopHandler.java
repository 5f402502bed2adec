// Stand-in for the cylarex material design library, written for this app: the drawer items above
// the divider, each showing its fragment when clicked.
package com.cylarex.materialdesignlibrary.handlers;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.cylarex.materialdesignlibrary.models.NavigationDrawerListItemTopFragment;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerTopHandler {
    private final Activity mActivity;
    private final List<NavigationDrawerListItemTopFragment> mItems = new ArrayList<>();

    public NavigationDrawerTopHandler(Activity activity) {
        mActivity = activity;
    }

    /** An item without a counter (its counter stays -1). */
    public NavigationDrawerTopHandler addItem(int title, int icon, Fragment fragment) {
        return addItem(title, icon, fragment, -1);
    }

    /** title is a string resource, icon a drawable resource; a counter above 0 is shown. */
    public NavigationDrawerTopHandler addItem(int title, int icon, Fragment fragment, int counter) {
        NavigationDrawerListItemTopFragment item = new NavigationDrawerListItemTopFragment();
        item.setTitle(mActivity.getString(title));
        item.setIcon(icon);
        item.setFragment(fragment);
        item.counter = counter;
        mItems.add(item);
        return this;
    }

    public List<NavigationDrawerListItemTopFragment> getItems() {
        return mItems;
    }
}

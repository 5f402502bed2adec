// Stand-in for the cylarex material design library, written for this app: the pages, with their
// tab titles, of a ViewPagerWithTabsActivity.
package com.cylarex.materialdesignlibrary.handlers;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerHandler {
    private final List<String> mTitles = new ArrayList<>();
    private final List<Fragment> mFragments = new ArrayList<>();

    public ViewPagerHandler(Activity activity) {
    }

    public ViewPagerHandler addPage(String title, Fragment fragment) {
        mTitles.add(title);
        mFragments.add(fragment);
        return this;
    }

    public List<String> getTitles() {
        return mTitles;
    }

    public List<Fragment> getFragments() {
        return mFragments;
    }
}

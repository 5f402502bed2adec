// Stand-in for the cylarex material design library, written for this app: an activity with a
// toolbar, tabs in the primary colour and a pager of fragments, built in code.
package com.cylarex.materialdesignlibrary.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.R;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cylarex.materialdesignlibrary.handlers.ActionBarHandler;
import com.cylarex.materialdesignlibrary.handlers.ViewPagerHandler;
import com.google.android.material.tabs.TabLayout;

public abstract class ViewPagerWithTabsActivity extends AppCompatActivity {

    public abstract ViewPagerHandler getViewPagerHandler();

    public abstract int defaultViewPagerPageSelectedPosition();

    /** True: the tabs share the width; false: they scroll. */
    public abstract boolean expandTabs();

    protected abstract ActionBarHandler getActionBarHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ViewPagerHandler handler = getViewPagerHandler();
        Toolbar toolbar = getActionBarHandler().getToolbar();

        TabLayout tabs = new TabLayout(this);
        TypedValue primary = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        tabs.setBackgroundColor(primary.data);
        tabs.setTabTextColors(0xB3FFFFFF, Color.WHITE);
        tabs.setSelectedTabIndicatorColor(Color.WHITE);
        tabs.setTabMode(expandTabs() ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);

        ViewPager pager = new ViewPager(this);
        // a fixed id, so the pager finds its fragments again after the activity is recreated
        pager.setId(android.R.id.tabcontent);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return handler.getFragments().get(position);
            }

            @Override
            public int getCount() {
                return handler.getFragments().size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return handler.getTitles().get(position);
            }
        });
        tabs.setupWithViewPager(pager);
        pager.setCurrentItem(defaultViewPagerPageSelectedPosition());

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(column);
        setSupportActionBar(toolbar);
    }
}

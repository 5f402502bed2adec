/*
 * Builds the home screen as a list of three single-action cards rendered by HomeItemAdapter:
 * category browsing, the watch list and the user's area. Browsing starts CategoriesActivity at the
 * top-level id "-1"; the other two cards ask the host MainActivity to select a navigation-drawer
 * entry after a short delay. The fragment also adds a search item to the options menu that opens
 * SearchActivity. It expects to be created through newInstance so the IMPLEMENTED argument exists
 * when onCreateView reads it.
 */
package com.drarivia.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.drarivia.app.R;
import com.drarivia.app.adapters.HomeItemAdapter;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.HomeItem;
import com.drarivia.app.classes.HomeSubItem;

import java.util.ArrayList;
import java.util.List;

public class FragmentMain extends Fragment {
    RecyclerView mRecyclerView;
    HomeItemAdapter mAdapter;
    MenuItem searchMenuItem;
    private boolean mSingleItemClicked = false;

    /**
     * Returns a new FragmentMain with the flag stored under IMPLEMENTED; the fragment it is called
     * on is left unchanged, so a caller needs an existing instance.
     */
    public FragmentMain newInstance(boolean implemented) {
        FragmentMain fragment = new FragmentMain();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IMPLEMENTED", implemented);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // getArguments is null unless arguments were set, as newInstance does, so this line needs
        // the fragment to have been created that way.
        boolean implemented = getArguments().getBoolean("IMPLEMENTED");

        // When the flag is false the notice dialog is shown every time the view is created.
        if (!implemented) {
            new MaterialDialog.Builder(getActivity()).title("This and other user features will be available in the next major release.").positiveText(R.string.ok).show();
        }

        List<HomeItem> items = new ArrayList<>();

        // Each card has isSingleAction set and exactly one HomeSubItem that repeats the card's
        // title and carries the tap handler.
        HomeItem homeItem = new HomeItem();
        homeItem.isSingleAction = true;
        homeItem.title = getString(R.string.title_activity_categories);
        homeItem.iconColor = ContextCompat.getColor(DrariViaApplication.getContext(), R.color.drarivia_green);
        homeItem.icon = R.drawable.view_dashboard;

        HomeSubItem subItem = new HomeSubItem();
        subItem.title = homeItem.title;
        subItem.subTitle = getString(R.string.browse_items_by_category);
        subItem.action = getString(R.string.browse);
        subItem.onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity().getApplicationContext(), CategoriesActivity.class);
                // The same "-1" top-level id that CategoriesActivity uses when no id is given.
                intent.putExtra("CATEGORY_ID", "-1");
                startActivity(intent);
            }
        };
        homeItem.items.add(subItem);

        items.add(homeItem);

        homeItem = new HomeItem();
        homeItem.isSingleAction = true;
        homeItem.title = getString(R.string.watchlist);
        homeItem.iconColor = ContextCompat.getColor(DrariViaApplication.getContext(), R.color.drarivia_red);
        homeItem.icon = R.drawable.eye;

        subItem = new HomeSubItem();
        subItem.title = homeItem.title;
        subItem.subTitle = getString(R.string.manage_watch_list);
        subItem.action = getString(R.string.manage);
        subItem.onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                // 2 and the 1 below refer to positions in MainActivity's navigation drawer.
                navigationDrawerClickDelayed(2);
            }
        };
        homeItem.items.add(subItem);

        items.add(homeItem);

        homeItem = new HomeItem();
        homeItem.isSingleAction = true;
        homeItem.title = getString(R.string.my_area);
        homeItem.iconColor = ContextCompat.getColor(DrariViaApplication.getContext(), R.color.drarivia_light_blue_colorPrimaryDark);
        homeItem.icon = R.drawable.account_box;

        subItem = new HomeSubItem();
        subItem.title = homeItem.title;
        subItem.subTitle = getString(R.string.manage_my_area);
        subItem.action = getString(R.string.manage);
        subItem.onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                navigationDrawerClickDelayed(1);
            }
        };
        homeItem.items.add(subItem);

        items.add(homeItem);

        mRecyclerView = view.findViewById(R.id.homeItemList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new HomeItemAdapter(items);
        mRecyclerView.setAdapter(mAdapter);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, so the search item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchMenuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtra("null", "null");
            startActivity(intent);
        }
        // Returns true for every item, marking each selection as handled.
        return true;
    }

    /**
     * Delays the drawer click by 100 ms; mSingleItemClicked drops further taps until the posted
     * runnable has run, so quick repeated taps cause a single navigation.
     */
    private void navigationDrawerClickDelayed(final int idx) {
        if (!mSingleItemClicked) {
            mSingleItemClicked = true;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    FragmentActivity act = getActivity();
                    // The fragment may be detached by the time the runnable runs; the cast
                    // requires the host activity to be MainActivity.
                    if (act != null) {
                        ((MainActivity) act).performNavigationDrawerItemClick(idx);
                    }
                    mSingleItemClicked = false;
                }
            }, 100);
        }
    }
}

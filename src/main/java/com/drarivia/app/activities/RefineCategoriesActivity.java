/*
 * Lists the categories found for the current search and reruns the search in the category the user
 * taps. The options come from the intent or from a DrariViaManager clone. fillCategories adds rows
 * through the adapter into mItemsData: an "All" header, then one row per histogram entry, picked
 * by preferred locale. A tap writes the row's id and name into the options and opens
 * SearchResultsActivity with them.
 */
package com.drarivia.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.adapters.RefineCategoriesAdapter;
import com.drarivia.app.classes.CategoryHistogram;
import com.drarivia.app.classes.DividerItemDecoration;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.SearchOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RefineCategoriesActivity extends AppCompatActivity implements RefineCategoriesAdapter.IViewHolderClicksListener {
    private SearchOptions mSearchOptions;
    /**
     * Backing list handed to the adapter; rows are added through mAdapter rather than directly.
     */
    private final List<CategoryHistogram> mItemsData = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RefineCategoriesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refine_categories);

        Toolbar toolbar = findViewById(R.id.refine_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        SearchOptions searchOptions = (SearchOptions) getIntent().getSerializableExtra("SEARCH_OPTIONS");
        if (searchOptions != null) {
            this.mSearchOptions = searchOptions;
        } else {
            mSearchOptions = DrariViaManager.getInstance().getClonedSearchOptions();
        }
        mRecyclerView = findViewById(R.id.categoriesList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RefineCategoriesAdapter(mItemsData, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        fillCategories();
    }

    /**
     * The header row is added first, so it sits at position 0.
     */
    private void fillCategories() {
        CategoryHistogram h = new CategoryHistogram();
        h.id = "See-All-Categories";
        h.name = "All";
        h.isHeader = true;
        mAdapter.add(h);

        ConcurrentHashMap<String, List<CategoryHistogram>> categoriesHistogram =
                mSearchOptions.categoriesHistogram;
        // With no histogram, the only other row is the current category, marked as root.
        if (categoriesHistogram.size() == 0) {
            CategoryHistogram catHist = new CategoryHistogram();
            catHist.id = mSearchOptions.commonOptions.category;
            catHist.name = mSearchOptions.commonOptions.categoryName;
            catHist.isRoot = true;
            mAdapter.add(catHist);
        } else {
            // For each histogram entry, pick one variant: the first with locale EBAY-US, otherwise
            // the last EBAY-GB, otherwise the first in the list. For example, [DE, GB, US] picks
            // US, [DE, GB] picks GB and [DE, FR] picks DE. A null locale counts as EBAY-US and is
            // written back into the item.
            for (Map.Entry<String, List<CategoryHistogram>> entry : categoriesHistogram.entrySet()) {
                List<CategoryHistogram> categories = entry.getValue();
                // Default to the first value in the list
                CategoryHistogram firstCategory = categories.get(0);
                CategoryHistogram betterCategory = null;

                for (int i = 0; i < categories.size(); i++) {
                    CategoryHistogram category = categories.get(i);
                    if (category.locale == null) {
                        category.locale = "EBAY-US";
                    }
                    if (category.locale.equals("EBAY-US") ) {
                        betterCategory = category;
                        break;
                    } else if ( category.locale.equals("EBAY-GB") ) {
                        betterCategory = category;
                    }
                }

                if (betterCategory != null) {
                    firstCategory = betterCategory;
                }

                // Root categories go at position 1, just under the header. Others are appended, so
                // their order follows the map's iteration.
                if (firstCategory.isRoot) {
                    mAdapter.add(firstCategory, 1);
                } else {
                    mAdapter.add(firstCategory);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refine_categories, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search action opens SearchActivity and keeps this screen. Any other item, the up
        // arrow included, closes it.
        if (id == R.id.action_search_results_search) {
            Intent i = new Intent(getApplicationContext(), SearchActivity.class);
            startActivity(i);
            return true;
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view) {
        // The clicked view's adapter position selects the row. The header's id
        // "See-All-Categories" is passed on like any other id.
        int itemPosition = mRecyclerView.getChildAdapterPosition(view);
        CategoryHistogram item = mAdapter.get(itemPosition);

        mSearchOptions.commonOptions.category = item.id;
        mSearchOptions.commonOptions.categoryName = item.name;

        Intent i = new Intent(getApplicationContext(), SearchResultsActivity.class);
        // Brings an existing SearchResultsActivity forward with the changed options; this screen
        // is not finished here.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("SEARCH_OPTIONS", mSearchOptions);
        startActivity(i);
    }
}

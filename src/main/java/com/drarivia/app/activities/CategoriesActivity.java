/*
 * Browses the category tree one level per screen. Each instance asks Utilities.getCategories for
 * the children of rootCategoryId and shows them when a BrowseCategoriesEvent reaches it on the
 * shared event bus, hiding the progress bar. Tapping a leaf or header category starts a search
 * limited to that category; tapping any other category opens another CategoriesActivity for it,
 * with its id and name as extras. Registration on the bus is done before the request in onCreate
 * so the subscriber is in place when the reply is posted.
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
import com.drarivia.app.adapters.CategoriesAdapter;
import com.drarivia.app.classes.Category;
import com.drarivia.app.classes.DividerItemDecoration;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.SearchOptions;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.classes.events.BrowseCategoriesEvent;
import com.drarivia.app.classes.events.EventBusFactory;
import com.google.common.eventbus.Subscribe;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

public class CategoriesActivity extends AppCompatActivity implements CategoriesAdapter.IViewHolderClicksListener {

    private final List<Category> mItemsData = new ArrayList<>();
    private CircularProgressBar mProgress;
    private RecyclerView mRecyclerView;
    private CategoriesAdapter mAdapter;
    
    /**
     * "-1" is the top-level id; FragmentMain passes it explicitly, and this default stays when the
     * intent carries no extras.
     */
    String rootCategoryId = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        Toolbar toolbar = findViewById(R.id.refine_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        mProgress = findViewById(R.id.progressBar);

        mRecyclerView = findViewById(R.id.categoriesList);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new CategoriesAdapter(mItemsData, this);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Both extras come from the launching screen: FragmentMain for the top level, or a
            // parent CategoriesActivity from onItemClick.
            rootCategoryId = (String) extras.get("CATEGORY_ID");
            String rootCategoryName = (String) extras.get("CATEGORY_NAME");
            
            if (rootCategoryName != null && !rootCategoryName.isEmpty()) {
                toolbar.setSubtitle(rootCategoryName);
            }
        }

        EventBusFactory.getEventBus().register(this);

        retrieveRootCategories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_categories, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_search_results_search) {
            Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
            startActivity(intent);

            return true;
        }

        // Every other item, including the up arrow, closes this level.
        finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {

        // Guava's EventBus throws IllegalArgumentException when unregistering an object that is
        // not registered, which happens here after onPause has already unregistered; the catch
        // ignores it.
        try {
            EventBusFactory.getEventBus().unregister(this);
        } catch (Exception ex) {
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        try {
            EventBusFactory.getEventBus().unregister(this);
        } catch (Exception ex) {
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unregistering first keeps the onCreate registration and this one from overlapping on the
        // first resume; the catch covers the case where onPause already removed it.
        try {
            EventBusFactory.getEventBus().unregister(this);
        } catch (Exception ex) {
        }
        EventBusFactory.getEventBus().register(this);
    }

    private void retrieveRootCategories() {
        // Only starts the fetch; the result is handled in gotBrowseCategoriesEvent.
        Utilities.getCategories(rootCategoryId);
    }

    /**
     * Invoked by the event bus for each BrowseCategoriesEvent while this activity is registered;
     * it passes the event's categories to the adapter.
     */
    @Subscribe
    public void gotBrowseCategoriesEvent(BrowseCategoriesEvent evt) {

        mProgress.setVisibility(View.GONE);

        mAdapter.addItems(evt.categories);
    }

    @Override
    public void onItemClick(View v) {

        // Maps the tapped row view back to its index in the adapter.
        int pos = mRecyclerView.getChildAdapterPosition(v);

        Category category = mAdapter.get(pos);

        // Leaf and header entries start a search; every other category drills down one level.
        if (category.getIsLeaf() || category.isHeader()) {

            // The options from getClonedSearchOptions are marked as coming from category browsing
            // and given this category's id and name.
            SearchOptions cloned = DrariViaManager.getInstance().getClonedSearchOptions();

            cloned.originatedInCategoriesBrowse = true;
            cloned.commonOptions.category = category.getId();
            cloned.commonOptions.categoryName = category.getName();

            boolean localeAlreadySelected = false;
            String selectedLanguageCode = DrariViaManager.getInstance().getPreferredLocale();

            for(String languageCode : cloned.advancedOptions.selectedLocales) {

                if(selectedLanguageCode.equals(languageCode)) {
                    localeAlreadySelected = true;
                    break;
                }
            }

            // does the user's language preference appear in any other (refine search) language preferences?
            if(!localeAlreadySelected) {

                String[] locales = cloned.advancedOptions.selectedLocales;

                // Appends the preferred locale, e.g. {"en","de"} plus "fr" gives {"en","de","fr"}.
                // The longer array goes to the stored preferences and to this search.
                String[] updatedSelectedLocales = new String[locales.length + 1];
                System.arraycopy(locales, 0, updatedSelectedLocales, 0, locales.length);

                updatedSelectedLocales[locales.length] = selectedLanguageCode;

                DrariViaManager.getInstance().updateLocalesPreferences(updatedSelectedLocales);
                cloned.advancedOptions.selectedLocales = updatedSelectedLocales;
            }
            
            // The options object travels to the results screen as the SEARCH_OPTIONS extra.
            Intent intent = new Intent(getApplicationContext(), SearchResultsActivity.class);
            intent.putExtra("SEARCH_OPTIONS", cloned);

            startActivity(intent);

        } else {

            // Opens this same screen for the child category, which then fetches that category's
            // own children.
            Intent intent = new Intent(getApplicationContext(), CategoriesActivity.class);
            intent.putExtra("CATEGORY_ID", category.getId());
            intent.putExtra("CATEGORY_NAME", category.getName());

            startActivity(intent);
        }
    }
}

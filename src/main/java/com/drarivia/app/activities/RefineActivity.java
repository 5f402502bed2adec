/*
 * Lets the user refine a search's options on a preference screen and then start the search with
 * them. RefineActivity takes the SearchOptions from the intent, or a clone from DrariViaManager,
 * and passes them to SettingsFragment as an argument. It also wires the apply and reset buttons.
 * The fragment copies the options into widgets backed by shared preferences and keeps summaries
 * and linked widgets in step through a shared preference listener. On apply it writes the widgets
 * back into the options and saves them. Unless apply or reset has set mPrefsSaved, the fragment's
 * onDestroy writes the original options back into the preferences, so leaving the screen discards
 * the edits.
 */
package com.drarivia.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.prefs.MaterialEditTextPreference;
import com.drarivia.app.R;
import com.drarivia.app.classes.AdvancedOptions;
import com.drarivia.app.classes.CommonOptions;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.SearchOptions;
import com.drarivia.app.prefs.RangePreference;
import com.rey.material.widget.Button;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RefineActivity extends AppCompatActivity {

    /**
     * Sort labels for auction listings; label i pairs with mEntryValuesAuction[i]. The first five
     * pairs match the non-auction arrays. The last two are bid-count sorts, which only auctions
     * offer.
     */
    private static final CharSequence[] mEntriesAuction = new CharSequence[]{
            "Best Match", "Time: ending soonest", "Time: newly listed",
            "Price: highest first", "Distance: nearest first",
            "Number of bids: fewest first", "Number of bids: most first",};

    private static final CharSequence[] mEntryValuesAuction = new CharSequence[]{
            "BestMatch", "EndTimeSoonest", "StartTimeNewest", "CurrentPriceHighest",
            "DistanceNearest", "BidCountFewest", "BidCountMost"};

    /**
     * Non-auction labels are the auction list without the two bid-count sorts. A stored bid-count
     * value therefore has no entry here, and setListPreferenceData resets it.
     */
    private static final CharSequence[] mEntriesNonAuction = new CharSequence[]{
            "Best Match", "Time: ending soonest", "Time: newly listed",
            "Price: highest first", "Distance: nearest first"};

    private static final CharSequence[] mEntryValuesNonAuction = new CharSequence[]{
            "BestMatch", "EndTimeSoonest", "StartTimeNewest", "CurrentPriceHighest",
            "DistanceNearest"};

    /**
     * Options this screen edits. Apply replaces them with the fragment's updated options, which
     * are then sent on to SearchResultsActivity.
     */
    private SearchOptions mSearchOptions;
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refine);

        Toolbar toolbar = findViewById(R.id.refine_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // With no options in the intent, the screen edits DrariViaManager's cloned options instead.
        SearchOptions searchOptions = (SearchOptions) getIntent().getSerializableExtra("SEARCH_OPTIONS");
        if (searchOptions != null) {
            this.mSearchOptions = searchOptions;
        } else {
            mSearchOptions = DrariViaManager.getInstance().getClonedSearchOptions();
        }

        // The options reach the fragment as an argument; the fragment takes its own clone if the
        // argument is missing.
        mSettingsFragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("SEARCH_OPTIONS", mSearchOptions);
        mSettingsFragment.setArguments(bundle);

        getFragmentManager().beginTransaction().replace(R.id.content_frame, mSettingsFragment).commit();

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The fragment also registers itself in onResume and unregisters in onPause.
        sharedPreferences.registerOnSharedPreferenceChangeListener(mSettingsFragment);

        Button applyButton = findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Mark the edits as kept before anything else. The fragment's onDestroy runs after
                // startSearch finishes this activity, and without this flag it would write the
                // opening options back into the preferences.
                mSettingsFragment.mPrefsSaved = true;
                mSearchOptions = mSettingsFragment.updateSearchOptions();
                startSearch();
            }
        });

        Button resetButton = findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new MaterialDialog.Builder(RefineActivity.this)
                        .title(R.string.reset_refinements)
                        .content(R.string.reset_refinements_message)
                        .positiveText("OK")
                        .negativeText("CANCEL")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Setting mPrefsSaved keeps the defaults in the stored preferences
                                // when the screen closes; without it onDestroy would restore the
                                // opening options. The defaults are only shown in the widgets here
                                // and reach mSearchOptions only when apply is pressed.
                                mSettingsFragment.mPrefsSaved = true;
                                mSettingsFragment.loadPreferences(DrariViaManager.getInstance().getDefaultSearchOptions());
                            }
                        })
                        .show();
            }
        });
    }

    private void startSearch() {
        Intent i = new Intent(getApplicationContext(), SearchResultsActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if a SearchResultsActivity is already in the task, the
        // activities above it are closed and it receives this intent instead of a second copy
        // stacking on top. finish() then removes this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("SEARCH_OPTIONS", mSearchOptions);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refine, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, the up arrow included, closes the screen without applying. mPrefsSaved stays
        // false, so the fragment reverts the stored preferences.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Preference screen backed by the shared preferences, where each widget stores its value as it
     * changes. It mirrors one SearchOptions into those widgets and back.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Options the screen opened with. revertToOriginalPreferences restores from them and
         * updateSearchOptions writes into them.
         */
        private SearchOptions mSearchOptions;
        /**
         * Set by the activity on apply or reset. If it is still false at onDestroy, the
         * preferences are rolled back.
         */
        boolean mPrefsSaved = false;

        @Override
        public void onDestroy() {
            if (!mPrefsSaved) {
                revertToOriginalPreferences();
            }
            super.onDestroy();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                SearchOptions searchOptions = (SearchOptions) args.getSerializable("SEARCH_OPTIONS");
                if (searchOptions != null) {
                    this.mSearchOptions = searchOptions;
                } else {
                    mSearchOptions = DrariViaManager.getInstance().getClonedSearchOptions();
                }
            }
            // Cleared on each creation, so a recreated fragment reverts again unless apply or
            // reset runs.
            mPrefsSaved = false;
            addPreferencesFromResource(R.xml.preferences);

            // Load the search options into the preferences and set up summaries once the screen is built
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            loadPreferences(mSearchOptions);

                            // Walk the top-level entries. pickPreferenceObject descends into
                            // categories, so every leaf gets its units, summary and dependencies
                            // set.
                            PreferenceScreen ps = getPreferenceScreen();
                            int len = ps.getPreferenceCount();
                            for (int i = 0; i < len; i++) {
                                pickPreferenceObject(ps.getPreference(i));
                            }
                        }
                    },
                    50);
        }

        /**
         * Recurses through PreferenceCategory children and treats every other preference as a
         * leaf. Leaves get the same steps as in onSharedPreferenceChanged, in the same order,
         * except onPrefChanged.
         */
        private void pickPreferenceObject(Preference p) {
            if (p instanceof PreferenceCategory) {
                PreferenceCategory pc = (PreferenceCategory) p;

                for (int i = 0; i < pc.getPreferenceCount(); i++) {
                    pickPreferenceObject(pc.getPreference(i));
                }
            } else {
                updatePref(p);
                initSummary(p);
                updateDependencies(p);
            }
        }

        /**
         * Only the price range is refreshed: its unit label becomes the currency symbol
         * DrariViaManager currently displays. Other preferences are left unchanged.
         */
        private void updatePref(Preference pref) {
            if (pref instanceof RangePreference) {
                RangePreference rp = (RangePreference) pref;

                if (pref.getKey().equals("price_range_key")) {
                    DrariViaManager drariViaManager = DrariViaManager.getInstance();
                    String displayCurrencySymbol = drariViaManager.getDisplayCurrencySymbol();
                    rp.updateUnits(displayCurrencySymbol);
                }
            }
        }

        /**
         * For the locale multi-select, passes the chosen values to DrariViaManager.getRates; an
         * empty selection makes no call. This runs only from the change listener, not during the
         * initial walk.
         */
        private void onPrefChanged(Preference pref) {
            if (pref instanceof MultiSelectListPreference) {
                MultiSelectListPreference lspref = (MultiSelectListPreference) pref;

                if (!lspref.getValues().isEmpty()) {
                    DrariViaManager drariViaManager = DrariViaManager.getInstance();
                    drariViaManager.getRates(lspref.getValues());
                }
            }
        }

        /**
         * Builds each widget's summary from its current value, first filling in a value where one
         * is missing.
         */
        private void initSummary(Preference p) {
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                String value = editTextPref.getText();

                // Text fields show their value, or a fixed description when the value is empty.
                String summary = "";
                String prefKey = p.getKey();
                if (prefKey.equals("seller_name_key")) {
                    summary = "Only show items from specific seller";
                } else if (prefKey.equals("shipping_price_ratio_key")) {
                    summary = "Exclude items with a shipping charge exceeding a certain percentage of the item's price (%)";
                    // A numeric ratio is shown with a percent sign, so "15" becomes "15%". Null or
                    // non-numeric text makes parseDouble throw; the stored text is then cleared
                    // and the description is shown instead.
                    try {
                        Double.parseDouble(value);
                        value += "%";
                    } catch (Exception e) {
                        value = null;
                        editTextPref.setText(null);
                    }
                }

                if (value == null || value.isEmpty()) {
                    value = summary;
                }
                p.setSummary(value);
            }
            if (p instanceof RangePreference) {
                RangePreference rp = (RangePreference) p;
                p.setSummary(rp.getText());
            } else if (p instanceof ListPreference) {
                ListPreference lp = (ListPreference) p;
                // A list with no value is given its first entry, so the summary shows that entry.
                if (lp.getValue() == null) {
                    lp.setValueIndex(0);
                }
                p.setSummary(lp.getEntry());
            } else if (p instanceof MultiSelectListPreference) {
                MultiSelectListPreference lspref = (MultiSelectListPreference) p;
                // An empty locale selection is replaced with the first entry value, keeping at
                // least one locale selected.
                if (lspref.getValues().isEmpty()) {
                    String key = lspref.getEntryValues()[0].toString();
                    Set<String> keySet = new HashSet<>();
                    keySet.add(key);
                    lspref.setValues(keySet);
                }
                DrariViaManager drariViaManager = DrariViaManager.getInstance();
                // The summary lists the selected locales in the order getPrioritizedLocales
                // returns, the same order updateSearchOptions stores.
                String[] langs = drariViaManager.getPrioritizedLocales(lspref.getValues(), lspref.getEntryValues());
                p.setSummary(TextUtils.join(", ", langs));
            }
        }

        /**
         * Keeps linked widgets consistent with the one just set; keys not listed in the switch
         * have no dependents.
         */
        private void updateDependencies(Preference pref) {
            // findPreference returns null for a key that is not on this screen, and such a key can
            // arrive from onSharedPreferenceChanged.
            if (pref == null) {
                return;
            }

            final String prefKey = pref.getKey();
            switch (prefKey) {
                case "buying_format_key":
                    String buyingFormat = ((ListPreference)pref).getValue();
                    ListPreference preferenceSort = (ListPreference) findPreference("ebay_sort_key");
                    // Only "Auction" gets the bid-count sorts; any other format gets the shorter
                    // list.
                    setListPreferenceData(preferenceSort, buyingFormat.equals("Auction"));
                    break;
                case "only_with_shipping_key": {
                    CheckBoxPreference onlyWithShipping = (CheckBoxPreference) pref;
                    // Price-max-total needs shipping. Unchecking shipping also unchecks
                    // price-max-total, and the next case checks shipping when price-max-total is
                    // turned on, so total on always ends with shipping on.
                    if (!onlyWithShipping.isChecked()) {
                        CheckBoxPreference priceMaxTotal = (CheckBoxPreference) findPreference("price_max_total_key");
                        priceMaxTotal.setChecked(false);
                    }
                    break;
                }
                case "price_max_total_key": {
                    CheckBoxPreference priceMaxTotal = (CheckBoxPreference) pref;
                    if (priceMaxTotal.isChecked()) {
                        CheckBoxPreference onlyWithShipping = (CheckBoxPreference) findPreference("only_with_shipping_key");
                        onlyWithShipping.setChecked(true);
                    }
                    break;
                }
                case "available_to_key":
                    String availableTo = ((ListPreference)pref).getValue();
                    ListPreference preferenceLocatedIn = (ListPreference) findPreference("located_in_key");
                    // Located-in applies only to worldwide availability. For any other value it is
                    // disabled, though its stored value is kept.
                    preferenceLocatedIn.setEnabled(availableTo.equals("WORLDWIDE"));
                    break;
            }
        }

        /**
         * Swaps the sort list between the auction and non-auction arrays. Example: the value is
         * "BidCountMost" and the format switches to non-auction; that value is missing from the
         * five-entry list, so it is reset to index 0, "BestMatch". A value present in both lists
         * is kept.
         */
        protected static void setListPreferenceData(ListPreference listPreference, boolean isAuction) {
            boolean resetToFirstEntry = false;
            if (!isAuction) {
                String sortValue = listPreference.getValue();
                if("BidCountFewest".equals(sortValue)
                        || "BidCountMost".equals(sortValue) ) {
                    resetToFirstEntry = true;
                }
            }

            CharSequence [] entries = isAuction ? mEntriesAuction : mEntriesNonAuction;
            CharSequence [] entryValues = isAuction ? mEntryValuesAuction : mEntryValuesNonAuction;

            listPreference.setEntries(entries);
            listPreference.setDefaultValue("BestMatch");
            listPreference.setEntryValues(entryValues);

            // Reset only after setEntryValues, so index 0 refers to the newly installed values.
            if (resetToFirstEntry) {
                listPreference.setValueIndex(0);
            }
        }

        /**
         * Runs for each stored change while registered: unit update, rate request for locales,
         * summary, then linked widgets. Changes made inside these steps, such as setChecked in
         * updateDependencies, come back here under their own keys.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference pref = findPreference(key);
            updatePref(pref);
            onPrefChanged(pref);
            initSummary(pref);
            updateDependencies(pref);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Pushes every field of the given options into its widget, and each setter stores the
         * value in the shared preferences. While the listener is registered, summaries and linked
         * widgets update as each value lands. Used for the initial load and for reset to defaults.
         */
        void loadPreferences(SearchOptions searchOption) {
            AdvancedOptions advancedOptions = searchOption.advancedOptions;
            CommonOptions commonOptions = searchOption.commonOptions;

            CheckBoxPreference onlyWithShipping = (CheckBoxPreference) findPreference("only_with_shipping_key");
            onlyWithShipping.setChecked(advancedOptions.onlyWithShipping);

            CheckBoxPreference searchDesc = (CheckBoxPreference) findPreference("search_desc_key");
            searchDesc.setChecked(advancedOptions.searchDesc);

            CheckBoxPreference priceMaxTotal = (CheckBoxPreference) findPreference("price_max_total_key");
            priceMaxTotal.setChecked(advancedOptions.setPricerangeTotal);

            MultiSelectListPreference ebayLocales = (MultiSelectListPreference) findPreference("ebay_locales_key");
            ebayLocales.setValues(new HashSet<>(Arrays.asList(advancedOptions.selectedLocales)));

            ListPreference buyingFormat = (ListPreference) findPreference("buying_format_key");
            buyingFormat.setValue(advancedOptions.buyingFormat);

            ListPreference itemCondition = (ListPreference) findPreference("item_condition_key");
            itemCondition.setValue(advancedOptions.itemCondition);

            ListPreference availableTo = (ListPreference) findPreference("available_to_key");
            availableTo.setValue(advancedOptions.availableTo);

            ListPreference locatedIn = (ListPreference) findPreference("located_in_key");
            locatedIn.setValue(advancedOptions.locatedIn);

            ListPreference ebaySort = (ListPreference) findPreference("ebay_sort_key");
            ebaySort.setValue(advancedOptions.ebaySortOrder);

            ListPreference sellerType = (ListPreference) findPreference("seller_type_key");
            sellerType.setValue(advancedOptions.sellerType);

            RangePreference bidsRange = (RangePreference) findPreference("bids_range_key");
            bidsRange.setValue(advancedOptions.bidsRange);

            RangePreference feedbackScore = (RangePreference) findPreference("feedback_score_key");
            feedbackScore.setValue(advancedOptions.feedbackRange);

            RangePreference positiveFeedbackPercent = (RangePreference) findPreference("positive_feedback_percent_key");
            positiveFeedbackPercent.setValue(advancedOptions.positiveFeedbackRange);

            RangePreference priceRange = (RangePreference) findPreference("price_range_key");
            priceRange.setValue(commonOptions.priceRange);

            MaterialEditTextPreference sellerName = (MaterialEditTextPreference) findPreference("seller_name_key");
            sellerName.setText(commonOptions.sellerName);

            MaterialEditTextPreference shippingPriceRatio = (MaterialEditTextPreference) findPreference("shipping_price_ratio_key");
            // A ratio of zero or below leaves the field empty: -1.0 gives an empty field, while
            // 12.5 gives "12.5".
            shippingPriceRatio.setText(advancedOptions.shippingPriceRatio > 0.0 ? String.valueOf(advancedOptions.shippingPriceRatio) : null);
        }

        /**
         * Makes the same writes as loadPreferences, from mSearchOptions. Those options change only
         * in updateSearchOptions, which runs after apply sets mPrefsSaved, so here they still hold
         * the values the screen opened with.
         */
        void revertToOriginalPreferences() {
            AdvancedOptions advancedOptions = mSearchOptions.advancedOptions;
            CommonOptions commonOptions = mSearchOptions.commonOptions;

            CheckBoxPreference onlyWithShipping = (CheckBoxPreference) findPreference("only_with_shipping_key");
            onlyWithShipping.setChecked(advancedOptions.onlyWithShipping);

            CheckBoxPreference searchDesc = (CheckBoxPreference) findPreference("search_desc_key");
            searchDesc.setChecked(advancedOptions.searchDesc);

            CheckBoxPreference priceMaxTotal = (CheckBoxPreference) findPreference("price_max_total_key");
            priceMaxTotal.setChecked(advancedOptions.setPricerangeTotal);

            MultiSelectListPreference ebayLocales = (MultiSelectListPreference) findPreference("ebay_locales_key");
            ebayLocales.setValues(new HashSet<>(Arrays.asList(advancedOptions.selectedLocales)));

            ListPreference buyingFormat = (ListPreference) findPreference("buying_format_key");
            buyingFormat.setValue(advancedOptions.buyingFormat);

            ListPreference itemCondition = (ListPreference) findPreference("item_condition_key");
            itemCondition.setValue(advancedOptions.itemCondition);

            ListPreference availableTo = (ListPreference) findPreference("available_to_key");
            availableTo.setValue(advancedOptions.availableTo);

            ListPreference locatedIn = (ListPreference) findPreference("located_in_key");
            locatedIn.setValue(advancedOptions.locatedIn);

            ListPreference ebaySort = (ListPreference) findPreference("ebay_sort_key");
            ebaySort.setValue(advancedOptions.ebaySortOrder);

            ListPreference sellerType = (ListPreference) findPreference("seller_type_key");
            sellerType.setValue(advancedOptions.sellerType);

            RangePreference bidsRange = (RangePreference) findPreference("bids_range_key");
            bidsRange.setValue(advancedOptions.bidsRange);

            RangePreference feedbackScore = (RangePreference) findPreference("feedback_score_key");
            feedbackScore.setValue(advancedOptions.feedbackRange);

            RangePreference positiveFeedbackPercent = (RangePreference) findPreference("positive_feedback_percent_key");
            positiveFeedbackPercent.setValue(advancedOptions.positiveFeedbackRange);

            RangePreference priceRange = (RangePreference) findPreference("price_range_key");
            priceRange.setValue(commonOptions.priceRange);

            MaterialEditTextPreference sellerName = (MaterialEditTextPreference) findPreference("seller_name_key");
            sellerName.setText(commonOptions.sellerName);

            MaterialEditTextPreference shippingPriceRatio = (MaterialEditTextPreference) findPreference("shipping_price_ratio_key");
            // As in loadPreferences, a ratio that is not positive leaves the field empty.
            shippingPriceRatio.setText(advancedOptions.shippingPriceRatio > 0.0 ? String.valueOf(advancedOptions.shippingPriceRatio) : null);
        }

        /**
         * Writes the current preference values into mSearchOptions in place, saves it through
         * DrariViaManager and returns the same object.
         */
        SearchOptions updateSearchOptions() {
            AdvancedOptions advancedOptions = mSearchOptions.advancedOptions;
            CommonOptions commonOptions = mSearchOptions.commonOptions;

            MultiSelectListPreference ebayLocales = (MultiSelectListPreference) findPreference("ebay_locales_key");
            Set<String> ebayLocalesKeys = ebayLocales.getValues();
            DrariViaManager drariViaManager = DrariViaManager.getInstance();
            // Locales are stored in prioritized order, because the multi-select's set has no
            // defined order.
            String[] ebayEntries = drariViaManager.getPrioritizedLocales(ebayLocalesKeys, ebayLocales.getEntryValues());
            advancedOptions.selectedLocales = ebayEntries;

            CheckBoxPreference onlyWithShipping = (CheckBoxPreference) findPreference("only_with_shipping_key");
            advancedOptions.onlyWithShipping = onlyWithShipping.isChecked();

            CheckBoxPreference searchDesc = (CheckBoxPreference) findPreference("search_desc_key");
            advancedOptions.searchDesc = searchDesc.isChecked();

            CheckBoxPreference priceMaxTotal = (CheckBoxPreference) findPreference("price_max_total_key");
            advancedOptions.setPricerangeTotal = priceMaxTotal.isChecked();

            ListPreference buyingFormat = (ListPreference) findPreference("buying_format_key");
            advancedOptions.buyingFormat = buyingFormat.getValue();

            ListPreference itemCondition = (ListPreference) findPreference("item_condition_key");
            advancedOptions.itemCondition = itemCondition.getValue();

            ListPreference availableTo = (ListPreference) findPreference("available_to_key");
            advancedOptions.availableTo = availableTo.getValue();

            ListPreference locatedIn = (ListPreference) findPreference("located_in_key");
            advancedOptions.locatedIn = locatedIn.getValue();

            ListPreference ebaySort = (ListPreference) findPreference("ebay_sort_key");
            advancedOptions.ebaySortOrder = ebaySort.getValue();

            ListPreference sellerType = (ListPreference) findPreference("seller_type_key");
            advancedOptions.sellerType = sellerType.getValue();

            RangePreference bidsRange = (RangePreference) findPreference("bids_range_key");
            advancedOptions.bidsRange = bidsRange.getValue();

            RangePreference feedbackScore = (RangePreference) findPreference("feedback_score_key");
            advancedOptions.feedbackRange = feedbackScore.getValue();

            RangePreference positiveFeedbackPercent = (RangePreference) findPreference("positive_feedback_percent_key");
            advancedOptions.positiveFeedbackRange = positiveFeedbackPercent.getValue();

            RangePreference priceRange = (RangePreference) findPreference("price_range_key");
            commonOptions.priceRange = priceRange.getValue();

            String sellerName = ((MaterialEditTextPreference) findPreference("seller_name_key")).getText();
            // A missing name is stored as an empty string, not null.
            commonOptions.sellerName = sellerName != null ? sellerName : "";

            String shippingPriceRatio = ((MaterialEditTextPreference) findPreference("shipping_price_ratio_key")).getText();
            try {
                // Empty or non-numeric text becomes -1.0, which loadPreferences turns back into an
                // empty field. For example, "abc" gives -1.0 and "20" gives 20.0.
                advancedOptions.shippingPriceRatio = shippingPriceRatio != null ? Double.valueOf(shippingPriceRatio) : -1.0;
            } catch (Exception e) {
                advancedOptions.shippingPriceRatio = -1.0;
            }

            // Saves the updated options through DrariViaManager before the activity passes them
            // on.
            drariViaManager.updateSaveSearchOptions(mSearchOptions);

            return mSearchOptions;
        }
    }
}

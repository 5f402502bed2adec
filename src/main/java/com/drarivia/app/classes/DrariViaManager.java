/*
 * Keeps app-wide search, sort, locale, history and currency settings in one singleton. Values are
 * read from a Prefser store and the default SharedPreferences, and each setter writes straight
 * back. initInstance must be called first, because field initializers need the static context.
 * loadPreferences must run next, since it creates mSharedPref, which most other methods use.
 * loadPreferences also starts the exchange-rate requests, whose JSON replies come back through
 * onGetRatesProcessed and are merged into the local rates. While startup requests are outstanding,
 * a counter tracks how many have replied.
 */
package com.drarivia.app.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.drarivia.app.R;
import com.drarivia.app.interfaces.IGetRatesListener;
import com.drarivia.app.interfaces.INavigationActivity;
import com.github.pwittchen.prefser.library.Prefser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class DrariViaManager implements IGetRatesListener {
    private static final String DRARIVIA_SEARCH_LAYOUT = "SEARCH_LAYOUT";
    private static final String DRARIVIA_SEARCH_HISTORY = "SEARCH_HISTORY";
    private static final String DRARIVIA_SEARCH_OPTIONS = "SEARCH_ADVANCED_OPTIONS";
    private static final String DRARIVIA_SORT_INDEX = "SORT_INDEX";
    private static final String DRARIVIA_SORT_DIRECTION = "SORT_DIRECTION";
    private static final String IS_FIRST = "IS_FIRST_LOAD";

    private static Context mContext;

    /**
     * A single listener: each registerSignedInUserListener call replaces it, and it is null until
     * the first one.
     */
    INavigationActivity mNavListener;

    // preferences

    public SearchListLayout mSearchListLayout = SearchListLayout.SMALL_ICONS;

    public boolean preloadImages = true;

    private String displayCurrency = "USD";

    /**
     * Loaded with default 0 in loadPreferences and written through by the setters below.
     */
    private int mDrariViaSortByIndex;
    private int mDrariViaSortDirection;


    public Prefser drariViaPrefs;

    private static DrariViaManager mInstance;
    private SharedPreferences mSharedPref;

    /**
     * Most recent entry first; addToHistory keeps the list at five entries or fewer.
     */
    private ArrayList<String> mSearchHistory = new ArrayList<>();

    /**
     * Order matters: getCommonRates pairs each currency only with the ones after it, so the last
     * one is never a base.
     */
    private final String[] mCommonCurrencies = {"USD", "EUR", "GBP", "AUD", "CAD", "SGD", "PLN", "CHF", "PHP"};
    /**
     * Number of startup rate replies still expected; it is created in loadPreferences and counted
     * down in onGetRatesProcessed.
     */
    private AtomicInteger mRatesTasksCount;

    /**
     * Stays true until the startup counter reaches zero. After that, replies no longer touch the
     * counter.
     */
    private final AtomicBoolean mGettingRatesOnStart = new AtomicBoolean(true);

    /**
     * These initializers run before the constructor body and read the static mContext. That is why
     * initInstance assigns mContext before calling new.
     */
    private final SearchOptions mSearchOptions = new SearchOptions(mContext.getResources());
    /**
     * Rebuilt from resources alone in loadPreferences, so it holds the built-in defaults that
     * isSearchOptionsModified compares against.
     */
    private SearchOptions mDefaultSearchOptions = new SearchOptions(mContext.getResources());

    private boolean mPreferredLocaleOn;
    private String mPreferredLocale;

    /**
     * drariViaPrefs is always null at this point, so a Prefser is always created.
     */
    private DrariViaManager() {
        if (drariViaPrefs == null) {
            drariViaPrefs = new Prefser(mContext);
        }
    }

    /**
     * Only the first call has any effect; later calls and their contexts are ignored.
     */
    public static void initInstance(Context context) {
        if (mInstance == null) {
            mContext = context;
            mInstance = new DrariViaManager();
        }
    }

    /**
     * Returns null until initInstance has been called.
     */
    public static DrariViaManager getInstance() {
        return mInstance;
    }

    /**
     * Null until loadPreferences has run.
     */
    public SharedPreferences getSharedPreferences() {
        return mSharedPref;
    }

    /**
     * Must run before persistSeller, getRates, ResetCommonSearchOption and the other methods that
     * use mSharedPref, because mSharedPref is first assigned here.
     */
    public void loadPreferences() {
        mSearchListLayout = drariViaPrefs.get(DRARIVIA_SEARCH_LAYOUT, SearchListLayout.class, SearchListLayout.SMALL_ICONS);

        mSearchHistory = drariViaPrefs.get(DRARIVIA_SEARCH_HISTORY, ArrayList.class, new ArrayList<String>());

        Resources resources = mContext.getResources();

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Only a starting value: getRates replaces it with the stored display_currency_key when
        // one exists.
        displayCurrency = resources.getString(R.string.display_currency_default);

        mDefaultSearchOptions = new SearchOptions(resources);

        AdvancedOptions advancedOptions = new AdvancedOptions(resources);

        // Each stored preference falls back to the value AdvancedOptions took from resources, so
        // unset keys keep their resource defaults.
        advancedOptions.onlyWithShipping = mSharedPref.getBoolean("only_with_shipping_key", advancedOptions.onlyWithShipping);

        advancedOptions.searchDesc = mSharedPref.getBoolean("search_desc_key", advancedOptions.searchDesc);
        advancedOptions.setPricerangeTotal = mSharedPref.getBoolean("price_max_total_key", advancedOptions.setPricerangeTotal);

        advancedOptions.buyingFormat = mSharedPref.getString("buying_format_key", advancedOptions.buyingFormat);
        advancedOptions.itemCondition = mSharedPref.getString("item_condition_key", advancedOptions.itemCondition);
        advancedOptions.availableTo = mSharedPref.getString("available_to_key", advancedOptions.availableTo);
        advancedOptions.locatedIn = mSharedPref.getString("located_in_key", advancedOptions.locatedIn);
        advancedOptions.ebaySortOrder = mSharedPref.getString("ebay_sort_key", advancedOptions.ebaySortOrder);
        advancedOptions.sellerType = mSharedPref.getString("seller_type_key", advancedOptions.sellerType);

        DrariViaRange bidsRange = new DrariViaRange();

        // -1 marks a bound as unset, the same as DrariViaRange's default.
        bidsRange.min = mSharedPref.getFloat("bids_range_key_min", -1f);
        bidsRange.max = mSharedPref.getFloat("bids_range_key_max", -1f);

        advancedOptions.bidsRange = bidsRange;

        DrariViaRange feedbackRange = new DrariViaRange();

        feedbackRange.min = mSharedPref.getFloat("feedback_score_key_min", -1f);
        feedbackRange.max = mSharedPref.getFloat("feedback_score_key_max", -1f);

        advancedOptions.feedbackRange = feedbackRange;

        DrariViaRange positiveFeedbackRange = new DrariViaRange();

        positiveFeedbackRange.min = mSharedPref.getFloat("positive_feedback_percent_key_min", -1f);
        positiveFeedbackRange.max = mSharedPref.getFloat("positive_feedback_percent_key_max", -1f);

        advancedOptions.positiveFeedbackRange = positiveFeedbackRange;

        // When no locales are stored, the resource default selection is used.
        Set<String> defaults = new HashSet<String>(Arrays.asList(advancedOptions.selectedLocales));

        // The result follows the order of the resource values array, not the stored set. For
        // example, a stored set {B, A} with values [A, B, C] gives [A, B].
        advancedOptions.selectedLocales =
                getPrioritizedLocales(mSharedPref.getStringSet("ebay_locales_key", defaults),
                        resources.getStringArray(R.array.ebay_locales_values));

        // Assigned before the first-launch block below. That block then changes availableTo on
        // this same object, so mSearchOptions sees the change.
        mSearchOptions.advancedOptions = advancedOptions;

        // The price range is reset on every load, both in storage and in memory.
        ResetCommonSearchOption();

        boolean isFirst = drariViaPrefs.get(IS_FIRST, Boolean.class, Boolean.TRUE);
        // IS_FIRST defaults to true, so this block runs once. The false flag is stored even when
        // no country code is found.
        if (isFirst) {
            String countryCode = Utilities.getUserCountry(mContext);
            if (countryCode != null && !countryCode.isEmpty()) {
                String availableTo = countryCode;

                // display currency

                String displayCurrency = "USD";

                // If the map has no entry for the country, the currency stays USD. If the lookup
                // throws, availableTo falls back to "US" instead of the country code.
                try {
                    String newCurrency = Utilities.countryToCurrency.get(countryCode);

                    if (newCurrency != null) {
                        displayCurrency = newCurrency;
                    }
                } catch (Exception ex) {
                    availableTo = "US";
                }

                advancedOptions.availableTo = availableTo;

                // Both are stored, since later launches read them from the preferences.
                SharedPreferences.Editor editor = mSharedPref.edit();
                // Storing display_currency_key is what changes the field: the local
                // displayCurrency above hides it. getRates below then reads this key, and apply
                // updates the in-memory preferences at once, so that read sees the new value.
                editor.putString("display_currency_key", displayCurrency);
                editor.putString("available_to_key", availableTo);
                editor.apply();
            }
            drariViaPrefs.put(IS_FIRST, Boolean.FALSE);
        }

        // load Sort parameter

        mDrariViaSortByIndex = drariViaPrefs.get(DRARIVIA_SORT_INDEX, Integer.class, 0);
        mDrariViaSortDirection = drariViaPrefs.get(DRARIVIA_SORT_DIRECTION, Integer.class, 0);

        mPreferredLocaleOn = mSharedPref.getBoolean("preferred_locale_switch_key", false);
        mPreferredLocale = mSharedPref.getString("preferred_locale_key", resources.getString(R.string.ebay_locale_default));

        // one task for the display currency plus one per common base currency
        mRatesTasksCount = new AtomicInteger(mCommonCurrencies.length);

        // getRates sends one request and getCommonRates eight (bases USD to CHF), giving the nine
        // replies the counter expects.
        getRates();

        getCommonRates();
    }

    /**
     * Keeps only the entries of localesValues found in locales, in localesValues order.
     */
    private String[] getPrioritizedLocales(Set<String> locales, String localesValues[]) {
        String localesArray[] = new String[locales.size()];

        int i = 0;

        for (String currentLocale : localesValues) {
            if (locales.contains(currentLocale)) {
                localesArray[i++] = currentLocale;
            }
        }

        return localesArray;
    }

    /**
     * Same filtering for CharSequence values; each kept value is converted to a String.
     */
    public String[] getPrioritizedLocales(Set<String> locales, CharSequence localesValues[]) {
        String localesArray[] = new String[locales.size()];

        int i = 0;

        for (CharSequence currentLocale : localesValues) {
            if (locales.contains(currentLocale)) {
                localesArray[i++] = currentLocale.toString();
            }
        }

        return localesArray;
    }

    /**
     * Clears the name in memory and then stores the empty value, so both stay in step.
     */
    public void resetSeller() {
        mSearchOptions.commonOptions.sellerName = "";

        persistSeller();
    }

    public void persistSeller() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("seller_name_key", mSearchOptions.commonOptions.sellerName);
        editor.apply();
    }

    /**
     * Stored as a set, so order is lost on disk; loadPreferences restores an order through
     * getPrioritizedLocales.
     */
    public void updateLocalesPreferences(String selectedLocales[]) {
        mSearchOptions.advancedOptions.selectedLocales = selectedLocales;

        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putStringSet("ebay_locales_key", new HashSet<String>(Arrays.asList(mSearchOptions.advancedOptions.selectedLocales)));
        editor.apply();
    }

    /**
     * Both bounds become -1, the unset value, in storage and in the in-memory range.
     */
    public void ResetCommonSearchOption() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putFloat("price_range_key_min", -1f);
        editor.putFloat("price_range_key_max", -1f);
        editor.apply();

        mSearchOptions.commonOptions.priceRange = new DrariViaRange();
    }

    /**
     * Re-reads display_currency_key on each call, so a changed display currency takes effect on
     * the next fetch.
     */
    public void getRates() {
        displayCurrency = mSharedPref.getString("display_currency_key", displayCurrency);
        Utilities.getRateFromServerVolley(displayCurrency, "USD,EUR,GBP,AUD,CAD,PLN,CHF", this);
    }

    // get rates from set of locales
    public void getRates(Set<String> locales) {
        displayCurrency = mSharedPref.getString("display_currency_key", displayCurrency);

        // One target currency per locale, looked up in LocaleCurrency and joined with commas. For
        // example, locales mapped to EUR and GBP give "EUR,GBP" or "GBP,EUR", following the set's
        // iteration order.
        String currencies[] = new String[locales.size()];

        int i = 0;
        for (String currentLocale : locales) {
            currencies[i] = Utilities.LocaleCurrency.get(currentLocale);
            ++i;
        }

        String currenciesStr = TextUtils.join(",", currencies);

        Utilities.getRateFromServerVolley(displayCurrency, currenciesStr, this);
    }

    /**
     * Requests each unordered pair once. For example, i = 0 asks USD against
     * "EUR,GBP,AUD,CAD,SGD,PLN,CHF,PHP", and i = 7 asks CHF against "PHP".
     */
    private void getCommonRates() {
        for (int i = 0; i < mCommonCurrencies.length - 1; ++i) {
            final String base = mCommonCurrencies[i];
            final String target = TextUtils.join(",", Arrays.copyOfRange(mCommonCurrencies, i + 1, mCommonCurrencies.length));

            Utilities.getRateFromServerVolley(base, target, this);
        }
    }

    /**
     * Stores only advancedOptions under SEARCH_ADVANCED_OPTIONS; common options are not written
     * here.
     */
    private void saveSearchOptions() {
        drariViaPrefs.put(DRARIVIA_SEARCH_OPTIONS, mSearchOptions.advancedOptions);
    }

    /**
     * Returns null if clone throws CloneNotSupportedException.
     */
    public SearchOptions getClonedSearchOptions() {
        SearchOptions result = null;

        try {
            result = (SearchOptions) mSearchOptions.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return result;
    }

    // returns the original object, not a copy
    public SearchOptions getSearchOptions() {
        return mSearchOptions;
    }

    public SearchOptions getDefaultSearchOptions() {
        return mDefaultSearchOptions;
    }

    /**
     * True unless options equal the resource defaults built in loadPreferences.
     */
    public boolean isSearchOptionsModified(SearchOptions options) {
        boolean modified = true;

        if (options.equalsTo(mDefaultSearchOptions)) {
            modified = false;
        }

        return modified;
    }

    public void setDrariViaSort(int idx) {
        mDrariViaSortByIndex = idx;
        drariViaPrefs.put(DRARIVIA_SORT_INDEX, idx);
    }

    public int getDrariViaSort() {
        return mDrariViaSortByIndex;
    }

    public void setDrariViaSortDirection(int direction) {
        mDrariViaSortDirection = direction;
        drariViaPrefs.put(DRARIVIA_SORT_DIRECTION, direction);
    }

    public int getDrariViaSortDirection() {
        return mDrariViaSortDirection;
    }

    public boolean isPreferredLocaleOn() {
        return mPreferredLocaleOn;
    }

    /**
     * With force set, the stored switch is read again before returning; otherwise the cached value
     * is returned.
     */
    public boolean isPreferredLocaleOn(boolean force) {
        if (force) {
            mPreferredLocaleOn = mSharedPref.getBoolean("preferred_locale_switch_key", false);
        }
        return mPreferredLocaleOn;
    }

    public String getPreferredLocale() {
        return mPreferredLocale;
    }

    public void updatePreferredLocaleSettings() {
        mPreferredLocaleOn = mSharedPref.getBoolean("preferred_locale_switch_key", false);
        mPreferredLocale = mSharedPref.getString("preferred_locale_key", mContext.getResources().getString(R.string.ebay_locale_default));
    }

    public ArrayList<String> getSearchHistory() {
        return mSearchHistory;
    }

    /**
     * The list is emptied in place, so callers holding the list from getSearchHistory see it empty
     * too.
     */
    public void clearSearchHistory() {
        mSearchHistory.clear();
        drariViaPrefs.put(DRARIVIA_SEARCH_HISTORY, mSearchHistory);
    }

    // maximum five entries
    public void addToHistory(String value) {
        // Duplicates are matched ignoring case and moved to the front. With [a,b,c,d,e], adding
        // "C" gives [C,a,b,d,e], and adding "f" gives [f,a,b,c,d].
        boolean found = false;

        for (int i = 0; i < mSearchHistory.size(); ++i) {
            if (mSearchHistory.get(i).toLowerCase().equals(value.toLowerCase())) {
                mSearchHistory.remove(i);
                found = true;
                break;
            }
        }

        // The last entry is dropped only for a new value, since a matched entry was already
        // removed and the list has room.
        if (!found && mSearchHistory.size() == 5) {
            mSearchHistory.remove(4);
        }
        mSearchHistory.add(0, value);

        drariViaPrefs.put(DRARIVIA_SEARCH_HISTORY, mSearchHistory);
    }

    public String getDisplayCurrency() {
        return displayCurrency;
    }

    /**
     * A currency missing from the symbol map is returned as its own code.
     */
    public String getCurrencySymbol(String currency) {
        String value = Utilities.currenciesWithSymbols.get(currency);
        if(value == null)
            value = currency;

        return value;
    }

    public String getDisplayCurrencySymbol() {
        return getCurrencySymbol(displayCurrency);
    }

    public Locale getCurrencyLocale(String currency) {
        return Utilities.currencyToLocale.get(currency);
    }

    /**
     * Every reply is merged into the local rates. Only replies that arrive while the startup flag
     * is set count down the counter.
     */
    @Override
    public void onGetRatesProcessed(JSONObject rates) {
        Utilities.addToLocalRates(rates);

        if (mGettingRatesOnStart.get()) {
            if (mRatesTasksCount.decrementAndGet() == 0) {
                mGettingRatesOnStart.set(false);
            }
        }
    }

    /**
     * Copies only advancedOptions, taken from a clone of options, and leaves other fields of
     * mSearchOptions as they are. If cloning fails, nothing changes and nothing is saved.
     */
    public void updateSaveSearchOptions(SearchOptions options) {
        try {
            mSearchOptions.advancedOptions = ((SearchOptions) options.clone()).advancedOptions;

            saveSearchOptions();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Groups histograms by category name, creating the list the first time a name is seen; later
     * histograms are appended in call order.
     */
    public void putCategory(SearchOptions options, String categoryName, CategoryHistogram categoryHistogram) {
        List<CategoryHistogram> list;

        if (options.categoriesHistogram.containsKey(categoryName)) {
            list = options.categoriesHistogram.get(categoryName);
        } else {
            list = new ArrayList<>();
            options.categoriesHistogram.put(categoryName, list);
        }

        list.add(categoryHistogram);
    }


    public void registerSignedInUserListener(INavigationActivity signedInUserListener) {
        mNavListener = signedInUserListener;
    }

    //Update signed in user
    public void updateSignedUser(boolean signedIn, boolean showMessage) {
        // Does nothing until a listener has been registered.
        if(mNavListener != null)
            mNavListener.updateSignedUser(signedIn, showMessage);
    }
}

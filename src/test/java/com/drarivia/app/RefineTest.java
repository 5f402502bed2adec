/*
 * Robolectric tests that drive the refine screen, the category screens and a seller's items
 * through their views and dialogs, then check the intents and results that follow. The helpers
 * build search intents, open a results screen and wait for its first page, find preference rows by
 * their title, pick list entries and type range bounds one key at a time. A tap that starts a
 * screen leaves its intent on the tapped activity's shadow, and next() asserts that intent's class
 * and builds the screen. State shared through DrariViaManager (cloned options, stored preferences,
 * loadPreferences) carries options from one screen to the next. The tall screen qualifier lets
 * more rows lay out at once.
 */
package com.drarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarivia.app.activities.CategoriesActivity;
import com.drarivia.app.activities.ItemViewActivity;
import com.drarivia.app.activities.RefineActivity;
import com.drarivia.app.activities.RefineCategoriesActivity;
import com.drarivia.app.activities.SearchResultsActivity;
import com.drarivia.app.adapters.EbayItemsAdapter;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.SearchOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Refine, refine by category, the category tree, a seller's items; the rules of ranges and stored options. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h3000dp")
public class RefineTest {

    /**
     * Starts from a clone of the manager's options and sets the translated keywords to the same
     * text as the keywords; the first searches pass an empty seller, and
     * aSellersOtherItemsAndDroppingTheSeller passes a real one.
     */
    static Intent search(String keywords, String seller) {
        SearchOptions options = DrariViaManager.getInstance().getClonedSearchOptions();
        options.commonOptions.keywords = keywords;
        options.commonOptions.keywordsTranslated = keywords;
        options.commonOptions.sellerName = seller;
        return new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("SEARCH_OPTIONS", options);
    }

    /** Opens the results screen of an intent and waits for the first page. */
    static SearchResultsActivity results(Intent intent) {
        // setup() runs create, start and resume; the wait ends once inTransaction is false, which
        // the tests treat as the first page having arrived.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        Idle.until(() -> !results.inTransaction.get());
        return results;
    }

    /**
     * Counts only entries that have an itemId and are not progress rows, so the size comparisons
     * between searches count real items alone.
     */
    static List<EbayItem> shown(SearchResultsActivity results) {
        EbayItemsAdapter adapter = (EbayItemsAdapter) ((RecyclerView) results.findViewById(R.id.ebayItemsList)).getAdapter();
        List<EbayItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.get(i).itemId != null && !adapter.get(i).mIsProgress) items.add(adapter.get(i));
        }
        return items;
    }

    /**
     * Advances the main looper's clock and runs whatever was posted to fall due within that time.
     */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each started screen can
     * be read once; with no screen started the intent is null and the class check throws. The 100
     * ms idle runs work the new screen posted during setup.
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        later(100);
        return activity;
    }

    /**
     * Climbs from the first view showing the title up to the ListView's direct child, which is the
     * whole preference row; the title must be on screen and inside a ListView.
     */
    static View row(Activity activity, String title) {
        View row = Views.withText(activity, title).get(0);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        return row;
    }

    /** Taps the preference row with this title, as a person does. */
    static void tapRow(Activity activity, String title) {
        View row = row(activity, title);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // Goes through the ListView's item click with the row's position and id, which is how a
        // preference list receives a tap.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Gives the dialog or change the tap posted 10 ms to appear.
        later(10);
    }

    static String summary(Activity activity, String title) {
        // Reads the summary line that the preference shows under its title.
        return ((TextView) row(activity, title).findViewById(android.R.id.summary)).getText().toString();
    }

    /** Picks an entry in a list preference's dialog. */
    static void choose(Activity activity, String title, String entry) {
        tapRow(activity, title);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        int i = 0;
        while (!entry.contentEquals(items[i])) i++;
        shadowOf(dialog).clickOnItem(i);
        later(10);
    }

    /** Types the two bounds in a range preference's dialog and presses OK; returns what the fields held. */
    static String range(Activity activity, String title, String min, String max) {
        tapRow(activity, title);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText minField = (EditText) dialog.findViewById(R.id.range_min), maxField = (EditText) dialog.findViewById(R.id.range_max);
        minField.setText("");
        maxField.setText("");
        // Typing one character at a time lets the fields' filters act on each key, so the returned
        // text shows what they kept, e.g. "-3" and "2.5" come back as "3|25".
        for (char c : min.toCharArray()) minField.append(String.valueOf(c));
        for (char c : max.toCharArray()) maxField.append(String.valueOf(c));
        String typed = minField.getText() + "|" + maxField.getText();
        // Pressing OK makes the preference take the fields' text; the summary asserted after this
        // call shows the result.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        later(10);
        return typed;
    }

    static ActivityController<RefineActivity> refine(SearchResultsActivity results) {
        // The refine screen gets its options from the intent this tap starts, which next() then
        // builds.
        results.findViewById(R.id.refine).performClick();
        return next(results, RefineActivity.class);
    }

    static Intent apply(ActivityController<RefineActivity> refine) {
        // Apply must finish the refine screen and start a new results screen; the intent it
        // started is returned so the caller can open those results.
        refine.get().findViewById(R.id.apply_button).performClick();
        Intent intent = shadowOf(refine.get()).getNextStartedActivity();
        assertTrue(refine.get().isFinishing());
        // Running the rest of the lifecycle lets the finished screen's pause and stop code run as
        // it would on a device.
        refine.pause().stop().destroy();
        return intent;
    }

    static void reset(Activity refine) {
        refine.findViewById(R.id.reset_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        later(10);
    }

    @Test
    public void refineAppliesTheOptionsAndResetRestoresTheDefaults() {
        // The unfiltered count is kept so that, after a reset, the same search can be shown to
        // return exactly as many items.
        SearchResultsActivity first = results(search("phone", ""));
        int all = shown(first).size();
        assertTrue(all > 5);

        ActivityController<RefineActivity> refine = refine(first);
        assertEquals("Any price", summary(refine.get(), "Price"));
        range(refine.get(), "Price", "100", "300");
        // Bounds 100 and 300 show as "$100 - $300"; every applied result must then be an auction
        // priced from 100 to 300 inclusive.
        assertEquals("$100 - $300", summary(refine.get(), "Price"));
        choose(refine.get(), "Buying format", "Auction");
        assertEquals("Auction", summary(refine.get(), "Buying format"));

        SearchResultsActivity refined = results(apply(refine));
        List<EbayItem> items = shown(refined);
        assertFalse(items.isEmpty());
        for (EbayItem item : items) {
            assertTrue(item.title, item.auction && item.convertedCurrentPrice >= 100 && item.convertedCurrentPrice <= 300);
        }

        ActivityController<RefineActivity> again = refine(refined);
        // Reopening refine from the refined results shows the range that was applied, not the
        // defaults.
        assertEquals("$100 - $300", summary(again.get(), "Price"));
        reset(again.get());
        assertEquals("Any price", summary(again.get(), "Price"));
        assertEquals("All", summary(again.get(), "Buying format"));
        // With the defaults restored, the new search must show as many items as the first one did.
        assertEquals(all, shown(results(apply(again))).size());
    }

    static void tap(Activity activity, String text) {
        ((View) Views.withText(activity, text).get(0).getParent()).performClick();
        later(10);
    }

    static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        // Collects every text in the categories list, so a row with more than one text adds more
        // than one entry.
        for (TextView text : Views.texts(activity.findViewById(R.id.categoriesList))) rows.add(text.getText().toString());
        return rows;
    }

    @Test
    public void refineByACategoryOfTheResults() {
        SearchResultsActivity first = results(search("phone", ""));
        first.findViewById(R.id.refine_by_category).performClick();
        RefineCategoriesActivity categories = next(first, RefineCategoriesActivity.class).get();
        // The first row offers all of the results; the rest are categories of the items found.
        assertEquals("All", rows(categories).get(0));
        assertTrue(rows(categories).toString(), rows(categories).containsAll(List.of("Cell Phones & Accessories", "Consumer Electronics")));

        tap(categories, "Cell Phones & Accessories");
        Intent intent = shadowOf(categories).getNextStartedActivity();
        SearchOptions options = (SearchOptions) intent.getSerializableExtra("SEARCH_OPTIONS");
        // Choosing a category puts its id into the new search's options.
        assertEquals("15032", options.commonOptions.category);
        SearchResultsActivity inCategory = results(intent);
        List<EbayItem> items = shown(inCategory);
        // A category search must return some items but fewer than the unfiltered search.
        assertTrue(items.size() > 3 && items.size() < shown(first).size());
        for (EbayItem item : items) assertFalse(item.title, item.title.contains("Headphones"));

        inCategory.findViewById(R.id.refine_by_category).performClick();
        RefineCategoriesActivity children = next(inCategory, RefineCategoriesActivity.class).get();
        // Refining again lists "All" and the chosen category first, then its sub-categories.
        assertEquals(List.of("All", "Cell Phones & Accessories"), rows(children).subList(0, 2));
        assertTrue(rows(children).contains("Cell Phones & Smartphones"));
    }

    @Test
    public void browseTheCategoryTreeThenSearchACategory() {
        // Category id "-1" opens the top of the tree, which holds 5 rows here.
        Intent root = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class).putExtra("CATEGORY_ID", "-1");
        CategoriesActivity top = Robolectric.buildActivity(CategoriesActivity.class, root).setup().get();
        Idle.until(() -> !rows(top).isEmpty());
        assertEquals(5, rows(top).size());

        tap(top, "Cell Phones & Accessories");
        CategoriesActivity phones = next(top, CategoriesActivity.class).get();
        Idle.until(() -> !rows(phones).isEmpty());
        // A child level opens with a "See all" row for the parent, then one row per child.
        assertEquals(List.of("See all Cell Phones & Accessories", "Cell Phones & Smartphones", "Cases, Covers & Skins", "Chargers & Holders"), rows(phones));

        // the preferred site joins the selected ones, in this search too
        DrariViaManager.getInstance().getSharedPreferences().edit().putString("preferred_locale_key", "EBAY-DE").commit();
        // Rereading the preferences makes the manager use the preferred site changed just above.
        DrariViaManager.getInstance().loadPreferences();
        tap(phones, "See all Cell Phones & Accessories");
        SearchOptions seeAll = (SearchOptions) shadowOf(phones).getNextStartedActivity().getSerializableExtra("SEARCH_OPTIONS");
        assertEquals("15032", seeAll.commonOptions.category);
        // The selected sites keep their order and the preferred one is added after them.
        assertEquals(List.of("EBAY-GB", "EBAY-US", "EBAY-DE"), List.of(seeAll.advancedOptions.selectedLocales));
        tap(phones, "Cell Phones & Smartphones");
        SearchResultsActivity results = results(shadowOf(phones).getNextStartedActivity());
        List<EbayItem> items = shown(results);
        assertTrue(items.size() > 5);
        for (EbayItem item : items) assertFalse(item.title, item.title.contains("Case"));
        // Results opened from the category tree hide refine by category.
        assertEquals(View.GONE, results.findViewById(R.id.refine_by_category).getVisibility());
    }

    @Test
    public void aSellersOtherItemsAndDroppingTheSeller() {
        SearchResultsActivity first = results(search("phone", ""));
        RecyclerView list = first.findViewById(R.id.ebayItemsList);
        // Opens the item at adapter position 1 to read its seller from the item screen.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ItemViewActivity item = next(first, ItemViewActivity.class).get();
        String seller = ((TextView) item.findViewById(R.id.seller_name_val)).getText().toString();
        item.findViewById(R.id.seller_items).performClick();
        SearchResultsActivity sellers = results(shadowOf(item).getNextStartedActivity());
        // The seller's search shows the block naming the seller, and every item listed must be
        // that seller's.
        assertEquals(View.VISIBLE, sellers.findViewById(R.id.items_for_seller_block).getVisibility());
        assertFalse(Views.withText(sellers, seller).isEmpty());
        List<EbayItem> items = shown(sellers);
        assertTrue(items.size() > 1);
        for (EbayItem i : items) assertEquals(seller, i.sellerUserName);

        // Reset in the refine screen goes back to the defaults, which name no seller.
        ActivityController<RefineActivity> refine = refine(sellers);
        reset(refine.get());
        // This summary is the default, shown when no seller name is set.
        assertEquals("Only show items from specific seller", summary(refine.get(), "Seller"));

        // A search that names the seller gives the count that dropping the seller must exceed.
        SearchResultsActivity withSeller = results(search("phone", seller));
        int ofSeller = shown(withSeller).size();
        withSeller.findViewById(R.id.reset_seller).performClick();
        // Dropping the seller confirms with a toast at once, then searches again.
        assertEquals(withSeller.getString(R.string.seller_reset), ShadowToast.getTextOfLatestToast());
        Idle.until(() -> !withSeller.inTransaction.get());
        // After the new search ends, 300 ms more lets the seller block's hiding take effect before
        // it is checked.
        later(300);
        assertEquals(View.GONE, withSeller.findViewById(R.id.items_for_seller_block).getVisibility());
        assertTrue(shown(withSeller).size() > ofSeller);
    }

    static ActivityController<RefineActivity> refineStored() {
        // No extras are passed, so the screen shows the stored options rather than options of a
        // search.
        ActivityController<RefineActivity> refine = Robolectric.buildActivity(RefineActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RefineActivity.class)).setup();
        later(100);
        return refine;
    }

    @Test
    public void rangeBoundsFollowTheirPreferenceAndAreStoredForTheNextStart() {
        ActivityController<RefineActivity> refine = refineStored();
        RefineActivity screen = refine.get();
        // Whole numbers only for bids, each bound kept within 0..99999999 as it is typed.
        assertEquals("3|25", range(screen, "Number of bids", "-3", "2.5"));
        assertEquals("3 - 25", summary(screen, "Number of bids"));
        // The ninth digit of "123456789" is refused, leaving 12345678, the largest value the
        // eight-digit cap allows.
        range(screen, "Seller feedback score", "", "123456789");
        assertEquals("Max of 12345678", summary(screen, "Seller feedback score"));
        // Decimals for the percentage, whose maximum is 100; -1 (an empty field) is no bound.
        range(screen, "Seller positive feedback (%)", "97.5", "150");
        assertEquals("97.5 - 100", summary(screen, "Seller positive feedback (%)"));
        // A bound that is no number drops both.
        range(screen, "Price", ".", "50");
        assertEquals("Any price", summary(screen, "Price"));
        // An empty maximum is stored as -1, shown as "At least $20".
        range(screen, "Price", "20", "");
        assertEquals("At least $20", summary(screen, "Price"));
        choose(screen, "Condition", "Used");
        SearchOptions applied = (SearchOptions) apply(refine).getSerializableExtra("SEARCH_OPTIONS");
        // The applied search carries the price range even though the stored options drop it below.
        assertEquals(20, applied.commonOptions.priceRange.min, 0);
        assertEquals(-1, applied.commonOptions.priceRange.max, 0);

        // The next start reads the stored options back; the price range is not kept.
        DrariViaManager.getInstance().loadPreferences();
        SearchOptions stored = DrariViaManager.getInstance().getSearchOptions();
        assertEquals("Used", stored.advancedOptions.itemCondition);
        assertEquals(3, stored.advancedOptions.bidsRange.min, 0);
        assertEquals(25, stored.advancedOptions.bidsRange.max, 0);
        // The feedback minimum was typed empty, so it reads back as -1.
        assertEquals(-1, stored.advancedOptions.feedbackRange.min, 0);
        assertEquals(12345678, stored.advancedOptions.feedbackRange.max, 0);
        assertEquals(97.5, stored.advancedOptions.positiveFeedbackRange.min, 0);
        assertEquals(100, stored.advancedOptions.positiveFeedbackRange.max, 0);
        // The price minimum of 20 was applied but reads back as unset after the reload.
        assertEquals(-1, stored.commonOptions.priceRange.min, 0);

        // Leaving without Apply keeps what was stored before.
        ActivityController<RefineActivity> left = refineStored();
        assertEquals("3 - 25", summary(left.get(), "Number of bids"));
        // These changes are made only to show that leaving without Apply drops them.
        range(left.get(), "Number of bids", "", "");
        choose(left.get(), "Condition", "New");
        // The Up button leaves the screen; nothing is applied.
        shadowOf(left.get()).clickMenuItem(android.R.id.home);
        assertTrue(left.get().isFinishing());
        left.pause().stop().destroy();
        DrariViaManager.getInstance().loadPreferences();
        // Condition and bid range still hold the values stored by the earlier Apply.
        assertEquals("Used", DrariViaManager.getInstance().getSearchOptions().advancedOptions.itemCondition);
        assertEquals(3, DrariViaManager.getInstance().getSearchOptions().advancedOptions.bidsRange.min, 0);

        // Where decimals are written with a comma, confirming the dialog as it opens keeps a fractional bound.
        Locale locale = Locale.getDefault();
        // Locale.setDefault is JVM-wide, so the finally block restores the previous locale even
        // when an assertion fails, keeping later tests unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            RefineActivity german = refineStored().get();
            tapRow(german, "Seller positive feedback (%)");
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            later(10);
            assertEquals("97.5 - 100", summary(german, "Seller positive feedback (%)"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    static boolean checked(Activity activity, String title) {
        // Reads the checkbox widget inside the preference row, not the preference itself.
        return ((CheckBox) row(activity, title).findViewById(android.R.id.checkbox)).isChecked();
    }

    @Test
    public void linkedOptionsStayConsistent() {
        RefineActivity refine = refineStored().get();
        choose(refine, "Buying format", "Auction");
        choose(refine, "eBay sort order", "Number of bids: most first");
        // Bids only apply to auctions, so switching to Buy It Now drops that sort order back to
        // Best Match.
        choose(refine, "Buying format", "Buy It Now");
        assertEquals("Best Match", summary(refine, "eBay sort order"));
        tapRow(refine, "eBay sort order");
        // The sort dialog now lists 5 orders, fewer choices while Buy It Now is selected.
        assertEquals(5, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems().length);

        // Ticking "includes shipping" also ticks "known shipping"; unticking "known shipping"
        // clears "includes shipping", so the first never stays on without the second.
        tapRow(refine, "Price range includes shipping");
        assertTrue(checked(refine, "Only items with known shipping"));
        tapRow(refine, "Only items with known shipping");
        assertFalse(checked(refine, "Price range includes shipping"));

        choose(refine, "Ships to", "Germany");
        // Picking a destination country disables the item location row.
        assertFalse(row(refine, "Item location").isEnabled());
    }
}

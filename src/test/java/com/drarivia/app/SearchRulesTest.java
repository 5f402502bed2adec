/*
 * Checks the rules beneath the results screen. Items built by hand are sorted with SortUtilities,
 * and DrariViaManager compares cloned search options and keeps the search history. A live results
 * screen is fed websocket text pushed straight into its private handler by reflection. The two
 * item helpers build either an EbayItem for sorting or the JSON of one item for a message. The
 * receive helper turns the single quotes in each message into double quotes before handing it
 * over. Every results screen opened here is recorded, so that stopScreens can end it after the
 * test.
 */
package com.drarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drarivia.app.activities.SearchResultsActivity;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.DrariViaRange;
import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.SearchOptions;
import com.drarivia.app.classes.SortUtilities;
import com.drarivia.app.classes.websocket.DrariViaWebSocketHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules that suggestions, search, load more and sort rest on: sort orders, option comparisons, search history, websocket messages. */
@RunWith(AppTestRunner.class)
public class SearchRulesTest {
    /**
     * JUnit makes a new instance for each test, so this list only ever holds the screens opened by
     * the current test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void stopScreens() {
        // Every recorded screen goes through pause, stop and destroy in that order, leaving the
        // resumed state that setup put it in.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    /**
     * The same id goes into the constructor and into itemId. The same shipping figure goes into
     * both shipping fields, so a shipping sort sees one value whichever field it reads.
     */
    static EbayItem item(String id, double total, double shipping) {
        EbayItem item = new EbayItem(id);
        item.itemId = id;
        item.convertedTotal = total;
        item.shippingCost = shipping;
        item.convertedShippingCost = shipping;
        return item;
    }

    /**
     * Sorts a copy, so the same input list can be sorted again by the next assertion. Marker rows
     * become the strings "header" or "progress" so whole orders compare as plain lists.
     */
    static List<String> sorted(List<EbayItem> items, SortUtilities.SortBy by, int direction) {
        List<EbayItem> list = new ArrayList<>(items);
        SortUtilities.SortItems(list, by, direction);
        List<String> ids = new ArrayList<>();
        // The header flag is checked first, so a row carrying both flags would read as "header".
        for (EbayItem i : list) ids.add(i.mIsHeader ? "header" : i.mIsProgress ? "progress" : i.itemId);
        return ids;
    }

    @Test
    public void sortKeepsHeaderFirstAndProgressLastAndOrdersEachKey() {
        EbayItem header = new EbayItem(), progress = new EbayItem();
        header.mIsHeader = true;
        progress.mIsProgress = true;
        // Totals a=30, b=10, c=20 give b, c, a for direction 0 and a, c, b for direction 1.
        // Shipping a=5, b=0, c=2 gives b, c, a ascending.
        EbayItem a = item("a", 30, 5), b = item("b", 10, 0), c = item("c", 20, 2);
        // With a's buy-it-now price at 0, its bid of 25 is compared with b's 10 and c's 18, so the
        // lowest-price order is b, c, a.
        a.convertedPrice = 0;
        a.convertedBidPrice = 25;
        b.convertedPrice = 10;
        c.convertedPrice = 18;
        // Feedback a=3, b=100, c=50 under direction 1 gives b, c, a, the highest first.
        a.feedbackScore = 3;
        b.feedbackScore = 100;
        c.feedbackScore = 50;
        a.bidCount = 7;
        a.timeLeft = "PT1H";
        b.timeLeft = "PT3H";
        c.timeLeft = "PT-300S";
        // Countries de, gb, us in ascending order put b, c, a.
        a.country = "us";
        b.country = "de";
        c.country = "gb";
        List<EbayItem> items = Arrays.asList(progress, a, header, b, c);
        assertEquals(Arrays.asList("header", "b", "c", "a", "progress"), sorted(items, SortUtilities.SortBy.TOTAL_PRICE, 0));
        assertEquals(Arrays.asList("header", "a", "c", "b", "progress"), sorted(items, SortUtilities.SortBy.TOTAL_PRICE, 1));
        assertEquals(Arrays.asList("header", "b", "c", "a", "progress"), sorted(items, SortUtilities.SortBy.SHIPPING, 0));
        assertEquals(Arrays.asList("header", "b", "c", "a", "progress"), sorted(items, SortUtilities.SortBy.SELLER_FEEDBACK, 1));
        // an ended auction (negative time left) goes last
        assertEquals(Arrays.asList("header", "a", "b", "c", "progress"), sorted(items, SortUtilities.SortBy.TIME_LEFT, 0));
        // no buy-it-now price: the bid counts
        assertEquals(Arrays.asList("header", "b", "c", "a", "progress"), sorted(items, SortUtilities.SortBy.ITEM_PRICE_LOWEST, 0));
        // Only a has bids (7), so it leads under direction 1, and b and c keep the order they came
        // in.
        assertEquals(Arrays.asList("header", "a", "b", "c", "progress"), sorted(items, SortUtilities.SortBy.BIDS_COUNT, 1));
        assertEquals(Arrays.asList("header", "b", "c", "a", "progress"), sorted(items, SortUtilities.SortBy.ITEM_LOCATION, 0));
    }

    @Test
    public void itemsWithoutAKnownShippingCostSortAfterTheOthers() {
        // A total and shipping of -1 go after 5 and 50 under both keys in ascending order, so -1
        // is not ranked as the lowest value.
        List<EbayItem> items = Arrays.asList(item("unknown", -1, -1), item("cheap", 5, 1), item("dear", 50, 9));
        assertEquals(Arrays.asList("cheap", "dear", "unknown"), sorted(items, SortUtilities.SortBy.TOTAL_PRICE, 0));
        assertEquals(Arrays.asList("cheap", "dear", "unknown"), sorted(items, SortUtilities.SortBy.SHIPPING, 0));
    }

    @Test
    public void onlySellerPriceRangeAndAdvancedOptionsCountAsModified() {
        // The manager is one shared instance, so each clone below starts from the app's current
        // options.
        DrariViaManager manager = DrariViaManager.getInstance();
        SearchOptions options = manager.getClonedSearchOptions();
        options.commonOptions.keywords = "phone";
        options.commonOptions.category = "9355";
        options.advancedOptions.displayCurrency = "EUR";
        options.advancedOptions.resultsPerPage = "10";
        // Keywords, category, display currency and results per page all differ here, yet none of
        // them makes the options count as modified.
        assertFalse(manager.isSearchOptionsModified(options));

        SearchOptions seller = manager.getClonedSearchOptions();
        seller.commonOptions.sellerName = "gadget_hub_us";
        assertTrue(manager.isSearchOptionsModified(seller));
        SearchOptions price = manager.getClonedSearchOptions();
        // A new range with only max set to 100 no longer equals a default range, which is enough
        // to mark the options modified.
        price.commonOptions.priceRange = new DrariViaRange();
        price.commonOptions.priceRange.max = 100;
        assertTrue(manager.isSearchOptionsModified(price));
        assertFalse(price.commonOptions.priceRange.equalsTo(new DrariViaRange()));

        // a copy's advanced options are its own: changing them leaves the app's options alone
        SearchOptions copy = manager.getClonedSearchOptions();
        copy.advancedOptions.bidsRange.min = 1;
        copy.advancedOptions.selectedLocales[0] = "EBAY-DE";
        copy.advancedOptions.onlyWithShipping = !copy.advancedOptions.onlyWithShipping;
        assertTrue(manager.isSearchOptionsModified(copy));
        // A fresh clone still compares as unmodified, so the changes to the earlier copy never
        // reached the manager's own options.
        assertFalse(manager.isSearchOptionsModified(manager.getClonedSearchOptions()));
    }

    @Test
    public void historyKeepsTheFiveLatestSearchesWithoutRepeats() {
        DrariViaManager manager = DrariViaManager.getInstance();
        // History lives in the shared manager and outlasts a test, so it is cleared before
        // counting.
        manager.clearSearchHistory();
        for (String q : new String[]{"one", "two", "three", "four", "five", "six"}) manager.addToHistory(q);
        // Newest first, capped at five, so after six searches "one" has dropped off.
        assertEquals(Arrays.asList("six", "five", "four", "three", "two"), manager.getSearchHistory());
        manager.addToHistory("FOUR");
        // "FOUR" replaces "four" rather than adding a row: matching ignores case, the new spelling
        // is kept, and it moves to the front.
        assertEquals(Arrays.asList("FOUR", "six", "five", "three", "two"), manager.getSearchHistory());
        // Reloading from stored preferences gives the same list, so history is saved as it
        // changes.
        manager.loadPreferences();
        assertEquals(Arrays.asList("FOUR", "six", "five", "three", "two"), manager.getSearchHistory());
    }

    // ---------------------------------------------------------------- websocket messages

    SearchResultsActivity results(String keywords) {
        // setup runs the screen through create, start and resume, and the wait below holds until
        // the first page has finished loading.
        ActivityController<SearchResultsActivity> c = Robolectric.buildActivity(SearchResultsActivity.class, SearchTest.searchIntent(keywords)).setup();
        started.add(c);
        SearchResultsActivity results = c.get();
        Idle.until(() -> !results.inTransaction.get());
        return results;
    }

    /** Hands text to the screen's own websocket handler, as if the server had sent it. */
    static void receive(SearchResultsActivity results, String... messages) throws Exception {
        // Both the handler field and its text method are private, so reflection opens them to
        // stand in for the server.
        Field f = SearchResultsActivity.class.getDeclaredField("webSocketHandler");
        f.setAccessible(true);
        Method m = DrariViaWebSocketHandler.class.getDeclaredMethod("handleTextMessage", String.class);
        m.setAccessible(true);
        // Messages are written with single quotes for readability and become JSON double quotes
        // here, so a message cannot carry a literal apostrophe.
        for (String message : messages) m.invoke(f.get(results), message.replace('\'', '"'));
        Idle.until(() -> true);
    }

    /**
     * A complete item has shippingCost 0 and shouldShow true. An incomplete one has -1 and false,
     * the form it takes inside a batch without shipping.
     */
    static String item(String id, String locale, boolean complete) {
        return "{'itemId':'" + id + "','legacyItemId':'" + id + "','title':'Item " + id + "','locale':'" + locale
                + "','roverizedUrl':'http://127.0.0.1/itm/" + id + "','viewItemURL':'http://127.0.0.1/itm/" + id
                + "','bin':true,'price':10,'shippingCost':" + (complete ? 0 : -1) + ",'shouldShow':" + complete + "}";
    }

    @Test
    public void onlyItemsCompletedAfterTheirBatchAreShownAtTheEndOfAPage() throws Exception {
        // The first page holds 25 items before any message arrives.
        SearchResultsActivity results = results("phone");
        assertEquals(25, SearchTest.items(results).size());
        // "early" completes before its batch arrives, "done" completes after it, and "never"
        // completes under EBAY-US although its batch listed it under EBAY-DE. The pong and the
        // non-JSON text come at the end.
        receive(results,
                "{'type':'ebayItem','payload':" + item("early", "EBAY-DE", true) + "}",
                "{'type':'eBayItemsWithoutShipping','payload':[" + item("early", "EBAY-DE", false) + ","
                        + item("done", "EBAY-DE", false) + "," + item("never", "EBAY-DE", false) + "]}",
                "{'type':'ebayItem','payload':" + item("done", "EBAY-DE", true) + "}",
                "{'type':'ebayItem','payload':" + item("never", "EBAY-US", true) + "}",
                "{'type':'pong'}", "not json");
        // Nothing is added before the end of the response, and the pong and unparsable text leave
        // the list as it was.
        assertEquals(25, SearchTest.items(results).size());
        receive(results, "{'type':'endResponse'}");
        List<EbayItem> items = SearchTest.items(results);
        assertEquals(26, items.size());
        // Position 25 is the 26th entry, so "done" alone was appended after the first page.
        assertEquals("done", items.get(25).itemId);
        assertEquals("26 items", results.getSupportActionBar().getSubtitle().toString());

        // noMoreItems followed by endResponse shows the toast and adds nothing.
        receive(results, "{'type':'noMoreItems'}", "{'type':'endResponse'}");
        assertEquals("No more items", ShadowToast.getTextOfLatestToast());
        assertEquals(26, SearchTest.items(results).size());
    }

    @Test
    public void aSearchErrorShowsItsMessageAndNoItemsFound() throws Exception {
        // Empty keywords with no category or seller are refused with a toast, and the screen shows
        // its empty state.
        SearchResultsActivity results = results("");
        assertTrue(ShadowToast.showedToast("Enter keywords, a category or a seller"));
        assertTrue(SearchTest.shows(results, "No items found"));

        SearchResultsActivity found = results("phone");
        // The error's payload message is shown as a toast, and the 25 items of the first page are
        // gone from the list.
        receive(found, "{'type':'findItemsError','payload':{'errorMessage':'Server busy'}}");
        assertTrue(ShadowToast.showedToast("Server busy"));
        assertEquals(0, SearchTest.items(found).size());
        assertTrue(SearchTest.shows(found, "No items found"));
        assertEquals(View.VISIBLE, found.findViewById(R.id.error_view).getVisibility());
    }
}

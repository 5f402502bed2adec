/*
 * Drives the search screens under Robolectric: the main screen's connectivity check, the
 * suggestions screen, the results screen with paging, the sort dialog and the card size.
 * searchIntent packs a clone of the app's options as the SEARCH_OPTIONS extra. results opens a
 * results screen on it and waits until its first page is done. adapter, position, items and shows
 * then read what the list holds and displays. Several tests check choices kept in the shared
 * DrariViaManager by calling loadPreferences and reading them again.
 */
package com.drarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarivia.app.activities.MainActivity;
import com.drarivia.app.activities.SearchActivity;
import com.drarivia.app.activities.SearchResultsActivity;
import com.drarivia.app.adapters.EbayItemsAdapter;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.SearchListLayout;
import com.drarivia.app.classes.SearchOptions;
import com.drarivia.app.classes.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Connectivity check, suggestions and history, search, load more, sort, card size. */
@RunWith(AppTestRunner.class)
public class SearchTest {
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Results screens stay subscribed to the app's one event bus until they stop. */
    @After
    public void stopScreens() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    /**
     * Both keyword fields get the same text, so whichever one the screen reads, it searches for
     * the given keywords. The clone leaves the app's own options unchanged.
     */
    static Intent searchIntent(String keywords) {
        SearchOptions options = DrariViaManager.getInstance().getClonedSearchOptions();
        options.commonOptions.keywords = keywords;
        options.commonOptions.keywordsTranslated = keywords;
        return new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("SEARCH_OPTIONS", options);
    }

    /**
     * Takes any intent, unlike the keyword-only helper in SearchRulesTest. It records the
     * controller for teardown and returns only once no transaction is under way.
     */
    SearchResultsActivity results(Intent intent) {
        ActivityController<SearchResultsActivity> c = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
        started.add(c);
        SearchResultsActivity results = c.get();
        Idle.until(() -> !results.inTransaction.get());
        return results;
    }

    static EbayItemsAdapter adapter(SearchResultsActivity results) {
        return (EbayItemsAdapter) ((RecyclerView) results.findViewById(R.id.ebayItemsList)).getAdapter();
    }

    /**
     * The scan compares by identity and has no upper bound, so the item must be one of the
     * adapter's own objects.
     */
    static int position(SearchResultsActivity results, EbayItem item) {
        int i = 0;
        while (adapter(results).get(i) != item) i++;
        return i;
    }

    static List<EbayItem> items(SearchResultsActivity results) {
        List<EbayItem> items = new ArrayList<>();
        EbayItemsAdapter a = adapter(results);
        // Rows with a null itemId, such as the header at position 0, are left out, so counts like
        // 25 cover real items only.
        for (int i = 0; i < a.getItemCount(); i++) if (a.get(i).itemId != null) items.add(a.get(i));
        return items;
    }

    /** Lets the main looper run while the servers answer on other threads. */
    static void waitFor(long millis) {
        // The deadline is wall-clock time, so the main looper keeps running while answers arrive
        // on other threads.
        long end = System.currentTimeMillis() + millis;
        Idle.until(() -> System.currentTimeMillis() > end);
    }

    static boolean shows(android.app.Activity activity, String text) {
        // This is true only if at least one view carrying exactly this text is currently shown.
        return Views.withText(activity, text).stream().anyMatch(View::isShown);
    }

    @Test
    public void failedConnectivityCheckShowsItsMessageOnMainAndResultsScreens() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app's connectivity check fails on both screens below.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        Idle.until(() -> "No internet connection".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        SearchResultsActivity results = results(searchIntent("phone"));
        // The results screen shows the same message with an "Oops!" heading instead of results.
        Idle.until(() -> shows(results, "No internet connection"));
        assertTrue(shows(results, "Oops!"));
    }

    @Test
    public void typingShowsSuggestionsAndASearchGoesIntoTheHistory() {
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = c.get();
        RecyclerView list = search.findViewById(R.id.suggestionsList);
        ((EditText) search.findViewById(R.id.search_view_box)).setText("galaxy");
        // Advances the main looper's clock by 300 ms, so work the text change posted with a delay
        // up to that long gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The list outgrows the history only once suggestions have been added to it.
        Idle.until(() -> list.getAdapter().getItemCount() > DrariViaManager.getInstance().getSearchHistory().size());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            // Rows whose history icon is hidden are suggestions; each must contain "galaxy" in any
            // case.
            if (list.getChildAt(i).findViewById(R.id.item_history_icon).getVisibility() != View.VISIBLE) rows.add(title.getText().toString());
        }
        assertFalse(rows.isEmpty());
        for (String row : rows) assertTrue(row, row.toLowerCase().contains("galaxy"));

        list.getChildAt(0).findViewById(R.id.item_title).performClick();
        // Tapping a suggestion opens the results screen with that text as the keywords.
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(rows.get(0), ((SearchOptions) next.getSerializableExtra("SEARCH_OPTIONS")).commonOptions.keywords);

        // A new search screen lists that text first with its history icon, so the search was put
        // at the front of the history.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Idle.until(() -> true);
        View first = ((RecyclerView) again.findViewById(R.id.suggestionsList)).getChildAt(0);
        assertEquals(rows.get(0), ((TextView) first.findViewById(R.id.item_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.item_history_icon).getVisibility());
        ((EditText) again.findViewById(R.id.search_view_box)).setText("zzz");
        // Clearing the box brings the list back to the history rows alone and hides the clear
        // button.
        again.findViewById(R.id.search_view_clear).performClick();
        assertEquals(DrariViaManager.getInstance().getSearchHistory().size(),
                ((RecyclerView) again.findViewById(R.id.suggestionsList)).getAdapter().getItemCount());
        assertEquals(View.GONE, again.findViewById(R.id.search_view_clear).getVisibility());

        // suggestions that come after the box was cleared leave the history shown once
        ((EditText) again.findViewById(R.id.search_view_box)).setText("gal");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        again.findViewById(R.id.search_view_clear).performClick();
        // Two seconds give any late suggestions for "gal" time to arrive. The count must still
        // equal the history, so they are not added after the clear.
        waitFor(2000);
        assertEquals(DrariViaManager.getInstance().getSearchHistory().size(),
                ((RecyclerView) again.findViewById(R.id.suggestionsList)).getAdapter().getItemCount());
    }

    @Test
    public void searchShowsCardsOfTheSelectedSitesThenLoadsMoreUntilNoMoreItems() {
        SearchResultsActivity results = results(searchIntent("phone"));
        List<EbayItem> items = items(results);
        assertEquals(25, items.size());
        assertEquals("25 items", results.getSupportActionBar().getSubtitle().toString());
        for (EbayItem item : items) {
            // Every card comes from EBAY-US or EBAY-GB, the sites selected in the default options,
            // and its title contains the keywords.
            assertTrue(item.locale, item.locale.equals("EBAY-US") || item.locale.equals("EBAY-GB"));
            assertTrue(item.title, item.title.toLowerCase().contains("phone"));
        }
        // a card of a site in the display currency (no rate needed) shows the server's total
        EbayItem us = items.stream().filter(i -> i.locale.equals("EBAY-US") && i.shippingCost >= 0).findFirst().get();
        RecyclerView list = results.findViewById(R.id.ebayItemsList);
        // A card is only laid out once it is scrolled into view, so its title, site name and total
        // can be checked on screen.
        list.scrollToPosition(position(results, us));
        Idle.until(() -> true);
        assertTrue(shows(results, us.title));
        assertTrue(shows(results, "eBay United States"));
        assertTrue(shows(results, Utilities.formatCurrency(us.convertedTotal)));

        // scrolling to the end asks for the next page: 2 more items, then no more
        list.scrollToPosition(adapter(results).getItemCount() - 1);
        // The next page adds 2 items to the 25, and the toast then reports there are no more.
        Idle.until(() -> items(results).size() == 27 && !results.inTransaction.get());
        assertEquals("No more items", ShadowToast.getTextOfLatestToast());
        assertEquals("27 items", results.getSupportActionBar().getSubtitle().toString());
        // Scrolling to the end again once no items are left starts no request. Two seconds later
        // nothing is loading and the count is still 27.
        list.scrollToPosition(0);
        list.scrollToPosition(adapter(results).getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(results.inTransaction.get());
        assertEquals(27, items(results).size());
    }

    @Test
    public void aPageUnderWayWhenTheScreenPausesEndsWhenItComesBackAndPagingGoesOn() {
        ActivityController<SearchResultsActivity> c = Robolectric.buildActivity(SearchResultsActivity.class, searchIntent("phone")).setup();
        started.add(c);
        SearchResultsActivity results = c.get();
        Idle.until(() -> !results.inTransaction.get());
        // Starts the second page, then pauses the screen while that page is on its way.
        results.onLoadMore(false);
        c.pause(); // another screen comes in front while the page arrives
        waitFor(1000);
        c.resume();
        // After resuming, the page that was under way completes and clears the transaction flag.
        Idle.until(() -> !results.inTransaction.get());
        // Only 2 more items exist, so the next request reaches the end, and the toast shows that
        // paging resumed after the pause.
        results.onLoadMore(false);
        Idle.until(() -> "No more items".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void sortDialogOrdersTheResultsAndRemembersTheChoice() {
        SearchResultsActivity results = results(searchIntent("phone"));
        Toolbar header = results.findViewById(R.id.view_header_toolbar);
        // Opens the sort dialog from the toolbar menu.
        header.getMenu().performIdentifierAction(R.id.action_search_results_sort, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.getCustomView().findViewById(R.id.sortRadioGroup)).check(R.id.item_price);
        ((Spinner) dialog.getCustomView().findViewById(R.id.sort_direction)).setSelection(1);
        // The choice applies only when the positive button is clicked.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Idle.until(() -> true);

        List<EbayItem> items = items(results);
        assertEquals(25, items.size());
        // Direction 1 orders from dearest to cheapest, comparing each item by the same price rule
        // as the helper below.
        for (int i = 1; i < items.size(); i++) {
            assertTrue(price(items.get(i - 1)) + " before " + price(items.get(i)), price(items.get(i - 1)) >= price(items.get(i)));
        }
        // The header row stays at position 0 after sorting.
        assertTrue(adapter(results).get(0).mIsHeader);
        assertEquals(4, DrariViaManager.getInstance().getDrariViaSort());
        assertEquals(1, DrariViaManager.getInstance().getDrariViaSortDirection());
        // After reloading preferences, the dialog opens with the same button and direction
        // selected, so the choice was stored.
        DrariViaManager.getInstance().loadPreferences();
        header.getMenu().performIdentifierAction(R.id.action_search_results_sort, 0);
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(R.id.item_price, ((RadioGroup) dialog.getCustomView().findViewById(R.id.sortRadioGroup)).getCheckedRadioButtonId());
        assertEquals(1, ((Spinner) dialog.getCustomView().findViewById(R.id.sort_direction)).getSelectedItemPosition());
    }

    /**
     * Uses the buy-it-now price when it is above zero and the bid price otherwise, as the
     * lowest-price sort does in SearchRulesTest.
     */
    static double price(EbayItem item) {
        return item.convertedPrice > 0 ? item.convertedPrice : item.convertedBidPrice;
    }

    @Test
    public void cardSizeSwitchesBetweenSmallAndLargeAndIsRemembered() {
        // Small cards are the starting layout.
        assertEquals(SearchListLayout.SMALL_ICONS, DrariViaManager.getInstance().mSearchListLayout);
        SearchResultsActivity results = results(searchIntent("phone"));
        int small = thumbHeight(results);
        Toolbar header = results.findViewById(R.id.view_header_toolbar);
        header.getMenu().performIdentifierAction(R.id.action_search_results_view, 0);
        Idle.until(() -> true);
        int large = thumbHeight(results);
        assertTrue(small + " < " + large, small < large);
        assertEquals(25, items(results).size());
        DrariViaManager.getInstance().loadPreferences();
        assertEquals(SearchListLayout.LARGE_ICONS, DrariViaManager.getInstance().mSearchListLayout);
        // A screen opened after the reload comes up with large cards, so the layout was stored.
        assertEquals(large, thumbHeight(results(searchIntent("phone"))));

        // The same toolbar action switches back, restoring the small height and the stored layout.
        header.getMenu().performIdentifierAction(R.id.action_search_results_view, 0);
        Idle.until(() -> true);
        assertEquals(small, thumbHeight(results));
        DrariViaManager.getInstance().loadPreferences();
        assertEquals(SearchListLayout.SMALL_ICONS, DrariViaManager.getInstance().mSearchListLayout);
    }

    static int thumbHeight(SearchResultsActivity results) {
        // Reads the first thumbnail laid out in the list. The non-null check makes the test fail
        // plainly if no card is on screen.
        View thumb = results.findViewById(R.id.ebayItemsList).findViewById(R.id.item_thumb);
        assertNotNull(thumb);
        return thumb.getHeight();
    }
}

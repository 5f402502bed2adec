/*
 * Checks blocking end to end, from the taps on the item screen to the Blocked sellers and Blocked
 * countries screens, against the signed-in profile kept by the local server. Every assertion on
 * stored data goes through stored, so it checks what the server holds rather than only what a
 * screen shows. Saves are answered on other threads, so each check waits on it with Idle.until.
 * The steps run in a fixed order: sign in, block from an item, open a Blocked screen, then swipe,
 * undo or unblock all.
 */
package com.drarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarivia.app.activities.BlockedCountriesActivity;
import com.drarivia.app.activities.BlockedSellersActivity;
import com.drarivia.app.activities.ItemViewActivity;
import com.drarivia.app.activities.SearchResultsActivity;
import com.drarivia.app.adapters.BlockedDataAdapter;
import com.drarivia.app.classes.DrariViaApplication;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Blocking a seller or a country from the item screen, and the Blocked sellers and Blocked countries screens. */
@RunWith(AppTestRunner.class)
public class BlockedListsTest {

    /**
     * Reads the profile's array under field as strings in stored order, so equality checks on the
     * result also check the order things were blocked in; inside an Idle.until condition it is
     * read again on every poll.
     */
    private static List<String> stored(String field) {
        JSONArray a = Lists.serverProfile().optJSONArray(field);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
        return list;
    }

    /** Opens the item the keywords find and blocks its seller, then its country, as two taps a moment apart. */
    private static void blockSellerAndCountry(String keywords, String toast) {
        ActivityController<ItemViewActivity> item = Lists.openItem(keywords);
        String seller = DrariViaApplication.getInstance().clickedSearchResultsItem.sellerUserName;
        String country = DrariViaApplication.getInstance().clickedSearchResultsItem.getCountry();
        // The seller and country are read from the clicked result before the taps, so the toast
        // and the stored lists can be compared with them.
        item.get().findViewById(R.id.block_seller).performClick();
        assertEquals(seller + " blocked", ShadowToast.getTextOfLatestToast());
        // Waiting until the server holds the seller keeps the country tap from being sent before
        // that save is in.
        Idle.until(() -> stored("blockedSellers").contains(seller));
        item.get().findViewById(R.id.block_country).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        Idle.until(() -> stored("blockedCountries").contains(country));
        // Destroying the screen keeps it from staying resumed into the next step or test.
        item.pause().stop().destroy();
    }

    /** Swipes the row showing first away, lets its undo bar time out, then unblocks all from the menu. */
    private static void unblockOneThenAll(Activity screen, int listId, String first, String field, List<String> left) {
        RecyclerView list = screen.findViewById(listId);
        // The list fills asynchronously, so the row is waited for before it is swiped.
        Idle.until(() -> Lists.row(list, first) != null);
        Lists.swipe(list, Lists.row(list, first));
        // Lets the undo bar time out, after which the removal is stored; the next line waits for
        // the stored list without the row.
        Lists.idle(4);
        Idle.until(() -> stored(field).equals(left));
        assertNull(Lists.row(list, first));
        shadowOf(screen).clickMenuItem(R.id.unblock_all);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Both the server's empty list and the screen's empty view settle asynchronously, so the
        // wait covers both before the adapter is checked.
        Idle.until(() -> stored(field).isEmpty() && screen.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void blockFromTheItemThenUnblockOneAndAllOnTheirScreens() {
        Lists.signIn();
        blockSellerAndCountry("seiko", "Japan blocked");
        blockSellerAndCountry("g-shock", "Ireland blocked");
        // Blocks are stored in tap order: seiko finds tokyo_time in Japan, g-shock finds
        // celtic_deals in Ireland. Countries are stored as codes (JP, IE), while the toasts and
        // the list rows use names such as Japan.
        assertEquals(Arrays.asList("tokyo_time", "celtic_deals"), stored("blockedSellers"));
        assertEquals(Arrays.asList("JP", "IE"), stored("blockedCountries"));

        Activity sellers = Robolectric.buildActivity(BlockedSellersActivity.class).setup().get();
        // Swiping tokyo_time away leaves only celtic_deals stored; unblock all then empties the
        // list.
        unblockOneThenAll(sellers, R.id.blockedSellersList, "tokyo_time", "blockedSellers", Arrays.asList("celtic_deals"));
        Activity countries = Robolectric.buildActivity(BlockedCountriesActivity.class).setup().get();
        // The row is found by the name Japan, but the stored list that remains is the code IE.
        unblockOneThenAll(countries, R.id.blockedCountriesList, "Japan", "blockedCountries", Arrays.asList("IE"));
    }

    /** Swipes two rows away one after the other, which saves the list without both, then undoes the second. */
    private static void undoTheSecondOfTwoSwipes(Activity screen, int listId, String first, String second, String field, List<String> left) {
        RecyclerView list = screen.findViewById(listId);
        // Waiting for the second row means both rows are on screen before the two swipes.
        Idle.until(() -> Lists.row(list, second) != null);
        Lists.swipe(list, Lists.row(list, first));
        Lists.swipe(list, Lists.row(list, second));
        // The second swipe stores the list without the first row, and at that point neither row
        // remains stored.
        Idle.until(() -> stored(field).isEmpty());
        List<TextView> undo = Views.withText(screen, "UNDO");
        // Each swipe leaves an UNDO bar; the last one found is tapped as the second swipe's.
        undo.get(undo.size() - 1).performClick();
        // The undo restores and saves only the second row, so the stored list becomes left while
        // the first removal stays.
        Idle.until(() -> stored(field).equals(left));
        assertNotNull(Lists.row(list, second));
        Lists.idle(4); // the last undo bar ends: none is left for the next test
    }

    @Test
    public void undoPutsTheRowBackAndSavesItAfterASecondSwipeSavedTheFirst() {
        Lists.signIn();
        blockSellerAndCountry("seiko", "Japan blocked");
        blockSellerAndCountry("g-shock", "Ireland blocked");
        Activity countries = Robolectric.buildActivity(BlockedCountriesActivity.class).setup().get();
        RecyclerView list = countries.findViewById(R.id.blockedCountriesList);
        Idle.until(() -> Lists.row(list, "Japan") != null);

        // A swipe that is undone before its bar times out puts the row back at position 0 as JP,
        // and the stored list never changes.
        Lists.swipe(list, Lists.row(list, "Japan"));
        Views.withText(countries, "UNDO").get(0).performClick();
        Lists.idle(4);
        assertNotNull(Lists.row(list, "Japan"));
        assertEquals("JP", ((BlockedDataAdapter) list.getAdapter()).get(0));
        assertEquals(Arrays.asList("JP", "IE"), stored("blockedCountries"));

        // Starting from JP then IE, swiping Japan and then Ireland and undoing Ireland leaves
        // ["IE"]; the sellers screen repeats this with tokyo_time and celtic_deals.
        undoTheSecondOfTwoSwipes(countries, R.id.blockedCountriesList, "Japan", "Ireland", "blockedCountries", Arrays.asList("IE"));
        Activity sellers = Robolectric.buildActivity(BlockedSellersActivity.class).setup().get();
        undoTheSecondOfTwoSwipes(sellers, R.id.blockedSellersList, "tokyo_time", "celtic_deals", "blockedSellers", Arrays.asList("celtic_deals"));
    }

    @Test
    public void theItemScreenReadsTheBlockEachTimeItOpens() {
        Lists.signIn();
        // One results screen is kept so that the same result is tapped twice, each time opening a
        // new item screen.
        ActivityController<SearchResultsActivity> results = Lists.results("seiko");
        ActivityController<ItemViewActivity> item = Lists.openItem(results.get());
        item.get().findViewById(R.id.block_seller).performClick();
        Idle.until(() -> stored("blockedSellers").equals(Arrays.asList("tokyo_time")));
        // The first item screen is destroyed before the second opens, so the second one has to
        // show the block it reads when it opens.
        item.pause().stop().destroy();
        ImageView again = Lists.openItem(results.get()).get().findViewById(R.id.block_seller);
        // A seller already blocked shows a red icon, and tapping it again unblocks.
        assertTrue(Lists.red(again));
        again.performClick();
        Idle.until(() -> stored("blockedSellers").isEmpty());
        assertFalse(Lists.red(again));
        results.pause().stop().destroy();
    }
}

/*
 * Reaches the item screen as a user does, by searching on the results screen served by the local
 * servers and tapping a result, then checks what the screen shows and the screens and intents it
 * leads to. open and openScreen do the search and the tap. Robolectric records started activities
 * instead of launching them, so each step builds the next activity from the intent the previous
 * one started. Prices rest on the 0.79 GBP per USD rate served at start. One test changes the
 * preferred site in shared preferences and sets it back in a finally block.
 */
package com.drarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarivia.app.activities.ImagesViewActivity;
import com.drarivia.app.activities.ItemDescriptionActivity;
import com.drarivia.app.activities.ItemFeedbackActivity;
import com.drarivia.app.activities.ItemViewActivity;
import com.drarivia.app.activities.MainActivity;
import com.drarivia.app.activities.SearchResultsActivity;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.SearchOptions;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The item screen, opened from a search result, and the screens it leads to. */
@RunWith(AppTestRunner.class)
public class ItemTest {

    /** Searches as the results screen does and taps the result with this title. */
    static ItemViewActivity open(String keywords, String title) {
        // Returns only the activity; tests that pause or destroy the screen use openScreen to get
        // its controller.
        return openScreen(keywords, title).get();
    }

    static ActivityController<ItemViewActivity> openScreen(String keywords, String title) {
        // Starts from the manager's search options and sets the keywords and the translated
        // keywords to the same words.
        SearchOptions options = DrariViaManager.getInstance().getClonedSearchOptions();
        options.commonOptions.keywords = keywords;
        options.commonOptions.keywordsTranslated = keywords;
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .putExtra("SEARCH_OPTIONS", options);
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        RecyclerView list = results.findViewById(R.id.ebayItemsList);
        // Results arrive asynchronously, so the title is waited for before it is looked up.
        Idle.until(() -> !Views.withText(results, title).isEmpty());
        // The title's view sits inside its result card; climbing parents until the list's direct
        // child reaches the card, whose click opens the item.
        View card = Views.withText(results, title).get(0);
        while (card.getParent() != list) card = (View) card.getParent();
        card.performClick();
        // The click only records the item intent, which is then built into a visible activity.
        Intent intent = shadowOf(results).getNextStartedActivity();
        ActivityController<ItemViewActivity> item = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().visible();
        // The image pager inside the fragment container is waited for before any test reads the
        // screen.
        Idle.until(() -> Views.find(item.get().findViewById(R.id.fragment_container), ViewPager.class) != null);
        return item;
    }

    /**
     * Expected query strings after the item path in buy links, one for the default US site and one
     * for the GB site; they are compared exactly as given.
     */
    static final String SUFFIX_US = "mkevt=1&mkcid=1&mkrid=711-53200-19255-0&campid=YOUR_CAMPAIGN_ID&toolid=10049&customid=android_api_browse";
    static final String SUFFIX_GB = "mkevt=1&mkcid=1&mkrid=710-53481-19255-0&campid=YOUR_CAMPAIGN_ID&toolid=10049&customid=android_api_browse";

    /**
     * Casts the view to TextView, so the id must name a text view.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void itemShowsImagesConvertedPricesAndStatusAndRefreshes() {
        ItemViewActivity item = open("OnePlus 11", "OnePlus 11 5G 256GB Titan Black Phone");
        // images from the backend: two pages
        assertEquals(2, Views.find(item.findViewById(R.id.fragment_container), ViewPager.class).getAdapter().getCount());
        assertFalse(Views.withText(item, "1/2").isEmpty());
        // £260 at 0.79 GBP per USD, display currency USD
        assertEquals("$329 (£260)", text(item, R.id.item_row2_value));
        // 260 / 0.79 = 329.1, shown as $329, and the shipping of 6.99 / 0.79 = 8.848 is shown as
        // $8.85, each with the original amount in brackets.
        assertEquals("$8.85 (£6.99)", text(item, R.id.shipping_price_val));
        assertEquals("(14 bids)", text(item, R.id.item_row2_label2));
        // status answered by the backend: the auction ends three hours after the servers' start
        Idle.until(() -> text(item, R.id.time_left_val).matches("2h \\d+m \\d+s"));

        shadowOf(item).clickMenuItem(R.id.action_item_view_refresh);
        // Refresh shows the progress bar at once and hides it when the answer is in, after which
        // the time left is still under three hours.
        assertEquals(View.VISIBLE, item.findViewById(R.id.refresh_progress).getVisibility());
        Idle.until(() -> item.findViewById(R.id.refresh_progress).getVisibility() == View.GONE);
        assertTrue(text(item, R.id.time_left_val).matches("2h \\d+m \\d+s"));
    }

    @Test
    public void buyOpensTheItemPageOnThePreferredSite() {
        ItemViewActivity item = open("Galaxy S21", "Samsung Galaxy S21 5G 128GB Phantom Gray Phone");
        // Reads the click counter first (0 if unset), so the check below holds whatever earlier
        // tests stored.
        int clicks = DrariViaManager.getInstance().drariViaPrefs.get("BUY_CLICKS", Integer.class, 0);
        item.findViewById(R.id.buy_button).performClick();
        Intent view = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Without a preferred site, the link points at the local server's item page, on any port,
        // with the US suffix.
        assertTrue(view.getDataString(), view.getDataString().matches("http://127\\.0\\.0\\.1:\\d+/itm/184512340002\\?" + SUFFIX_US));
        assertEquals(clicks + 1, (int) DrariViaManager.getInstance().drariViaPrefs.get("BUY_CLICKS", Integer.class, 0));

        // With a preferred eBay site, the page opens there, with that site's suffix from the backend
        SharedPreferences prefs = DrariViaManager.getInstance().getSharedPreferences();
        // commit writes synchronously, so updatePreferredLocaleSettings reads the new values at
        // once.
        prefs.edit().putBoolean("preferred_locale_switch_key", true).putString("preferred_locale_key", "EBAY-GB").commit();
        DrariViaManager.getInstance().updatePreferredLocaleSettings();
        try {
            ItemViewActivity again = open("Galaxy S21", "Samsung Galaxy S21 5G 128GB Phantom Gray Phone");
            // A one-element array lets the lambda hand the last link out of the loop.
            String[] url = new String[1];
            // the sites' suffixes come from the backend after the screen opens: tap until they are in
            Idle.until(() -> {
                // Each tap starts a new activity, taken here. A link that is not yet https counts
                // as the sites' suffixes not being in, so the tap is tried again.
                again.findViewById(R.id.buy_button).performClick();
                url[0] = shadowOf(again).getNextStartedActivity().getDataString();
                return url[0].startsWith("https://");
            });
            assertEquals("https://www.ebay.co.uk/itm/184512340002?" + SUFFIX_GB, url[0]);
        } finally {
            // Runs even when an assertion fails, turning the preferred site off again for the
            // manager.
            prefs.edit().putBoolean("preferred_locale_switch_key", false).commit();
            DrariViaManager.getInstance().updatePreferredLocaleSettings();
        }
    }

    @Test
    public void sellerFeedbackListsTheSellersComments() {
        ItemViewActivity item = open("OnePlus 11", "OnePlus 11 5G 256GB Titan Black Phone");
        item.findViewById(R.id.item_feedback).performClick();
        Intent intent = shadowOf(item).getNextStartedActivity();
        // The component is checked before the activity is built, so a tap that opened another
        // screen fails here.
        assertEquals(ItemFeedbackActivity.class.getName(), intent.getComponent().getClassName());
        ItemFeedbackActivity feedback = Robolectric.buildActivity(ItemFeedbackActivity.class, intent).setup().visible().get();
        // The progress bar hides once the feedback answer is in; the two comments from the server
        // are then listed and the error view stays hidden.
        Idle.until(() -> feedback.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(2, ((RecyclerView) feedback.findViewById(R.id.itemFeedbackList)).getAdapter().getItemCount());
        assertFalse(Views.withText(feedback, "Fine, no manual.").isEmpty());
        assertFalse(Views.withText(feedback, "Cheers, arrived next day.").isEmpty());
        assertEquals(View.GONE, feedback.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void descriptionShowsTheSellersText() {
        ItemViewActivity item = open("OnePlus 11", "OnePlus 11 5G 256GB Titan Black Phone");
        item.findViewById(R.id.see_item_description).performClick();
        Intent intent = shadowOf(item).getNextStartedActivity();
        ItemDescriptionActivity description = Robolectric.buildActivity(ItemDescriptionActivity.class, intent).setup().visible().get();
        // The description arrives asynchronously, and its text starts with the item title.
        Idle.until(() -> text(description, R.id.item_description).contains("Excellent condition with case."));
        assertTrue(text(description, R.id.item_description).startsWith("OnePlus 11 5G 256GB Titan Black Phone"));
    }

    @Test
    public void tappingAnImageShowsTheImagesFullScreenFromThatImage() {
        ItemViewActivity item = open("OnePlus 11", "OnePlus 11 5G 256GB Titan Black Phone");
        ViewPager pager = Views.find(item.findViewById(R.id.fragment_container), ViewPager.class);
        // Jumps to the second image without animation, so the indicator should read 2/2.
        pager.setCurrentItem(1, false);
        Idle.until(() -> !Views.withText(item, "2/2").isEmpty());
        // The pager also keeps neighbouring pages as children; the one whose left edge equals the
        // scroll position is the page on screen, and only its image is tapped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) Views.find(pager.getChildAt(i), ImageView.class).performClick();
        }
        Intent intent = shadowOf(item).getNextStartedActivity();
        assertEquals(ImagesViewActivity.class.getName(), intent.getComponent().getClassName());
        ImagesViewActivity images = Robolectric.buildActivity(ImagesViewActivity.class, intent).setup().visible().get();
        // With a condition that is already true, this only runs the looper once, so the new
        // screen's posted work runs before the checks.
        Idle.until(() -> true);
        ViewPager full = Views.find(images.findViewById(R.id.fragment_container), ViewPager.class);
        assertEquals(2, full.getAdapter().getCount());
        // The full-screen pager opens at index 1, the image that was tapped.
        assertEquals(1, full.getCurrentItem());
        assertFalse(Views.withText(images, "2/2").isEmpty());
    }

    @Test
    public void shareAnItemAndShareTheApp() {
        ItemViewActivity item = open("OnePlus 11", "OnePlus 11 5G 256GB Titan Black Phone");
        shadowOf(item).clickMenuItem(R.id.action_item_view_share);
        Intent chooser = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a Spanned: the title is the visible text and the item link is carried
        // in its URLSpan.
        Spanned link = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals("OnePlus 11 5G 256GB Titan Black Phone", link.toString());
        assertTrue(link.getSpans(0, link.length(), URLSpan.class)[0].getURL().endsWith("/itm/274356780003?mkevt=1&mkcid=1&mkrid=710-53481-19255-0&campid=YOUR_CAMPAIGN_ID&toolid=10049&customid=web_api_browse"));

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The app's own launch intent starts the main screen as a launcher would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Idle.until(() -> true);
        View share = Views.withText(main, main.getString(R.string.share)).get(0);
        // The drawer opens without animation so its rows can be tapped at once; the tap goes to
        // the parent of the Share label, the row that takes clicks.
        Views.find(main.getWindow().getDecorView(), DrawerLayout.class).openDrawer(GravityCompat.START, false);
        ((View) share.getParent()).performClick();
        Idle.until(() -> true);
        Intent appChooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, appChooser.getAction());
        Intent appSend = appChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, appSend.getAction());
        // Sharing the app sends a link that holds this app's package id.
        assertTrue(appSend.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.drarivia.app"));
    }

    @Test
    public void underAnHourLeftTheTimeCountsDownInRed() {
        ActivityController<ItemViewActivity> screen = openScreen("Galaxy S21", "Samsung Galaxy S21 5G 128GB Phantom Gray Phone");
        ItemViewActivity item = screen.get();
        TextView timeLeft = item.findViewById(R.id.time_left_val);
        // The time turns red when under an hour is left; the wait for that colour comes before the
        // text is read.
        Idle.until(() -> timeLeft.getCurrentTextColor() == item.getColor(R.color.drarivia_red));
        String before = timeLeft.getText().toString();
        // Under an hour, only minutes and seconds are written.
        assertTrue(before, before.matches("\\d+m \\d+s"));
        // a tick on a whole minute also asks the server again, which sets the text anew: look at each tick
        boolean counted = false;
        // Up to five one-second ticks are run; any text different from the first shows that the
        // countdown runs.
        for (int tick = 0; tick < 5 && !counted; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(timeLeft.getText().toString().matches("\\d+m \\d+s"));
            counted = !before.equals(timeLeft.getText().toString());
        }
        assertTrue(counted);

        // leaving the screen stops the countdown
        screen.pause().stop().destroy();
        // After the screen is destroyed, two seconds of looper time must leave the text unchanged.
        String left = timeLeft.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(left, timeLeft.getText().toString());
    }

    @Test
    public void anItemThatCannotBeReadLeavesTheScreenEmpty() {
        // "{" is not valid JSON. With and without the watch-list flag, the screen must set up
        // without throwing and leave the title empty.
        for (boolean fromWatchList : new boolean[]{false, true}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                    .putExtra("WATCH_LIST_ITEM", fromWatchList).putExtra("ITEM", "{");
            ItemViewActivity item = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
            assertEquals("", text(item, R.id.item_title));
        }
    }
}

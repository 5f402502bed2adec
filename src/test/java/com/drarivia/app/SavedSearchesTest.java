/*
 * Robolectric tests that sign in a new account, save a search from its results, and then run,
 * delete, undo, swipe away and refresh it on the Saved searches screen. The server copy is read
 * over HTTP through Lists.serverProfile, and another device's change is posted with Lists.send, so
 * each test checks both the screen and the server. Notification settings screens, for one search
 * and for the account, are run from the intent the list screen started for a result, recreated,
 * left with Back and their result handed back to the list screen. The last test parses what
 * SavedSearch.toJson writes, including a missing bound and a search sent as text.
 */
package com.drarivia.app;

import static com.drarivia.app.Lists.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.prefs.MaterialEditTextPreference;
import com.drarivia.app.activities.MainActivity;
import com.drarivia.app.activities.NotificationsSettingsActivity;
import com.drarivia.app.activities.SavedSearchNotificationsActivity;
import com.drarivia.app.activities.SavedSearchesActivity;
import com.drarivia.app.activities.SearchResultsActivity;
import com.drarivia.app.classes.Constants;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.DrariViaRange;
import com.drarivia.app.classes.SavedSearch;
import com.drarivia.app.classes.SearchOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Saved searches, their notification settings and the account's, and the saved search's JSON. */
@RunWith(AppTestRunner.class)
public class SavedSearchesTest {

    private static JSONArray stored() {
        // The server profile's "searches" array holds the account's saved searches.
        return Lists.serverProfile().optJSONArray("searches");
    }

    /** The first stored saved search as the app reads it. */
    private static SavedSearch storedSearch() {
        try {
            // Any failure to fetch or parse, an empty list included, becomes an assertion failure.
            return new SavedSearch().parse(stored().getJSONObject(0));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Saves the search for the keywords from its results, then opens the Saved searches screen. */
    private static Activity saveThenList(String keywords) {
        ActivityController<SearchResultsActivity> results = Lists.results(keywords);
        results.get().findViewById(R.id.save_search).performClick();
        // Expects a fresh account: exactly one saved search must appear locally.
        Idle.until(() -> user().savedSearches.size() == 1);
        assertEquals("Search saved", ShadowToast.getTextOfLatestToast());
        // The same id on the server shows the save reached it, not only the local list.
        assertEquals(user().savedSearches.get(0).id, storedSearch().id);
        results.pause().stop().destroy();
        // The results screen is destroyed first, so only the list screen is live while the test
        // runs.
        Activity screen = Robolectric.buildActivity(SavedSearchesActivity.class).setup().get();
        Idle.until(() -> Lists.row(screen.findViewById(R.id.savedSearchesList), "Keywords: " + keywords) != null);
        return screen;
    }

    private static View row(Activity screen) {
        // Any item row; each test here has at most one saved search showing.
        return Lists.row(screen.findViewById(R.id.savedSearchesList), null);
    }

    private static void cardMenu(Activity screen, int item) {
        row(screen).findViewById(R.id.card_header_button_overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener the card's popup menu was given, with the chosen entry, as a tap on
        // that entry would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /**
     * Runs the settings screen asked for, lets the change act on it, turns the device (the screen is made
     * anew), goes back and hands its result over.
     */
    private static void settings(Activity screen, Class<? extends Activity> type, java.util.function.Consumer<PreferenceFragment> change) {
        // The list screen must have started the settings screen for a result; its class is checked
        // first.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, asked.intent).setup();
        Lists.idle(1);
        // The preferences live in a fragment inside content_frame, which the change receives.
        change.accept((PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.content_frame));
        // Recreating the activity, as a rotation does, checks that the changed values survive a
        // new instance.
        controller.recreate();
        Lists.idle(1);
        Activity settings = controller.get();
        settings.onBackPressed();
        // Back sets the settings screen's result, which receiveResult passes to the list screen as
        // if it had returned.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    @Test
    public void saveFromTheResultsThenListRunDeleteWithUndoAndRefresh() throws Exception {
        Lists.signIn();
        Activity screen = saveThenList("headphones");
        RecyclerView list = screen.findViewById(R.id.savedSearchesList);

        row(screen).performClick();
        Intent run = shadowOf(screen).getNextStartedActivity();
        // Running a saved search marks the intent as coming from saved searches; those results
        // then hide the save button.
        assertTrue(run.getBooleanExtra("FROM_SAVED_SEARCHES", false));
        ActivityController<SearchResultsActivity> rerun = Robolectric.buildActivity(SearchResultsActivity.class, run).setup();
        Idle.until(() -> Lists.row(rerun.get().findViewById(R.id.ebayItemsList), null) != null);
        assertEquals(View.GONE, rerun.get().findViewById(R.id.save_search).getVisibility());
        rerun.pause().stop().destroy();

        cardMenu(screen, R.id.delete_search);
        Lists.idle(1);
        // Undo on the snackbar must keep the search both on screen and on the server.
        Views.withText(screen, "UNDO").get(0).performClick();
        // Four seconds let any delayed delete fall due, which must not remove the search after
        // Undo.
        Lists.idle(4);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, stored().length());

        Lists.swipe(list, row(screen));
        Lists.idle(4);
        // A swipe deletes with no undo, leaving the server list empty and the screen's empty view
        // showing.
        Idle.until(() -> stored().length() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.error_view).getVisibility());

        SavedSearch elsewhere = new SavedSearch();
        elsewhere.search = DrariViaManager.getInstance().getClonedSearchOptions();
        elsewhere.search.commonOptions.keywords = "kindle";
        // A search posted straight to the server stands in for one saved on another device.
        Lists.send("POST", Constants.SEARCHHUB_URL + "/saved-searches", elsewhere.toJson());
        // Pull to refresh must fetch it and hide the empty view again.
        Lists.pullToRefresh(screen);
        Idle.until(() -> Lists.row(list, "Keywords: kindle") != null);
        assertEquals(View.GONE, screen.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void notificationSettingsOfASearchAndOfTheAccountAreKept() throws Exception {
        MainActivity main = Lists.signIn().get();
        Activity screen = saveThenList("headphones");

        cardMenu(screen, R.id.configure_notifications);
        settings(screen, SavedSearchNotificationsActivity.class, f -> {
            ((SwitchPreference) f.findPreference("saved_search_notify_switch_key")).setChecked(true);
            ((ListPreference) f.findPreference("saved_search_notify_interval_key")).setValue("6");
        });
        // Interval "6" shows as "Every 6 hours" on the card and reaches the server as a check
        // interval of 6.
        Idle.until(() -> "Every 6 hours".contentEquals(((TextView) row(screen).findViewById(R.id.item_notification_period)).getText()));
        Idle.until(() -> storedSearch().check_interval == 6);
        Lists.pullToRefresh(screen);
        // After a refresh from the server the card still shows the interval and the notification
        // block.
        assertEquals("Every 6 hours", ((TextView) row(screen).findViewById(R.id.item_notification_period)).getText().toString());
        assertEquals(View.VISIBLE, row(screen).findViewById(R.id.notification_block).getVisibility());

        // The screen's own menu opens the account's settings rather than one search's.
        shadowOf(screen).clickMenuItem(R.id.configure_notifications);
        settings(screen, NotificationsSettingsActivity.class, f -> {
            ((SwitchPreference) f.findPreference("notifications_switch_key")).setChecked(false);
            ((MaterialEditTextPreference) f.findPreference("notifications_email_key")).setText("alerts@example.com");
        });
        // The account's e-mail and switch are kept on the server profile.
        Idle.until(() -> "alerts@example.com".equals(Lists.serverProfile().optString("notificationsEmail")));
        assertFalse(Lists.serverProfile().optBoolean("notificationsOn"));

        // the same settings from the Settings row of My area
        main.performNavigationDrawerItemClick(1);
        Idle.until(() -> main.findViewById(R.id.userAreaItemList) != null);
        View row = Views.texts(main.findViewById(R.id.userAreaItemList)).stream()
                .filter(t -> main.getString(R.string.settings).contentEquals(t.getText())).findFirst().get();
        while (row.getId() != R.id.card_view) row = (View) row.getParent();
        row.performClick();
        settings(main, NotificationsSettingsActivity.class, f -> {
            ((SwitchPreference) f.findPreference("notifications_switch_key")).setChecked(true);
            ((MaterialEditTextPreference) f.findPreference("notifications_email_key")).setText("area@example.com");
        });
        Idle.until(() -> "area@example.com".equals(Lists.serverProfile().optString("notificationsEmail")));
        // Turning the switch back on is also stored on the server.
        assertTrue(Lists.serverProfile().optBoolean("notificationsOn"));
    }

    @Test
    public void aSavedSearchReadsBackWhatItWrote() throws Exception {
        SearchOptions options = DrariViaManager.getInstance().getClonedSearchOptions();
        options.commonOptions.keywords = "zelda";
        options.commonOptions.priceRange = new DrariViaRange();
        options.commonOptions.priceRange.min = 5;
        options.advancedOptions.selectedLocales = new String[]{"EBAY-US", "EBAY-DE"};
        options.advancedOptions.locatedIn = "ANY";
        SavedSearch written = new SavedSearch();
        written.search = options;
        written.check_interval = 3;
        written.notify_enabled = true;

        JSONObject json = written.toJson();
        // A search that was never stored has no id in its JSON, and reads back with an empty id.
        assertFalse(json.has("_id"));
        SavedSearch read = new SavedSearch().parse(json);
        assertEquals("", read.id);
        assertEquals(3, read.check_interval);
        assertTrue(read.notify_enabled);
        assertEquals("zelda", read.search.commonOptions.keywords);
        assertEquals(5, read.search.commonOptions.priceRange.min, 0);
        assertArrayEquals(options.advancedOptions.selectedLocales, read.search.advancedOptions.selectedLocales);
        // The site list reads back in the same order it was written.
        assertEquals("DEFAULT", read.search.advancedOptions.locatedIn); // a stored "ANY" reads as "DEFAULT"

        // a bound the server left out reads as unset, and the search writes back whole
        json.getJSONObject("search").getJSONObject("commonOptions").getJSONObject("priceRange").remove("max");
        read = new SavedSearch().parse(json);
        // A bound the JSON leaves out reads back as -1, the value for no bound.
        assertEquals(-1, read.search.commonOptions.priceRange.max, 0);
        assertEquals(3, read.toJson().getInt("checkInterval"));
        assertEquals("zelda", read.toJson().getJSONObject("search").getJSONObject("commonOptions").getString("keywords"));

        written.id = "s1"; // an update sends its id; a search sent as text reads the same
        // The search object is swapped for its JSON text, which must parse to the same options.
        json = written.toJson().put("search", json.getJSONObject("search").toString());
        read = new SavedSearch().parse(json);
        assertEquals("s1", read.id);
        assertEquals("zelda", read.search.commonOptions.keywords);
    }
}

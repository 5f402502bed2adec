/*
 * Exercises the settings screens through the row and dialog helpers shared from RefineTest. It
 * covers clearing the history, the About and Privacy dialogs, a display currency that shows up in
 * result prices, and a preferred eBay site that decides the buy link. The tests run on a
 * 3000dp-tall screen, which gives the settings lists room for their rows. preferredSite opens the
 * site screen, flips its switch, and returns to settings, pausing and resuming them as a real
 * screen change would.
 */
package com.drarivia.app;

import static com.drarivia.app.RefineTest.choose;
import static com.drarivia.app.RefineTest.later;
import static com.drarivia.app.RefineTest.summary;
import static com.drarivia.app.RefineTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarivia.app.activities.ItemViewActivity;
import com.drarivia.app.activities.PreferredLocaleSettingsActivity;
import com.drarivia.app.activities.SearchResultsActivity;
import com.drarivia.app.activities.SettingsActivity;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.EbayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings; the preferred eBay site on and off. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h3000dp")
public class SettingsTest {

    /**
     * The latest dialog shown, cast to the dialog library's type.
     */
    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsClearHistoryAboutPrivacyAndDisplayCurrency() {
        // Adds an entry so that clearing the history has something to remove.
        DrariViaManager.getInstance().addToHistory("phone");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        later(10);

        tapRow(settings, "Clear search history");
        // The history is emptied only after the positive button confirms.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(DrariViaManager.getInstance().getSearchHistory().isEmpty());
        assertEquals(settings.getString(R.string.search_history_cleared), ShadowToast.getTextOfLatestToast());

        tapRow(settings, "About");
        assertEquals("1.0", ((TextView) dialog().getCustomView().findViewById(R.id.app_version_name)).getText().toString());
        tapRow(settings, "Privacy");
        assertTrue(dialog().getContentView().getText().toString().startsWith("Your email"));

        choose(settings, "Display currency", "EUR");
        assertEquals("EUR", summary(settings, "Display currency"));
        // Settings are closed before the manager is read, and the new currency is still in place
        // afterwards.
        controller.pause().stop().destroy();
        assertEquals("EUR", DrariViaManager.getInstance().getDisplayCurrency());
        SearchResultsActivity results = RefineTest.results(RefineTest.search("iPhone 13", ""));
        boolean inEuro = false;
        for (TextView text : Views.texts(results.findViewById(R.id.ebayItemsList))) {
            // \W accepts any one non-word character between the amount and the sign, so an
            // ordinary space and a non-breaking one both match.
            inEuro |= text.getText().toString().matches("396\\W€");
        }
        assertTrue(inEuro);
    }

    /**
     * Clicks buy and returns the URI handed to the activity that click started.
     */
    static String buyLink(ItemViewActivity item) {
        item.findViewById(R.id.buy_button).performClick();
        return shadowOf(item).getNextStartedActivity().getDataString();
    }

    /**
     * Taps position 1, the first card after the header row.
     */
    static ItemViewActivity item(SearchResultsActivity results) {
        ((RecyclerView) results.findViewById(R.id.ebayItemsList)).findViewHolderForAdapterPosition(1).itemView.performClick();
        return RefineTest.next(results, ItemViewActivity.class).get();
    }

    /** Opens the preferred site screen from the settings, flips its switch, picks a site, and comes back. */
    static void preferredSite(ActivityController<SettingsActivity> settings, String switchTitle, String site) {
        tapRow(settings.get(), "Preferred eBay site");
        // Settings pause as if covered by the screen that opens next.
        settings.pause();
        ActivityController<PreferredLocaleSettingsActivity> locale = RefineTest.next(settings.get(), PreferredLocaleSettingsActivity.class);
        // The switch row is found by its current title, so "Off" turns the site on and "On" turns
        // it off.
        tapRow(locale.get(), switchTitle);
        // A null site leaves the site choice untouched.
        if (site != null) choose(locale.get(), "eBay site", site);
        locale.pause().stop().destroy();
        // Resuming settings lets them show the new summary.
        settings.resume();
        later(10);
    }

    @Test
    public void thePreferredSiteOnOrOffDecidesTheBuyLink() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        later(10);
        assertEquals("Off", summary(settings.get(), "Preferred eBay site"));
        preferredSite(settings, "Off", "eBay UK");
        assertEquals("On", summary(settings.get(), "Preferred eBay site"));
        assertEquals("EBAY-GB", DrariViaManager.getInstance().getPreferredLocale());

        SearchResultsActivity results = RefineTest.results(RefineTest.search("iPhone 13", ""));
        EbayItem shown = RefineTest.shown(results).get(0);
        ItemViewActivity item = item(results);
        // Each check clicks buy again, until the link points to eBay UK for the item shown first
        // in the results.
        Idle.until(() -> buyLink(item).startsWith("https://www.ebay.co.uk/itm/" + shown.itemId + "?"));
        assertTrue(buyLink(item).contains("mkrid=710-53481-19255-0"));

        preferredSite(settings, "On", null);
        assertEquals("Off", summary(settings.get(), "Preferred eBay site"));
        // With the site off, the link is the item's own viewItemURL followed by fixed tracking
        // parameters.
        assertTrue(buyLink(item(results)).startsWith(shown.viewItemURL + "?mkevt=1&mkcid=1&mkrid=711-53200-19255-0"));
    }
}

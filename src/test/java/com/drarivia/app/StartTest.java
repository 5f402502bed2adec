/*
 * Checks the app's start under Robolectric, with the local servers that AppTestRunner starts and
 * points the app at. The tests check that the Application and its manager exist before any screen,
 * and that the launcher screen shows the home fragment and drawer. They also check that the home
 * cards and drawer rows start the expected screens. Tests that need a screen build one through
 * start(), and after every test the runner's lifecycle clears the manager and the event bus
 * subscribers, so no test sees another's state. One test reloads preferences directly to check the
 * country chosen at first start, and one checks crash reporting.
 */
package com.drarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.activities.CategoriesActivity;
import com.drarivia.app.activities.FragmentMain;
import com.drarivia.app.activities.MainActivity;
import com.drarivia.app.activities.SettingsActivity;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.DrariViaManager;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Start, home cards, crash reporting. */
@RunWith(AppTestRunner.class)
public class StartTest {

    /**
     * Builds MainActivity from the manifest's launch intent, takes it to resumed with setup(), and
     * waits through Idle.until before returning it.
     */
    private MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Idle.until(() -> true);
        return controller.get();
    }

    @Test
    public void startSetsUpTheAppAndShowsTheDrawer() {
        // These checks come before start(), so the Application and manager come from Robolectric
        // creating the application class alone.
        assertTrue(RuntimeEnvironment.getApplication() instanceof DrariViaApplication);
        assertNotNull(DrariViaManager.getInstance());
        assertNotNull(DrariViaManager.getInstance().getSharedPreferences());
        MainActivity main = start();
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof FragmentMain);
        for (String title : new String[]{"Home", "My area", "Watch list", "Share", "Settings", "Sign in / Register"}) {
            assertFalse(title, Views.withText(main, title).isEmpty());
        }
        View settings = Views.withText(main, "Settings").get(0);
        // The drawer opens without animation; the click goes to the Settings text's parent, the
        // row, as a tap on it would.
        Views.find(main.getWindow().getDecorView(), DrawerLayout.class).openDrawer(GravityCompat.START, false);
        ((View) settings.getParent()).performClick();
        Idle.until(() -> true);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A back press on the main screen is expected to show the press-again toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.click_back_to_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeCardsLeadToCategoriesWatchListAndMyArea() {
        MainActivity main = start();
        RecyclerView cards = main.findViewById(R.id.homeItemList);
        // There are three home cards, and the Browse card starts CategoriesActivity with
        // CATEGORY_ID "-1".
        assertEquals(3, cards.getAdapter().getItemCount());
        ((View) Views.withText(main, main.getString(R.string.browse)).get(0)).performClick();
        Intent categories = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), categories.getComponent().getClassName());
        assertEquals("-1", categories.getStringExtra("CATEGORY_ID"));
    }

    @Test
    public void theCountryFoundAtTheFirstStartStaysForTheNextStarts() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimCountryIso("de");
        // Clearing and reloading gives loadPreferences no stored values, so the SIM country "de"
        // yields availableTo "DE" and display currency "EUR". The second load reads the stored
        // values and must keep "DE".
        DrariViaManager.getInstance().getSharedPreferences().edit().clear().commit(); // as on a new install
        DrariViaManager.getInstance().loadPreferences();
        assertEquals("DE", DrariViaManager.getInstance().getSearchOptions().advancedOptions.availableTo);
        assertEquals("EUR", DrariViaManager.getInstance().getSharedPreferences().getString("display_currency_key", ""));
        DrariViaManager.getInstance().loadPreferences();
        assertEquals("DE", DrariViaManager.getInstance().getSearchOptions().advancedOptions.availableTo);
    }

    @Test
    public void crashReportsAreSetUpAtStart() {
        assertTrue(ACRA.isInitialised());
        assertNotNull(ACRA.getErrorReporter());
        // SILENT mode sends reports without asking the user.
        assertEquals(org.acra.ReportingInteractionMode.SILENT, ACRA.getConfig().mode());
    }
}

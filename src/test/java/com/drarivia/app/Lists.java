package com.drarivia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarivia.app.activities.ItemViewActivity;
import com.drarivia.app.activities.MainActivity;
import com.drarivia.app.activities.SearchResultsActivity;
import com.drarivia.app.classes.Constants;
import com.drarivia.app.classes.DrariViaAuth;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.SearchOptions;
import com.drarivia.app.classes.UserProfile;
import com.drarivia.app.classes.UserProfileService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/** What the watch-list, blocked-lists and saved-searches tests share: a new signed-in user, results, gestures. */
final class Lists {
    static UserProfile user() {
        return UserProfileService.getInstance().getUser();
    }

    /** Starts the app and registers a new account by email; returns once its profile is loaded. */
    static ActivityController<MainActivity> signIn() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Idle.until(() -> !user().isSignedIn());
        DrariViaAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        Idle.until(() -> user().isSignedIn() && user().gotUserData());
        return main;
    }

    /** The signed-in user's profile as the profile server holds it. */
    static JSONObject serverProfile() {
        return send("GET", Constants.PROFILES_URL + "/userprofile?uid=" + user().uid, null);
    }

    /** A request to a local server, as another device of the user would send it. */
    static JSONObject send(String method, String url, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static ActivityController<SearchResultsActivity> results(String keywords) {
        SearchOptions options = DrariViaManager.getInstance().getClonedSearchOptions();
        options.commonOptions.keywords = keywords;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("SEARCH_OPTIONS", options);
        ActivityController<SearchResultsActivity> results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
        RecyclerView list = results.get().findViewById(R.id.ebayItemsList);
        Idle.until(() -> row(list, null) != null);
        return results;
    }

    /** Searches, taps the first result and opens the item screen it asks for. */
    static ActivityController<ItemViewActivity> openItem(String keywords) {
        ActivityController<SearchResultsActivity> results = results(keywords);
        ActivityController<ItemViewActivity> item = openItem(results.get());
        results.pause().stop().destroy();
        return item;
    }

    static ActivityController<ItemViewActivity> openItem(Activity results) {
        row(results.findViewById(R.id.ebayItemsList), null).performClick();
        return Robolectric.buildActivity(ItemViewActivity.class, shadowOf(results).getNextStartedActivity()).setup();
    }

    /** The list's row showing this title (any item row when null). */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.item_title);
            if (t != null && (title == null || title.contentEquals(t.getText()))) return list.getChildAt(i);
        }
        return null;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Swipes the row away to the right, as a finger would. */
    static void swipe(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5 + w * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 5 + w, y, 0));
        idle(1);
    }

    /**
     * Refreshes the screen's list as its pull gesture ends, through the listener the screen set (Robolectric
     * runs the spinner's animation without the view's end callback, from which the library calls it).
     */
    static void pullToRefresh(Activity screen) {
        SwipeRefreshLayout layout = screen.findViewById(R.id.swipeRefreshLayout);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Idle.until(() -> !layout.isRefreshing());
    }

    /** Whether the item screen's button shows its "on" colour. */
    static boolean red(ImageView button) {
        return new PorterDuffColorFilter(ContextCompat.getColor(button.getContext(), R.color.drarivia_red), PorterDuff.Mode.SRC_ATOP)
                .equals(button.getColorFilter());
    }

    /** The drawer's "Watch list" item: icon, title and counter. */
    static ViewGroup drawerWatchList(MainActivity main) {
        for (TextView title : Views.withText(main, main.getString(R.string.watchlist))) {
            ViewGroup row = (ViewGroup) title.getParent();
            if (row.getChildCount() == 3 && row.getChildAt(0) instanceof ImageView) return row;
        }
        throw new AssertionError("no watch list item in the drawer");
    }

    /** The counter beside the drawer's "Watch list" item ("" while hidden). */
    static String badge(MainActivity main) {
        TextView counter = (TextView) drawerWatchList(main).getChildAt(2);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    private Lists() {
    }
}

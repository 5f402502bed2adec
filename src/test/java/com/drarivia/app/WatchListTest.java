package com.drarivia.app;

import static com.drarivia.app.Lists.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.activities.ItemViewActivity;
import com.drarivia.app.activities.MainActivity;
import com.drarivia.app.activities.WatchListFragment;
import com.drarivia.app.adapters.WatchedItemsAdapter;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.WatchedItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The watch list from the item screen, the Watch list screen and the drawer badge. */
@RunWith(AppTestRunner.class)
public class WatchListTest {

    private static WatchedItem watched(String itemId) {
        return user().getWatchedItems().stream().filter(w -> w.getEbayItem().itemId.equals(itemId)).findFirst().orElse(null);
    }

    @Test
    public void watchFromTheItemScreenThenOpenAndSwipeAwayOnTheWatchList() throws Exception {
        MainActivity main = Lists.signIn().get();
        int before = user().getWatchedItems().size();
        ActivityController<ItemViewActivity> itemScreen = Lists.openItem("rotary telephone");
        ImageView watch = itemScreen.get().findViewById(R.id.button_watch);
        String title = ((TextView) itemScreen.get().findViewById(R.id.item_title)).getText().toString();
        String itemId = DrariViaApplication.getInstance().clickedSearchResultsItem.itemId;

        watch.performClick();
        Idle.until(() -> watched(itemId) != null);
        assertTrue(Lists.red(watch));
        assertEquals(String.valueOf(before + 1), Lists.badge(main));
        JSONArray stored = Lists.serverProfile().getJSONArray("watchedItems");
        assertEquals(1, stored.length());
        assertEquals(watched(itemId).get_id(), stored.getJSONObject(0).getString("_id"));

        watch.performClick();
        Idle.until(() -> watched(itemId) == null);
        assertFalse(Lists.red(watch));
        assertEquals(0, Lists.serverProfile().getJSONArray("watchedItems").length());
        watch.performClick();
        Idle.until(() -> watched(itemId) != null);
        itemScreen.pause().stop().destroy();

        Lists.drawerWatchList(main).performClick();
        Idle.until(() -> main.getSupportFragmentManager().getFragments().get(0) instanceof WatchListFragment);
        RecyclerView list = main.findViewById(R.id.watchedItemsList);
        Idle.until(() -> Lists.row(list, title) != null);
        assertTrue(((WatchedItemsAdapter) list.getAdapter()).hasRealItems());
        Lists.row(list, title).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("WATCH_LIST_ITEM", false));
        ActivityController<ItemViewActivity> fromList = Robolectric.buildActivity(ItemViewActivity.class, open).setup();
        assertEquals(title, ((TextView) fromList.get().findViewById(R.id.item_title)).getText().toString());
        assertTrue(Lists.red(fromList.get().findViewById(R.id.button_watch)));
        fromList.pause().stop().destroy();

        Lists.swipe(list, Lists.row(list, title));
        Idle.until(() -> watched(itemId) == null);
        assertNull(Lists.row(list, title));
        assertEquals(before == 0 ? "" : String.valueOf(before), Lists.badge(main));
        assertEquals(0, Lists.serverProfile().getJSONArray("watchedItems").length());
    }

    /** Opens the item the keywords find, watches it and leaves; returns its title. */
    private static String watch(String keywords) {
        ActivityController<ItemViewActivity> item = Lists.openItem(keywords);
        String itemId = DrariViaApplication.getInstance().clickedSearchResultsItem.itemId;
        item.get().findViewById(R.id.button_watch).performClick();
        Idle.until(() -> watched(itemId) != null);
        item.pause().stop().destroy();
        return DrariViaApplication.getInstance().clickedSearchResultsItem.title;
    }

    @Test
    public void removingOneFromTheItemOpenedOnTheWatchListKeepsTheOther() {
        ActivityController<MainActivity> main = Lists.signIn();
        int before = user().getWatchedItems().size();
        String kept = watch("kindle"), dropped = watch("zelda");
        assertEquals(String.valueOf(before + 2), Lists.badge(main.get()));

        Lists.drawerWatchList(main.get()).performClick();
        Idle.until(() -> main.get().findViewById(R.id.watchedItemsList) != null);
        RecyclerView list = main.get().findViewById(R.id.watchedItemsList);
        Idle.until(() -> Lists.row(list, dropped) != null);
        Lists.row(list, dropped).performClick();
        main.pause();
        ActivityController<ItemViewActivity> item = Robolectric.buildActivity(ItemViewActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        item.get().findViewById(R.id.button_watch).performClick();
        Idle.until(() -> user().getWatchedItems().size() == before + 1);
        item.pause().stop().destroy();
        main.resume();
        Idle.until(() -> Lists.row(list, dropped) == null);

        JSONArray stored = Lists.serverProfile().optJSONArray("watchedItems");
        assertEquals(1, stored.length());
        assertEquals(kept, stored.optJSONObject(0).optJSONObject("ebayItem").optString("title"));
        assertEquals(String.valueOf(before + 1), Lists.badge(main.get()));
        assertNotNull(Lists.row(list, kept));
    }
}

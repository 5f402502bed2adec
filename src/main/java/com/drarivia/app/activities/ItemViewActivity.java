/*
 * Shows one listing in detail and keeps it current: onCreate picks the item from a cached click in
 * DrariViaApplication or from JSON in the launch extras, fills the views through displayItem, and
 * starts three asynchronous requests whose replies come back on callbacks. Images arrive through
 * onGetImagesProcessed and feed an ImagePagerFragment, while status and locale-suffix replies
 * arrive as bus events handled by the @Subscribe methods. Those handlers write into mItem and
 * re-run displayItem, so mItem is the shared state every step reads. For auctions ending within an
 * hour, a CountDownTimer redraws the remaining time each second and asks for fresh status every
 * minute. The watch, block-country and block-seller buttons change the user profile on background
 * threads, and the watch button is recolored only when the resulting WatchItemEvent arrives.
 */
package com.drarivia.app.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.drarivia.app.R;
import com.drarivia.app.classes.Clicks;
import com.drarivia.app.classes.EbayImage;
import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.EbayItemStatus;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.LocaleRoverSuffix;
import com.drarivia.app.classes.SearchOptions;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.classes.WatchedItem;
import com.drarivia.app.classes.WatchedItemStatusRequest;
import com.drarivia.app.classes.events.EventBusFactory;
import com.drarivia.app.classes.events.ItemStatusesEvent;
import com.drarivia.app.classes.events.RoverSuffixesEvent;
import com.drarivia.app.classes.events.WatchItemEvent;
import com.drarivia.app.classes.events.WatchListUpdatedEvent;
import com.drarivia.app.classes.websocket.WsMessage;
import com.drarivia.app.interfaces.IGetImagesListener;
import com.github.clans.fab.FloatingActionButton;
import com.google.common.eventbus.Subscribe;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.acra.ACRA;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;

/**
 * Implements IGetImagesListener so that Utilities.getImages can hand the image list back to this
 * activity through onGetImagesProcessed.
 */
public class ItemViewActivity extends AppCompatActivity implements IGetImagesListener {

    /**
     * Used as a modulus on the whole seconds left in the countdown, so a status refresh goes out
     * at each exact minute mark.
     */
    private static final long AUTO_REFRESH_INTERVAL = 60;   //seconds
    /**
     * One hour in milliseconds (3,600,000). An auction with less time than this left gets a live
     * countdown and red text instead of the static string from displayItem.
     */
    private static final long COUNT_DOWN_THRESHOLD = 60 * 60 * 1000;

    /**
     * Stays null when there are no extras or the item cannot be read, and onCreate then stops
     * early. Every later callback assumes it is set.
     */
    private EbayItem mItem = null;
    private Resources mResources;
    private int mRedColor, mRedAlphaColor, mGreenColor, mPurpleDarkColor, mPurpleDarkAlphaColor, mBlueGray400Color, mAccentColor;
    private Context mContext;
    private CircularProgressBar mRefreshProgress;
    private CircularProgressBar mLoader;
    private TextView mPagerIndicator;

    /**
     * Starts empty, and onGetImagesProcessed replaces it with the de-duplicated image URLs. Saved
     * state stores it so a recreated activity can skip the fetch.
     */
    private String[] mImages = {};
    /**
     * Flipped by the watch button click before the server replies. gotWatchItemEvent then colors
     * and animates the button from this flag rather than from the event.
     */
    private boolean mIsInWatchList = false;
    private boolean mIsBlockedSeller = false;
    private boolean mIsBlockedCountry = false;
    private ImageView mWatchButton;
    private ImageView mBlockCountriesButton;
    private ImageView mBlockSellerButton;
    /**
     * Null until gotRoverSuffixesEvent builds it. The buy button uses it only when it is non-empty
     * and the preferred-locale setting is on.
     */
    private String mPreferredLocaleUrl = null;
    /**
     * Set after super.onDestroy so that an image reply arriving late does not start a fragment
     * transaction on a destroyed activity.
     */
    private boolean mDestroyed = false;

    private TextView titleView;
    private TextView destinationView;
    private TextView shippingPriceView;
    private TextView importsChargesView;
    private TextView shippingServiceView;
    private TextView itemLocationView;
    private ImageView itemLocationFlag;

    /**
     * Views of the price rows, cached once by getViews. displayItem shows, hides and refills them
     * on every call, including the repeat calls made from the status handler.
     */
    private TextView row1_value;
    private TextView row1_2_value;
    private TextView row2_value;
    private TextView row2_label2;
    private TextView row3_value;
    private TextView row6_value;
    private TextView row6_label2;
    private View row1;
    private View row1_2;
    private View row2;
    private View row3;
    private View row4;

    private TextView sellerNameView;
    private TextView sellerReviewsView;
    private TextView sellerFeedbackView;
    private TextView itemNumberView;

    private RelativeLayout timeLeftRowView;
    private TextView timeLeftView;
    private TextView conditionView;
    private View eekRow;
    private TextView eekView;

    private TextView showPriceView;

    /**
     * Live countdown for auctions ending within the threshold. The status handler replaces it and
     * onDestroy cancels it.
     */
    private CountDownTimer mTimer;

    @Override
    public void onDestroy() {
        // The bus throws when asked to unregister an object it does not hold, so the exception is
        // swallowed because this activity may already have been unregistered in onPause.
        try {
            EventBusFactory.getEventBus().unregister(this);
        } catch (Exception ignored) {
        }

        // A running countdown would go on ticking and asking for the status of a gone screen.
        if (mTimer != null)
            mTimer.cancel();

        super.onDestroy();
        // Flag read by onGetImagesProcessed, which can be called after the activity is gone.
        mDestroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering while paused means status, suffix and watch events are not applied to
        // views that are off screen.
        try {
            EventBusFactory.getEventBus().unregister(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        // Unregistering first means the register call below always starts from no registration,
        // whether or not onCreate or an earlier resume already made one. The catch absorbs the
        // case where there was none.
        try {
            EventBusFactory.getEventBus().unregister(this);
        } catch (Exception ignored) {
        }

        // Registration is restored on each resume, balancing the unregister in onPause.
        EventBusFactory.getEventBus().register(this);

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The colors are resolved once here, and displayItem, the button tints and the animations
        // reuse them.
        mResources = getResources();
        mContext = getApplicationContext();
        mRedColor = ContextCompat.getColor(mContext, R.color.drarivia_red);
        mRedAlphaColor = ContextCompat.getColor(mContext, R.color.drarivia_red_alpha);
        mGreenColor = ContextCompat.getColor(mContext, R.color.drarivia_green);
        mPurpleDarkColor = ContextCompat.getColor(mContext, R.color.drarivia_purple_dark);
        mPurpleDarkAlphaColor = ContextCompat.getColor(mContext, R.color.drarivia_purple_dark_alpha);
        mBlueGray400Color = ContextCompat.getColor(mContext, R.color.drarivia_blue_gray_400);
        mAccentColor = ContextCompat.getColor(mContext, R.color.drarivia_colorAccent);

        setContentView(R.layout.activity_item_view);

        Toolbar toolbar = findViewById(R.id.item_view_toolbar);
        mRefreshProgress = findViewById(R.id.refresh_progress);
        mLoader = findViewById(R.id.loader);
        mPagerIndicator = findViewById(R.id.pager_indicator);

        TextView disclosureView = findViewById(R.id.disclosure_view_id);
        // Lets links inside the disclosure text respond to taps.
        disclosureView.setMovementMethod(LinkMovementMethod.getInstance());

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        getViews();

        // Without extras mItem stays null, and the check after this block ends onCreate before any
        // button is wired.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Watch-list launches and search-result launches read different cached items, and only
            // the watch-list path forces the JSON copy when a notification id is present.
            if (extras.getBoolean("WATCH_LIST_ITEM", false)){
                // The item is from the watch list
                int notificationId = extras.getInt("NOTIFICATION_ID", -1);
                mItem = DrariViaApplication.getInstance().clickedWatchListItem;
                // A notification id of 0 or more means the launch came from a notification, so the
                // item in the extras is preferred even over a cached one. On a parse failure mItem
                // keeps whatever was cached, which may be null.
                if (mItem == null || notificationId > -1) {
                    // No cached item, or opened from a notification: read it from the extras
                    String itemStr =  extras.getString("ITEM", "");
                    try {
                        JsonNode jsonNode = WsMessage.objectMapper.readTree(itemStr);
                        mItem = WsMessage.objectMapper.treeToValue(jsonNode, EbayItem.class);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                }
                // Provisional value only, because the same flag is recomputed from the profile's
                // watched items once the buttons are wired.
                mIsInWatchList = true;
            }
            else
            {
                mItem = DrariViaApplication.getInstance().clickedSearchResultsItem;
                if (mItem == null) {
                    String itemStr =  extras.getString("ITEM", "");
                    try {
                        JsonNode jsonNode = WsMessage.objectMapper.readTree(itemStr);
                        mItem = WsMessage.objectMapper.treeToValue(jsonNode, EbayItem.class);
                    } catch (JsonProcessingException e) {
                        // A parse failure on this path is also reported silently through ACRA
                        // before mItem is left null.
                        ACRA.getErrorReporter().handleSilentException(e);
                        e.printStackTrace();
                    }
                }
                // The item counts as watched when any watched entry has the same itemId. For
                // example, a watched entry with itemId "v1|5|0" and an item with that id give
                // true.
                mIsInWatchList = mItem != null && UserProfileService.getInstance().getUser().getWatchedItems()
                        .stream().filter(w -> w.getEbayItem().itemId.equals(mItem.itemId)).findFirst().isPresent();
            }

            // Without an item, no views are filled and no image fetch, bus registration, status
            // request or button wiring takes place.
            if (mItem == null)
                return;

            // A fresh start always fetches images and shows the loader until onGetImagesProcessed
            // runs. A restore reuses the saved array and fetches only when none was saved.
            if (savedInstanceState == null) {
                mLoader.setVisibility(View.VISIBLE);
                Utilities.getImages(mItem.itemId, this);
            } else {
                // Before the first image reply, the saved array is the initial empty one. It is
                // non-null, so it is treated as restored and the pager is loaded without fetching
                // again.
                mImages = savedInstanceState.getStringArray("IMAGES");

                if (mImages != null) {
                    loadPagerFragment();
                } else {
                    mLoader.setVisibility(View.VISIBLE);
                    Utilities.getImages(mItem.itemId, this);
                }
            }

            // The first display sets the title and lets displayItem write the static time-left
            // text.
            displayItem(false, true);
            // Registering before the status and suffix requests below means their reply events can
            // reach this activity as soon as they are posted.
            EventBusFactory.getEventBus().register(this);

            // Asks for the current bid and status. The reply arrives as an ItemStatusesEvent
            // handled by gotItemStatusesEvent.
            updateStatus();

            // The suffix list is requested only when the preferred-locale setting is on, and its
            // reply fills mPreferredLocaleUrl.
            if (DrariViaManager.getInstance().isPreferredLocaleOn())
                getPreferredLocaleUrl();
        }

        // Repeated outside the extras block so that a launch without extras also stops here,
        // before any listener that dereferences mItem is attached.
        if (mItem == null)
            return;

        FloatingActionButton buy_button = findViewById(R.id.buy_button);
        // The link target is decided at click time, so a suffix reply that arrives after onCreate
        // is still used.
        buy_button.setOnClickListener(view -> {
            String viewItemURL = mItem.getViewItemURL();

            boolean preferredLocale = DrariViaManager.getInstance().isPreferredLocaleOn();
            // Falls back to the item's own URL while the suffix reply is pending, or when the
            // setting has been turned off since.
            if (preferredLocale && mPreferredLocaleUrl != null && !mPreferredLocaleUrl.isEmpty())
                viewItemURL = mPreferredLocaleUrl;

            // Use the Android tracking id in the item link
            viewItemURL = viewItemURL.replace("web_api_browse", "android_api_browse");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(viewItemURL)));

            // Each buy click is logged after the browser intent is started.
            Clicks.log();
        });

        mWatchButton = findViewById(R.id.button_watch);
        // Recomputed from the profile for both launch paths, so a watch-list launch whose entry is
        // no longer in the profile shows as unwatched.
        mIsInWatchList = UserProfileService.getInstance().getUser().getWatchedItems()
                .stream().filter(w -> w.getEbayItem().itemId.equals(mItem.itemId)).findFirst().isPresent();
        colorWatchButton();

        mWatchButton.setOnClickListener(v -> {
            // The flag flips at once, but the tint and animation wait for the WatchItemEvent that
            // the add or remove call produces.
            mIsInWatchList = !mIsInWatchList;

            // The profile and network calls run off the UI thread. The thread reads mIsInWatchList
            // after the flip, so it sends the new state.
            new Thread(() -> {

                // When no user is signed in, nothing is sent and no WatchItemEvent follows, so the
                // button keeps its old color while the flag stays flipped.
                if (!UserProfileService.getInstance().getUser().isSignedIn())
                    return;

                // Adding builds a fresh WatchedItem with priority 0 and the user's uid. Removing
                // looks up the profile entry by itemId and passes that entry, so nothing is sent
                // when no entry matches.
                if (mIsInWatchList)
                {
                    WatchedItem watchedItem = new WatchedItem();
                    watchedItem.setEbayItem(mItem);
                    watchedItem.setPriority(0);
                    watchedItem.setUid(UserProfileService.getInstance().getUser().uid);
                    Utilities.addWatchedItem(watchedItem);
                }
                else
                {
                    UserProfileService.getInstance().getUser().getWatchedItems()
                            .stream().filter(w -> w.getEbayItem().itemId.equals(mItem.itemId)).findFirst()
                            .ifPresent(Utilities::removeWatchedItem);
                }

            }).start();
        });

        mBlockCountriesButton = findViewById(R.id.block_country);
        // Blocking needs loaded user data, so without it the button is hidden, although its state
        // is still read below.
        if (!UserProfileService.getInstance().getUser().gotUserData())
            mBlockCountriesButton.setVisibility(View.GONE);
        // The button starts red when the item's country code is already in the blocked list.
        mIsBlockedCountry = UserProfileService.getInstance().getUser().getBlockedCountries().contains(mItem.getCountry());
        colorBlockButton(mIsBlockedCountry, mBlockCountriesButton);

        mBlockCountriesButton.setOnClickListener(v -> {
            mIsBlockedCountry = !mIsBlockedCountry;
            colorBlockButton(mIsBlockedCountry, mBlockCountriesButton);

            ScaleAnimation shrink;
            if (mIsBlockedCountry) {
                // An empty language with the uppercased country code gives a Locale whose
                // getDisplayCountry is the country's name in the device language. For example,
                // "de" becomes "DE", the name of Germany.
                Locale loc = new Locale("", mItem.getCountry().toUpperCase());
                final String msg = loc.getDisplayCountry() + " " + mResources.getString(R.string.blocked);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

                // Blocking makes the icon grow from half size, and unblocking makes it settle from
                // 1.2 times size. Both scale about the icon's center.
                shrink = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            else
                shrink = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Fill-after keeps the final 1.0 scale once the 800 ms bounce ends.
            shrink.setFillAfter (true);
            shrink.setDuration(800);
            shrink.setInterpolator(new BounceInterpolator());
            mBlockCountriesButton.startAnimation(shrink);

            new Thread(() -> {
                // The profile's list is changed in place and then pushed back as an array,
                // followed by update(), off the UI thread. One thread at a time, and each leaves
                // the country in the list once or not at all, as the button shows when it runs.
                synchronized (UserProfileService.getInstance()) {
                    List<String> blockedCountries = UserProfileService.getInstance().getUser().getBlockedCountries();
                    blockedCountries.remove(mItem.getCountry());
                    if (mIsBlockedCountry)
                        blockedCountries.add(mItem.getCountry());

                    UserProfileService.getInstance().setBlockedCountries(blockedCountries.toArray(new String[] {}));
                    UserProfileService.getInstance().update();
                }
            }).start();
        });

        mBlockSellerButton = findViewById(R.id.block_seller);
        if (!UserProfileService.getInstance().getUser().gotUserData())
            mBlockSellerButton.setVisibility(View.GONE);
        mIsBlockedSeller = UserProfileService.getInstance().getUser().getBlockedSellers().contains(mItem.sellerUserName);
        colorBlockButton(mIsBlockedSeller, mBlockSellerButton);

        // Works the same way as the country button, keyed on the seller's user name.
        mBlockSellerButton.setOnClickListener(v -> {
            mIsBlockedSeller = !mIsBlockedSeller;
            colorBlockButton(mIsBlockedSeller, mBlockSellerButton);

            ScaleAnimation shrink;
            if (mIsBlockedSeller) {
                final String msg = mItem.sellerUserName + " " + mResources.getString(R.string.blocked);
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

                shrink = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            else
                shrink = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            shrink.setFillAfter (true);
            shrink.setDuration(800);
            shrink.setInterpolator(new BounceInterpolator());
            mBlockSellerButton.startAnimation(shrink);

            // Locked on the same service object as the country update, so a seller change and a
            // country change never interleave their edits to the profile.
            new Thread(() -> {
                synchronized (UserProfileService.getInstance()) {
                    List<String> blockedSellers = UserProfileService.getInstance().getUser().getBlockedSellers();
                    blockedSellers.remove(mItem.sellerUserName);
                    if (mIsBlockedSeller)
                        blockedSellers.add(mItem.sellerUserName);

                    UserProfileService.getInstance().setBlockedSellers(blockedSellers.toArray(new String[] {}));
                    UserProfileService.getInstance().update();
                }
            }).start();
        });

        // Starts a new search limited to this seller, keeping the user's locale and location
        // filters.
        findViewById(R.id.seller_items).setOnClickListener(view -> {
            searchSellerItems();
        });

        // The feedback screen receives the legacy item number and the seller name.
        findViewById(R.id.item_feedback).setOnClickListener(v -> {
            Intent intent = new Intent(DrariViaApplication.getContext(), ItemFeedbackActivity.class);
            intent.putExtra("ITEM_ID", mItem.legacyItemId);
            intent.putExtra("SELLER", mItem.sellerUserName);
            startActivity(intent);
        });

        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing description screen in the task instead of
        // stacking another one.
        findViewById(R.id.see_item_description).setOnClickListener(v -> {
            Intent intent = new Intent(mContext, ItemDescriptionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ITEM_ID", mItem.itemId);
            startActivity(intent);
        });
    }

    @Subscribe
    public void gotWatchItemEvent(WatchItemEvent watchItemEvent) {

        // Adds are applied by appending the returned item. Removes are matched by the entry's _id
        // against the event's item id, not by listing id. Either change posts
        // WatchListUpdatedEvent so other screens can refresh.
        if (watchItemEvent.isWasAdded()) {
            UserProfileService.getInstance().getUser().getWatchedItems().add(watchItemEvent.getItem());
            EventBusFactory.getEventBus().post(new WatchListUpdatedEvent());
        } else if (watchItemEvent.isWasRemoved()) {
            UserProfileService.getInstance().getUser().getWatchedItems()
                    .stream()
                    .filter(w -> w.get_id().equals(watchItemEvent.getItemId()))
                    .findAny()
                    .ifPresent(w -> {
                        UserProfileService.getInstance().getUser().getWatchedItems().remove(w);
                        EventBusFactory.getEventBus().post(new WatchListUpdatedEvent());
                    });
        }

        // The tint follows mIsInWatchList, which the click already flipped, not the event's added
        // or removed flag.
        colorWatchButton();

        ScaleAnimation shrink;
        // Uses the same grow or settle animation as the block buttons, chosen by the watch state.
        if (mIsInWatchList)
            shrink = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        else
            shrink = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        mWatchButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        shrink.setFillAfter (true);
        shrink.setDuration(800);
        shrink.setInterpolator(new BounceInterpolator());
        mWatchButton.startAnimation(shrink);
    }

    /**
     * Does nothing before an item is loaded, which matters because the refresh menu and the timer
     * both call this method.
     */
    private void updateStatus() {

        if (mItem == null)
            return;

        List<EbayItem> items = new ArrayList<>();
        items.add(mItem);

        // Wraps the single item in a list so the batch status call can be reused. An item without
        // an end time or id produces an empty request array. Each request carries the item's
        // locale currency so prices come back converted.
        Utilities.getItemStatuses(items.stream().filter(w -> w.endTime != null && w.itemId != null && !w.itemId.isEmpty()).map(w -> {
            WatchedItemStatusRequest req = new WatchedItemStatusRequest();
            req.itemId = w.itemId;
            req.localeCurrency = w.localeCurrency;
            return req;
        }).toArray(WatchedItemStatusRequest[]::new));
    }

    /**
     * The suffixes arrive asynchronously as a RoverSuffixesEvent.
     */
    private void getPreferredLocaleUrl() {
        Utilities.getRoverSuffixes();
    }

    @Subscribe
    public void gotRoverSuffixesEvent(RoverSuffixesEvent roverSuffixesEvent) {
        // Picks the suffix whose locale equals the user's preferred locale, and otherwise falls
        // back to a fixed US entry.
        String preferredLocale = DrariViaManager.getInstance().getPreferredLocale();
        Optional<LocaleRoverSuffix> rs = Arrays.stream(roverSuffixesEvent.localeRoverSuffixes)
                .filter(s -> s.locale.equals(preferredLocale))
                .findFirst();

        LocaleRoverSuffix localeRoverSuffix;
        if (rs.isPresent())
            localeRoverSuffix = rs.get();
        else {
            localeRoverSuffix = new LocaleRoverSuffix();
            localeRoverSuffix.locale = "EBAY-US";
            localeRoverSuffix.localeSite = "ebay.com";
            localeRoverSuffix.suffix = "mkevt=1&mkcid=1&mkrid=711-53200-19255-0&campid=YOUR_CAMPAIGN_ID&toolid=10049&customid=web_api_browse";
        }

        int start = mItem.viewItemURL.indexOf("/itm/");
        String url = "https://www." + localeRoverSuffix.localeSite + mItem.viewItemURL.substring(start);
        // The suffix is joined with "&" when the URL already has a query string and with "?"
        // otherwise. In the example above this yields "...?x=1&" followed by the suffix.
        int qIndex = url.indexOf('?');
        mPreferredLocaleUrl = url + (qIndex > -1 ? "&" : "?") + localeRoverSuffix.suffix;
    }

    private void searchSellerItems()
    {
        // The seller search is built from the default options and takes only the seller name plus
        // the locale, availableTo and locatedIn filters from the current search, so no other
        // filters carry over.
        SearchOptions currentSearchOptions = DrariViaManager.getInstance().getClonedSearchOptions();
        SearchOptions searchOptions = new SearchOptions(DrariViaManager.getInstance().getDefaultSearchOptions());

        searchOptions.commonOptions.sellerName = mItem.sellerUserName;
        searchOptions.advancedOptions.selectedLocales = currentSearchOptions.advancedOptions.selectedLocales;
        searchOptions.advancedOptions.availableTo = currentSearchOptions.advancedOptions.availableTo;
        searchOptions.advancedOptions.locatedIn = currentSearchOptions.advancedOptions.locatedIn;

        // The seller is persisted before the results screen opens.
        DrariViaManager.getInstance().persistSeller();

        Intent intent = new Intent(mContext, SearchResultsActivity.class);
        intent.putExtra("SEARCH_OPTIONS", searchOptions);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // This flag is written to the bundle, but onCreate does not read it back and recomputes
        // the watch state instead.
        bundle.putBoolean("IN_WATCH_LIST", mIsInWatchList);
        // Read back by onCreate, which then skips the image request when the array is non-null.
        bundle.putStringArray("IMAGES", mImages);
    }

    private void colorWatchButton() {
        // SRC_ATOP paints the tint over the icon's opaque pixels only, red when watched and
        // blue-gray otherwise.
        int tint = (mIsInWatchList) ? mRedColor : mBlueGray400Color;
        mWatchButton.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
    }

    private void colorBlockButton(boolean isBlocked, ImageView button) {
        // Shared by both block buttons: red when blocked, blue-gray otherwise.
        int tint = (isBlocked) ? mRedColor : mBlueGray400Color;
        button.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
    }

    private void getViews()
    {
        titleView = findViewById(R.id.item_title);
        destinationView = findViewById(R.id.destination_val);
        shippingPriceView = findViewById(R.id.shipping_price_val);
        importsChargesView = findViewById(R.id.import_charges_val);
        shippingServiceView = findViewById(R.id.shipping_service_val);
        itemLocationView = findViewById(R.id.item_location_val);
        itemLocationFlag = findViewById(R.id.item_location_flag);

        row1 = findViewById(R.id.item_row1);
        row1_value = row1.findViewById(R.id.item_row1_value);
        // The second label of row 1 serves as the tap-to-reveal price control for listings whose
        // price may not be shown.
        showPriceView = row1.findViewById(R.id.item_row1_label2);
        row1_2 = findViewById(R.id.item_row1_2);
        row1_2_value = row1_2.findViewById(R.id.item_row1_2_value);
        row2 = findViewById(R.id.item_row2);
        row2_label2 = row2.findViewById(R.id.item_row2_label2);
        row2_value = row2.findViewById(R.id.item_row2_value);
        row3 = findViewById(R.id.item_row3);
        row3_value = row3.findViewById(R.id.item_row3_value);
        row4 = findViewById(R.id.item_row4);

        View row6 = findViewById(R.id.item_row6);
        row6_label2 = row6.findViewById(R.id.item_row6_label2);
        row6_value = row6.findViewById(R.id.item_row6_value);

        sellerNameView = findViewById(R.id.seller_name_val);
        sellerReviewsView = findViewById(R.id.seller_reviews_val);
        sellerFeedbackView = findViewById(R.id.seller_feedback_val);

        itemNumberView = findViewById(R.id.item_number_val);

        timeLeftRowView = findViewById(R.id.time_left_row);
        timeLeftView = findViewById(R.id.time_left_val);

        conditionView = findViewById(R.id.condition_val);
        eekRow = findViewById(R.id.eek_row);
        eekView = eekRow.findViewById(R.id.eek_val);

        // A long press copies the legacy item number and flashes its text from dark purple to the
        // accent color over one second.
        itemNumberView.setOnLongClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied eBay item number", mItem.legacyItemId);
            clipboard.setPrimaryClip(clip);
            itemNumberView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            Toast.makeText(mContext, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
            ObjectAnimator anim = ObjectAnimator.ofObject(itemNumberView, "textColor",
                    new ArgbEvaluator(), mPurpleDarkColor, mAccentColor);
            anim.setDuration(1000);
            anim.start();
            // Returning false leaves the long click unconsumed.
            return false;
        });

    }

    private void displayItem(boolean dontSetTitle, boolean runTimer)
    {
        // Status refreshes pass true here, so the title is written only on the first display.
        if (!dontSetTitle)
            titleView.setText(mItem.title.trim());

        String[] availableToValues = mResources.getStringArray(R.array.available_to_values);
        String[] availableTo = mResources.getStringArray(R.array.available_to);

        String strDestination = "";
        // The two resource arrays are parallel, so a match in the values array picks the label at
        // the same index. When nothing matches, the destination is empty.
        for (int i = 0; i < availableToValues.length; i++)
            if (availableToValues[i].equals(mItem.availableTo)) {
                strDestination = availableTo[i];
                break;
            }

        String displayCurrency = DrariViaManager.getInstance().getDisplayCurrency();
        String localeCurrency = Utilities.LocaleCurrency.get(mItem.locale);
        double rate = Utilities.getRate(localeCurrency, displayCurrency);
        // The original-currency span is appended only when the listing's currency differs from the
        // display currency. For example, with EUR shown as EUR nothing is added.
        boolean showOrgCurrency = !localeCurrency.equals(displayCurrency);

        // Defaults used when the item has no shipping: a "no shipping" text naming availableTo,
        // which turns red below, and "-" for charges and service.
        String strShippingPrice = getString(R.string.no_shipping) + " " + mItem.availableTo;
        String strShippingServiceName = mItem.shippingServiceName;
        int color = mPurpleDarkColor;
        String strImportCharges = "-";
        String strTotal = "";
        String strShippingService = "-";

        Spannable orgShippingPriceSpan = null;
        Spannable orgImportChargeSpan = null;
        Spannable orgTotalSpan = null;

        if (mItem.hasShipping())
        {
            double shippingCost = mItem.getShippingCost();
            double shippingCostInDisplayCurrency = shippingCost * rate;

            // A converted cost of exactly 0 shows "free" in green with no original-currency span.
            if (shippingCostInDisplayCurrency == 0)
            {
                strShippingPrice = getString(R.string.free);
                color = mGreenColor;
            }
            else
            {
                String orgCost = Utilities.formatCurrency(shippingCost, localeCurrency);
                strShippingPrice = Utilities.formatCurrency(shippingCostInDisplayCurrency);
                orgShippingPriceSpan = getOrgPriceSpan(orgCost, mPurpleDarkAlphaColor);
            }

            double importCharge = mItem.getImportCharge();
            double importChargeInDisplayCurrency = importCharge * rate;
            // A zero import charge shows "-". Any other amount shows the converted value plus the
            // original.
            if (importChargeInDisplayCurrency == 0)
            {
                strImportCharges = "-";
            }
            else
            {
                String orgImportCharge = Utilities.formatCurrency(importCharge, localeCurrency);
                strImportCharges = Utilities.formatCurrency(importChargeInDisplayCurrency);
                orgImportChargeSpan = getOrgPriceSpan(orgImportCharge, mPurpleDarkAlphaColor);
            }

            // The total is converted with the same rate, and its original span uses the red alpha
            // color.
            double total = mItem.total;
            String orgTotal = Utilities.formatCurrency(total, localeCurrency);
            strTotal = Utilities.formatCurrency(total * rate);
            orgTotalSpan = getOrgPriceSpan(orgTotal, mRedAlphaColor);

            strShippingService = strShippingServiceName;
        }
        else
            color = mRedColor;

        destinationView.setText(strDestination);
        shippingPriceView.setText(strShippingPrice);
        shippingPriceView.setTextColor(color);
        // The null check covers free shipping and items without shipping, where no span was built.
        if (orgShippingPriceSpan != null && showOrgCurrency)
            shippingPriceView.append(orgShippingPriceSpan);
        importsChargesView.setText(strImportCharges);
        if (orgImportChargeSpan != null && showOrgCurrency)
            importsChargesView.append(orgImportChargeSpan);
        shippingServiceView.setText(strShippingService);

        itemLocationView.setText(mItem.getLocation());
        String countryCode = mItem.getCountry();
        if (countryCode != null)
        {
            countryCode = countryCode.toLowerCase();
            // "do" is a Java keyword and cannot be an Android resource name, so the Dominican
            // Republic flag is looked up as "do_".
            if (countryCode.equals("do"))
                countryCode += "_";
            int resourceId = mResources.getIdentifier(countryCode, "drawable", getPackageName());
            // getIdentifier returns 0 when no drawable has that name, and the previous flag image
            // is then kept.
            if (resourceId != 0) {
                Drawable flag = ContextCompat.getDrawable(mContext, resourceId);
                itemLocationFlag.setImageDrawable(flag);
            }
        }

        // Row 3 and the total's second label are reset on every call because the branches below
        // only turn them on. Without the reset, a repeat call could keep rows from an earlier
        // state.
        row3.setVisibility(View.GONE);
        row6_label2.setVisibility(View.GONE);

        // Each price is formatted twice: once in the listing's currency for the span, and once
        // converted by the rate for the main text.
        final String orgPrice = Utilities.formatCurrency(mItem.price, localeCurrency);
        final String orgBidPrice = Utilities.formatCurrency(mItem.bidPrice, localeCurrency);

        String displayedPrice = Utilities.formatCurrency(mItem.price * rate);
        Spannable orgPriceSpan = getOrgPriceSpan(orgPrice, mPurpleDarkAlphaColor);

        String displayedBidPrice = Utilities.formatCurrency(mItem.bidPrice * rate);
        Spannable orgBidSpan = getOrgPriceSpan(orgBidPrice, mPurpleDarkAlphaColor);

        // When the price may not be shown, it is struck through and a tap-to-reveal label appears.
        // This branch requires minimumAdvertisedPriceExposure to be non-null, because equals is
        // called on it.
        if (!mItem.canShowPrice)
        {
            final String orgOriginalRetailPrice = Utilities.formatCurrency(mItem.originalRetailPrice, localeCurrency);
            String displayedOriginalRetailPrice = Utilities.formatCurrency(
                    mItem.originalRetailPrice * rate) + " ( " + orgOriginalRetailPrice + " )";

            // Values shown once the user asks to see the price
            final Spannable finalPriceSpan = orgPriceSpan;
            // These copies are taken before the exposure check below, so the reveal tap shows the
            // real price and total even after they have been replaced on screen.
            final Spannable finalTotalPriceSpan = orgTotalSpan;
            final boolean showCurrency = showOrgCurrency;
            final String finalTotal = strTotal;
            final String finalDisplayedPrice = displayedPrice;

            // For these two exposure values, the visible price becomes the original retail price
            // with its original amount in parentheses, and the total becomes "?". Clearing the
            // spans keeps the real originals from being appended.
            if (mItem.minimumAdvertisedPriceExposure.equals("DuringCheckout")
                    || mItem.minimumAdvertisedPriceExposure.equals("PreCheckout"))
            {
                displayedPrice = displayedOriginalRetailPrice;
                orgPriceSpan = null;
                strTotal = "?";
                orgTotalSpan = null;
            }

            row1_value.setPaintFlags(row1_value.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            showPriceView.setVisibility(View.VISIBLE);

            // The reveal removes the strike-through, writes the real price and total, hides the
            // label, and fades the price from the accent color back to dark purple.
            showPriceView.setOnClickListener(v -> {
                row1_value.setPaintFlags(row1_value.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                row1_value.setText(finalDisplayedPrice);

                if (showCurrency)
                    row1_value.append(finalPriceSpan);

                row6_value.setText(finalTotal);

                if (finalTotalPriceSpan != null && showCurrency)
                    row6_value.append(finalTotalPriceSpan);

                showPriceView.setVisibility(View.GONE);
                ObjectAnimator anim = ObjectAnimator.ofObject(row1_value, "textColor",
                        new ArgbEvaluator(), mAccentColor, mPurpleDarkColor);
                anim.setDuration(1000);
                anim.start();
            });
        }

        // A buy-it-now item that is not an auction is a fixed-price listing. Only the fixed-price
        // row shows, and the unit-price row appears when a quantity is set.
        if (mItem.bin && !mItem.auction)
        {
            // fixed price
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.GONE);
            row1_value.setText(displayedPrice);
            if (orgPriceSpan != null && showOrgCurrency)
                row1_value.append(orgPriceSpan);
            row6_label2.setVisibility(View.VISIBLE);

            if (mItem.unitPriceQuantity != null && !mItem.unitPriceQuantity.isEmpty()) {
                row1_2.setVisibility(View.VISIBLE);

                final String orgUnitPrice = Utilities.formatCurrency(mItem.unitPrice, localeCurrency);
                String displayedUnitPrice = Utilities.formatCurrency(mItem.unitPrice * rate);
                Spannable orgUnitPriceSpan = getOrgPriceSpan(orgUnitPrice, mPurpleDarkAlphaColor);
                row1_2_value.setText(displayedUnitPrice);
                if (showOrgCurrency)
                    row1_2_value.append(orgUnitPriceSpan);
                // This text is appended after the span. Because the span is exclusive at both
                // ends, the " / type" part is not colored.
                row1_2_value.append(" / " + mItem.unitPriceType);
            }
        }
        else
        {
            row1.setVisibility(View.GONE);

            if (mItem.auction)
            {
                // auction price(s)
                row2.setVisibility(View.VISIBLE);
                // Shows the bid count next to the label, for example "(3 bids)" when bidCount is
                // 3.
                row2_label2.setText(String.format("(%d %s)", mItem.bidCount, getString(R.string.bids)));
                row2_value.setText(displayedBidPrice);
                if (showOrgCurrency)
                    row2_value.append(orgBidSpan);

                // An auction that also allows buy-it-now shows that price in row 3, under the bid
                // row.
                if (mItem.bin)
                {
                    // buy it now price
                    row3.setVisibility(View.VISIBLE);
                    row3_value.setText(displayedPrice);
                    if (orgPriceSpan != null && showOrgCurrency)
                        row3_value.append(orgPriceSpan);

                    row6_label2.setVisibility(View.VISIBLE);
                }
            }
        }

        // The best-offer row's visibility follows the bestOfferEnabled flag on every call.
        row4.setVisibility(mItem.bestOfferEnabled ? View.VISIBLE : View.GONE); // Best offer
        row6_value.setText(strTotal);
        if (orgTotalSpan != null && showOrgCurrency)
            row6_value.append(orgTotalSpan);

        // Seller
        sellerNameView.setText(mItem.sellerUserName);
        sellerReviewsView.setText(String.format("(%s)", mItem.feedbackScore));
        // Shows the feedback percent with one decimal, so 99.47 becomes "99.5%".
        sellerFeedbackView.setText(String.format("%.1f%%", mItem.positiveFeedbackPercent));

        // Item number
        itemNumberView.setText(mItem.legacyItemId);

        // The static time text is written only when runTimer is true. Otherwise the countdown
        // timer owns this view. A non-auction listing hides the row.
        if (mItem.auction && runTimer)
        {
            // Time left
            timeLeftView.setText(Utilities.durationToString(mItem.timeLeft));

        }
        else if (!mItem.auction)
            timeLeftRowView.setVisibility(View.GONE);

        // Condition
        conditionView.setText(mItem.conditionDisplayName);

        // EEK
        if (mItem.eekStatus == null || mItem.eekStatus.isEmpty())
            eekRow.setVisibility(View.GONE);
        else {
            eekRow.setVisibility(View.VISIBLE);
            eekView.setText(mItem.eekStatus);
        }
    }

    private Spannable getOrgPriceSpan(String orgPrice, int color)
    {
        // Wraps the amount as " (amount)", for example "12.00 EUR" becomes " (12.00 EUR)", so it
        // can be appended right after the converted price.
        Spannable orgPriceSpan = new SpannableString(String.format(" (%s)", orgPrice));
        // The color covers the whole span, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later
        // from taking on that color.
        orgPriceSpan.setSpan(new ForegroundColorSpan(color), 0, orgPriceSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return orgPriceSpan;
    }

    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The type is HTML, and EXTRA_TEXT carries the result of Html.fromHtml, so receivers get
        // the title as a clickable link to the item URL.
        sendIntent.setType("text/html");
        String html = "<a href=\"" + mItem.getViewItemURL() + "\" target=\"_blank\">" + mItem.title + "</a>";
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Look at this eBay item found on Geo-Ship");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
        startActivity(Intent.createChooser(sendIntent, "How do you want to share?"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_item_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh shows the spinner, which gotItemStatusesEvent hides when the reply arrives.
        switch (item.getItemId())
        {
            case R.id.action_item_view_refresh:
                mRefreshProgress.setVisibility(View.VISIBLE);
                updateStatus();
                return true;

            case R.id.action_item_view_share:
                share();
                return true;

            case R.id.action_item_view_search:
                startActivity(new Intent(mContext, SearchActivity.class));
                return true;
        }

        // Any other item, including the toolbar's up arrow, ends the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGetImagesProcessed(JSONArray jsonData) {

        // The JSON array is re-read by the shared Jackson mapper into image objects, and each
        // object's src is taken as a URL.
        try {
            JsonNode jsonNode = WsMessage.objectMapper.readTree(jsonData.toString());
            EbayImage[] ebayImages = WsMessage.objectMapper.treeToValue(jsonNode, EbayImage[].class);
            // The list is collected as an ArrayList so the gallery fallback below can add to it.
            List<String> images = Arrays.stream(ebayImages).map(EbayImage::getSrc).collect(Collectors.toCollection(ArrayList::new));

            // An empty image reply falls back to the item's gallery images.
            if (images.isEmpty())
                images.addAll(mItem.galleryImages);

            // Large size image URL, currently unused
            String largeImageUrl = (mItem.galleryImages.size() > 0) ? "https://thumbs4.ebaystatic.com/d/l1600/pict/" + mItem.legacyItemId + "_1.jpg" : null;

            // Duplicates are dropped while order is kept, so [a, b, a] becomes [a, b]. If parsing
            // failed, mImages keeps its previous value.
            mImages = images.stream().distinct().toArray(String[]::new);

            // Each URL is passed to the preloader, which does nothing when preloading is turned
            // off.
            Arrays.stream(mImages).forEach(this::preloadImage);

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // The pager is loaded even after a parse failure, using whatever mImages holds.
        if (!mDestroyed)
            loadPagerFragment();
    }

    private void loadPagerFragment() {
        // The fragment gets the pager indicator view so it can show the current page.
        ImagePagerFragment imagePagerFragment = new ImagePagerFragment().SetPagerIndicator(mPagerIndicator);
        // The arguments start from the launch extras, which exist on every path that calls this
        // method because onCreate returns early without them.
        Bundle extras = getIntent().getExtras();
        extras.putStringArray("IMAGES", mImages);
        extras.putBoolean("CAN_ZOOM", false);
        imagePagerFragment.setArguments(extras);
        // Hides the loader shown while images were being fetched.
        mLoader.setVisibility(View.GONE);
        // The image reply can arrive after state has been saved, so commitAllowingStateLoss lets
        // the replace go through instead of throwing.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, imagePagerFragment, "ImagePagerFragment").commitAllowingStateLoss();
    }

    private void preloadImage(String url) {

        // Preloading is a user setting checked once per URL.
        if (!DrariViaManager.getInstance().preloadImages)
            return;

        // Must run on main thread
        new Handler(mContext.getMainLooper()).post(() -> Picasso.with(mContext).load(url).fetch());
    }

    @Subscribe
    public void gotItemStatusesEvent(ItemStatusesEvent eventData) {

        // Only the first status is used, because updateStatus sends a request for this single
        // item. An empty reply changes nothing except hiding the spinner.
        if (eventData.statuses != null && eventData.statuses.length > 0) {

            EbayItemStatus status = eventData.statuses[0];

            // A higher bid count means new bids. The price change is applied in the local
            // currency, and the converted values are rescaled by the old ratio.
            if (mItem.auction && mItem.bidCount < status.bidCount) {
                mItem.bidCount = status.bidCount;
                // Example: bidPrice 10, convertedBidPrice 12 (coef 1.2), status price 15. That
                // gives diff 5, bidPrice 15, convertedBidPrice 18, and a total of 20 becomes 25
                // with convertedTotal 30.
                double diff = status.convertedCurrentPrice - mItem.bidPrice;
                double coef = mItem.convertedBidPrice / mItem.bidPrice;
                mItem.bidPrice += diff;
                mItem.convertedBidPrice = coef * mItem.bidPrice;
                mItem.total += diff;
                mItem.convertedTotal = coef * mItem.total;
            }

            // The time left is measured from the device clock to endTime on each reply, so each
            // refresh corrects drift in the countdown.
            if (mItem.auction) {

                DateTime current = new DateTime();
                DateTime end = new DateTime(mItem.endTime);

                Duration duration = new Duration(current, end);
                // Stored as a Joda duration string, which Utilities.durationToMillis converts to
                // milliseconds.
                mItem.timeLeft = duration.toString();
                long durationMillis = Utilities.durationToMillis(mItem.timeLeft);
                // The static time text is written only at zero or beyond an hour. Under an hour
                // the timer fills it, and below zero the "ended" text below replaces it.
                displayItem(true, durationMillis == 0 || durationMillis > COUNT_DOWN_THRESHOLD);

                // Under an hour the text turns red, and any running timer is cancelled first so
                // two countdowns never write to the same view.
                if (durationMillis < COUNT_DOWN_THRESHOLD) {
                    timeLeftView.setTextColor(mRedColor);
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    // A positive remainder starts a one-second countdown. Zero or less shows
                    // "ended" instead.
                    if (durationMillis > 0)
                        mTimer = new CountDownTimer(durationMillis, 1000) {

                            public void onTick(long millisUntilFinished) {
                                timeLeftView.setText(Utilities.millisToString(millisUntilFinished));
                                // Refreshes when the whole seconds left are a multiple of 60. For
                                // example, 120,400 ms gives 120 seconds and triggers a refresh,
                                // and that reply restarts the timer through this handler.
                                if (millisUntilFinished / 1000 % AUTO_REFRESH_INTERVAL == 0)
                                    updateStatus();
                            }

                            // The final refresh at zero brings the ended state through this
                            // handler.
                            public void onFinish() {
                                updateStatus();
                            }

                        }.start();
                    else
                        timeLeftView.setText(mResources.getString(R.string.ended));
                }
            } else {
                timeLeftRowView.setVisibility(View.GONE);
            }
        }

        // Hidden whether or not the reply carried a status, which ends the spinner started by the
        // refresh menu.
        mRefreshProgress.setVisibility(View.GONE);
    }
}

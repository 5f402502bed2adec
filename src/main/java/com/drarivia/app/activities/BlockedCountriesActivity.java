/*
 * Shows the signed-in user's blocked countries in a swipeable list, lets the user restore the
 * latest removal from a snackbar, and writes every change back through the UserProfileService
 * singleton. The country list comes from the cached profile and is handed to the adapter. Saves
 * then read mItemsData after the adapter has changed the items, so the code relies on both working
 * on the same list. The activity registers with the service in onCreate and unregisters in
 * onDestroy. In between, profile fetches reload the list and finished updates recheck the empty
 * state.
 */
package com.drarivia.app.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarivia.app.R;
import com.drarivia.app.adapters.BlockedDataAdapter;
import com.drarivia.app.classes.Constants;
import com.drarivia.app.classes.MySwipeRefreshLayout;
import com.drarivia.app.classes.SimpleItemTouchHelperCallback;
import com.drarivia.app.classes.UserData;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.interfaces.IBlockedData;
import com.drarivia.app.interfaces.IProfileListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class BlockedCountriesActivity extends AppCompatActivity implements IBlockedData, IProfileListener {
    private BlockedDataAdapter mAdapter;
    /**
     * Read by setEmptyView and turned into an array on every save.
     */
    List<String> mItemsData;
    private ErrorView mErrorView;
    private MySwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * These two fields hold the pending removal. null and -1 mean there is nothing to undo.
     * removeData sets them and a successful undo clears them.
     */
    private String mRemovedCountry = null;
    private int mRemovedCountryPosition = -1;
    /**
     * Built once in onCreate and attached to every snackbar that removeData creates.
     */
    private View.OnClickListener mOnUndoClickListener;
    /**
     * Keeps the most recent snackbar and is never reset to null, so after the first removal,
     * leaving always takes the delayed path.
     */
    private Snackbar mSnackBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blocked_countries);

        Toolbar toolbar = findViewById(R.id.refine_toolbar);
        setSupportActionBar(toolbar);

        //noinspection ConstantConditions
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Must be assigned before setEmptyView below, which reads its size.
        mItemsData = UserProfileService.getInstance().getUser().getBlockedCountries();
        RecyclerView recyclerView = findViewById(R.id.blockedCountriesList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new BlockedDataAdapter(mItemsData, this, UserData.DataType.BLOCKED_COUNTRIES);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Attaches gesture handling for the list rows through a callback that wraps the adapter.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshItems();
                    }
                }
        );

        mErrorView = findViewById(R.id.error_view);
        // The error view doubles as the empty-state screen, so it is checked once the list is in
        // place.
        setEmptyView();

        mOnUndoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard and reset make undo restore a removal at most once. The restored list
                // is saved: a later removal may already have saved the list without this country.
                if (mRemovedCountryPosition > -1 && mRemovedCountry != null) {
                    // Reinserts the country at the index it was swiped from.
                    mAdapter.add(mRemovedCountry, mRemovedCountryPosition);
                    mRemovedCountryPosition = -1;
                    mRemovedCountry = null;
                    UserProfileService.getInstance().setBlockedCountries(mItemsData.toArray(new String[0]));
                    UserProfileService.getInstance().update();

                    setEmptyView();
                }
            }
        };

        // Needed so onGotProfile and onProfileUpdated are delivered; paired with the unregister in
        // onDestroy.
        UserProfileService.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        UserProfileService.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Shows the error view only when the list has zero entries.
     */
    void setEmptyView() {
        if (mItemsData.size() == 0)
            mErrorView.setVisibility(View.VISIBLE);
        else
            mErrorView.setVisibility(View.GONE);
    }

    void refreshItems() {
        // Hidden while loading; onGotProfile stops the spinner and decides visibility again.
        mErrorView.setVisibility(View.GONE);
        UserProfileService.getInstance().refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds every row whenever the activity returns to the foreground.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_blocked_sellers, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relies on the first menu item being the unblock-all entry, which is disabled when the
        // list is empty.
        MenuItem item = menu.getItem(0);
        item.setEnabled(mAdapter.getItemCount() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.unblock_all) {
            // Only the positive button clears the list; cancel just closes the dialog.
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .content(R.string.unblock_all_countries_message)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel_cap)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mAdapter.clear();
                            // Saves an empty array so the profile matches the cleared adapter.
                            UserProfileService.getInstance().setBlockedCountries(new String[0]);
                            UserProfileService.getInstance().update();
                        }
                    })
                    .show();

            return true;
        }

        // Any item other than unblock-all, such as the home/up arrow, leaves the screen. The 500
        // ms delay gives the snackbar's dismissal callback time to save before finish.
        if (mSnackBar != null) {
            // Dismiss the Snackbar first so a pending removal gets saved, then leave
            mSnackBar.dismiss();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        }
        else {
            finish();
        }

        // Runs after finish has been called or scheduled; the result from super is returned
        // unchanged.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mSnackBar != null) {
            // Dismiss the Snackbar first so a pending removal gets saved, then leave
            mSnackBar.dismiss();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The qualified super call is needed because plain super inside the anonymous
                    // Runnable would refer to Runnable's own superclass, not the activity's.
                    BlockedCountriesActivity.super.onBackPressed();
                }
            }, 500);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void removeData(final Object data, final int position) {
        // A second removal overwrites these fields, so undo can only bring back the latest
        // country.
        mRemovedCountry = (String) data;
        mRemovedCountryPosition = position;

        // Updates the empty view at once, while the snackbar waits for the delay below.
        setEmptyView();

        // Delays by Constants.REMOVE_ITEM_DURATION before rebinding and showing the snackbar.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();

                // The caption joins two string resources with a single space.
                String snackCaption = getResources().getString(R.string.one_country) + " " +
                        getResources().getString(R.string.unblocked);

                // Anchored to the activity's content root; if it times out with LENGTH_LONG, the
                // list is saved.
                mSnackBar = Snackbar.make(findViewById(android.R.id.content), snackCaption, Snackbar.LENGTH_LONG);
                mSnackBar.addCallback(new Snackbar.Callback() {
                    @SuppressLint("SwitchIntDef")
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Every dismissal except the undo action saves the current list to the
                        // profile; undo saves the list it restores. A second removal dismisses the
                        // earlier snackbar as DISMISS_EVENT_CONSECUTIVE, which saves at that point.
                        switch (event) {
                            case DISMISS_EVENT_TIMEOUT:
                            case DISMISS_EVENT_CONSECUTIVE:
                            case DISMISS_EVENT_MANUAL:
                            case DISMISS_EVENT_SWIPE:
                                UserProfileService.getInstance().setBlockedCountries(mItemsData.toArray(new String[0]));
                                UserProfileService.getInstance().update();
                                break;
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }
                });
                // Tapping the action runs the undo listener and dismisses the snackbar with the
                // action event, which the switch above does not save.
                mSnackBar.setAction("UNDO", mOnUndoClickListener);
                mSnackBar.show();
            }
        }, Constants.REMOVE_ITEM_DURATION);
    }

    @Override
    public void onGotProfile(JSONObject profile) {
        // Reloads the adapter from the blocked countries of the freshly fetched profile. This runs
        // after a pull-to-refresh and after any other fetch the service reports.
        mAdapter.addItems(UserProfileService.getInstance().getUser().getBlockedCountries(), true);
        // Ends the pull-to-refresh spinner that refreshItems started.
        mSwipeRefreshLayout.setRefreshing(false);
        setEmptyView();
    }

    @Override
    public void onProfileUpdated(JSONObject response) {
        // After a save completes, the view is checked again, for example after undo or
        // unblock-all.
        setEmptyView();
    }
}

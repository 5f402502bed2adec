/*
 * Shows the current user's blocked sellers from UserProfileService in a swipeable list and keeps
 * the service's copy in step with edits made here. A swipe reaches removeData, which records the
 * seller and its position for undo and, after Constants.REMOVE_ITEM_DURATION, shows a snackbar.
 * Either the snackbar's dismiss callback or the undo listener then writes the whole list back with
 * setBlockedSellers followed by update. Pull-to-refresh asks the service to refresh, and the
 * answer returns through onGotProfile, which reloads the adapter. The activity registers with the
 * service in onCreate and unregisters in onDestroy, so profile callbacks reach it only in between.
 */
package com.drarivia.app.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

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

/**
 * Lists the user's blocked sellers. A swipe unblocks one seller and offers an undo snackbar. The
 * profile service is told when that snackbar closes without undo, and when undo restores a seller.
 */
public class BlockedSellersActivity extends AppCompatActivity implements IBlockedData, IProfileListener {
    RecyclerView mRecyclerView;
    /**
     * Blocked-seller list read from the profile at creation and handed to the adapter; every save
     * turns this list, not the adapter, into the array sent to the service.
     */
    List<String> mItemsData;
    private BlockedDataAdapter mAdapter;
    View.OnClickListener mOnUndoClickListener;
    /**
     * Last snackbar shown; it is never reset to null, so after any removal both back and up
     * dismiss it and wait before leaving.
     */
    private Snackbar mSnackBar;
    /**
     * Seller awaiting undo, paired with its former position below; null and -1 together mean no
     * removal is pending.
     */
    private String mRemovedSeller = null;
    private int mRemovedSellerPosition = -1;
    private MySwipeRefreshLayout mSwipeRefreshLayout;
    private ErrorView mErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blocked_sellers);

        Toolbar toolbar = findViewById(R.id.refine_toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        mItemsData = UserProfileService.getInstance().getUser().getBlockedSellers();

        mRecyclerView = findViewById(R.id.blockedSellersList);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new BlockedDataAdapter(mItemsData, this, UserData.DataType.BLOCKED_SELLERS);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(mAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mRecyclerView);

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
        // Run once at creation so an already empty list shows the error view straight away.
        setEmptyView();

        mOnUndoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo only acts when a removal is pending. Clearing both fields afterwards stops
                // a second tap from inserting the seller twice. The restored list is saved: a later
                // removal may already have saved the list without this seller.
                if (mRemovedSellerPosition > -1 && mRemovedSeller != null) {
                    mAdapter.add(mRemovedSeller, mRemovedSellerPosition);
                    mRemovedSellerPosition = -1;
                    mRemovedSeller = null;
                    UserProfileService.getInstance().setBlockedSellers(mItemsData.toArray(new String[0]));
                    UserProfileService.getInstance().update();
                    setEmptyView();
                }
            }
        };

        // Registration lets onGotProfile and onProfileUpdated reach this activity; onDestroy
        // undoes it before the activity goes away.
        UserProfileService.getInstance().register(this);

    }

    @Override
    protected void onDestroy() {
        UserProfileService.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Shows the error view only when the list holds no sellers; it is called after each change to
     * the list so the placeholder follows its size.
     */
    void setEmptyView() {

        if (mItemsData.size() == 0) {
            mErrorView.setVisibility(View.VISIBLE);
        } else {
            mErrorView.setVisibility(View.GONE);
        }

    }

    /**
     * Method to start refreshing items (sellers)...
     */
    void refreshItems() {

        // Hidden while loading so the empty placeholder does not sit under the refresh spinner;
        // onGotProfile decides again once data arrives.
        mErrorView.setVisibility(View.GONE);

        UserProfileService.getInstance().refresh();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Redraws every row on each resume in case the list changed while the activity was in the
        // background.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_blocked_sellers, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The first menu item is enabled only while the adapter holds at least one seller; this
        // runs each time the menu is prepared.
        menu.getItem(0).setEnabled(mAdapter.getItemCount() > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.unblock_all) {
            new MaterialDialog.Builder(this).content(R.string.unblock_all_sellers_message).positiveText(R.string.ok).negativeText(R.string.cancel_cap).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // Clears the list and saves an empty array at once, with no undo snackbar, so
                    // this action cannot be reverted from this screen.
                    mAdapter.clear();
                    UserProfileService.getInstance().setBlockedSellers(new String[0]);
                    UserProfileService.getInstance().update();
                }
            }).show();

            return true;
        } else if (mSnackBar != null) {
            mSnackBar.dismiss();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        } else {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Same delay as the up path: dismissing fires onDismissed with DISMISS_EVENT_MANUAL, which
        // saves the list before the activity goes back.
        if (mSnackBar != null) {
            mSnackBar.dismiss();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BlockedSellersActivity.super.onBackPressed();
                }
            }, 500);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void removeData(Object item, int position) {

        // Only the latest removal can be undone; a second swipe overwrites these fields, and the
        // first removal is saved when its snackbar is replaced (DISMISS_EVENT_CONSECUTIVE).
        mRemovedSeller = (String) item;
        mRemovedSellerPosition = position;
        setEmptyView();

        // The snackbar appears only after Constants.REMOVE_ITEM_DURATION, and a full
        // notifyDataSetChanged redraws the list first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                String snackBarText = getResources().getString(R.string.one_seller) + " " + getResources().getString(R.string.unblocked);

                // Anchored to the content root; LENGTH_LONG sets how long undo stays available
                // before the timeout dismissal saves the list.
                mSnackBar = Snackbar.make(findViewById(android.R.id.content), snackBarText, Snackbar.LENGTH_LONG);
                mSnackBar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // DISMISS_EVENT_ACTION (the UNDO tap) is left out: the undo listener saves.
                        // The whole current list is written, not just the removed seller.
                        if (event == Snackbar.Callback.DISMISS_EVENT_SWIPE || event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT || event == Snackbar.Callback.DISMISS_EVENT_MANUAL || event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                            UserProfileService.getInstance().setBlockedSellers(mItemsData.toArray(new String[0]));
                            UserProfileService.getInstance().update();
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }
                })
                        .setAction("UNDO", mOnUndoClickListener)
                        .show();
            }
        }, Constants.REMOVE_ITEM_DURATION);
    }

    @Override
    public void onGotProfile(JSONObject user) {
        // Replaces the adapter's contents with the freshly fetched blocked sellers, then stops the
        // spinner started by the pull gesture.
        mAdapter.addItems(UserProfileService.getInstance().getUser().getBlockedSellers(), true);
        mSwipeRefreshLayout.setRefreshing(false);
        setEmptyView();
    }

    @Override
    public void onProfileUpdated(JSONObject user) {
        // After a profile save only the empty-state view is updated; the list itself is not
        // reloaded here.
        setEmptyView();
    }
}

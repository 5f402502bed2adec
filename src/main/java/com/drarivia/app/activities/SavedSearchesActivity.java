/*
 * Shows the signed-in user's saved searches and handles everything done to them. The list comes
 * from the user profile held by UserProfileService. Pulling to refresh asks that service to
 * reload, and the list is refilled in onGotProfile. Tapping a search opens its results. Each row's
 * overflow menu either opens SavedSearchNotificationsActivity for that search or deletes it; the
 * result comes back through onActivityResult and is sent on with SavedSearchesService.update. The
 * toolbar opens account-wide notification settings. A removal reported through removeData shows an
 * undo snackbar, and the server copy is only removed once that snackbar is dismissed without undo.
 */
package com.drarivia.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarivia.app.R;
import com.drarivia.app.adapters.SavedSearchesAdapter;
import com.drarivia.app.classes.MySwipeRefreshLayout;
import com.drarivia.app.classes.SavedSearch;
import com.drarivia.app.classes.SavedSearchesService;
import com.drarivia.app.classes.SimpleItemTouchHelperCallback;
import com.drarivia.app.classes.UserProfile;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.interfaces.IProfileListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class SavedSearchesActivity extends AppCompatActivity implements SavedSearchesAdapter.IViewHolderClicksListener, IProfileListener {
	private RecyclerView mRecyclerView;
	private MySwipeRefreshLayout mSwipeRefreshLayout;
	private SavedSearchesAdapter mAdapter;
	private ErrorView mErrorView;
	
	/**
	 * The row whose overflow menu was opened last. It is kept until onActivityResult, which clears
	 * it, and its position is saved across activity recreation.
	 */
	SavedSearch pressedItem = null;
	private int pressedItemPos = -1;
	/**
	 * The profile's saved-search list, handed to the adapter; setEmptyView decides visibility from
	 * its size.
	 */
	List<SavedSearch> mItemsData;
	
	/**
	 * The latest undo snackbar. It is dismissed before leaving so that its pending server removal
	 * runs.
	 */
	private Snackbar mSnackBar;
	/**
	 * Position and item of the last removal reported through removeData; -1 and null mean there is
	 * nothing to undo.
	 */
	private int mRemovedSearchPosition;
    private SavedSearch mRemovedSearch;
    
    /**
     * Request codes that tell onActivityResult which screen returned.
     */
    static final int CONFIGURE_NOTIFICATIONS = 1;
    static final int CONFIGURE_ALL_NOTIFICATIONS = 2;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_searches);

		Toolbar myToolbar = findViewById(R.id.refine_toolbar);

		setSupportActionBar(myToolbar);
		final ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setHomeButtonEnabled(true); // have icon on action bar clickable
	    }

	    // Read once here. Later refreshes replace the adapter's contents through onGotProfile.
	    mItemsData = UserProfileService.getInstance().getUser().savedSearches;

        mRecyclerView = findViewById(R.id.savedSearchesList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SavedSearchesAdapter(mItemsData, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter, false);
		new ItemTouchHelper(callback).attachToRecyclerView(mRecyclerView);

	    mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshItems();
			}
		});
	
		mErrorView = findViewById(R.id.error_view);
		setEmptyView();
		
		// Puts the removed search back at its old position, then clears the pending state so a
		// second press does nothing.
		mOnUndoClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mRemovedSearchPosition > -1 && mRemovedSearch != null) {
					mAdapter.add(mRemovedSearch, mRemovedSearchPosition);
					mRemovedSearchPosition = -1;
		    		mRemovedSearch = null;
					setEmptyView();
				}
			}
		};

		// Subscribes to profile callbacks; the matching unregister happens in onDestroy.
		UserProfileService.getInstance().register(this);
    }
	
	@Override
	protected void onDestroy() {
        UserProfileService.getInstance().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * The error view doubles as the empty-list message.
	 */
	void setEmptyView() {
		if (mItemsData.size() == 0) {
			mErrorView.setVisibility(View.VISIBLE);
		} else {
			mErrorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the empty message while the reload runs. onGotProfile shows it again if the list is
	 * still empty and stops the spinner.
	 */
	void refreshItems() {
		mErrorView.setVisibility(View.GONE);
        UserProfileService.getInstance().refresh();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		outState.putInt("LONG_PRESSED_INDEX", pressedItemPos);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
	    super.onRestoreInstanceState(savedInstanceState);
	    pressedItemPos = savedInstanceState.getInt("LONG_PRESSED_INDEX");
	    // The bounds check protects against a list that shrank before recreation; an out-of-range
	    // index leaves pressedItem null.
	    if (pressedItemPos > -1 && pressedItemPos < mAdapter.getItemCount()) {
		    pressedItem = mAdapter.get(pressedItemPos);
			// default to 24 hours when no interval is set
            pressedItem.check_interval = pressedItem.check_interval == 0 ? 24 : pressedItem.check_interval;
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Check which request we're responding to
	  if (requestCode == CONFIGURE_NOTIFICATIONS) {
	    // Make sure the request was successful
	    if (resultCode == Activity.RESULT_OK) {
	      // See which values have been updated in the SavedSearchNotificationsActivity
	    	if (pressedItem != null) {
		    	// Remember the old values so the service is only called when something changed.
		    	// For example, an interval going from 24 to 12 triggers an update, while returning
		    	// the same values does not.
		    	int old_interval = pressedItem.check_interval;
		    	boolean old_is_on = pressedItem.notify_enabled;
		    	
		      	// These fallbacks match the notifications screen's own defaults.
		      	pressedItem.notify_enabled = data.getBooleanExtra("NOTIFY_IS_ON", false);
		      	pressedItem.check_interval = data.getIntExtra("NOTIFY_INTERVAL", 24);
		      	
		      	// redraw list
		      	mAdapter.notifyItemChanged(pressedItemPos);
		      	
		      	if (old_interval != pressedItem.check_interval || old_is_on != pressedItem.notify_enabled) {
		      		// call update service 
                    SavedSearchesService.update(pressedItem);
		      	}
	    	}
		      	
	    }
	    
	    // clear the pressed item
	    pressedItem = null;
		// Cleared for every result code of this request, including a cancelled one.
		pressedItemPos = -1;
	    
	  } else if (requestCode == CONFIGURE_ALL_NOTIFICATIONS) {
		  if (resultCode == Activity.RESULT_OK) {
			  // The profile is only updated when the result is flagged as coming from the
			  // notifications screen.
			  if (data.getBooleanExtra("FROM_NOTIFICATIONS", false)) {
			 	  UserProfile user = UserProfileService.getInstance().getUser();
			 	  user.notificationsOn = data.getBooleanExtra("NOTIFY_IS_ON", false);
			 	  user.notificationsEmail = data.getStringExtra("NOTIFY_EMAIL");
			 	  UserProfileService.getInstance().update();
			  }
		  }
	  }
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// Redraws every row on return, for example after a search's notification settings changed.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_saved_searches, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.configure_notifications) {
			// Passes the account-wide email and on/off state; the edited values come back under
			// CONFIGURE_ALL_NOTIFICATIONS.
			Intent intent = new Intent(getApplicationContext(), NotificationsSettingsActivity.class);
	        UserProfile user = UserProfileService.getInstance().getUser();
	        intent.putExtra("NOTIFY_EMAIL", user.notificationsEmail);
	        intent.putExtra("NOTIFY_IS_ON", user.notificationsOn);
	        startActivityForResult(intent, CONFIGURE_ALL_NOTIFICATIONS);
			return true;
		} else {
		    // Dismissing the snackbar reports a manual dismiss, which runs its pending server
		    // removal. Finishing is then delayed 500 ms.
		    if (mSnackBar != null) {
				mSnackBar.dismiss();
				// delay finishing
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 500);
			} else {
				finish();
			}
			
		    // Returned right away, while the delayed finish is still pending.
		    return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		// wait before finishing
		if (mSnackBar != null) {
			// Same reason as in onOptionsItemSelected: the dismiss callback must run before the
			// activity goes away.
			mSnackBar.dismiss();
			// delay finishing
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The qualified super call is needed because this runs inside an anonymous
					// Runnable.
					SavedSearchesActivity.super.onBackPressed();
				}
			}, 500);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(View view) {
		// launch search result for this search
		int pos = mRecyclerView.getChildAdapterPosition(view);
		// NO_POSITION covers a view that is no longer bound to an adapter row.
		if (pos != RecyclerView.NO_POSITION) {
			final SavedSearch search = mAdapter.get(pos);

            // Searches for sold or completed items are not run; a toast is shown instead.
            if (search.search.advancedOptions.searchSoldOnly || search.search.advancedOptions.searchCompleted) {
                Toast.makeText(getApplicationContext(), "Searching functionality for completed or sold items was removed. Please remove all saved searches for completed or sold items.", Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(getApplicationContext(), SearchResultsActivity.class);
                // CLEAR_TOP reuses an existing results screen in the task instead of stacking a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SEARCH_OPTIONS", search.search);
                intent.putExtra("FROM_SAVED_SEARCHES", true);
                startActivity(intent);
            }
		}
	}

	@Override
	public void onItemOverflowClick(int pos, View view) {
		// Stores the row before the popup opens; both menu actions below depend on it.
		pressedItemPos = pos;
		pressedItem = mAdapter.get(pressedItemPos);
		
	    PopupMenu menu = new PopupMenu(this, view);
	    MenuInflater inflater = menu.getMenuInflater();
	    inflater.inflate(R.menu.save_card_overflow, menu.getMenu());
	    
	    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.configure_notifications:
                	Intent intent = new Intent(SavedSearchesActivity.this, SavedSearchNotificationsActivity.class);
	        	    // The search's current settings seed the notifications screen; its result is
	        	    // applied to pressedItem in onActivityResult.
	        	    intent.putExtra("NOTIFY_INTERVAL", pressedItem.check_interval);
	        	    intent.putExtra("NOTIFY_IS_ON", pressedItem.notify_enabled);
	        	    startActivityForResult(intent, CONFIGURE_NOTIFICATIONS);
                    return true;
                    
                case R.id.delete_search:
                    mAdapter.remove(pressedItemPos);
                    setEmptyView();
                    return true;
                    
                default:
                    break;
                }
                // Every menu click counts as handled, including unknown items.
                return true;
            }
        });
	    
	    // show menu
	    menu.show();
	}

	View.OnClickListener mOnUndoClickListener;
	
    @Override
    public void removeData(final Object removedSearch, final int position) {
    	// Keeps the removed item and its position so the undo listener can put it back.
    	mRemovedSearch = (SavedSearch)removedSearch;
		mRemovedSearchPosition = position;
		// keep the search this snackbar belongs to
		final SavedSearch search = mRemovedSearch;

		// The empty view updates at once, while the snackbar appears after a 500 ms delay.
		setEmptyView();
    	
    	// delay showing the undo snackbar
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				
				// create message to show on undo snackBar
				String undoMessage = getResources().getString(R.string.one_search) + " " + getResources().getString(R.string.removed);
				
                // Shown on the activity's root content view.
                mSnackBar = Snackbar.make(findViewById(android.R.id.content), undoMessage, Snackbar.LENGTH_LONG);
                mSnackBar.addCallback(new Snackbar.Callback() {
					@Override
					public void onShown(Snackbar snackbar) {
						// do nothing
					}
					// Each snackbar captures its own search, so a later removal that replaces
					// mRemovedSearch cannot change which id this one sends. Only the undo action's
					// dismiss event is left out, so pressing undo keeps the server copy. A newer
					// snackbar replacing this one (consecutive) still removes it.
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
				
					// remove on the server unless undo was pressed
						if (event == DISMISS_EVENT_SWIPE
							|| event == DISMISS_EVENT_TIMEOUT
							|| event == DISMISS_EVENT_MANUAL
							|| event == DISMISS_EVENT_CONSECUTIVE) {
							SavedSearchesService.remove(search.id);
						}
					}
				});
                mSnackBar.setAction("UNDO", mOnUndoClickListener);
                mSnackBar.show();
			}
		}, 500);
	}

	/**
	 * Profile updates need no change to this screen.
	 */
	@Override
	public void onProfileUpdated(JSONObject profileJSON) {
		
	}

	@Override
	public void onGotProfile(JSONObject profileJSON) {
		// Replaces the adapter's rows with the freshly loaded list. This is where a
		// pull-to-refresh ends.
		mAdapter.addItems(UserProfileService.getInstance().getUser().savedSearches, true);
		mSwipeRefreshLayout.setRefreshing(false);
		setEmptyView();
	}
}

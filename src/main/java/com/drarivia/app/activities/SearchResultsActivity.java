/*
 * Shows the results of a product search as a scrolling list, fetched over a websocket and
 * delivered back as event-bus events to the @Subscribe methods. makeQuery sends the search and
 * nextPage asks for each further page. Each response arrives as batches of items grouped by
 * locale, buffered in localeToItems, followed by per-item updates that mark items displayable. An
 * end-of-response event then moves those items into the adapter and decides whether to page again.
 * The inTransaction flag is shared by the request methods, the completion path and the list's
 * load-more callbacks, so only one request is in flight at a time. The screen also offers a sort
 * dialog, a layout toggle, a seller reset and a floating menu to save, refine or refresh the
 * search.
 */
package com.drarivia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.drarivia.app.R;
import com.drarivia.app.adapters.EbayItemsAdapter;
import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.MySwipeRefreshLayout;
import com.drarivia.app.classes.QuickReturnRecyclerView;
import com.drarivia.app.classes.SavedSearch;
import com.drarivia.app.classes.SavedSearchesService;
import com.drarivia.app.classes.SearchListLayout;
import com.drarivia.app.classes.SearchOptions;
import com.drarivia.app.classes.SortUtilities;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.classes.events.CategoriesEvent;
import com.drarivia.app.classes.events.CleanupEvent;
import com.drarivia.app.classes.events.EbayItemEvent;
import com.drarivia.app.classes.events.EbayItemsWithoutShippingEvent;
import com.drarivia.app.classes.events.EndResponseEvent;
import com.drarivia.app.classes.events.EventBusFactory;
import com.drarivia.app.classes.events.FindItemsErrorEvent;
import com.drarivia.app.classes.events.NoMoreItemsEvent;
import com.drarivia.app.classes.websocket.ExtraSearchData;
import com.drarivia.app.classes.websocket.DrariViaWebSocketHandler;
import com.drarivia.app.classes.websocket.WsMessage;
import com.drarivia.app.classes.websocket.WsNextPageMessage;
import com.drarivia.app.classes.websocket.WsSearchMessage;
import com.drarivia.app.classes.websocket.WsSearchOptions;
import com.drarivia.app.interfaces.ILoadMore;
import com.drarivia.app.tasks.CheckNetworkConnection;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import tr.xip.errorview.ErrorView;

public class SearchResultsActivity extends AppCompatActivity implements EbayItemsAdapter.IMyViewHolderClicks, ILoadMore {
	private QuickReturnRecyclerView mRecyclerView;
	private EbayItemsAdapter mAdapter;
	private Toolbar mToolbar;
	private Toolbar mHeaderToolbar;
	private RadioGroup radioGroup;
	private View customView;
	private Spinner directionView;
	private FloatingActionMenu refineMenuBtn;
	private MySwipeRefreshLayout mSwipeRefreshLayout;


	/**
	 * The search being shown. It comes from the intent or from a manager clone, has its seller
	 * cleared by the seller reset, and has its category histogram refilled by categoriesEvent on
	 * each query.
	 */
	private SearchOptions mSearchOptions;


	private View mHeader;
	private View mFooter;
	private Context mContext;
	private ErrorView mErrorView;
	private DrariViaWebSocketHandler webSocketHandler;

	/**
	 * Backing list handed to every adapter this screen creates; the sort dialog sorts it in place
	 * and then notifies the adapter.
	 */
	private final List<EbayItem> itemsData = new ArrayList<>();
	/**
	 * Cleared by a no-more-items event or an error, and set again by each new query or cleanup. It
	 * gates onLoadMore and picks the completion branch in onGetEbayItemsComplete.
	 */
	private boolean mMoreItemsAvailable = true;
	/**
	 * Per-locale buffer for the response under way: item batches wait here, are updated by item
	 * events, and are flushed and emptied when the response ends.
	 */
	private final Map<String, List<EbayItem>> localeToItems = new HashMap<>();
	/**
	 * Set while a search or next-page request is outstanding, so nextPage never sends a second
	 * request. It is cleared on completion (ended in onResume when a pause dropped it), on an error
	 * event, when the activity stops, or when the next-page message fails to serialize.
	 */
	public final AtomicBoolean inTransaction = new AtomicBoolean(false);
	/**
	 * Set in onPause when a response was under way: its remaining events, the end among them, are
	 * dropped while this screen is unsubscribed, so onResume ends it.
	 */
	private boolean mPausedInTransaction = false;

	/**
	 * Ends any request and empties the list; used on destroy so no spinner or half-filled list
	 * outlives the screen.
	 */
	private void stopTransaction() {
		if (inTransaction.get()) {
			inTransaction.set(false);
		}
		mAdapter.clear();
		removeMainProgress();
	}

	@Override
	public void onDestroy() {
		// Unregistering can fail if onPause already did it, so the failure is swallowed and
		// teardown goes on.
		try {
			EventBusFactory.getEventBus().unregister(this);
		} catch (Exception ignored) {

		}
		webSocketHandler.disconnect();
		stopTransaction();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The application context is kept for toasts, colours and intents, so those calls do not
		// hold on to the activity itself.
		mContext = getApplicationContext();

		DrariViaApplication.getInstance().resetSearchResultsClickedItem();

		setContentView(R.layout.activity_search_results);

		mToolbar = findViewById(R.id.search_results_toolbar);
		setSupportActionBar(mToolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		mHeader = findViewById(R.id.view_header);
		mFooter = findViewById(R.id.view_footer);
		mRecyclerView = findViewById(R.id.ebayItemsList);

		mRecyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);
		mAdapter = new EbayItemsAdapter(itemsData, this);
		mRecyclerView.setAdapter(mAdapter);

		mRecyclerView.setHeaderView(mHeader)
				.setFooterView(mFooter)
				.setLoadMoreListener(this)
				.setOnScrollListener();

		mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		// Start and end offsets of the refresh spinner, in pixels. The pull gesture is disabled on
		// the next line, so the spinner only shows when setRefreshing is called from code.
		mSwipeRefreshLayout.setProgressViewOffset(false, -120, 350);
		mSwipeRefreshLayout.setEnabled(false);
		mSwipeRefreshLayout.setDistanceToTriggerSync(350);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				reload();
			}
		});

		mErrorView = findViewById(R.id.error_view);
		mErrorView.setVisibility(View.GONE);
		mErrorView.setOnRetryListener(new ErrorView.RetryListener() {
			@Override
			public void onRetry() {
				reload();
			}
		});

		Intent intent = getIntent();
		boolean fromSavedSearches = intent.getBooleanExtra("FROM_SAVED_SEARCHES", false);

		// Options passed in by the launching screen win; without them a clone of the manager's
		// current options is used, so later edits here do not touch the shared copy.
		SearchOptions paramsFromSearchActivity = (SearchOptions) intent.getSerializableExtra("SEARCH_OPTIONS");

		if (paramsFromSearchActivity != null) {
			mSearchOptions = paramsFromSearchActivity;
		} else {
			mSearchOptions = DrariViaManager.getInstance().getClonedSearchOptions();
		}

		updateSubtitle(0, true, null);

		getSupportActionBar().setTitle(mSearchOptions.commonOptions.keywords);

		showMainProgress();

		// The screen must be registered before makeQuery, or the first response events would
		// arrive with no subscriber.
		EventBusFactory.getEventBus().register(this);

		webSocketHandler = new DrariViaWebSocketHandler(this);
		makeQuery();

		mHeaderToolbar = findViewById(R.id.view_header_toolbar);

		setSellerBlock();

		mHeaderToolbar.inflateMenu(R.menu.menu_search_results_header);

		MenuItem itemView = mHeaderToolbar.getMenu().findItem(R.id.action_search_results_view);

		int id;
		if (DrariViaManager.getInstance().mSearchListLayout == SearchListLayout.SMALL_ICONS) {
			id = R.drawable.view_stream;
		} else {
			id = R.drawable.view_headline;
		}
		itemView.setIcon(ContextCompat.getDrawable(mContext, id));

		registerToHeaderToolbarClicks();

		refineMenuBtn = findViewById(R.id.refine_menu);
		refineMenuBtn.setClosedOnTouchOutside(true);

		FloatingActionButton saveSearch = findViewById(R.id.save_search);
		saveSearch.setOnClickListener(clickListener);

		FloatingActionButton btnRefineByCategory = findViewById(R.id.refine_by_category);
		btnRefineByCategory.setOnClickListener(clickListener);

		FloatingActionButton refineSearch = findViewById(R.id.refine);
		refineSearch.setOnClickListener(clickListener);

		FloatingActionButton refreshSearch = findViewById(R.id.refresh);
		refreshSearch.setOnClickListener(clickListener);

		// The refine menu turns accent-coloured when the options differ from the manager's, or
		// when a category other than "See-All-Categories" is chosen; each sub-button then shows
		// which of the two applies.
		boolean searchOptionsModified = DrariViaManager.getInstance().isSearchOptionsModified(mSearchOptions);
		boolean categorySelected = !mSearchOptions.commonOptions.category.equals("See-All-Categories");

		int colorAccent = ContextCompat.getColor(mContext, R.color.drarivia_colorAccent);
		int colorAccentRipple = ContextCompat.getColor(mContext, R.color.drarivia_colorAccent_ripple);
		int colorAccentPressed = ContextCompat.getColor(mContext, R.color.drarivia_colorAccent_pressed);

		int defaultColor = ContextCompat.getColor(mContext, R.color.drarivia_colorPrimary);
		int defaultColorRipple = ContextCompat.getColor(mContext, R.color.drarivia_colorPrimary_ripple);
		int defaultColorPressed = ContextCompat.getColor(mContext, R.color.drarivia_colorPrimary_pressed);

		int green = ContextCompat.getColor(mContext, R.color.drarivia_green);
		int greenRipple = ContextCompat.getColor(mContext, R.color.drarivia_green_ripple);
		int greenPressed = ContextCompat.getColor(mContext, R.color.drarivia_green_pressed);

		if (searchOptionsModified || categorySelected) {
			refineMenuBtn.setMenuButtonColorNormal(colorAccent);
			refineMenuBtn.setMenuButtonColorRipple(colorAccentRipple);
			refineMenuBtn.setMenuButtonColorPressed(colorAccentPressed);
		} else {
			refineMenuBtn.setMenuButtonColorNormal(defaultColor);
			refineMenuBtn.setMenuButtonColorRipple(defaultColorRipple);
			refineMenuBtn.setMenuButtonColorPressed(defaultColorPressed);
		}

		if (categorySelected) {
			btnRefineByCategory.setColorNormal(colorAccent);
			btnRefineByCategory.setColorRipple(colorAccentRipple);
			btnRefineByCategory.setColorPressed(colorAccentPressed);
		} else {
			btnRefineByCategory.setColorNormal(defaultColor);
			btnRefineByCategory.setColorRipple(defaultColorRipple);
			btnRefineByCategory.setColorPressed(defaultColorPressed);
		}

		if (mSearchOptions.originatedInCategoriesBrowse) {
			btnRefineByCategory.setVisibility(View.GONE);
		}

		// Saving needs loaded user data, and a search opened from the saved list is not offered
		// for saving again.
		if (!UserProfileService.getInstance().getUser().gotUserData() || fromSavedSearches) {
			saveSearch.setVisibility(View.GONE);
		}

		if (searchOptionsModified) {
			refineSearch.setColorNormal(colorAccent);
			refineSearch.setColorRipple(colorAccentRipple);
			refineSearch.setColorPressed(colorAccentPressed);
		} else {
			refineSearch.setColorNormal(defaultColor);
			refineSearch.setColorRipple(defaultColorRipple);
			refineSearch.setColorPressed(defaultColorPressed);
		}

		refreshSearch.setColorNormal(green);
		refreshSearch.setColorRipple(greenRipple);
		refreshSearch.setColorPressed(greenPressed);

		ImageView rightNowButton = findViewById(R.id.right_now_button);
		rightNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ebay.com/api/index.html"));
				startActivity(browserIntent);
			}
		});

		// Runs a connectivity check; on failure the error view replaces the spinner, and success
		// changes nothing because makeQuery has already been sent.
		new CheckNetworkConnection(SearchResultsActivity.this, new CheckNetworkConnection.OnConnectionCallback() {
			@Override
			public void onConnectionSuccess() {
			}

			@Override
			public void onConnectionFail(String errorMsg) {
				mErrorView.setTitle(R.string.oops);
				mErrorView.setSubtitle(R.string.no_internet_connection_subtitle);
				mErrorView.setVisibility(View.VISIBLE);
				removeMainProgress();
			}
		}).execute();
	}

	@Override
	protected void onPause() {
		try {
			EventBusFactory.getEventBus().unregister(this);
		} catch (Exception ignored) {

		}
		// Records whether a response was still arriving when events stopped being delivered, for
		// onResume to finish.
		mPausedInTransaction = inTransaction.get();
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		try {
			// Unregisters before registering so the screen always ends up with exactly one
			// registration, whether or not onPause ran; a failure from unregistering is ignored.
			EventBusFactory.getEventBus().unregister(this);
		} catch (Exception ignored) {

		}
		EventBusFactory.getEventBus().register(this);

		// The end of a response under way at onPause was dropped: end it with the items that
		// arrived before, so the flag clears and paging goes on.
		if (mPausedInTransaction) {
			mPausedInTransaction = false;
			gotEndResponseEvent(new EndResponseEvent());
		}

		// onItemClick stores the tapped position; -1 means nothing was opened. The row is
		// refreshed once and then reset, so a later resume does not update it again.
		int clickedItemPos = DrariViaApplication.getInstance().clickedSearchResultsPos;
		if (clickedItemPos > -1) {
			RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForLayoutPosition(clickedItemPos);
			mAdapter.updateItemStatus(clickedItemPos, vh);
			DrariViaApplication.getInstance().resetSearchResultsClickedItem();
		}
	}

	/**
	 * Shared by the refresh button, the error view's retry, pull-to-refresh and the cleanup event:
	 * it empties the list, shows the spinner, restores header padding, resets the subtitle to "0 …
	 * loading..." and sends a new search.
	 */
	private void reload() {

		mErrorView.setVisibility(View.GONE);
		Toast.makeText(mContext, R.string.reload, Toast.LENGTH_SHORT).show();
		mAdapter.clear();
		showMainProgress();
		mAdapter.addHeaderPaddingView();
		updateSubtitle(0, true, null);
		makeQuery();
	}

	private void registerToHeaderToolbarClicks() {

		mHeaderToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {

				switch (item.getItemId()) {

					case R.id.action_search_results_sort:

						// The saved sort index and direction seed the dialog and are compared on
						// confirm, so the manager is written only when the choice changes.
						int selectedItemFromSettings = DrariViaManager.getInstance().getDrariViaSort();
						int selectedDrariViaSortDirection = DrariViaManager.getInstance().getDrariViaSortDirection();

						final MaterialDialog materialDialog = new MaterialDialog.Builder(SearchResultsActivity.this)
								.customView(R.layout.sort_view, true)
								.negativeText(R.string.cancel)
								.positiveText(R.string.sort)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(MaterialDialog dialog, DialogAction which) {

										// Maps the checked radio button to a sort index from 0
										// (total price) to 6 (location). If no known id is
										// checked, the saved index stays, so sortByArray gets an
										// index the settings already held.
										int radioButtonID = radioGroup.getCheckedRadioButtonId();

										int sort = selectedItemFromSettings;

										if (radioButtonID == R.id.total_price) {
											sort = 0;
										} else if (radioButtonID == R.id.shipping) {
											sort = 1;
										} else if (radioButtonID == R.id.seller_feedback) {
											sort = 2;
										}
										if (radioButtonID == R.id.time_left) {
											sort = 3;
										} else if (radioButtonID == R.id.item_price) {
											sort = 4;
										} else if (radioButtonID == R.id.bids_count) {
											sort = 5;
										} else if (radioButtonID == R.id.location) {
											sort = 6;
										}

										String direction = directionView.getSelectedItem().toString();

										if (selectedItemFromSettings != sort) {
											DrariViaManager.getInstance().setDrariViaSort(sort);
										}

										// The spinner's text picks the direction: "Ascending"
										// gives 0 and anything else gives 1.
										int currentDrariViaSortDirection = (direction.equals("Ascending")) ? 0 : 1;
										if (selectedDrariViaSortDirection != currentDrariViaSortDirection) {
											DrariViaManager.getInstance().setDrariViaSortDirection(currentDrariViaSortDirection);
										}
										// Sorts the shared list in place; notifyDataSetChanged
										// redraws it, and the scroll and header reset put the user
										// at the top of the new order.
										SortUtilities.SortItems(itemsData, SortUtilities.sortByArray[sort], currentDrariViaSortDirection);

										mAdapter.notifyDataSetChanged();
										mRecyclerView.scrollToTop();
										mRecyclerView.returnHeaderFooterToInitial();
									}
								})
								.build();

						customView = materialDialog.getCustomView();
						radioGroup = customView.findViewById(R.id.sortRadioGroup);

						int realCount = radioGroup.getChildCount();
						// Clamps the saved index to the buttons that exist: a saved 9 with 7
						// buttons checks the button at index 6.
						int idx = Math.min(selectedItemFromSettings, realCount - 1);
						radioGroup.check(radioGroup.getChildAt(idx).getId());

						directionView = customView.findViewById(R.id.sort_direction);
						directionView.setSelection(selectedDrariViaSortDirection);

						materialDialog.show();
						return true;
					case R.id.action_search_results_view:

						// Toggles between the two layouts; any other layout value is left as it
						// is.
						if (DrariViaManager.getInstance().mSearchListLayout == SearchListLayout.SMALL_ICONS) {
							DrariViaManager.getInstance().mSearchListLayout = SearchListLayout.LARGE_ICONS;
						} else if (DrariViaManager.getInstance().mSearchListLayout == SearchListLayout.LARGE_ICONS) {
							DrariViaManager.getInstance().mSearchListLayout = SearchListLayout.SMALL_ICONS;
						}

						// A bottom-padding item at the end is removed before the list is handed to
						// a new adapter; addBottomPaddingItem below adds it again only if the list
						// still fits on screen.
						int lastOne = itemsData.size() - 1;
						if (lastOne > -1) {
							if (itemsData.get(lastOne).mIsBottomPadding) {
								itemsData.remove(lastOne);
							}
						}

						// A fresh adapter over the same list, so rows are created again for the
						// layout just chosen.
						mAdapter = new EbayItemsAdapter(itemsData, SearchResultsActivity.this);
						mRecyclerView.setAdapter(mAdapter);

						int id;

						if (DrariViaManager.getInstance().mSearchListLayout == SearchListLayout.SMALL_ICONS) {
							id = R.drawable.view_stream;
						} else {
							id = R.drawable.view_headline;
						}
						item.setIcon(ContextCompat.getDrawable(mContext, id));

						mRecyclerView.returnHeaderFooterToInitial();

						addBottomPaddingItem();

						// Persists the layout so later screens open with the same choice.
						DrariViaManager.getInstance().drariViaPrefs.put("SEARCH_LAYOUT", DrariViaManager.getInstance().mSearchListLayout);
						return true;
				}
				return false;
			}
		});
	}

	private void setSellerBlock() {
		String sellerName = mSearchOptions.commonOptions.sellerName;

		View sellerBlock = findViewById(R.id.items_for_seller_block);

		// The seller block shows only for a non-empty seller name. The reset button appears only
		// when translated keywords exist, because resetting leaves the search with its keywords
		// alone.
		if (sellerName != null && !sellerName.isEmpty()) {
			sellerBlock.setVisibility(View.VISIBLE);
			TextView tvSellerName = sellerBlock.findViewById(R.id.seller_name);
			tvSellerName.setText(sellerName);

			if (!mSearchOptions.commonOptions.keywordsTranslated.isEmpty()) {
				ImageButton resetSeller = sellerBlock.findViewById(R.id.reset_seller);
				resetSeller.setVisibility(View.VISIBLE);
				resetSeller.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mErrorView.setVisibility(View.GONE);
						Toast.makeText(mContext, R.string.seller_reset, Toast.LENGTH_SHORT).show();
						mAdapter.clear();
						// Clears the seller here and in the manager before re-querying, so the new
						// search and later screens both drop it.
						mSearchOptions.commonOptions.sellerName = "";

						DrariViaManager.getInstance().resetSeller();

						// Re-runs this method after 200 ms; with the name now empty it takes the
						// else branch and hides the block.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								setSellerBlock();
							}
						}, 200);
						showMainProgress();
						mAdapter.addHeaderPaddingView();
						updateSubtitle(0, true, null);
						makeQuery();
					}
				});
			}
		} else {
			sellerBlock.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search_results, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// The search action opens the search screen with a copy of the current options. Every
		// other item, including home/up, closes this screen.
		if (id == R.id.action_search_results_search) {
			Intent intent = new Intent(mContext, SearchActivity.class);

			SearchOptions params;
			try {
				// On CloneNotSupportedException the fallback is the manager's options carrying
				// over only the keywords and translated keywords, so other refinements are lost.
				params = (SearchOptions) mSearchOptions.clone();
			} catch (CloneNotSupportedException e) {

				params = DrariViaManager.getInstance().getClonedSearchOptions();
				params.commonOptions.keywords = mSearchOptions.commonOptions.keywords;
				params.commonOptions.keywordsTranslated = mSearchOptions.commonOptions.keywordsTranslated;
			}
			intent.putExtra("SEARCH_OPTIONS", params);
			startActivity(intent);
			return true;
		}

		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(View v) {
		// Header, footer and progress rows share the adapter, so the position is resolved from the
		// view, and views no longer bound to a position are ignored.
		int position = mRecyclerView.getChildAdapterPosition(v); // get the position here
		if (position != RecyclerView.NO_POSITION) {

			EbayItem item = mAdapter.get(position);
			// Remembered so onResume can refresh this row after the item screen closes.
			DrariViaApplication.getInstance().setSearchResultsClickedItem(item, position);

			Intent i = new Intent(mContext, ItemViewActivity.class);
			i.putExtra("WATCH_LIST_ITEM", false);
			try {
				// The item is passed as JSON from the shared websocket mapper. If serializing
				// fails, the item screen still starts but without the "ITEM" extra.
				i.putExtra("ITEM", WsMessage.objectMapper.writeValueAsString(item));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
			startActivity(i);
		}
	}

	@Override
	public boolean onLongItemClick(View v) {
		return false;
	}

	private void showMainProgress() {

		// The spinner shows only on an empty list; when items are present, paging uses the in-list
		// progress row instead.
		if (mAdapter.getItemCount() == 0) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
	}

	private void removeMainProgress() {
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void removeData(Object data, int position) {
	}

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {

			switch (view.getId()) {
				case R.id.save_search:

					// Saving needs both a signed-in user and loaded profile data; otherwise the
					// tap just closes the menu.
					if (UserProfileService.getInstance().getUser().isSignedIn() && UserProfileService.getInstance().getUser().gotUserData()) {

						SavedSearch savedSearch = new SavedSearch();

						savedSearch.search = mSearchOptions;
						SavedSearchesService.add(savedSearch);
					}
					break;

				case R.id.refine_by_category:
					Intent refineCategoryIntent = new Intent(mContext, RefineCategoriesActivity.class);
					SearchOptions categoryParams;
					try {
						categoryParams = (SearchOptions) mSearchOptions.clone();
						// The category screen gets its own ConcurrentHashMap copied from the
						// current histogram, so it holds the categories collected so far without
						// sharing this screen's map.
						categoryParams.categoriesHistogram = new ConcurrentHashMap<>(mSearchOptions.categoriesHistogram);
					} catch (CloneNotSupportedException e) {

						categoryParams = DrariViaManager.getInstance().getClonedSearchOptions();
						categoryParams.commonOptions.keywords = mSearchOptions.commonOptions.keywords;
						categoryParams.commonOptions.keywordsTranslated = mSearchOptions.commonOptions.keywordsTranslated;
					}
					refineCategoryIntent.putExtra("SEARCH_OPTIONS", categoryParams);
					startActivity(refineCategoryIntent);
					break;

				case R.id.refine:
					// The seller is persisted in the manager before refining, so the refine screen
					// sees the same seller this search uses.
					DrariViaManager.getInstance().persistSeller();

					Intent refineIntent = new Intent(mContext, RefineActivity.class);
					SearchOptions refineParams;
					try {
						refineParams = (SearchOptions) mSearchOptions.clone();
					} catch (CloneNotSupportedException e) {

						refineParams = DrariViaManager.getInstance().getClonedSearchOptions();
						refineParams.commonOptions.keywords = mSearchOptions.commonOptions.keywords;
						refineParams.commonOptions.keywordsTranslated = mSearchOptions.commonOptions.keywordsTranslated;
					}

					refineIntent.putExtra("SEARCH_OPTIONS", refineParams);
					startActivity(refineIntent);
					break;

				case R.id.refresh:
					reload();
					break;
			}
			// Runs after every button, so the floating menu always folds after an action.
			refineMenuBtn.close(true);
		}
	};

	private void nextPage() {
		// Sends only when no request is open. A failed serialization releases the flag at once, so
		// later scrolls can retry.
		if (!inTransaction.get()) {
			inTransaction.set(true);
			try {
				webSocketHandler.sendMessage(WsMessage.objectMapper.writeValueAsString(new WsNextPageMessage()));
			} catch (JsonProcessingException e) {
				inTransaction.set(false);
				e.printStackTrace();
			}
		}
	}

	private void makeQuery() {
		// Unlike nextPage, a new search sets the flag even if a request is open; the new query
		// replaces whatever was under way.
		inTransaction.set(true);
		try {
			mMoreItemsAvailable = true;
			// Clears the previous search's categories, buffered batches and the no-more-items
			// state, so nothing from an older response mixes into this one.
			mSearchOptions.categoriesHistogram.clear();
			localeToItems.values().forEach(List::clear);
			localeToItems.clear();
			mSearchOptions.advancedOptions.displayCurrency = DrariViaManager.getInstance().getDisplayCurrency();

			WsSearchMessage msg = new WsSearchMessage();

			WsSearchOptions wsSearchOptions = new WsSearchOptions(mSearchOptions.commonOptions, mSearchOptions.advancedOptions);
			ExtraSearchData extraSearchData = new ExtraSearchData();
			// Along with the options, the message carries the preferred locale, the user's blocked
			// sellers and countries as arrays, and the user's uid.
			extraSearchData.preferredLocale = DrariViaManager.getInstance().getPreferredLocale();

			List<String> blockedSellers = UserProfileService.getInstance().getUser().getBlockedSellers();
			List<String> blockedCountries = UserProfileService.getInstance().getUser().getBlockedCountries();
			extraSearchData.blockedSellers = blockedSellers.toArray(new String[0]);
			extraSearchData.blockedCountries = blockedCountries.toArray(new String[0]);
			extraSearchData.uid = UserProfileService.getInstance().getUser().uid;

			msg.setPayload(wsSearchOptions);
			msg.setExtraPayload(extraSearchData);

			webSocketHandler.sendMessage(WsMessage.objectMapper.writeValueAsString(msg));
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}

	@Subscribe
	public void gotEbayItemsWithoutShippingEvent(EbayItemsWithoutShippingEvent event) {
		Log.i("websocket", String.valueOf(Arrays.stream(event.items).count()));
		// A batch is keyed by its first item's locale, on the assumption that a batch holds one
		// locale; an empty batch is ignored. A second batch for the same locale replaces the first
		// one. Items are not shown yet, only buffered.
		if (event.items.length > 0) {
			String locale = event.items[0].locale;
			localeToItems.put(locale, new ArrayList<>(Arrays.asList(event.items)));
		}
	}

	@Subscribe
	public void gotFindItemsErrorEvent(FindItemsErrorEvent event) {
		// Reports the error, then runs the normal end-of-response path with an empty buffer and
		// mMoreItemsAvailable false, so the user gets the "no more items" toast and, on an empty
		// list, the "no items found" view.
		Toast.makeText(mContext, event.error, Toast.LENGTH_LONG).show();
		mMoreItemsAvailable = false;
		mSearchOptions.categoriesHistogram.clear();
		localeToItems.values().forEach(List::clear);
		localeToItems.clear();
		mAdapter.clear();
		inTransaction.set(false);
		gotEndResponseEvent(new EndResponseEvent());
	}

	@Subscribe
	public void gotEbayItemEvent(EbayItemEvent event) {
		Log.i("websocket", String.valueOf(event.item));
		String locale = event.item.locale;
		// Finds the buffered copy by locale and itemId and swaps in this updated item marked
		// shouldShow. An item whose locale or id is not buffered is dropped.
		List<EbayItem> itemsByLocale = localeToItems.get(locale);
		if (itemsByLocale != null) {
			Optional<EbayItem> itemOpt = itemsByLocale.stream().filter(item -> item.itemId.equals(event.item.itemId)).findFirst();
			if (itemOpt.isPresent()) {
				int idx = itemsByLocale.indexOf(itemOpt.get());
				event.item.shouldShow = true;
				itemsByLocale.set(idx, event.item);
			}
		}
	}

	@Subscribe
	public void gotEndResponseEvent(EndResponseEvent event) {
		// Flushes the buffer: only items with shouldShow set are added, locale by locale. The
		// buffer is then emptied and completion releases the flag, so the next page can be asked
		// for.
		onBeforeDisplayFirstItem();
		localeToItems.values().forEach(l -> l.stream().filter(item -> item.shouldShow).forEach(this::onDisplayEbayItem));
		localeToItems.clear();
		onGetEbayItemsComplete(mMoreItemsAvailable);
	}

	@Subscribe
	public void gotNoMoreItemsEvent(NoMoreItemsEvent event) {
		// Only records the state; the flag takes effect when this response's end event reaches
		// onGetEbayItemsComplete.
		mMoreItemsAvailable = false;
	}

	@Subscribe
	public void gotCleanupEvent(CleanupEvent event) {
		// Resets all response state and runs a full reload, which sends a new search.
		mMoreItemsAvailable = true;
		mSearchOptions.categoriesHistogram.clear();
		localeToItems.values().forEach(List::clear);
		localeToItems.clear();
		mAdapter.clear();
		reload();
	}

	@Subscribe
	public void categoriesEvent(CategoriesEvent event) {
		// Each category entry is stored into mSearchOptions by id through the manager;
		// refine-by-category later hands a copy of it on.
		Arrays.stream(event.categories).forEach(categoryHistogram -> DrariViaManager.getInstance().putCategory(mSearchOptions, categoryHistogram.id, categoryHistogram));
	}

	private void showHeaderFooter() {
		// The header padding row is added only when a header view is set, so the first item is not
		// drawn under the header.
		if (mRecyclerView.hasHeader()) {
			mAdapter.addHeaderPaddingView();
			mHeader.setVisibility(View.VISIBLE);
		}

		if (mRecyclerView.hasFooter()) {
			mFooter.setVisibility(View.VISIBLE);
		}
	}

	private void onBeforeDisplayFirstItem() {
		showHeaderFooter();
		removeMainProgress();
	}

	private void onDisplayEbayItem(EbayItem ebayItem) {
		// Auction items get a fresh time left from now to their end time in Joda's ISO form, so
		// one hour left gives "PT3600S".
		if (ebayItem.auction) {
			DateTime currentDate = new DateTime();
			DateTime endDate = new DateTime(ebayItem.endTime);
			Duration duration = new Duration(currentDate, endDate);
			ebayItem.timeLeft = duration.toString();
		}

		mAdapter.addItem(ebayItem, true);
		// The subtitle names the locale being processed, so 12 shown items from locale "x" give
		// "12 <items> , processing x..." with the items string resource in between.
		updateSubtitle(mAdapter.getRealItemsCount(), true, ebayItem.locale);
	}

	private void onGetEbayItemsComplete(boolean moreItemsAvailable) {

		// Releases the flag first so the delayed load-more check below, and any scroll, can start
		// the next page. The paging progress row from onLoadMore is removed here.
		inTransaction.set(false);
		removeMainProgress();
		mAdapter.removeProgressItem();
		updateSubtitle(mAdapter.getRealItemsCount(), false, null);

		if (moreItemsAvailable) {

			// After one second the list is asked whether it should load more, but only if no
			// request started in the meantime; this lets a short first page fill the screen
			// without a scroll.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!inTransaction.get()) {
						mRecyclerView.checkIfShouldLoadMore();
					}
				}
			}, 1000);

		} else {

			// With no real items, header and footer are shown and the adapter is emptied, dropping
			// padding rows, before the "no items found" view without a retry button takes over.
			if (!mAdapter.hasRealItems()) {

				showHeaderFooter();
				mAdapter.clear();
			}

			Toast.makeText(mContext, R.string.no_more_items, Toast.LENGTH_SHORT).show();

			if (!mAdapter.hasRealItems()) {
				mErrorView.showRetryButton(false);
				mErrorView.setSubtitle(R.string.no_items_found_subtitle);
				mErrorView.setTitle(R.string.no_items_found);
				mErrorView.setVisibility(View.VISIBLE);
			}

			addBottomPaddingItem();
		}
	}

	private void updateSubtitle(int count, boolean seeMore, String locale) {
		// Negative counts show as 0. With seeMore false there is no suffix; otherwise the suffix
		// is " loading..." or ", processing <locale>..." when a locale is given.
		count = Math.max(0, count);
		String localeSuffix = locale != null ? ", processing " + locale + "..." : " loading...";
		String suffix = !seeMore ? "" : localeSuffix;
		String subtitle = count + " " + getString(R.string.items) + suffix;
		mToolbar.setSubtitle(subtitle);
	}

	private void addBottomPaddingItem() {

		// Waits 500 ms for layout, then appends a progress-flagged padding item with id
		// "BOTTOM_PADDING" only when every row already fits on screen and real items exist; the
		// layout toggle strips it again.
		new Handler().postDelayed(new Runnable() {
			public void run() {

				if (mRecyclerView.allItemsCompletelyVisible() && mAdapter.hasRealItems()) {

					EbayItem item = new EbayItem();
					item.mIsProgress = true;
					item.mIsBottomPadding = true;
					item.itemId = "BOTTOM_PADDING";
					mAdapter.addItem(item);
				}
			}
		}, 500);
	}

	@Override
	public boolean isInTransaction() {
		// Lets the list's load-more logic skip its triggers while a request is open.
		return inTransaction.get();
	}

	@Override
	public void onLoadMore(boolean shouldScrollToBottom) {

		// Adds a progress row and updates the subtitle before sending. nextPage still sends
		// nothing if a request is open, and the row is removed when the current response
		// completes.
		if (mMoreItemsAvailable) {
			EbayItem progressItem = new EbayItem();
			progressItem.mIsProgress = true;
			mAdapter.addItem(progressItem);
			updateSubtitle(mAdapter.getRealItemsCount(), true, null);
			if (shouldScrollToBottom) {
				mRecyclerView.scrollToBottom();
			}
			nextPage();
		}
	}
}

/*
 * Runs one paged search across several locales, using one GetItemsRequest per locale, and reports
 * progress to an IGetEbayItemsListener. MakeMultiRequest counts the locales that still have pages
 * and starts the first one. Each GetItemsTask then reports its page size through
 * updateTotalItemsCount and each item through onEbayItemProcessed. Atomic counters decide when to
 * start the next locale and when the batch is complete. Init must run first so the map has a
 * request for each selected locale; stopAllRequests cancels the tasks and clears the counters.
 */
package com.drarivia.app.classes;

import com.drarivia.app.interfaces.IEbayItemProcessedListener;
import com.drarivia.app.interfaces.IGetEbayItemsListener;
import com.drarivia.app.tasks.GetItemsTask;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ExtendedRequest implements IEbayItemProcessedListener {

	public final AtomicBoolean inTransaction = new AtomicBoolean(false);

	private final AtomicBoolean mGotFirstItem = new AtomicBoolean(false);
	private final AtomicInteger mTotalItemsCount = new AtomicInteger(0);
	private final AtomicInteger mItemsProcessedCount = new AtomicInteger(0);
	/**
	 * Number of locales that have reported their total in the current batch; it is compared with
	 * mRequestsWithMoreItemsAvailable.
	 */
	private final AtomicInteger mUpdatesOfTotalItemsCount = new AtomicInteger(0);

	private int mSelectedLocaleIdx;
	private SearchOptions mSearchOptions;
	private final HashMap<String, GetItemsRequest> mRequestsMap = new HashMap<String, GetItemsRequest>();
	private IGetEbayItemsListener mRequestListener;
	/**
	 * Number of locales given a new task in the current batch.
	 */
	private int mRequestsWithMoreItemsAvailable = 0;

	public void Reset() {
		inTransaction.set(false);
	}

	public ExtendedRequest(SearchOptions searchOptions) {
		mSearchOptions = searchOptions;
	}

	public ExtendedRequest Init() {
		// Fresh GetItemsRequest objects replace any earlier page state for every selected locale.
		mRequestsMap.clear();
		for (String locale : mSearchOptions.advancedOptions.selectedLocales) {
			mRequestsMap.put(locale, new GetItemsRequest());
		}
		return this;
	}

	public void stopAllRequests() {
		CancelAllTasks();
		mTotalItemsCount.set(0);
		mItemsProcessedCount.set(0);
		mUpdatesOfTotalItemsCount.set(0);
		mGotFirstItem.set(false);
	}

	private void CancelAllTasks() {
		for (GetItemsRequest request : mRequestsMap.values()) {
			GetItemsTask task = request.getTask();
			if (task != null) {
				task.cancelShippingTasks();
				task.cancel(true);
			}
		}
	}

	public void MakeMultiRequest(IGetEbayItemsListener listener, SearchOptions searchOptions) {
		mSearchOptions = searchOptions;
		mRequestsWithMoreItemsAvailable = 0;
		mRequestListener = listener;
		mSearchOptions.updateItemsPerPage();
		mSearchOptions.categoriesHistogram.clear();
		String[] selectedLocales = searchOptions.advancedOptions.selectedLocales;
		// With no locale selected the search runs on EBAY-US, which then needs its request and
		// must be the locale that executeGetItemsTask reads.
		if (selectedLocales.length == 0) {
			selectedLocales = new String[]{"EBAY-US"};
			mSearchOptions.advancedOptions.selectedLocales = selectedLocales;
			Init();
		}
		for (String locale : selectedLocales) {
			setGetItemsTask(locale);
		}
		// No locale has pages left, so the listener is told the search is complete, with nothing
		// more available, without any task running.
		if (mRequestsWithMoreItemsAvailable == 0) {
			mRequestListener.onGetEbayItemsComplete(false);
		} else {
			mSelectedLocaleIdx = 0;
			executeGetItemsTask();
		}
	}

	private void executeGetItemsTask() {
		// Guards the array index, which the callbacks increment without a bounds check.
		if (mSelectedLocaleIdx >= mSearchOptions.advancedOptions.selectedLocales.length) {
			return;
		}
		String selectedLocale = mSearchOptions.advancedOptions.selectedLocales[mSelectedLocaleIdx];
		GetItemsRequest request = mRequestsMap.get(selectedLocale);
		// A locale without a request or without further pages is skipped by recursing to the next
		// index; past the last locale nothing runs.
		if (request != null && request.hasMoreItemsAvailable()) {
			request.incrementCurrentPage();
			request.getTask().execute(mSearchOptions, selectedLocale, request.getCurrentPage());
			mRequestListener.onStartLocaleProcessing(selectedLocale);
		} else {
			if (mSelectedLocaleIdx < mSearchOptions.advancedOptions.selectedLocales.length - 1) {
				mSelectedLocaleIdx++;
				executeGetItemsTask();
			}
		}
	}

	private void setGetItemsTask(String locale) {
		GetItemsRequest request = mRequestsMap.get(locale);
		if (request != null && request.hasMoreItemsAvailable()) {
			mRequestsWithMoreItemsAvailable++;
			request.setTask(new GetItemsTask(this, request));
		}
	}

	@Override
	public void onEbayItemProcessed(EbayItem item) {
		// Filtered items still count toward the processed total but are not shown;
		// onBeforeDisplayFirstItem fires once per batch, before the first visible item.
		if (!item.isFiltered()) {
			if (!mGotFirstItem.get()) {
				mGotFirstItem.set(true);
				mRequestListener.onBeforeDisplayFirstItem();
			}
			mRequestListener.onDisplayEbayItem(item);
		}
		// When the processed count reaches the totals reported so far, either every locale has
		// reported and the batch ends, or the next locale starts. For example, with two locales
		// where the first reports 10, after the 10th item the update count is 1 of 2, so the
		// second locale starts.
		if (mItemsProcessedCount.incrementAndGet() == mTotalItemsCount.get()) {
			if (mUpdatesOfTotalItemsCount.get() == mRequestsWithMoreItemsAvailable) {
				mTotalItemsCount.set(0);
				mItemsProcessedCount.set(0);
				mUpdatesOfTotalItemsCount.set(0);
				mGotFirstItem.set(false);
				mRequestListener.onGetEbayItemsComplete(hasMoreItemsAvailable());
			} else {
				mSelectedLocaleIdx++;
				executeGetItemsTask();
			}
		}
	}

	@Override
	public void updateTotalItemsCount(int totalItemsCount) {
		mTotalItemsCount.addAndGet(totalItemsCount);
		if (mUpdatesOfTotalItemsCount.incrementAndGet() == mRequestsWithMoreItemsAvailable) {
			if (mTotalItemsCount.get() == 0) {
				mRequestListener.onGetEbayItemsComplete(false);
			} else {
				// Locales run one after another, so when the last one reports zero, all earlier
				// items were already processed and no further onEbayItemProcessed call will close
				// the batch; it is closed here instead.
				if (totalItemsCount == 0) {
					mTotalItemsCount.set(0);
					mItemsProcessedCount.set(0);
					mUpdatesOfTotalItemsCount.set(0);
					mGotFirstItem.set(false);
					mRequestListener.onGetEbayItemsComplete(hasMoreItemsAvailable());
				}
			}
		} else {
			// A locale with no items never triggers onEbayItemProcessed, so the next locale has to
			// be started from here.
			if (totalItemsCount == 0) {
				mSelectedLocaleIdx++;
				executeGetItemsTask();
			}
		}
	}

	/**
	 * True if any locale still has pages, which tells the listener whether another batch can be
	 * requested.
	 */
	private boolean hasMoreItemsAvailable() {
		for (GetItemsRequest request : mRequestsMap.values()) {
			if (request.hasMoreItemsAvailable()) {
				return true;
			}
		}
		return false;
	}
}

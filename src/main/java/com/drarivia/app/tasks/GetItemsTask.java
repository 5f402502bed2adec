/*
 * Runs one page of a search for one locale. In the background it streams the JSON response from a
 * built request URL and fills the item list, page totals and ack. It stores category histograms in
 * the manager and, unless the page is empty or failed, calls postParse on each item.
 * FinishItemProcessing publishes finished items strictly in list order through the mNextToPublish
 * counter, so an item that finishes early waits for earlier ones. Shipping tasks are kept in
 * mGetShippingTasks so that cancelShippingTasks can stop them.
 */
package com.drarivia.app.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.drarivia.app.classes.CategoryHistogram;
import com.drarivia.app.classes.Constants;
import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.GetItemsRequest;
import com.drarivia.app.classes.SearchOptions;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.interfaces.IEbayItemProcessedListener;
import com.drarivia.app.interfaces.IGetTranslationListener;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GetItemsTask extends AsyncTask<Object, EbayItem, Void> implements IGetTranslationListener {
	
	public SearchOptions mSearchOptions;
	private String mLocale;
	private IEbayItemProcessedListener mListener = null;
	public ArrayList<EbayItem> mItemsArray = new ArrayList<EbayItem>();
	private int mItemsCount = 0;
	private int mCurrentPage = 1;
	private int mTotalPages;
	public ArrayList<GetShippingTask> mGetShippingTasks = new ArrayList<GetShippingTask>();
	private boolean mNoMorePages = false;
	/**
	 * Starts as FAILURE, so if the ack field is never read, even after an exception, the page is
	 * treated as failed.
	 */
	private String mAck = Constants.FAILURE;
	private boolean mCancelingShippingTasks = false;
	private AtomicBoolean mGotFirstItem = new AtomicBoolean(false);
	private GetItemsRequest mParentRequest;
	/**
	 * Index in mItemsArray of the next item to publish; all lower indexes are already published.
	 */
	private final AtomicInteger mNextToPublish = new AtomicInteger(0);
	
	// constructor
	public GetItemsTask(IEbayItemProcessedListener listener, GetItemsRequest request)
	{
		mListener = listener;
		mParentRequest = request;
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		
		// Expects arguments in order: SearchOptions, locale String, page number as Integer.
		mSearchOptions = (SearchOptions)params[0];
		mLocale = (String)params[1];
		mCurrentPage = (Integer)params[2];
		// Reset so publishing for this page starts at index 0.
		mNextToPublish.set(0);
		getItemsFromJson();
		// The parent request gets totals and ack before any item is processed.
		mParentRequest.setTotalPages(mTotalPages);
		mParentRequest.setAck(mAck);
		
		// An empty or failed page drops any parsed items, and onPostExecute then reports a count
		// of 0.
		if(!mNoMorePages && !mAck.equals(Constants.FAILURE))
		{
			int size = mItemsArray.size();
			for(int i=0; i<size; i++)
			{
				EbayItem item = mItemsArray.get(i);
				// The slot index lets FinishItemProcessing keep the publishing order.
				item.idxInOrgArray = i;
				item.postParse(this);
			}
		}
		else mItemsArray.clear();		
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate(EbayItem... items) {
		
		// Only the first published item sends the total count, ahead of the item itself.
		if(!mGotFirstItem.get())
		{
			mListener.updateTotalItemsCount(mItemsCount);
			mGotFirstItem.set(true);
		}
		
		mListener.onEbayItemProcessed(items[0]);
	}
	
	@Override
    protected void onPostExecute(Void param) {
		
		if(mNoMorePages || mAck.equals(Constants.FAILURE))
		{
			mListener.updateTotalItemsCount(0);
		}		
	}
	
	/**
	 * Marks the item finished and publishes it only if it is next in order, then flushes any run
	 * of already finished items after it. Example: items 0, 1, 2 where 1 finishes first: it is
	 * only marked. When 0 finishes it is published, the counter moves to 1, item 1 is flushed and
	 * the counter moves to 2. The loop stops at unfinished 2, which publishes itself later.
	 */
	public void FinishItemProcessing(EbayItem item) {
		
		item.finishedProcessing = true;
		int nextIdx = item.idxInOrgArray;
		
		if(mNextToPublish.get() == nextIdx)
		{	
			publishProgress(item);
			mNextToPublish.getAndIncrement();
			nextIdx++;
			
			for(int i=nextIdx; i<mItemsArray.size(); i++)
			{
				EbayItem nextItem = mItemsArray.get(i);
				
				if(nextItem.finishedProcessing)
				{
					publishProgress(nextItem);
					mNextToPublish.getAndIncrement();
				}
				else break;
			}
		}		
	}
	
	public void cancelShippingTasks() {
		// The flag makes addShippingTask skip additions, so the list is not changed while it is
		// walked and cleared.
		mCancelingShippingTasks = true;
		
		for(GetShippingTask task : mGetShippingTasks)
		{
			task.cancel(true);
		}
		
		mGetShippingTasks.clear();
		mCancelingShippingTasks = false;
	}
	
	public void getItemsFromJson() {

		// Blocked sellers go into the request as one comma-joined string, e.g. ["a","b"] becomes
		// "a,b".
		String blockedSellersStr = TextUtils.join(",", UserProfileService.getInstance().getUser().blockedSellers);

		try {
			// With translation on and keywords not yet translated, no request is sent here;
			// onGotTranslation stores the text, sets isTranslated and calls back in, so that pass
			// builds the URL.
			if(DrariViaManager.getInstance().translateQueries() && !mSearchOptions.isTranslated)
			{
				Utilities.getGoogleTranslation(mSearchOptions.commonOptions.keywordsTranslated, this);
			}
			else
			{
				String reqUrl = Utilities.PrepareFindItemsAdvancedRequest(mSearchOptions, mLocale, blockedSellersStr, mCurrentPage);
				getItemsFromUrl(reqUrl);
			}		
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	
	private void getItemsFromUrl(String reqUrl)
	{
		// "See-All-Categories" means no category is chosen; the histogram branch below stores
		// categories differently in that case.
		boolean categorySelected = !mSearchOptions.commonOptions.category.equals("See-All-Categories");
		
		// Any exception, from the network or the parser, ends the walk and keeps whatever was read
		// so far.
		try {
			
			JsonParser jp = Utilities.factory.createParser(new URL(reqUrl));
			
			// Walks tokens until the parser closes or runs out; each branch matches a field name
			// and steps forward to its value.
			while(!jp.isClosed())
			{
				 JsonToken jsonToken = jp.nextToken();
				 
				 if(jsonToken == null)
	             {
					 jp.close();
					 break;
	             }
				 
				 else if ((JsonToken.FIELD_NAME.equals(jsonToken)) && ("ack".equals(jp.getCurrentName())))
		         {
		            // current token is "ack", thus move to next token to find "Success" string as we expect
		             jsonToken = jp.nextToken();
		             // The value is read two tokens past the field name, so one wrapping token is
		             // expected between them.
		             jsonToken = jp.nextToken();
		             mAck = jp.getText();
		         }
				 
				 else if ((JsonToken.FIELD_NAME.equals(jsonToken)) && ("searchResult".equals(jp.getCurrentName())))
		         {
					 jp.nextToken();
					 jp.nextToken();
					 jp.nextToken();
					 // jsonToken still holds the searchResult FIELD_NAME here, so this test rests
					 // on the current name being "@count".
					 if ((JsonToken.FIELD_NAME.equals(jsonToken)) && ("@count".equals(jp.getCurrentName())))
			         {
			            // current token is "@count", thus move to next token to find count value
			             jp.nextToken();
			             mItemsCount = jp.getValueAsInt();
			         }
					 
					 // A count of 0, including an @count that was never read, ends parsing and
					 // marks the page as having no more pages.
					 if(mItemsCount == 0)
					 {
						 mNoMorePages = true;
						 jp.close();
						 break;
					 }
					 
					 jsonToken = jp.nextToken();
					 
					 if ((JsonToken.FIELD_NAME.equals(jsonToken)) && ("item".equals(jp.getCurrentName())))
		             {
						 // current token is "item", thus move past it before parsing the items
						 jp.nextToken();
						 // Each parse call is expected to consume one item, so the loop runs until
						 // the list holds @count items.
						 while(mItemsArray.size() < mItemsCount)
						 {
							 EbayItem item = new EbayItem();
							 item.locale = mLocale;
							 item.availableTo = mSearchOptions.advancedOptions.availableTo;
							 item.parse(jp);
							 mItemsArray.add(item);
						 }
		             }
				 }
				 				 
				 else if ((JsonToken.FIELD_NAME.equals(jsonToken)) && ("pageNumber".equals(jp.getCurrentName())))
		         {
		            // current token is "pageNumber", thus move forward to find the page number value
					 jp.nextToken();
					 jp.nextToken();
					 int currentPage = jp.getValueAsInt();
					 
					 // Asking for a page past what the response returns ends the search, e.g.
					 // requested page 5 with pageNumber 4.
					 if(mCurrentPage > currentPage)
					 {
						 // no more pages
						 mNoMorePages = true;
						 jp.close();
						 break;
					 }
		         }
				 
				 else if ((JsonToken.FIELD_NAME.equals(jsonToken)) && ("totalPages".equals(jp.getCurrentName())))
		         {
		            // current token is "totalPages", thus move forward to find the total pages value
					 jp.nextToken();
					 jp.nextToken();
		             mTotalPages = jp.getValueAsInt();
		         }
				 
				 else if ((JsonToken.FIELD_NAME.equals(jsonToken)) && ("categoryHistogram".equals(jp.getCurrentName())))
		         {
					 List<CategoryHistogram> categories =  CategoryHistogram.parseRoot(jp, mLocale); 
					 
					 // With a category chosen, only the first histogram entry is stored, marked as
					 // root, together with its direct children; otherwise every top-level entry is
					 // stored.
					 if(categorySelected)
					 {
						 if(categories.size() > 0)
						 {
							 CategoryHistogram category = categories.get(0);
							 category.isRoot = true;
							 DrariViaManager.getInstance().putCategory(mSearchOptions, category.id, category);
							 
							 for(CategoryHistogram child : category.children)
							 {
								 DrariViaManager.getInstance().putCategory(mSearchOptions, child.id, child);
							 }
						 }
					 }
					 else
					 {
						 for(CategoryHistogram category : categories)
						 {
							 DrariViaManager.getInstance().putCategory(mSearchOptions, category.id, category);
						 }
					 } 
		         }
			}
		}
		catch (Exception e) {} 
	}
	
	public void addShippingTask(GetShippingTask task)
	{
		// Additions made while cancelShippingTasks runs are dropped, not queued.
		if(!mCancelingShippingTasks)mGetShippingTasks.add(task);
	}
	
	@Override
	public void onGotTranslation(String translation) {
		// Marking the options as translated makes the re-entered getItemsFromJson take the URL
		// branch rather than translating again.
		mSearchOptions.commonOptions.keywordsTranslated = translation;
		mSearchOptions.isTranslated = true;
		getItemsFromJson();		
	}
	
	@Override
	protected void onCancelled() {}
}

/*
 * Fetches one item's details in the background, optionally with description and details, then
 * stamps the result with a caller-set index and hands it to the listener on the UI thread.
 */
package com.drarivia.app.tasks;

import android.os.AsyncTask;

import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.interfaces.IGetItemDetailsListener;

public class GetItemDetailsTask extends AsyncTask<String, Integer, EbayItem>{
	
	IGetItemDetailsListener mListener = null;
	private boolean mIncludeDescription = false;
	private boolean mIncludeDetails = false;
	/**
	 * Stays -1 unless setItemIndex is called before the task finishes.
	 */
	int mIndex = -1;
	
	// constructor
	public GetItemDetailsTask(IGetItemDetailsListener listener){
		mListener = listener;		
	}
	
	// constructor
	public GetItemDetailsTask(IGetItemDetailsListener listener, boolean includeDescription, boolean includeDetails){
		mListener = listener;
		mIncludeDescription = includeDescription;
		mIncludeDetails = includeDetails;
	}
	
	public void setItemIndex(final int idx)
	{
		mIndex = idx;
	}
	
	@Override
	protected EbayItem doInBackground(String... params) {
		
    	return Utilities.getItemDetails(params[0], mIncludeDescription, mIncludeDetails);
	}
	
	@Override
    protected void onPostExecute(EbayItem result) {
		// The index travels on the item, so the listener gets it with no separate argument.
		result.idxInOrgArray = mIndex;
		mListener.onGotItemDetails(result);
    }
	
	@Override
	protected void onCancelled() {}	
}

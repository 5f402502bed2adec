/*
 * Looks up shipping for one item in the background, then applies post-shipping filters and reports
 * the item. Each constructor sets only one receiver, a parent GetItemsTask or a listener, and
 * onPostExecute notifies whichever is non-null.
 */
package com.drarivia.app.tasks;

import android.os.AsyncTask;

import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.interfaces.IGetShippingListener;

public class GetShippingTask extends AsyncTask<EbayItem, Integer, EbayItem>{
	
	GetItemsTask mGetItemsTask = null;
	IGetShippingListener mListener;	
	
	public GetShippingTask(IGetShippingListener listener)
	{
		mListener = listener;
	}
	
	public GetShippingTask(GetItemsTask task){
		mGetItemsTask = task;
	}
	
	@Override
	protected EbayItem doInBackground(EbayItem... params) {
		try {
			// Errors are swallowed, so the item is still returned and filtered even when the
			// lookup fails.
			Utilities.getShipping(params[0]);
		}
		catch(Exception e)
		{}
    	return params[0]; 
	}
	
	@Override
    protected void onPostExecute(EbayItem item) {
		item.applyPostShippingFilters();
		// This runs on the UI thread, so the parent's ordered publishing is driven from there.
		if(mGetItemsTask != null)mGetItemsTask.FinishItemProcessing(item);
		if(mListener != null) mListener.onGotItemShipping(item);
    }
	
	@Override
	protected void onCancelled() {}
	
}

/*
 * Runs one watch-list database action in the background through the manager, chosen by the enum in
 * the first argument, then reports the action and any loaded items to the listener on the UI
 * thread. Only GET_ALL_ITEMS returns loaded items; all other actions report an empty list.
 */
package com.drarivia.app.tasks;

import android.os.AsyncTask;

import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.WatchListDataSource;
import com.drarivia.app.interfaces.ISQLiteListener;

import java.util.ArrayList;
import java.util.List;

public class SQLiteWorkerTask extends AsyncTask<Object, String, List<EbayItem>>{
	
	ISQLiteListener mListener;
	/**
	 * Set in doInBackground and read in onPostExecute, so the listener learns which action
	 * finished.
	 */
	WatchListDataSource.WatchListActions mAction;
	
	public SQLiteWorkerTask(ISQLiteListener listener)
	{
		mListener = listener;
	}
	
	@Override
	protected List<EbayItem> doInBackground(Object... params) {
		
		List<EbayItem> items = new ArrayList<EbayItem>();
		
		mAction = (WatchListDataSource.WatchListActions) params[0];
		
		switch(mAction)
		{
			case GET_ALL_ITEMS:
				items = DrariViaManager.getInstance().loadWatchList();
				break;
				
			case REMOVE_ALL_ITEMS:
				DrariViaManager.getInstance().clearWatchListDB();
				break;
		
			case ADD_ITEM:
				// ADD_ITEM and REMOVE_ITEM need the EbayItem as the second argument.
				DrariViaManager.getInstance().addWatchItemToDB((EbayItem) params[1]);
				break;
				
			case REMOVE_ITEM:
				DrariViaManager.getInstance().deleteWatchItemFromDB((EbayItem) params[1]);
				break;
				
			default:
				break;
		}		
		
    	return items;
	}
	
	@Override
    protected void onPostExecute(List<EbayItem> result) {
		mListener.onSQLTaskFinished(mAction, result);
    }
}

/*
 * Loads categories in the background from one string argument through Utilities.getCategories,
 * then passes the list, possibly null, to the listener on the UI thread.
 */
package com.drarivia.app.tasks;

import android.os.AsyncTask;

import com.drarivia.app.classes.Category;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.interfaces.IGetCategoriesListener;

import java.util.ArrayList;

public class GetCategoriesTask extends AsyncTask<String, String, ArrayList<Category>> {

	IGetCategoriesListener mListener = null;
	
	public GetCategoriesTask(IGetCategoriesListener listener) {
		mListener = listener;	
	}
	
	@Override
	protected ArrayList<Category> doInBackground(String... params) {
		// Only the first argument is used; execute must get at least one.
		return Utilities.getCategories(params[0]);
	}
	
	@Override
    protected void onPostExecute(ArrayList<Category> result) {
		mListener.onGotCategories(result);
    }
}

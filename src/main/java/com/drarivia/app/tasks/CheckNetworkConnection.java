package com.drarivia.app.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.drarivia.app.R;

/**
 * Checks whether the device has an active, connected network and reports the result to the
 * callback on the UI thread.
 */
public class CheckNetworkConnection extends AsyncTask<Void, Void, Boolean> {

	public interface OnConnectionCallback {
		void onConnectionSuccess();

		void onConnectionFail(String errorMsg);
	}

	private final Context mContext;
	private final OnConnectionCallback mCallback;

	public CheckNetworkConnection(Context context, OnConnectionCallback callback) {
		// The application context is kept so a finished activity is not held by the task.
		mContext = context.getApplicationContext();
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	@Override
	protected void onPostExecute(Boolean connected) {
		if (connected) {
			mCallback.onConnectionSuccess();
		} else {
			mCallback.onConnectionFail(mContext.getString(R.string.no_internet_connection_subtitle));
		}
	}
}

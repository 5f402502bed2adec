package com.drarivia.app.interfaces;

import com.drarivia.app.classes.Constants;

public interface IWatchListListener {

	/**
	 * Reports whether the list is now empty, plus the index and kind of change.
	 */
	void onWatchListChanged(final boolean watchListEmpty, int lastIndex, final Constants.NotifyAction action);
}

package com.drarivia.app.interfaces;

import com.drarivia.app.classes.Constants;

public interface IWatchListListener {

	/**
	 * Reports whether the watch-list fragment should update, plus the position (-1 for none) and
	 * kind of change.
	 */
	void onWatchListChanged(final boolean updateWatchListFragment, int position, final Constants.NotifyAction action);
}

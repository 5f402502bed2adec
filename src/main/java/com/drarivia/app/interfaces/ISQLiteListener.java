/*
 * Callback that SQLiteWorkerTask invokes with its action and the loaded items, which are empty
 * except for GET_ALL_ITEMS.
 */
package com.drarivia.app.interfaces;

import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.WatchListDataSource;

import java.util.List;

public interface ISQLiteListener {

	void onSQLTaskFinished(WatchListDataSource.WatchListActions action, List<EbayItem> items);
}

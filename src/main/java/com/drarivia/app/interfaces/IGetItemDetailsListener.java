/*
 * Callback that gets the item filled in by GetItemDetailsTask.
 */
package com.drarivia.app.interfaces;

import com.drarivia.app.classes.EbayItem;

public interface IGetItemDetailsListener {
	void onGotItemDetails(EbayItem item);
}

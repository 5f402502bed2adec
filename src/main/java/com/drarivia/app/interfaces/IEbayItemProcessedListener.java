/*
 * Callbacks for each finished search item and for the total item count.
 */
package com.drarivia.app.interfaces;

import com.drarivia.app.classes.EbayItem;

public interface IEbayItemProcessedListener {

	void onEbayItemProcessed(EbayItem item);	

	void updateTotalItemsCount(final int itemsCount);
}

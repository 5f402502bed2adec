package com.drarivia.app.interfaces;

import com.drarivia.app.classes.EbayItem;

/**
 * Callbacks for a search run; isCanceled separates a cancelled run from a finished one.
 */
public interface IGetEbayItemsListener {

	void onGetEbayItemsComplete(boolean isCanceled);

	void onDisplayEbayItem(EbayItem ebayItem);

	void onStartLocaleProcessing(final String locale);
	
	void onBeforeDisplayFirstItem();
}

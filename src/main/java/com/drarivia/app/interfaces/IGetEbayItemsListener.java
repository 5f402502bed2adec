package com.drarivia.app.interfaces;

import com.drarivia.app.classes.EbayItem;

/**
 * Callbacks for a search run; moreItemsAvailable tells whether a next page can be asked for.
 */
public interface IGetEbayItemsListener {

	void onGetEbayItemsComplete(boolean moreItemsAvailable);

	void onDisplayEbayItem(EbayItem ebayItem);

	void onStartLocaleProcessing(final String locale);
	
	void onBeforeDisplayFirstItem();
}

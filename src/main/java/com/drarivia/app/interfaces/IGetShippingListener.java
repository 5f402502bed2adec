/*
 * Callback that gets an item after its shipping lookup and post-shipping filters.
 */
package com.drarivia.app.interfaces;

import com.drarivia.app.classes.EbayItem;

public interface IGetShippingListener {

	void onGotItemShipping(EbayItem item);
}

/*
 * Callback that gets blocked sellers as raw HTML; also inherits IBlockedData.
 */
package com.drarivia.app.interfaces;

public interface IGetBlockedSellersListener extends IBlockedData {

	void onGotBlockedSellers(String htmlData);
}

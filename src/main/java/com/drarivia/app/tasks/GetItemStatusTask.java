/*
 * Asks for current status of a batch of items and writes bid count, time left and a converted
 * price back into the same EbayItem objects. The background step joins the ids and keeps an
 * id-to-item map. The UI step matches each response entry to its item by ItemID and then reports
 * to the listener by result size.
 */
package com.drarivia.app.tasks;

import android.os.AsyncTask;

import com.drarivia.app.classes.EbayItem;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.interfaces.IGetItemStatusTaskListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetItemStatusTask extends AsyncTask<ArrayList<EbayItem>, Integer, JSONObject>{
	
	IGetItemStatusTaskListener mListener = null;
	/**
	 * Keyed by itemId; if two input items share an id, only the last one put here gets updated.
	 */
	private HashMap<String, EbayItem> mItemsMap = new HashMap<String, EbayItem>();
	
	public GetItemStatusTask(IGetItemStatusTaskListener listener){
		mListener = listener;		
	}

	@Override
	protected JSONObject doInBackground(ArrayList<EbayItem>... params) {
		
		ArrayList<EbayItem> items = params[0];
		String itemsIn = "";
		JSONObject res = null;
		
		try
		{			
			for(int i=0; i<items.size(); i++)
			{
				EbayItem item = items.get(i);
				// Comma goes between ids but not after the last, e.g. three items give "a,b,c".
				String sep = (i == items.size()-1) ? "" : ",";
				itemsIn += item.itemId + sep;
				mItemsMap.put(item.itemId, item);     		
			}			
			
			// A single item is queried with its own locale; a batch uses the call without a
			// locale.
			res = (items.size() == 1) ? Utilities.getItemStatus(itemsIn, items.get(0).locale) : Utilities.getItemStatus(itemsIn);
		}
		catch(Exception e)
		{
		}
		
    	// Any exception above leaves res null, which onPostExecute treats as an empty result.
    	return res; 
	}
	
	@Override
    protected void onPostExecute(JSONObject result) {
		
		JSONArray itemsArray = new JSONArray();
		
		try {
			// a failed request leaves result null; treat it as no items
			if(result != null) itemsArray = result.getJSONArray("items");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
		
		for(int i=0; i<itemsArray.length(); i++)
		{
			try {
				JSONObject item = itemsArray.getJSONObject(i);
				String itemId = item.optString("ItemID");
				EbayItem mappedItem = mItemsMap.get(itemId);
				
				if(mappedItem != null)
				{
					mappedItem.bidCount = item.optInt("BidCount");
					mappedItem.mTimeLeft = item.optString("TimeLeft");
					// The response price is converted from its own currency to the item's locale
					// currency, e.g. 10.0 at a rate of 0.9 stores 9.0.
					double convPrice = item.optDouble("ConvertedCurrentPriceVal");
					String convCurrency = item.optString("ConvertedCurrentPriceCur");
					double rate = Utilities.getRate(convCurrency, Utilities.LocaleCurrency.get(mappedItem.locale));
					mappedItem.mConvertedCurrentPrice = convPrice * rate;
					mappedItem.finishParse();
				}
						
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		if(mListener != null)
		{
			try {
				// Zero entries report null, one reports that object, and more report the whole
				// array.
				int itemsCount = itemsArray.length();
				if(itemsCount < 1) mListener.onGotItemStatus(null);
				else if(itemsCount == 1) mListener.onGotItemStatus(itemsArray.getJSONObject(0));
				else mListener.onGotItemStatuses(itemsArray);
			} catch (JSONException e) {
				e.printStackTrace();
				// On a read failure the listener still gets a call, with null.
				mListener.onGotItemStatus(null);
			}
		}
    } 
	
	@Override
	protected void onCancelled() {}	
}

/*
 * Plain holder for a listing's status, bids and converted price.
 */
package com.drarivia.app.classes;

public class EbayItemStatus {
    public String endDate, listingStatus, itemId;
    public int uniqueBidderCount, bidCount;
    public double convertedCurrentPrice;
}

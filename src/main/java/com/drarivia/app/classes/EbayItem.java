/*
 * Mutable data holder for one listing, with raw and currency-converted prices side by side. Many
 * numeric fields start at -1, which stands for "not known", and the helpers rely on that. A few
 * getters derive display values such as the location text and the clamped import charge.
 */
package com.drarivia.app.classes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EbayItem {
    public String timeLeft; //PT0S
    public double currentPrice;
    public String title, itemId, viewItemURL, endTime, startTime, legacyItemId, locale, sellerUserName, listingType, description;
    public String
            mTimeLeft,
            mStartTime;
    public String localeCurrency;
    public String pricingTreatment;
    public String productRefId;
    public String galleryURL;
    public String minimumAdvertisedPriceExposure;
    public String availableTo;
    public String feedbackRatingStar;
    public String shippingServiceName;
    public String unitPriceType, unitPriceQuantity;
    public String estimatedDeliveryMinTime, estimatedDeliveryMaxTime;
    public String eekStatus;
    public String sellingState;
    public boolean bin, auction, buyItNowAvailable, multiVariationListing, bestOfferEnabled, topRatedSeller;
    public int bidCount, watchCount;
    public int conditionId;
    /**
     * A shippingCost of -1 is what makes hasShipping return false; any value of 0 or more counts
     * as having shipping.
     */
    public double originalRetailPrice = -1, bidPrice, discountPercentage, shippingCost = -1, positiveFeedbackPercent, price, importCharge;
    public long feedbackScore;
    public List<String> buyingOptions = new ArrayList<>();
    public List<String> galleryImages = new ArrayList<>();
    public String country = "", city = "", location = "";
    public String roverizedUrl; //used as click url
    public String conditionDisplayName = "--";
    public boolean mIsHeader;
    public boolean mIsProgress;
    public double total = -1, totalCost = -1;
    public double convertedPrice = -1;
    public double convertedBidPrice = -1;
    public double convertedShippingCost = -1;
    /**
     * Starts at 0 rather than -1, unlike the other converted amounts.
     */
    public double convertedImportCharge = 0;
    public double convertedOriginalRetailPrice = -1;
    public double convertedUnitPrice = -1;
    public double convertedCurrentPrice, convertedBuyItNowPrice, convertedTotal = -1;
    public double unitPrice = -1;
    /**
     * -1 until a position in a source list is assigned.
     */
    public int idxInOrgArray = -1;
    public boolean newCondition = true;
    public boolean shouldShow = true;
    public boolean mIsBottomPadding;
    public boolean canShowPrice = true;

    public EbayItem() {
    }

    public EbayItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns roverizedUrl, not the viewItemURL field.
     */
    public String getViewItemURL() {
        return roverizedUrl;
    }

    public String getLocation() {
        // Country "de" with city "Berlin" gives "Germany, Berlin" in an English default locale; an
        // empty city drops the comma part.
        return new Locale("", getCountry()).getDisplayCountry() + (city != null && !city.isEmpty() ? (", " + city) : "");
    }

    public String getCountry() {
        // Upper-cases the code because Locale expects region codes in capitals, and a null country
        // becomes "".
        return country != null ? country.toUpperCase() : "";
    }

    public double getShippingCost() {
        return shippingCost;
    }

    public boolean hasShipping() {
        return shippingCost >= 0;
    }

    public double getConvertedShippingCost() {
        return convertedShippingCost;
    }

    /**
     * Returns the total field, not totalCost.
     */
    public double getTotalCost() {
        return total;
    }

    public double getConvertedTotal() {
        return convertedTotal;
    }

    public double getConvertedPrice() {
        return convertedPrice;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getImportCharge() {
        // Negative or zero charges come back as 0, so -1 is never added to a sum.
        return importCharge > 0 ? importCharge : 0;
    }
}

/*
 * Holds the advanced search settings as public, Serializable fields and offers three ways to build
 * them: hard-coded string defaults, defaults read from Android resources, or a copy of another
 * instance. equalsTo then compares two instances field by field, so callers can tell whether a
 * copy has been edited. Only the copy constructor and equalsTo depend on selectedLocales being
 * non-null, and the no-arg constructor leaves it null.
 */
package com.drarivia.app.classes;

import android.content.res.Resources;

import com.drarivia.app.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdvancedOptions implements Serializable {
    /**
     * Fixed so that serialized instances stay readable as long as this value is unchanged.
     */
    private static final long serialVersionUID = 2002L;

    public boolean onlyWithShipping;
    public boolean searchDesc;
    public boolean searchPaypalOnly;
    public boolean bestOfferOnly;
    public boolean setPricerangeTotal;
    public boolean searchCompleted, searchSoldOnly;

    /**
     * Stored as a double, although the resource constructor fills it from an integer resource.
     */
    public double shippingPriceRatio;

    public String buyingFormat, itemCondition, availableTo, locatedIn, ebaySortOrder, sellerType;

    /**
     * Each range starts as a fresh object, and the copy constructor deep-copies all three, so
     * edits to a copy never reach the source.
     */
    public DrariViaRange bidsRange = new DrariViaRange();
    public DrariViaRange feedbackRange = new DrariViaRange();
    public DrariViaRange positiveFeedbackRange = new DrariViaRange();
    /**
     * Neither the copy constructor nor equalsTo touches this field or displayCurrency, so a copy
     * keeps "25" and a null currency, and instances differing only here compare equal.
     */
    public String resultsPerPage = "25";
    public String displayCurrency;
    public String[] selectedLocales;

    /**
     * Only the string fields get values here: booleans stay false, shippingPriceRatio stays 0 and
     * selectedLocales stays null.
     */
    public AdvancedOptions() {
        buyingFormat = "All";
        itemCondition = "All";
        availableTo = "WORLDWIDE";
        locatedIn = "DEFAULT";
        ebaySortOrder = "BestMatch";
        sellerType = "All";
    }

    public AdvancedOptions(Resources resources) {
        onlyWithShipping = resources.getBoolean(R.bool.only_with_shipping_default);
        searchDesc = resources.getBoolean(R.bool.search_desc_default);
        searchPaypalOnly = resources.getBoolean(R.bool.search_paypal_only_default);
        bestOfferOnly = resources.getBoolean(R.bool.best_offer_only_default);
        // getInteger returns an int that is widened to double, so a resource value of 3 becomes
        // 3.0.
        shippingPriceRatio = resources.getInteger(R.integer.shipping_price_ratio_default);
        setPricerangeTotal = resources.getBoolean(R.bool.price_max_total_default);
        buyingFormat = resources.getString(R.string.buying_format_default);
        itemCondition = resources.getString(R.string.item_condition_default);
        availableTo = resources.getString(R.string.available_to_default);
        locatedIn = resources.getString(R.string.located_in_default);
        ebaySortOrder = resources.getString(R.string.ebay_sort_default);
        sellerType = resources.getString(R.string.seller_type_default);

        // Drop duplicate locales from the default list
        Set<String> locales = new HashSet<>(Arrays.asList(resources.getStringArray(R.array.ebay_locales_default)));
        // The array follows HashSet iteration order, not resource order, so the order of
        // selectedLocales can differ from the resource list.
        selectedLocales = locales.toArray(new String[locales.size()]);
    }

    /**
     * Requires a non-null source with non-null selectedLocales, since Arrays.copyOf dereferences
     * it; strings are shared, while the locale array and the ranges are new objects.
     */
    public AdvancedOptions(AdvancedOptions advancedOptions) {
        onlyWithShipping = advancedOptions.onlyWithShipping;
        searchDesc = advancedOptions.searchDesc;
        searchPaypalOnly = advancedOptions.searchPaypalOnly;
        bestOfferOnly = advancedOptions.bestOfferOnly;
        setPricerangeTotal = advancedOptions.setPricerangeTotal;
        searchCompleted = advancedOptions.searchCompleted;
        searchSoldOnly = advancedOptions.searchSoldOnly;

        shippingPriceRatio = advancedOptions.shippingPriceRatio;
        buyingFormat = advancedOptions.buyingFormat;
        itemCondition = advancedOptions.itemCondition;
        availableTo = advancedOptions.availableTo;
        locatedIn = advancedOptions.locatedIn;
        ebaySortOrder = advancedOptions.ebaySortOrder;
        sellerType = advancedOptions.sellerType;

        selectedLocales = Arrays.copyOf(advancedOptions.selectedLocales, advancedOptions.selectedLocales.length);

        bidsRange = new DrariViaRange(advancedOptions.bidsRange);
        feedbackRange = new DrariViaRange(advancedOptions.feedbackRange);
        positiveFeedbackRange = new DrariViaRange(advancedOptions.positiveFeedbackRange);
    }

    /**
     * Throws if this instance has a null string field; Arrays.equals is order-sensitive, so the
     * same locales in a different order count as different.
     */
    public boolean equalsTo(AdvancedOptions other) {
        return onlyWithShipping == other.onlyWithShipping
                && searchDesc == other.searchDesc
                && searchPaypalOnly == other.searchPaypalOnly
                && bestOfferOnly == other.bestOfferOnly
                && shippingPriceRatio == other.shippingPriceRatio
                && setPricerangeTotal == other.setPricerangeTotal
                && searchCompleted == other.searchCompleted
                && searchSoldOnly == other.searchSoldOnly

                && buyingFormat.equals(other.buyingFormat)
                && itemCondition.equals(other.itemCondition)
                && availableTo.equals(other.availableTo)
                && locatedIn.equals(other.locatedIn)
                && ebaySortOrder.equals(other.ebaySortOrder)
                && sellerType.equals(other.sellerType)

                && Arrays.equals(selectedLocales, other.selectedLocales)

                && bidsRange.equalsTo(other.bidsRange)
                && feedbackRange.equalsTo(other.feedbackRange)
                && positiveFeedbackRange.equalsTo(other.positiveFeedbackRange);
    }
}

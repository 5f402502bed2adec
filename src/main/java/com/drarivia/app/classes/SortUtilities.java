/*
 * Orders lists of EbayItem rows by a chosen key in either direction, and orders SavedSearch
 * objects by id. SortItems turns a SortBy value into one of the comparator classes and sorts the
 * caller's list in place. Every item comparator except IndexComparator first calls compareBase, so
 * header rows stay on top and progress rows stay at the bottom. It then swaps its arguments when
 * the direction is 1 and compares its key. TotalComparator and ShippingComparator also run
 * compareShippingBase after the swap, so items without a shipping cost gather at one end before
 * any costs are compared.
 */
package com.drarivia.app.classes;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortUtilities {

    public enum SortBy {TOTAL_PRICE, SHIPPING, SELLER_FEEDBACK, TIME_LEFT, ITEM_PRICE_LOWEST, BIDS_COUNT, ITEM_LOCATION, ITEM_INDEX}

    /**
     * Lists every SortBy constant in declaration order, so index i here names the same key as
     * SortBy.values()[i].
     */
    public static SortBy[] sortByArray = new SortBy[]{SortBy.TOTAL_PRICE, SortBy.SHIPPING, SortBy.SELLER_FEEDBACK, SortBy.TIME_LEFT, SortBy.ITEM_PRICE_LOWEST, SortBy.BIDS_COUNT, SortBy.ITEM_LOCATION, SortBy.ITEM_INDEX};

    /**
     * Direction 1 reverses the key order, giving descending rows between the header and progress
     * rows. Any other value leaves the comparator unswapped, giving ascending order.
     */
    public static void SortItems(List<EbayItem> items, SortBy sortBy, int direction) {
        Comparator<EbayItem> comparator;
        // A null sortBy throws NullPointerException at this switch. Each of the eight constants
        // has its own case, so the default branch is never reached by them.
        switch (sortBy) {
            case TOTAL_PRICE:
                comparator = new TotalComparator(direction);
                break;
            case SHIPPING:
                comparator = new ShippingComparator(direction);
                break;
            case SELLER_FEEDBACK:
                comparator = new SellerFeedbackComparator(direction);
                break;
            case TIME_LEFT:
                comparator = new TimeLeftComparator(direction);
                break;
            case ITEM_PRICE_LOWEST:
                comparator = new PriceComparator(direction);
                break;
            case BIDS_COUNT:
                comparator = new BidsComparator(direction);
                break;
            case ITEM_LOCATION:
                comparator = new LocationComparator(direction);
                break;
            case ITEM_INDEX:
                comparator = new IndexComparator(direction);
                break;
            default:
                comparator = new TotalComparator(direction);
                break;

        }

        // Collections.sort is stable, so rows that compare equal, such as two items with the same
        // key, keep the order they had in the list.
        Collections.sort(items, comparator);
    }

    /**
     * A negative shipping cost means no cost is known, while zero counts as a known cost. Returns
     * 0 when both costs are known, which leaves the caller to compare its own key. Example: costs
     * -1 and 4.5 give gotCost1 0 and gotCost2 1, so the result is 1 and item1 goes after item2.
     * Because callers invoke this after the direction swap, items without a cost end up first in
     * direction 1.
     */
    static int compareShippingBase(EbayItem item1, EbayItem item2) {
        int gotCost1 = item1.getShippingCost() >= 0 ? 1 : 0;
        int gotCost2 = item2.getShippingCost() >= 0 ? 1 : 0;
        // if no cost is specified on both items, items that have final price will come first
        // if no cost is specified in only one item, this item will come last
        if (gotCost1 == 0 && gotCost2 == 0)
            return compareDouble(item1.getConvertedTotal(), item2.getConvertedTotal());
        else if (gotCost1 == 0)
            return 1;
        else
            return (gotCost2 == 0 ? -1 : 0);
    }

    /**
     * Header rows sort before everything and progress rows after. Callers run this before the
     * direction swap, so these rows keep their place in both directions. The header check comes
     * first, so a header wins over a progress row. Returns 0 for two ordinary rows, two headers or
     * two progress rows.
     */
    static int compareBase(EbayItem item1, EbayItem item2) {
        if (item1.mIsHeader) return item2.mIsHeader ? 0 : -1;
        if (item2.mIsHeader) return 1;

        // make progress view come last
        if (item1.mIsProgress) return item2.mIsProgress ? 0 : 1;
        if (item2.mIsProgress) return -1;

        return 0;
    }


    /**
     * Returns only the sign of a - b, so a fractional or huge difference is never cast to int. A
     * NaN on either side makes both tests false and yields 0.
     */
    static int compareDouble(double a, double b) {

        double delta = a - b;
        if (delta > 0.0) return 1;
        else if (delta < 0.0) return -1;
        else return 0;


    }

    /**
     * Restores the order items had before sorting, using their idxInOrgArray position. It skips
     * compareBase, so header and progress rows are placed by their own index like any other row.
     */
    public static class IndexComparator implements Comparator<EbayItem> {
        int mDirection;

        public IndexComparator(int direction) {
            mDirection = direction;
        }

        @Override
        public int compare(EbayItem lhs, EbayItem rhs) {
            if (mDirection == 1) {
                EbayItem tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }


            // The int difference carries the sign: index 3 against index 7 yields -4, so in
            // direction 0 the item from position 3 comes first.
            return (lhs.idxInOrgArray - rhs.idxInOrgArray);
        }
    }

    /**
     * Orders by the value getCountry returns, using that value's own compareTo.
     */
    public static class LocationComparator implements Comparator<EbayItem> {
        int mDirection;

        public LocationComparator(int direction) {
            mDirection = direction;
        }

        @Override
        public int compare(EbayItem lhs, EbayItem rhs) {
            // header and progress rows keep their place whatever the direction
            int r = compareBase(lhs, rhs);
            if (r != 0)
                return r;

            if (mDirection == 1) {
                EbayItem tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }

            return lhs.getCountry().compareTo(rhs.getCountry());
        }
    }

    /**
     * Orders by bid count; bidCount is widened to double for compareDouble.
     */
    public static class BidsComparator implements Comparator<EbayItem> {
        int mDirection;

        public BidsComparator(int direction) {
            mDirection = direction;
        }

        @Override
        public int compare(EbayItem lhs, EbayItem rhs) {
            // header and progress rows keep their place whatever the direction
            int r = compareBase(lhs, rhs);
            if (r != 0)
                return r;

            if (mDirection == 1) {
                EbayItem tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }

            // Example: in direction 0, a 3-bid item against a 10-bid item gives -1, so the 3-bid
            // item comes first.
            return compareDouble(lhs.bidCount, rhs.bidCount);
        }
    }

    /**
     * Orders by timeLeft through Utilities.compareDurations, whose result is returned unchanged.
     */
    public static class TimeLeftComparator implements Comparator<EbayItem> {
        int mDirection;

        public TimeLeftComparator(int direction) {
            mDirection = direction;
        }

        @Override
        public int compare(EbayItem lhs, EbayItem rhs) {
            // header and progress rows keep their place whatever the direction
            int r = compareBase(lhs, rhs);
            if (r != 0)
                return r;

            if (mDirection == 1) {
                EbayItem tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }

            return Utilities.compareDurations(lhs.timeLeft, rhs.timeLeft);
        }
    }

    /**
     * Orders by converted total price, after items with no known shipping cost have been moved to
     * one end.
     */
    public static class TotalComparator implements Comparator<EbayItem> {
        int mDirection;

        public TotalComparator(int direction) {
            mDirection = direction;
        }

        @Override
        public int compare(EbayItem lhs, EbayItem rhs) {
            // header and progress rows keep their place whatever the direction
            int r = compareBase(lhs, rhs);
            if (r != 0)
                return r;

            if (mDirection == 1) {
                EbayItem tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }

            // check for shipping
            r = compareShippingBase(lhs, rhs);
            if (r != 0)
                return r;

            // Only items that both have a known shipping cost reach this line. Pairs with no cost
            // on either side were already ordered by their totals inside compareShippingBase.
            return compareDouble(lhs.convertedTotal, rhs.convertedTotal);
        }
    }

    /**
     * Orders by shipping cost plus import charge, after compareShippingBase has moved items with
     * no known shipping cost to one end.
     */
    public static class ShippingComparator implements Comparator<EbayItem> {
        int mDirection;

        public ShippingComparator(int sortOrderDirection) {
            mDirection = sortOrderDirection;
        }

        @Override
        public int compare(EbayItem lhs, EbayItem rhs) {
            // header and progress rows keep their place whatever the direction
            int r = compareBase(lhs, rhs);
            if (r != 0)
                return r;

            if (mDirection == 1) {
                EbayItem tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }

            // check for shipping
            r = compareShippingBase(lhs, rhs);
            if (r != 0)
                return r;

            // Example: shipping 5.0 with import 2.5 gives 7.5, and against shipping 8.0 with no
            // import this returns -1, so the first item comes first in direction 0.
            return compareDouble(lhs.convertedShippingCost + lhs.convertedImportCharge, rhs.convertedShippingCost + rhs.convertedImportCharge);
        }
    }

    /**
     * Orders by mStartTime through Utilities.compareDates, with the same header, progress and
     * direction handling as the other item comparators.
     */
    public static class StartTimeComparator implements Comparator<EbayItem> {
        int mDirection;

        public StartTimeComparator(int direction) {
            mDirection = direction;
        }

        @Override
        public int compare(EbayItem lhs, EbayItem rhs) {
            // header and progress rows keep their place whatever the direction
            int r = compareBase(lhs, rhs);
            if (r != 0)
                return r;

            if (mDirection == 1) {
                EbayItem tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }

            return Utilities.compareDates(lhs.mStartTime, rhs.mStartTime);
        }
    }

    /**
     * Orders by the fixed price when one is set, otherwise by the bid price.
     */
    public static class PriceComparator implements Comparator<EbayItem> {
        int mDirection;

        public PriceComparator(int direction) {
            mDirection = direction;
        }

        @Override
        public int compare(EbayItem lhs, EbayItem rhs) {
            // header and progress rows keep their place whatever the direction
            int r = compareBase(lhs, rhs);
            if (r != 0)
                return r;

            if (mDirection == 1) {
                EbayItem tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }

            // A price above zero is used as it is; otherwise the bid price stands in. Example:
            // price 0.0 with bid price 12.0, against price 10.0, compares 12.0 with 10.0 and
            // returns 1.
            return compareDouble(lhs.convertedPrice > 0.0d ? lhs.convertedPrice : lhs.convertedBidPrice, rhs.convertedPrice > 0.0d ? rhs.convertedPrice : rhs.convertedBidPrice);
        }
    }

    /**
     * Orders by seller feedback score, which is widened to double for compareDouble.
     */
    public static class SellerFeedbackComparator implements Comparator<EbayItem> {
        int mDirection;

        public SellerFeedbackComparator(int direction) {
            mDirection = direction;
        }

        @Override
        public int compare(EbayItem lhs, EbayItem rhs) {
            // header and progress rows keep their place whatever the direction
            int r = compareBase(lhs, rhs);
            if (r != 0)
                return r;

            if (mDirection == 1) {
                EbayItem tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }

            return compareDouble(lhs.feedbackScore, rhs.feedbackScore);
        }
    }

    /**
     * Orders saved searches by the id's own compareTo, with no header or progress rows to pin.
     * UserData and UserProfile pass 0, which gives ascending ids.
     */
    public static class SavedSearchesComparator implements Comparator<SavedSearch> {
        private static final String MAX_INT = "999999";
        int mDirection;

        public SavedSearchesComparator(int direction) {
            mDirection = direction;
        }

        @Override
        public int compare(SavedSearch lhs, SavedSearch rhs) {
            if (mDirection == 1) {
                SavedSearch tmp = lhs;
                lhs = rhs;
                rhs = tmp;
            }

            return lhs.id.compareTo(rhs.id);
        }

    }
}

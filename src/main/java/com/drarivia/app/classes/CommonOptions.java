/*
 * Serializable holder for the basic search inputs: keywords, seller, category and price range.
 */
package com.drarivia.app.classes;

import java.io.Serializable;

public class CommonOptions implements Serializable {
    private static final long serialVersionUID = 2001L;

    public String keywords = "", keywordsTranslated = "", sellerName = "";
    public String category = "See-All-Categories";
    public String categoryName = "";
    public DrariViaRange priceRange = new DrariViaRange();

    public CommonOptions() {
    }

    /**
     * The priceRange object is shared with the source rather than copied, so changing its bounds
     * affects both instances.
     */
    public CommonOptions(CommonOptions commonOptions) {
        keywords = commonOptions.keywords;
        keywordsTranslated = commonOptions.keywordsTranslated;
        priceRange = commonOptions.priceRange;
        sellerName = commonOptions.sellerName;
        category = commonOptions.category;
        categoryName = commonOptions.categoryName;
    }

    /**
     * categoryName is left unchanged, unlike the other fields.
     */
    public void Reset() {
        keywords = "";
        keywordsTranslated = "";
        priceRange = new DrariViaRange();
        sellerName = "";
        category = "See-All-Categories";
    }

    /**
     * Only the seller name and the price range are compared, and the result is false whenever this
     * seller name is null.
     */
    public boolean equalsTo(CommonOptions other) {
        return sellerName != null && sellerName.equals(other.sellerName) && priceRange.equalsTo(other.priceRange);
    }
}

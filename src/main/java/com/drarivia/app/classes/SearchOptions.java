/*
 * Groups one search's common and advanced options with a category histogram map and a few meta
 * flags. It also offers copying, comparison, a page-size rule and an HTML summary. Every
 * constructor and clone builds a fresh, empty histogram map.
 */
package com.drarivia.app.classes;

import android.content.res.Resources;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SearchOptions implements Serializable, Cloneable {
    private static final long serialVersionUID = 2000;

    public CommonOptions commonOptions;
    public AdvancedOptions advancedOptions;
    public ConcurrentHashMap<String, List<CategoryHistogram>> categoriesHistogram;

    // meta
    public boolean originatedInCategoriesBrowse = false;
    public boolean isTranslated = false;
    public String notifyInterval;
    public boolean isEmailNotify;

    public SearchOptions() {
        this.categoriesHistogram = new ConcurrentHashMap<String, List<CategoryHistogram>>();

        this.commonOptions = new CommonOptions();
        this.advancedOptions = new AdvancedOptions();
    }

    public SearchOptions(final Resources res) {
        this.categoriesHistogram = new ConcurrentHashMap<String, List<CategoryHistogram>>();

        this.commonOptions = new CommonOptions();
        this.advancedOptions = new AdvancedOptions(res);
    }

    /**
     * Only advancedOptions comes from source; commonOptions, the histogram and the meta flags
     * start empty or at their defaults.
     */
    public SearchOptions(final SearchOptions source) {
        this.categoriesHistogram = new ConcurrentHashMap<String, List<CategoryHistogram>>();

        this.commonOptions = new CommonOptions();
        this.advancedOptions = new AdvancedOptions(source.advancedOptions);
    }

    /**
     * Copies both option groups through their copy constructors, but leaves the histogram empty
     * and the meta flags at their defaults. It never actually throws CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchOptions sOpt = new SearchOptions();

        sOpt.commonOptions = new CommonOptions(this.commonOptions);
        sOpt.advancedOptions = new AdvancedOptions(this.advancedOptions);

        return sOpt;
    }

    /**
     * Compares only the two option groups; the histogram and meta flags are ignored.
     */
    public boolean equalsTo(SearchOptions searchOptions) {
        if(!this.commonOptions.equalsTo(searchOptions.commonOptions)) 
            return false;

        if(!this.advancedOptions.equalsTo(searchOptions.advancedOptions))
            return false;

        return true;
    }	

    public void updateItemsPerPage() {
        int selectedLocaleCount = advancedOptions.selectedLocales.length;
        // Takes one item off 25 for each selected locale, so 3 locales give "22"; 25 or more
        // locales give zero or less.
        int itemsPerPage = 25 - selectedLocaleCount;
        advancedOptions.resultsPerPage = String.valueOf(itemsPerPage);
    }

    /**
     * Builds an HTML snippet with one colored line per part, joined with br. Keywords appear when
     * not empty, and the seller name when not empty. The category name appears unless the category
     * is "See-All-Categories" or the name is empty. An empty result means nothing applied, and all
     * three strings must be non-null.
     */
    public String toString(){
        String description = "";
        if(!commonOptions.keywords.isEmpty()) {
            description = "<font color=gray>Keywords:</font> <font color='#039be5'>" + commonOptions.keywords + "</font>";
        }
        if(!commonOptions.category.equals("See-All-Categories") && !commonOptions.categoryName.isEmpty()){
            if(!description.isEmpty())
                description += "<br>";
            description += "<font color=gray>Category:</font> <font color='#00A878'>" + commonOptions.categoryName + "</font>";
        }
        if(!commonOptions.sellerName.isEmpty()){
            if(!description.isEmpty())
                description += "<br>";
            description += " <font color=gray>Seller:</font> <font color='#FF9800'>" + commonOptions.sellerName + "</font>";
        }
        return description;
    }
}

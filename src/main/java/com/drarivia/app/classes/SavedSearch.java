/*
 * Represents a saved search: the owning user's id, a server id once known, a check interval (24 by
 * default), a notify flag and the SearchOptions it holds. toJson turns it into the nested body
 * that SavedSearchesService sends. parse fills the same fields back from a server object and
 * returns this instance. Both follow the same commonOptions and advancedOptions layout, but toJson
 * always sends 25 results per page and an empty items array.
 */
package com.drarivia.app.classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearch {

    public String id;
    public String uid;
    public int check_interval = 24;
    public boolean notify_enabled = false;
    public SearchOptions search;

    public SavedSearch(){
        // Needs a logged-in user profile at construction, so every new instance belongs to the
        // current user.
        uid = UserProfileService.getInstance().getUser().uid;
    }

    /**
     * search, its nested option groups, its ranges and selectedLocales are all read without checks
     * and must be non-null. A JSONException is only printed, and the object built up to that point
     * is returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // search
            JSONObject searchObj = new JSONObject();
            // Left out while no id is known; add stores the id from the response. After parse, a
            // missing _id is an empty string, not null, so it is written.
            if (this.id != null) {
                obj.put("_id", this.id);
            }
            obj.put("uid", this.uid);

            //common options
            JSONObject commonOptionsObj = new JSONObject();
            commonOptionsObj.put("keywords", search.commonOptions.keywords);
            commonOptionsObj.put("keywordsTranslated", search.commonOptions.keywordsTranslated);

            JSONObject priceRangeObj = new JSONObject();
            priceRangeObj.put("min", search.commonOptions.priceRange.min);
            priceRangeObj.put("max", search.commonOptions.priceRange.max);
            commonOptionsObj.put("priceRange", priceRangeObj);

            commonOptionsObj.put("sellerName", search.commonOptions.sellerName);
            commonOptionsObj.put("category", search.commonOptions.category);
            commonOptionsObj.put("categoryName", search.commonOptions.categoryName);

            // advanced options
            JSONObject advancedOptionsObj = new JSONObject();
            JSONArray selectedLocalesArray = new JSONArray();
            for (int i = 0; i < search.advancedOptions.selectedLocales.length; i++) {
                selectedLocalesArray.put(search.advancedOptions.selectedLocales[i]);
            }
            advancedOptionsObj.put("selectedLocales", selectedLocalesArray);
            advancedOptionsObj.put("searchDesc", search.advancedOptions.searchDesc);
            advancedOptionsObj.put("searchPaypalOnly", search.advancedOptions.searchPaypalOnly);
            advancedOptionsObj.put("bestOfferOnly", search.advancedOptions.bestOfferOnly);
            advancedOptionsObj.put("onlyWithShipping", search.advancedOptions.onlyWithShipping);
            advancedOptionsObj.put("setPricerangeTotal", search.advancedOptions.setPricerangeTotal);

            JSONObject bidsRangeObj = new JSONObject();
            bidsRangeObj.put("min", search.advancedOptions.bidsRange.min);
            bidsRangeObj.put("max", search.advancedOptions.bidsRange.max);
            advancedOptionsObj.put("bidsRange", bidsRangeObj);

            JSONObject feedbackRangeObj = new JSONObject();
            feedbackRangeObj.put("min", search.advancedOptions.feedbackRange.min);
            feedbackRangeObj.put("max", search.advancedOptions.feedbackRange.max);
            advancedOptionsObj.put("feedbackRange", feedbackRangeObj);

            JSONObject positiveFeedbackRangeObj = new JSONObject();
            positiveFeedbackRangeObj.put("min", search.advancedOptions.positiveFeedbackRange.min);
            positiveFeedbackRangeObj.put("max", search.advancedOptions.positiveFeedbackRange.max);
            advancedOptionsObj.put("positiveFeedbackRange", positiveFeedbackRangeObj);

            advancedOptionsObj.put("shippingPriceRatio", search.advancedOptions.shippingPriceRatio);
            advancedOptionsObj.put("buyingFormat", search.advancedOptions.buyingFormat);
            advancedOptionsObj.put("itemCondition", search.advancedOptions.itemCondition);
            advancedOptionsObj.put("availableTo", search.advancedOptions.availableTo);
            advancedOptionsObj.put("locatedIn", search.advancedOptions.locatedIn);
            // The currency sent comes from DrariViaManager, not from the search's own
            // displayCurrency.
            advancedOptionsObj.put("displayCurrency", DrariViaManager.getInstance().getDisplayCurrency());
            // Always sent as 25, whatever search.advancedOptions.resultsPerPage holds.
            advancedOptionsObj.put("resultsPerPage", "25");
            advancedOptionsObj.put("ebaySortOrder", search.advancedOptions.ebaySortOrder);
            advancedOptionsObj.put("sellerType", search.advancedOptions.sellerType);

            searchObj.put("commonOptions", commonOptionsObj);
            searchObj.put("advancedOptions", advancedOptionsObj);
            obj.put("search", searchObj);

            obj.put("checkInterval", this.check_interval);
            obj.put("notifyEnabled", this.notify_enabled);
            // A fresh empty items array goes with every add or update.
            obj.put("items", new JSONArray());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Each optX call falls back to a default when a key is absent ("" for strings, false for
     * booleans). The nested commonOptions and advancedOptions objects, the three ranges and
     * selectedLocales must be present, because they are used directly. Fields are overwritten in
     * place, and this is returned for chaining.
     */
    public SavedSearch parse(JSONObject json) throws JSONException {
        this.id = json.optString("_id");
        this.uid = json.optString("uid");
        this.check_interval = json.optInt("checkInterval", 24);
        this.notify_enabled = json.optBoolean("notifyEnabled", false);
        // optString returns a nested object as its JSON text, so this works whether search arrives
        // as an object or as an encoded string. A missing key gives "", and the JSONObject
        // constructor then throws JSONException to the caller.
        String search_str = json.optString("search");

        JSONObject search_json = new JSONObject(search_str);
        // Replaced before parsing, so an exception further down leaves a fresh default
        // SearchOptions in place.
        this.search = new SearchOptions();

        //common options
        JSONObject commonOptionsSavedObj = search_json.optJSONObject("commonOptions");
        CommonOptions commonOptions = new CommonOptions();
        commonOptions.keywords = commonOptionsSavedObj.optString("keywords");
        commonOptions.keywordsTranslated = commonOptionsSavedObj.optString("keywordsTranslated");
        JSONObject priceRangeObj = commonOptionsSavedObj.optJSONObject("priceRange");
        commonOptions.priceRange = new DrariViaRange();
        // A missing bound is unset (-1), which toJson can write back.
        commonOptions.priceRange.min = priceRangeObj.optDouble("min", -1);
        commonOptions.priceRange.max = priceRangeObj.optDouble("max", -1);
        commonOptions.sellerName = commonOptionsSavedObj.optString("sellerName");
        commonOptions.category = commonOptionsSavedObj.optString("category");
        commonOptions.categoryName = commonOptionsSavedObj.optString("categoryName");

        // advanced options
        JSONObject advancedOptionsSavedObj = search_json.optJSONObject("advancedOptions");
        AdvancedOptions advancedOptions = new AdvancedOptions();
        JSONArray selectedLocalesArray = advancedOptionsSavedObj.optJSONArray("selectedLocales");
        advancedOptions.selectedLocales = new String[selectedLocalesArray.length()];
        for (int i = 0; i < selectedLocalesArray.length(); i++) {
            advancedOptions.selectedLocales[i] = selectedLocalesArray.optString(i);
        }
        advancedOptions.searchDesc = advancedOptionsSavedObj.optBoolean("searchDesc");
        advancedOptions.searchPaypalOnly = advancedOptionsSavedObj.optBoolean("searchPaypalOnly");
        advancedOptions.bestOfferOnly = advancedOptionsSavedObj.optBoolean("bestOfferOnly");
        advancedOptions.searchCompleted = advancedOptionsSavedObj.optBoolean("searchCompleted");
        advancedOptions.searchSoldOnly = advancedOptionsSavedObj.optBoolean("searchSoldOnly");
        advancedOptions.onlyWithShipping = advancedOptionsSavedObj.optBoolean("onlyWithShipping");
        advancedOptions.setPricerangeTotal = advancedOptionsSavedObj.optBoolean("setPricerangeTotal");
        // Defaults to 0 when absent, unlike the range bounds, which default to -1.
        advancedOptions.shippingPriceRatio = advancedOptionsSavedObj.optDouble("shippingPriceRatio", 0);

        JSONObject bidsRangeObj = advancedOptionsSavedObj.optJSONObject("bidsRange");
        advancedOptions.bidsRange = new DrariViaRange();
        advancedOptions.bidsRange.min = bidsRangeObj.optDouble("min", -1);
        advancedOptions.bidsRange.max = bidsRangeObj.optDouble("max", -1);

        JSONObject feedbackRangeObj = advancedOptionsSavedObj.optJSONObject("feedbackRange");
        advancedOptions.feedbackRange = new DrariViaRange();
        advancedOptions.feedbackRange.min = feedbackRangeObj.optDouble("min", -1);
        advancedOptions.feedbackRange.max = feedbackRangeObj.optDouble("max", -1);

        JSONObject positiveFeedbackRangeObj = advancedOptionsSavedObj.optJSONObject("positiveFeedbackRange");
        advancedOptions.positiveFeedbackRange = new DrariViaRange();
        advancedOptions.positiveFeedbackRange.min = positiveFeedbackRangeObj.optDouble("min", -1);
        advancedOptions.positiveFeedbackRange.max = positiveFeedbackRangeObj.optDouble("max", -1);

        advancedOptions.buyingFormat = advancedOptionsSavedObj.optString("buyingFormat");
        advancedOptions.itemCondition = advancedOptionsSavedObj.optString("itemCondition");
        advancedOptions.availableTo = advancedOptionsSavedObj.optString("availableTo");
        advancedOptions.locatedIn = advancedOptionsSavedObj.optString("locatedIn");
        // A stored "ANY" becomes "DEFAULT"; other values pass through as read.
        if (advancedOptions.locatedIn.equals("ANY")) {
            advancedOptions.locatedIn = "DEFAULT";
        }
        advancedOptions.displayCurrency = advancedOptionsSavedObj.optString("displayCurrency");
        advancedOptions.ebaySortOrder = advancedOptionsSavedObj.optString("ebaySortOrder");
        advancedOptions.sellerType = advancedOptionsSavedObj.optString("sellerType", "All");
        // A JSON null comes back from optString as the text "null", so it falls back to "All" just
        // like a missing key.
        if ("null".equals(advancedOptions.sellerType)) {
            advancedOptions.sellerType = "All";
        }

        search.commonOptions = commonOptions;
        search.advancedOptions = advancedOptions;

        return this;
    }
}

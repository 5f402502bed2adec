/*
 * Keeps blocked countries and sellers as comma-joined strings, plus a list of saved searches. The
 * getters split the strings into new lists on each call. setSavedSearches rebuilds the list from
 * JSON array text, and addSavedSearch appends one search and can re-sort the list by id.
 */
package com.drarivia.app.classes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserData {
    public String blockedCountries = "";
    public String blockedSellers = "";
    public List<SavedSearch> savedSearches = new ArrayList<>();

    public String toString() {
        return "blocked countries:" + blockedCountries + " ^ blocked sellers: " + blockedSellers;
    }
    public List<String> getBlockedSellers() {
        // The empty check is needed because "".split(",") yields one empty string, which would
        // show up as a single blank entry.
        if (blockedSellers.isEmpty())
            return new ArrayList<>();
        else
            return new ArrayList<>(Arrays.asList(blockedSellers.split(",")));
    }
    public List<String> getBlockedCountries() {
        if (blockedCountries.isEmpty())
            return new ArrayList<>();
        else
         return new ArrayList<>(Arrays.asList(blockedCountries.split(",")));
    }

    public enum DataType {
        BLOCKED_SELLERS, BLOCKED_COUNTRIES, SAVED_SEARCHES
    }

    public void setSavedSearches(String res) {
        try {
            // The list is emptied before parsing. Malformed text therefore leaves it empty or
            // holding only the entries read before the error, which is printed and swallowed.
            savedSearches.clear();
            JSONArray ar = new JSONArray(res);
            int l = ar.length();
            for (int i = 0; i < l; i++) {
                SavedSearch s = new SavedSearch().parse(ar.getJSONObject(i));
                savedSearches.add(s);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addSavedSearch(SavedSearch search, boolean update) {
        savedSearches.add(search);
        if (update) {
            Collections.sort(savedSearches, new SortUtilities.SavedSearchesComparator(0));

        }

    }
}

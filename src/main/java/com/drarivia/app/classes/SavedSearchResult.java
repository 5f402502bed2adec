/*
 * Plain holder bundling a saved search, server response text and action.
 */
package com.drarivia.app.classes;

public class SavedSearchResult {
    public String serverResponse;
    public SavedSearch savedSearch;
    public String action;
}

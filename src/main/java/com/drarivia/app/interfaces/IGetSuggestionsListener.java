package com.drarivia.app.interfaces;

import java.util.ArrayList;

/**
 * IGetSuggestionsListener
 *
 * Listener for get suggestions service
 */

public interface IGetSuggestionsListener {
    /**
     * Suggestions are delivered as a list of plain strings.
     */
    void onGetSuggestionsComplete(ArrayList<String> suggestions);
}

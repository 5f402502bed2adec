/*
 * Pairs a suggestion title, which can be replaced, with a flag fixed at construction that marks
 * whether it is a history entry.
 */
package com.drarivia.app.classes;

public class SuggestionData {
    private String title;
    private boolean mIsHistory = false;

    public SuggestionData(String title, boolean isHistory) {
        mIsHistory = isHistory;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHistory() {
        return mIsHistory;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

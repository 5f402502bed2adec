package com.drarivia.app.interfaces;

/**
 * Implemented by the activity that coordinates paging against other transactions.
 */
public interface ILoadMore {
    /**
     * Asks activity if there is any other transaction in progress
     */
    boolean isInTransaction();

    /**
     * Asks the activity for the next page, scrolling to its progress row first if asked
     */
    void onLoadMore(boolean shouldScrollToBottom);
}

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
     * Notifies activity about loading state
     */
    void onLoadMore(boolean loading);
}

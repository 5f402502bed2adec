package com.drarivia.app.interfaces;

/**
 * Public interface and listener for when user sign in, user sign out and profile completeness status
 */
public interface INavigationActivity {
    /**
     * signedIn is true after a sign-in and false after a sign-out; showMessage shows a toast of
     * the new state.
     */
    void updateSignedUser(final boolean signedIn, final boolean showMessage);

    void setNewCounterValue(final int position, final int value);
}

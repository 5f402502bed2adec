package com.drarivia.app.interfaces;

/**
 * Public interface and listener for when user sign in, user sign out and profile completeness status
 */
public interface INavigationActivity {
    /**
     * signOut picks the signed-out state; isProfileComplete reports profile completeness
     * separately.
     */
    void updateSignedUser(final boolean signOut, final boolean isProfileComplete);

    void setNewCounterValue(final int id, final int value);
}

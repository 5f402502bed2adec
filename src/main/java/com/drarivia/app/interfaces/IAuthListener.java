/*
 * Callbacks for Firebase sign-in, sign-up, sign-out and password-reset results, with an error
 * message for each failure case.
 */
package com.drarivia.app.interfaces;

import com.google.firebase.auth.FirebaseUser;

/**
 * IAuthListener
 *
 * Listener for firebase user authentication
 */

public interface IAuthListener {
    void onSignIn(FirebaseUser user);
    void onSignUp();
    void onSignInError(String errorMessage);
    void onSignUpError(String errorMessage);
    void onSignOut();
    void onSendResetSuccess();
    void onSendResetError(String errorMessage);
}

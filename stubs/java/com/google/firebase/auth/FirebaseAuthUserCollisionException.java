// Stand-in for Firebase Authentication, written for this app: an email or credential that already
// belongs to another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {

    private final String mErrorCode;

    FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}

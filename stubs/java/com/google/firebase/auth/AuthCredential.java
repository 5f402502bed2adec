// Stand-in for Firebase Authentication, written for this app: a sign-in credential of one provider.
package com.google.firebase.auth;

public class AuthCredential {

    final String mProvider;
    /** The email for the password provider, the token for the others. */
    final String mId;
    /** The password for the password provider, null for the others. */
    final String mPassword;

    AuthCredential(String provider, String id, String password) {
        mProvider = provider;
        mId = id;
        mPassword = password;
    }

    public String getProvider() {
        return mProvider;
    }
}

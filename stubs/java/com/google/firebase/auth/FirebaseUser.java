// Stand-in for Firebase Authentication, written for this app: an account of the in-memory
// FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth mAuth;
    private final String mUid;
    String mEmail;
    String mPassword;

    FirebaseUser(FirebaseAuth auth, String uid) {
        mAuth = auth;
        mUid = uid;
    }

    public String getUid() {
        return mUid;
    }

    /** Null for an account made from a Google or Facebook token alone. */
    public String getEmail() {
        return mEmail;
    }

    /** No provider profile reaches this stand-in, so there is no display name. */
    public String getDisplayName() {
        return null;
    }

    /** No provider profile reaches this stand-in, so there is no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return mAuth.link(this, credential);
    }
}

// Stand-in for Firebase Authentication, written for this app: the outcome of a sign-in or link.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}

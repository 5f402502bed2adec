// Stand-in for Firebase Authentication, written for this app: a plain sign-in with its accounts in
// memory. Email accounts register and sign in by email and password; a Google or Facebook
// credential signs in the account of its token, made on first use. Every result and every
// auth-state callback is delivered later on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final String NO_USER =
            "There is no user record corresponding to this identifier. The user may have been deleted.";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> mListeners = new ArrayList<>();
    /** Accounts by provider and email (password provider) or token (the others). */
    private final Map<String, FirebaseUser> mUsers = new HashMap<>();
    private FirebaseUser mCurrentUser;

    /**
     * Each call starts an empty set of accounts with nobody signed in. The app calls this once per
     * start, so each start of the application gets its own.
     */
    public static FirebaseAuth getInstance() {
        return new FirebaseAuth();
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * The listener hears the current state first on a later turn of the main thread, then after
     * every sign-in and sign-out.
     */
    public void addAuthStateListener(final AuthStateListener listener) {
        mListeners.add(listener);
        mMainHandler.post(() -> listener.onAuthStateChanged(this));
    }

    public void signOut() {
        mCurrentUser = null;
        mMainHandler.post(this::notifyStateChanged);
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return later(() -> signIn(emailUser(email, password)));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            if (mUsers.containsKey(key(EmailAuthProvider.PROVIDER_ID, email))) {
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
            FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString());
            add(user, EmailAuthProvider.getCredential(email, password));
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return later(() -> {
            if (EmailAuthProvider.PROVIDER_ID.equals(credential.mProvider)) {
                return signIn(emailUser(credential.mId, credential.mPassword));
            }
            FirebaseUser user = mUsers.get(key(credential.mProvider, credential.mId));
            if (user == null) {
                // Named from the token, so the same token gives the same account in every start.
                String key = key(credential.mProvider, credential.mId);
                user = new FirebaseUser(this, UUID.nameUUIDFromBytes(key.getBytes()).toString());
                add(user, credential);
            }
            return signIn(user);
        });
    }

    public Task<Void> sendPasswordResetEmail(final String email) {
        return later(() -> {
            if (!mUsers.containsKey(key(EmailAuthProvider.PROVIDER_ID, email))) {
                throw new Exception(NO_USER);
            }
            return null;
        });
    }

    Task<AuthResult> link(final FirebaseUser user, final AuthCredential credential) {
        return later(() -> {
            FirebaseUser owner = mUsers.get(key(credential.mProvider, credential.mId));
            if (owner != null && owner != user) {
                throw new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                        "This credential is already associated with a different user account.");
            }
            add(user, credential);
            return result(user);
        });
    }

    private FirebaseUser emailUser(String email, String password) throws Exception {
        FirebaseUser user = mUsers.get(key(EmailAuthProvider.PROVIDER_ID, email));
        if (user == null) {
            throw new Exception(NO_USER);
        }
        if (!user.mPassword.equals(password)) {
            throw new Exception("The password is invalid or the user does not have a password.");
        }
        return user;
    }

    private void add(FirebaseUser user, AuthCredential credential) {
        mUsers.put(key(credential.mProvider, credential.mId), user);
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.mProvider)) {
            user.mEmail = credential.mId;
            user.mPassword = credential.mPassword;
        }
    }

    private AuthResult signIn(FirebaseUser user) {
        mCurrentUser = user;
        notifyStateChanged();
        return result(user);
    }

    private void notifyStateChanged() {
        for (AuthStateListener listener : new ArrayList<>(mListeners)) {
            listener.onAuthStateChanged(this);
        }
    }

    private static String key(String provider, String id) {
        return provider + ":" + id;
    }

    private static AuthResult result(final FirebaseUser user) {
        return () -> user;
    }

    private interface Step<T> {
        T run() throws Exception;
    }

    /** Runs the step on a later turn of the main thread; its task's listeners run there too. */
    private <T> Task<T> later(final Step<T> step) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        mMainHandler.post(() -> {
            try {
                source.setResult(step.run());
            } catch (RuntimeException e) {
                // A fault of the app's own listeners stays a crash, not a failed sign-in.
                throw e;
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}

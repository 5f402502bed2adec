/*
 * Wraps one shared FirebaseAuth instance and passes every sign-in, sign-up, password-reset and
 * sign-out outcome to registered IAuthListener observers, notified in the order they were
 * registered. init must run before any method that uses mAuth. Successful email and credential
 * sign-ins reach observers only through the auth state listener that init installs; failures are
 * sent to observers directly. When a sign-in fails because the account already exists with a
 * different credential, that credential is kept in pendingProviderCredential. A later successful
 * signInWithCredential then links it to the signed-in user through linkToProvider.
 */
package com.drarivia.app.classes;

import android.util.Log;
import android.widget.Toast;

import com.drarivia.app.interfaces.IAuthListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public class DrariViaAuth {

    private static final String TAG = "DrariViaAuth";

    /**
     * Created eagerly when the class loads, so getInstance never returns null, even before init
     * has run.
     */
    private static DrariViaAuth mInstance = new DrariViaAuth();
    /**
     * Holds no duplicates and is walked in insertion order by each notify method below.
     */
    private List<IAuthListener> observers = new ArrayList<>();
    /**
     * Null until init runs, so calling signOut or any sign-in method before init throws a
     * NullPointerException.
     */
    private static FirebaseAuth mAuth;
    /**
     * Set by the collision branches of the two sign-in failure listeners. It is consumed, then
     * reset to null, by linkToProvider after a later successful signInWithCredential.
     */
    private static AuthCredential pendingProviderCredential;

    private DrariViaAuth() {
    }

    public static DrariViaAuth getInstance() {
        return mInstance;
    }

    /**
     * Adds a listener on each call. UserProfileService is registered afterwards, so the auth state
     * listener exists before the first observer.
     */
    void init() {
        mAuth = FirebaseAuth.getInstance();

        FirebaseAuth.AuthStateListener authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                // A non-null current user means signed in; observers get the FirebaseUser itself.
                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                    onSignIn(user);
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                    onSignOut();
                }
            }
        };
        mAuth.addAuthStateListener(authStateListener);

        register(UserProfileService.getInstance());
    }

    /**
     * Observers are told directly here rather than waiting for the auth state listener.
     */
    public void signOut() {
        mAuth.signOut();
        onSignOut();
    }

    public void register(IAuthListener observer) {

        if(observer == null) {
            throw new NullPointerException("Null Observer");
        }

        // contains compares with equals, so registering the same observer twice leaves one entry
        // and it is notified once.
        if(!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Removing an observer that was never registered does nothing.
     */
    public void unregister(IAuthListener observer) {
        observers.remove(observer);
    }

    /**
     * Observers must not register or unregister from inside a callback. The for-each over the
     * ArrayList would then throw ConcurrentModificationException.
     */
    private void onSignIn(FirebaseUser user) {
        for (IAuthListener observer : observers)
        {
            observer.onSignIn(user);
        }
    }

    private void onSignInError(String error) {
        for (IAuthListener observer : observers)
        {
            observer.onSignInError(error);
        }
    }

    private void onSignUpError(String error) {
        for (IAuthListener observer : observers)
        {
            observer.onSignUpError(error);
        }
    }

    private void onSendResetSuccess() {
        for (IAuthListener observer : observers)
        {
            observer.onSendResetSuccess();
        }
    }

    private void onSendResetError(String error) {
        for (IAuthListener observer : observers)
        {
            observer.onSendResetError(error);
        }
    }

    private void onSignOut() {
        for (IAuthListener observer : observers)
        {
            observer.onSignOut();
        }
    }

    /**
     * Returns nothing; the outcome reaches callers only through observer callbacks or a toast.
     */
    public void signInWithEmailAndPassword(final String email, final String password) {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

                        // If sign in fails, notify the listeners. If sign in succeeds
                        // the auth state listener will be notified and logic to handle the
                        // signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {
                            String errorMsg = task.getException().getMessage();

                            Log.e(TAG, "signInWithEmail:failed. " + errorMsg);

                            onSignInError(errorMsg);
                        } else {
                            Log.w(TAG, "signInWithEmail:success");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "signInWithCredential:failure" + e.getMessage());

                        // On a failed task this failure listener runs as well as the completion
                        // listener above. So a collision is both reported through onSignInError
                        // and handled here.
                        if (e instanceof FirebaseAuthUserCollisionException) {
                            String errorCode =
                                    ((FirebaseAuthUserCollisionException) e).getErrorCode();

                            if (errorCode.equals("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL")) {
                                // The rejected email and password become the pending credential. A
                                // later successful signInWithCredential with the existing provider
                                // links them to that account.
                                pendingProviderCredential = EmailAuthProvider.getCredential(email, password);

                                Toast.makeText(DrariViaApplication.getContext(), "Your account will be linked to " + pendingProviderCredential.getProvider() + " after signing in with existing credential", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Handle Email sign Up result
     *
     * @param email
     * @param password
     */
    public void createUserWithEmailAndPassword(String email, String password) {
        // Only failures are reported here, with a toast and onSignUpError. A successful sign-up
        // signs the user in, and observers learn of it through the auth state listener.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // If sign up fails, display a message to the user. If it succeeds
                        // the auth state listener will be notified and logic to handle the
                        // signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {
                            String errorMsg = task.getException().getMessage();

                            Log.e(TAG, "createUserWithEmail:failure. " + errorMsg);

                            Toast.makeText(DrariViaApplication.getContext(), "Authentication failed. " + errorMsg, Toast.LENGTH_LONG).show();

                            onSignUpError(errorMsg);
                        } else {
                            Log.d(TAG, "createUserWithEmail:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                        }
                    }
                });
    }

    /**
     *
     * Handle reset password request submit
     * @param email
     */
    public void sendPasswordResetEmail(final String email) {
        // Both outcomes reach observers from the completion listener; the failure listener only
        // logs.
        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Email with reset instruction sent.");
                            onSendResetSuccess();
                        } else {
                            String errorMsg = task.getException().getMessage();
                            onSendResetError(errorMsg);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Email with reset instruction was not sent.");
                    }
                });
    }




    public void signInWithCredential(final AuthCredential credential) {

        // Unlike the email path, success is acted on here too: any pending credential is linked
        // once this sign-in completes.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            // Linking needs a signed-in user, which is why it waits for this
                            // success branch.
                            if (pendingProviderCredential != null) {
                                linkToProvider(pendingProviderCredential);
                            }
                        } else {
                            String errorMsg = task.getException().getMessage();

                            // If sign in fails, display a message to the user.
                            Log.e(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(DrariViaApplication.getContext(), "Authentication failed. " + errorMsg, Toast.LENGTH_LONG).show();
                            onSignInError(errorMsg);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "signInWithCredential:failure" + e.getMessage());
                        if (e instanceof FirebaseAuthUserCollisionException) {
                            String errorCode =
                                    ((FirebaseAuthUserCollisionException) e).getErrorCode();

                            // For example, when this credential's provider is rejected because the
                            // email already belongs to an account under another provider, the
                            // credential is kept. After the user signs in with that other
                            // provider, the success branch above links it.
                            if (errorCode.equals("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL")) {
                                pendingProviderCredential = credential;

                                Toast.makeText(DrariViaApplication.getContext(), "Your account will be linked to " + pendingProviderCredential.getProvider() + " after signing in", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Dereferences getCurrentUser without a check. It relies on being called only from the success
     * branch of signInWithCredential, when a user is signed in.
     */
    private void linkToProvider(final AuthCredential credential) {
        mAuth.getCurrentUser().linkWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "linkWithCredential:success");
                            FirebaseUser user = task.getResult().getUser();

                            // pendingProviderCredential is still the credential being linked here,
                            // because the only caller passes it and it is cleared only below.
                            Toast.makeText(DrariViaApplication.getContext(), "Successfully linked to " + pendingProviderCredential.getProvider() + " account", Toast.LENGTH_SHORT).show();
                        } else {
                            Log.w(TAG, "linkWithCredential:failure", task.getException());

                            Toast.makeText(DrariViaApplication.getContext(), "Linking to provider failed.", Toast.LENGTH_SHORT).show();
                        }

                        // Cleared after success and after failure alike, so a failed link is not
                        // tried again on the next sign-in.
                        pendingProviderCredential = null;
                    }
                });
    }

}

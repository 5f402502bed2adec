/*
 * Builds the user area and keeps it in step with auth and profile events. onCreateView registers
 * this fragment with the DrariViaAuth and UserProfileService singletons, picks a panel and builds
 * four fixed rows. Facebook and Google sign-in replies come back through onActivityResult and are
 * turned into Firebase credentials handed to DrariViaAuth. Its onSignIn, onSignOut and
 * onGotProfile callbacks then switch panels and rewrite the counts. onResume also rewrites the
 * counts, which sit at fixed adapter positions, and onDestroyView removes both registrations.
 */
package com.drarivia.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.drarivia.app.R;
import com.drarivia.app.adapters.HomeItemAdapter;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.DrariViaAuth;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.HomeItem;
import com.drarivia.app.classes.HomeSubItem;
import com.drarivia.app.classes.UserProfile;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.interfaces.IAuthListener;
import com.drarivia.app.interfaces.IProfileListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.squareup.phrase.Phrase;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * User area screen that shows either the signed-in or the signed-out panel, plus a list of rows
 * with blocked-seller, blocked-country and saved-search counts. It signs in to Firebase through
 * DrariViaAuth using Facebook or Google credentials, and listens to auth and profile events to keep
 * the panels and counts current.
 */
public class UserAreaFragment extends Fragment implements IAuthListener, IProfileListener, View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Both panel fields are set together in onCreateView; the show methods test only
     * mSignedInContent for null, so before the view exists they do nothing.
     */
    RelativeLayout mSignedInContent;
    LinearLayout mSignedOutContent;
    HomeItemAdapter mAdapter;
    RecyclerView mRecyclerView;
    MenuItem searchMenuItem;
    /**
     * Request code for launching the Google sign-in screen; the reply is recognised by
     * signingWithGoogle rather than by this code.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mGoogleSignInClient;
    private CircularProgressBar mProgress;
    /**
     * Gets the activity results that onActivityResult forwards, so the Facebook LoginButton
     * callback registered on it can fire.
     */
    private CallbackManager mCallbackManager;

    /**
     * Set just before the Google sign-in screen is launched and cleared on the next activity
     * result, which marks that result as the Google reply.
     */
    private boolean signingWithGoogle;

    /**
     * Builds a separate fragment with an empty argument bundle; it does not change the instance it
     * is called on.
     */
    public UserAreaFragment newInstance(){
        UserAreaFragment userAreaFragment = new UserAreaFragment();
        Bundle args = new Bundle();
        userAreaFragment.setArguments(args);
        return  userAreaFragment;
    }

    /**
     * Undoes the two registrations made in onCreateView, so auth and profile events stop reaching
     * a fragment whose views are gone.
     */
    @Override public void onDestroyView() {
        DrariViaAuth.getInstance().unregister(this);
        UserProfileService.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_area_fragment, container, false);
        mSignedInContent = view.findViewById(R.id.signed_in_content);
        mSignedOutContent = view.findViewById(R.id.signed_out_content);
        mProgress = view.findViewById(R.id.progressBar);

        // Registered before the panel is picked and the rows are built, so later sign-in, sign-out
        // and profile events reach this fragment; paired with the unregister calls in
        // onDestroyView.
        DrariViaAuth.getInstance().register(this);
        UserProfileService.getInstance().register(this);

        Button buttonSignIn = mSignedOutContent.findViewById(R.id.sign_in);
        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Index 0 opens LoginRegisterActivity on its sign-in page, prefilled with the
                // email stored on the current profile.
                Intent intent = new Intent(getActivity().getApplicationContext(), LoginRegisterActivity.class);
                intent.putExtra("SELECTED_INDEX", 0);
                intent.putExtra("EMAIL", UserProfileService.getInstance().getUser().getFirebaseEmail());
                startActivity(intent);
            }
        });

        Button buttonRegister = mSignedOutContent.findViewById(R.id.register);
        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), LoginRegisterActivity.class);
                // Index 1 opens the same activity on its registration page, with no email passed.
                intent.putExtra("SELECTED_INDEX", 1);
                startActivity(intent);
            }
        });

        Button buttonSignOut = mSignedInContent.findViewById(R.id.sign_out);
        buttonSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Asks for confirmation first; only the positive button signs out, and the panel
                // switch happens later, when DrariViaAuth calls onSignOut.
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.sign_out_title)
                        .content(R.string.sign_out_message)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel_cap)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                DrariViaAuth.getInstance().signOut();
                                DrariViaManager.getInstance().updateSignedUser(false, true);
                            }
                        })
                        .show();
            }
        });

        // Picks the panel from the profile's current signed-in state, so the screen is right
        // before any auth event arrives.
        updateContent();

        // Must exist before the Facebook button registers its callback on it.
        mCallbackManager = CallbackManager.Factory.create();

        LoginButton loginButton = mSignedOutContent.findViewById(R.id.login_button);
        // Binds the button to this fragment, so the Facebook login result comes back through this
        // fragment's onActivityResult.
        loginButton.setFragment(this);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("aurelia", "facebook:onSuccess:" + loginResult);
                // The Facebook access token string is exchanged for a Firebase credential.
                // DrariViaAuth then reports the outcome through onSignIn or onSignInError.
                firebaseAuthWithFacebook(loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                Log.d("aurelia", "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("aurelia", "facebook:onError", error);
            }
        });

        SignInButton signInButton = mSignedOutContent.findViewById(R.id.google_sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(this);

        // Requesting the ID token with the web client id is what lets account.getIdToken() feed
        // the Firebase credential later; requestEmail adds the email to the account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        // Row order matters: updateUserDataCounts rewrites positions 0, 1 and 2 as blocked
        // sellers, blocked countries and saved searches. Reordering or inserting rows here would
        // put counts on the wrong rows; settings at index 3 carries no count.
        List<HomeItem> homeItems = new ArrayList<>();

        HomeItem blocked_sellers = new HomeItem();
        // Each row holds a single sub item, whose subtitle and click listener make up the row's
        // one action.
        blocked_sellers.isSingleAction = true;
        blocked_sellers.iconColor = ContextCompat.getColor(DrariViaApplication.getContext(), R.color.drarivia_red);
        blocked_sellers.icon = R.drawable.block_helper;
        HomeSubItem blockedSellersSubItem = new HomeSubItem();
        blockedSellersSubItem.title = blocked_sellers.title;
        // The subtitle is formatted once here from the profile's current array length. For
        // example, a user with 3 blocked sellers gets the resource text with its count placeholder
        // replaced by 3. The "count" key must match the placeholder in the string resource.
        blockedSellersSubItem.subTitle = Phrase.from(DrariViaApplication.getContext(),R.string.blocked_sellers_count).put("count", UserProfileService.getInstance().getUser().blockedSellers.length).format().toString();
        blockedSellersSubItem.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), BlockedSellersActivity.class);
                startActivity(intent);
            }
        };
        blocked_sellers.items.add(blockedSellersSubItem);
        homeItems.add(blocked_sellers);

        HomeItem blocked_countries = new HomeItem();
        blocked_countries.isSingleAction = true;
        blocked_countries.iconColor = ContextCompat.getColor(DrariViaApplication.getContext(), R.color.drarivia_red);
        blocked_countries.icon = R.drawable.block_helper;
        HomeSubItem blockedCountriesSubItem = new HomeSubItem();
        // Same count formatting for blocked countries, taken from the array length.
        blockedCountriesSubItem.subTitle = Phrase.from(DrariViaApplication.getContext(),R.string.blocked_countries_count).put("count", UserProfileService.getInstance().getUser().blockedCountries.length).format().toString();
        blockedCountriesSubItem.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), BlockedCountriesActivity.class);
                startActivity(intent);
            }
        };
        blocked_countries.items.add(blockedCountriesSubItem);
        homeItems.add(blocked_countries);

        HomeItem saved_searches = new HomeItem();
        saved_searches.isSingleAction = true;
        saved_searches.iconColor = ContextCompat.getColor(DrariViaApplication.getContext(), R.color.drarivia_green);
        saved_searches.icon = R.drawable.content_save;
        HomeSubItem savedSearchesSubItem = new HomeSubItem();
        // Saved searches are a list, so the count comes from size() rather than length.
        savedSearchesSubItem.subTitle = Phrase.from(DrariViaApplication.getContext(), R.string.saved_searches).put("count", UserProfileService.getInstance().getUser().savedSearches.size()).format().toString();
        savedSearchesSubItem.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getApplicationContext(), SavedSearchesActivity.class);
                startActivity(intent);
            }
        };
        saved_searches.items.add(savedSearchesSubItem);
        homeItems.add(saved_searches);

        HomeItem settings = new HomeItem();
        settings.isSingleAction = true;
        settings.icon = R.drawable.settings;
        HomeSubItem settingsSubItem = new HomeSubItem();
        settingsSubItem.subTitle = getString(R.string.settings);
        settingsSubItem.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen is started for a result and given the current notification
                // email and on/off flag, so it can show them and hand back edited values under
                // CONFIGURE_NOTIFICATIONS.
                Intent intent = new Intent(getActivity().getApplicationContext(), NotificationsSettingsActivity.class);
                UserProfile user = UserProfileService.getInstance().getUser();
                intent.putExtra("NOTIFY_EMAIL", user.notificationsEmail);
                intent.putExtra("NOTIFY_IS_ON", user.notificationsOn);
                startActivityForResult(intent, CONFIGURE_NOTIFICATIONS);
            }
        };
        settings.items.add(settingsSubItem);
        homeItems.add(settings);

        mRecyclerView = view.findViewById(R.id.userAreaItemList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With titles hidden, each row shows only its small icon and the sub item's subtitle, with
        // no action button.
        mAdapter = new HomeItemAdapter(homeItems)
                .showActionButton(false)
                .showIcon(true)
                .setSmallIconSize(true)
                .showTitle(false);
        mRecyclerView.setAdapter(mAdapter);

        // Makes the inflated root fill its parent.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);

        return view;
    }

    /**
     * Request code for the settings screen; kept apart from RC_SIGN_IN (9001).
     */
    static final int CONFIGURE_NOTIFICATIONS = 1;
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first; it acts on its own login
        // requests, and the branches below still run for the others.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // The settings row's screen returns the account's notification settings, as in
        // SavedSearchesActivity.
        if (requestCode == CONFIGURE_NOTIFICATIONS && resultCode == Activity.RESULT_OK && data.getBooleanExtra("FROM_NOTIFICATIONS", false)) {
            // The profile is changed in memory with the returned values and then pushed through
            // update(); a missing NOTIFY_IS_ON extra reads as false.
            UserProfile user = UserProfileService.getInstance().getUser();
            user.notificationsOn = data.getBooleanExtra("NOTIFY_IS_ON", false);
            user.notificationsEmail = data.getStringExtra("NOTIFY_EMAIL");
            UserProfileService.getInstance().update();
        }

        // The flag is cleared before handling, so a later result, such as the settings screen's,
        // is not parsed as a Google sign-in.
        if(signingWithGoogle) {
            signingWithGoogle = false;
            // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent()
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // A cancelled or failed Google sign-in ends in the ApiException branch of
            // handleSignInResult.
            handleSignInResult(task);
        }
    }

    /**
     * Turns the completed Google task into a Firebase sign-in. getResult throws ApiException when
     * sign-in failed; the exception is logged and the panel stays as it was. A null account also
     * stops here, without showing progress.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if(account != null) {
                firebaseAuthWithGoogle(account.getIdToken());
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.e("aurelia", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume because the blocked-seller, blocked-country and saved-search
        // screens opened from the rows can change those lists while this fragment is paused.
        updateUserDataCounts();
    }

    /**
     * Reads the three counts from the current profile and writes them into rows 0 to 2.
     */
    private void updateUserDataCounts() {
        UserProfile user = UserProfileService.getInstance().getUser();
        int blocked_sellers = user.blockedSellers.length;
        int blocked_countries = user.blockedCountries.length;
        int saved_searches = user.savedSearches.size();
        updateItemCount(0, R.string.blocked_sellers_count, blocked_sellers);
        updateItemCount(1, R.string.blocked_countries_count, blocked_countries);
        updateItemCount(2, R.string.saved_searches, saved_searches);
    }

    private void updateItemCount(final int parentIndex, final int resID, final int value) {
        // Replaces the subtitle of the first sub item in the row at parentIndex, then redraws only
        // that row. Example: updateItemCount(2, R.string.saved_searches, 5) puts the
        // saved-searches text with count 5 into the third row.
        mAdapter.get(parentIndex).items.get(0).subTitle = Phrase.from(DrariViaApplication.getContext(), resID).put("count", value).format().toString();
        mAdapter.notifyItemChanged(parentIndex);
    }

    private void showSignedOutContent() {
        // Null only before onCreateView has run, and then the call does nothing.
        if (mSignedInContent != null) {
            mSignedInContent.setVisibility(View.GONE);
            mSignedOutContent.setVisibility(View.VISIBLE);
        }
    }

    private void showSignedInContent() {
        if (mSignedInContent != null) {
            mSignedInContent.setVisibility(View.VISIBLE);
            mSignedOutContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.drarivia.app.R.menu.menu, menu);

        searchMenuItem = menu.findItem(com.drarivia.app.R.id.menu_search);
        searchMenuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the search item is handled, by opening SearchActivity; returning true for every
        // item marks any selection as consumed here.
        switch (item.getItemId()) {
            case com.drarivia.app.R.id.menu_search: {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("null", "null");
                startActivity(intent);
                break;
            }
        }
        return true;
    }

    /**
     * Public, so callers outside this fragment can re-pick the panel from the profile's signed-in
     * state.
     */
    public void updateContent() {
        if (UserProfileService.getInstance().getUser().isSignedIn()) {
            showSignedInContent();
        } else {
            showSignedOutContent();
        }
    }

    @Override
    public void onSignIn(final FirebaseUser firebaseUser) {
        // Auth callbacks can arrive after the fragment has left its activity; the check skips view
        // changes then.
        if(getActivity() != null) {
            showSignedInContent();
            hideProgressDialog();
        }
    }

    @Override
    public void onSignInError(final String message) {
        // Hides the progress bar shown on the Google path; after a Facebook attempt the bar was
        // never shown, so nothing changes.
        hideProgressDialog();
    }

    @Override
    public void onSignUp() {
        // Do nothing
    }

    @Override
    public void onSignUpError(final String message) {
        // Do nothing
    }

    @Override
    public void onSignOut() {
        if(getActivity() != null) {
            showSignedOutContent();
            // Also logs out of the Facebook SDK, so a Facebook session does not outlive the
            // Firebase sign-out.
            LoginManager.getInstance().logOut();
        }
    }

    @Override
    public void onProfileUpdated(final JSONObject response) {
        // Do nothing
    }

    @Override
    public void onGotProfile(final JSONObject response) {
        // A fetched profile can change both the signed-in state and the lists, so the panel and
        // all three counts are recomputed; the activity check works as in onSignIn.
        if(getActivity() != null) {
            updateContent();
            updateUserDataCounts();
        }
    }

    @Override
    public void onSendResetSuccess() {
        // No-op
    }

    @Override
    public void onSendResetError(final String message) {
        // No-op
    }

    @Override
    public void onClick(View v) {
        // Only the Google sign-in button uses this fragment as its listener; the other buttons got
        // their own listeners in onCreateView.
        if (v.getId() == R.id.google_sign_in_button) {
            googleSignIn();
        }
    }

    private void googleSignIn() {
        // Must be set before launching, since onActivityResult uses it to recognise the reply.
        signingWithGoogle = true;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Part of GoogleApiClient.OnConnectionFailedListener; it logs the result and shows a short
        // toast.
        Log.d("aurelia", "onConnectionFailed:" + connectionResult);
        Toast.makeText(getContext(), "Google Play Services error.", Toast.LENGTH_SHORT).show();
    }

    private void firebaseAuthWithFacebook(String token) {
        Log.d("aurelia", "firebaseAuthWithFacebook");
        // Unlike the Google path, no progress bar is shown before this sign-in, though onSignIn
        // and onSignInError still hide it.
        AuthCredential credential = FacebookAuthProvider.getCredential(token);
        DrariViaAuth.getInstance().signInWithCredential(credential);
    }

    private void firebaseAuthWithGoogle(String idToken) {
        showProgressDialog();
        Log.d("aurelia", "firebaseAuthWithGoogle");
        // The Google ID token is passed alone; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        DrariViaAuth.getInstance().signInWithCredential(credential);
    }

    private void showProgressDialog() {
        // Despite the names, these two methods only toggle the inline CircularProgressBar found in
        // onCreateView.
        mProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgressDialog() {
        mProgress.setVisibility(View.GONE);
    }
}

/*
 * Robolectric tests that drive the app's real screens. start launches MainActivity and opens My
 * area. The helpers click the register, sign-in and sign-out controls, build each started activity
 * with next, and fill forms found by their button text. Some tests write to the backend over HTTP
 * with send, as another device would, then sign in again and check that the counts and the drawer
 * badge show that data. The signed-in user is read back through UserProfileService.getInstance()
 * after each step.
 */
package com.drarivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.drarivia.app.activities.LoginRegisterActivity;
import com.drarivia.app.activities.MainActivity;
import com.drarivia.app.activities.ResetPasswordActivity;
import com.drarivia.app.classes.Constants;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.SavedSearch;
import com.drarivia.app.classes.UserProfile;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.interfaces.IProfileListener;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.FacebookLoginScreen;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.hkm.ui.processbutton.iml.ActionProcessButton;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Email register and sign-in, password reset, Google and Facebook sign-in, sign out, profile. */
@RunWith(AppTestRunner.class)
public class AccountTest {
    /**
     * Counter for newEmail. It is shared by every test in the run and combined with nanoTime, so
     * addresses also differ between runs.
     */
    private static int sUser;
    private MainActivity main;

    /** Starts the app and opens My area from the drawer. */
    private void start() {
        // Builds the package's launch intent, so MainActivity starts with the intent a launcher
        // would give it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Idle.until(() -> true);
        // The drawer is navigated by its visible text. My area counts as open once its sign_in
        // view exists.
        drawerRow("My area").performClick();
        Idle.until(() -> main.findViewById(R.id.sign_in) != null);
    }

    private View drawerRow(String title) {
        // Several views may show the same title. The row is the parent of the first such text
        // whose parent is clickable, and that parent is returned so the click goes to the whole
        // row.
        for (TextView item : Views.withText(main, title)) {
            if (((View) item.getParent()).isClickable()) return (View) item.getParent();
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** The watch list's counter in the drawer: the last text of its row. */
    private String badge() {
        // For example, a row reading "Watch list" and then "1" returns "1". This relies on the
        // counter being the row's last text view.
        List<TextView> texts = Views.texts(drawerRow("Watch list"));
        return texts.get(texts.size() - 1).getText().toString();
    }

    private static String newEmail() {
        // The pre-increment makes the first address start with user1-. The nanoTime part stops
        // repeated runs from reusing an address that is already registered.
        return "user" + (++sUser) + "-" + System.nanoTime() + "@example.com";
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Robolectric records started activities instead of launching them. This takes the next
        // one, checks its class and builds it with that same intent, so its extras (such as EMAIL)
        // arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The form whose action button reads the given text. */
    private static View form(Activity activity, String action) {
        Idle.until(() -> true);
        for (TextView view : Views.withText(activity, action)) {
            // A screen can hold several forms. The one wanted is the parent of the
            // ActionProcessButton whose text matches, so a label with the same words is skipped.
            if (view instanceof ActionProcessButton) return (View) view.getParent();
        }
        throw new AssertionError("no form " + action);
    }

    private static EditText field(View form, int id) {
        return form.findViewById(id);
    }

    private static void submit(View form, String email, String password) {
        field(form, R.id.email).setText(email);
        field(form, R.id.password).setText(password);
        form.findViewById(R.id.action_button).performClick();
        Idle.until(() -> true);
    }

    private boolean signedIn() {
        // Both the button and the status text are required, so a screen that has only partly
        // switched does not count as signed in.
        return main.findViewById(R.id.sign_out).isShown() && !Views.withText(main, "Signed in").isEmpty();
    }

    private void register(String email, String password) {
        main.findViewById(R.id.register).performClick();
        LoginRegisterActivity login = next(main, LoginRegisterActivity.class);
        submit(form(login, "Register"), email, password);
        // Success means the login screen closed itself and MainActivity switched to the signed-in
        // state.
        Idle.until(() -> login.isFinishing() && signedIn());
    }

    private void signIn(String email, String password) {
        main.findViewById(R.id.sign_in).performClick();
        LoginRegisterActivity login = next(main, LoginRegisterActivity.class);
        View form = form(login, "Sign In");
        // The sign-in form must come prefilled with the email that was used before.
        assertEquals(email, field(form, R.id.email).getText().toString());
        submit(form, email, password);
        Idle.until(() -> login.isFinishing() && signedIn());
    }

    private void signOut() {
        main.findViewById(R.id.sign_out).performClick();
        // Sign-out goes through a confirmation dialog. The test checks its message, then presses
        // the positive button.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.sign_out_message), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Idle.until(() -> main.findViewById(R.id.sign_in).isShown());
    }

    /** Puts data on the servers as another device of the same user would. */
    private static void send(String method, String url, JSONObject body) throws Exception {
        // Bypasses the app and sends plain JSON straight to the server. Any status other than 200
        // fails the test.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }

    private static void watch(String uid, String itemId) throws Exception {
        // Adds itemId to uid's watch list on the backend with the body {uid, ebayItem: {itemId}}.
        send("POST", Constants.BACKEND_URL + "/watchlist", new JSONObject().put("uid", uid).put("ebayItem", new JSONObject().put("itemId", itemId)));
    }

    @Test
    public void registerThenSignInByEmail() {
        start();
        String email = newEmail();
        register(email, "secret");
        assertEquals(email, UserProfileService.getInstance().getUser().getFirebaseEmail());
        signOut();
        signIn(email, "secret");
    }

    @Test
    public void wrongInputGetsItsMessage() {
        start();
        String email = newEmail();
        register(email, "secret");
        signOut();
        main.findViewById(R.id.register).performClick();
        LoginRegisterActivity login = next(main, LoginRegisterActivity.class);
        View register = form(login, "Register");
        // A 3-character password is stopped by the form itself. The error shows on the password
        // field instead of as a toast.
        submit(register, newEmail(), "abc");
        assertEquals(main.getString(R.string.password_min_len_warning), ((MaterialEditText) field(register, R.id.password)).getError().toString());
        submit(register, email, "other1");
        // Registering an email that is already used reaches the server, and its error comes back
        // as a toast.
        assertEquals("Authentication failed. The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());

        View signIn = form(login, "Sign In");
        int toasts = ShadowToast.shownToastCount();
        // An empty email is rejected before any request, so no new toast appears. Comparing toast
        // counts detects that.
        submit(signIn, "", "secret");
        assertEquals(toasts, ShadowToast.shownToastCount());
        submit(signIn, email, "wrong1");
        assertEquals("Authentication failed. The password is invalid or the user does not have a password.", ShadowToast.getTextOfLatestToast());
        submit(signIn, "nobody-" + email, "secret");
        assertEquals("Authentication failed. There is no user record corresponding to this identifier. The user may have been deleted.", ShadowToast.getTextOfLatestToast());
        // After all these failures the login screen stays open, and MainActivity still shows no
        // sign_out.
        assertFalse(login.isFinishing());
        assertFalse(main.findViewById(R.id.sign_out).isShown());
    }

    @Test
    public void resetPasswordFromTheSignInTab() {
        start();
        String email = newEmail();
        register(email, "secret");
        signOut();
        main.findViewById(R.id.sign_in).performClick();
        LoginRegisterActivity login = next(main, LoginRegisterActivity.class);
        form(login, "Sign In").findViewById(R.id.forgot_password_button).performClick();
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        View form = form(reset, "Reset Password");
        assertEquals(email, field(form, R.id.email).getText().toString());
        // The reset form is the shared login form with the password field hidden.
        assertFalse(field(form, R.id.password).isShown());

        // An unknown address keeps the screen open with the server's message. The known address
        // below closes the screen, and its toast confirms the email was sent.
        field(form, R.id.email).setText("nobody-" + email);
        form.findViewById(R.id.action_button).performClick();
        Idle.until(() -> true);
        assertEquals("There is no user record corresponding to this identifier. The user may have been deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
        field(form, R.id.email).setText(email);
        form.findViewById(R.id.action_button).performClick();
        Idle.until(reset::isFinishing);
        assertEquals("See email for password reset instructions", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleAndFacebookSignInTurnTheirTokensIntoASignedInUser() {
        start();
        // Google: the device's sign-in screen returns the account with its ID token (made with the
        // library's own factory of a signed-in account).
        ((ViewGroup) main.findViewById(R.id.google_sign_in_button)).getChildAt(0).performClick();
        Intent google = shadowOf(main).getNextStartedActivityForResult().intent;
        // Each run builds an account with a unique ID token.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(null, "google-id-token-" + System.nanoTime(), "g@example.com",
                "G User", "G", "User", null, Long.MAX_VALUE / 2000, "g-user", Collections.emptySet());
        // Feeds the account and a success status back to MainActivity as the result of the intent
        // it started.
        shadowOf(main).receiveResult(google, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        Idle.until(this::signedIn);
        // The spinner must be gone once the user is signed in.
        assertFalse(main.findViewById(R.id.progressBar).isShown());
        String googleUid = UserProfileService.getInstance().getUser().uid;
        signOut();

        // Facebook: the login screen returns an access token for the button's request.
        main.findViewById(R.id.login_button).performClick();
        Intent facebook = shadowOf(main).getNextStartedActivityForResult().intent;
        AccessToken token = new AccessToken("facebook-token-" + System.nanoTime(), main.getString(R.string.facebook_app_id), "fb-user",
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        shadowOf(main).receiveResult(facebook, Activity.RESULT_OK, FacebookLoginScreen.result(facebook, token));
        Idle.until(this::signedIn);
        // The two providers must give different app users, so their uids differ.
        assertFalse(googleUid.equals(UserProfileService.getInstance().getUser().uid));
        signOut();
        // Signing out also clears the current Facebook access token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void signOutAsksThenShowsTheSignedOutState() {
        start();
        register(newEmail(), "secret");
        signOut();
        // After confirming, a toast reports the sign-out, the sign-in/register text returns, and
        // the profile no longer reports signed in.
        assertEquals(main.getString(R.string.signed_out), ShadowToast.getTextOfLatestToast());
        assertFalse(Views.withText(main, main.getString(R.string.sign_in_register)).isEmpty());
        assertTrue(Views.withText(main, "Signed in").isEmpty());
        assertFalse(main.findViewById(R.id.sign_out).isShown());
        assertFalse(UserProfileService.getInstance().getUser().isSignedIn());
    }

    @Test
    public void profileLoadsAfterSignInIntoTheCountsAndTheDrawer() throws Exception {
        start();
        String email = newEmail();
        register(email, "secret");
        String uid = UserProfileService.getInstance().getUser().uid;
        // Writes the profile straight to the profile server: two blocked sellers and one blocked
        // country, which the counts below must show.
        send("PUT", Constants.PROFILES_URL + "/userprofile", new JSONObject().put("uid", uid).put("notificationsEmail", email).put("notificationsOn", true)
                .put("blockedSellers", new JSONArray(Arrays.asList("seller1", "seller2"))).put("blockedCountries", new JSONArray(Collections.singletonList("FR"))));
        watch(uid, "110000000001");
        SavedSearch search = new SavedSearch();
        // Saves a search built from a copy of the current search options, sent as the JSON from
        // SavedSearch.toJson.
        search.search = DrariViaManager.getInstance().getClonedSearchOptions();
        send("POST", Constants.SEARCHHUB_URL + "/saved-searches", search.toJson());
        // Signing out and back in means the counts checked below come from the load that follows
        // sign-in.
        signOut();

        signIn(email, "secret");
        // Waits for the first count to appear, then checks the rest: one country, one saved
        // search, and badge 1 for the watched item.
        Idle.until(() -> !Views.withText(main, "2 blocked sellers").isEmpty());
        assertFalse(Views.withText(main, "1 blocked countries").isEmpty());
        assertFalse(Views.withText(main, "1 saved searches").isEmpty());
        assertEquals("1", badge());
    }

    @Test
    public void aProfileWithoutItsListsReadsAsEmptyLists() throws Exception {
        UserProfile user = UserProfileService.getInstance().getUser();
        // fromJson is private, so reflection calls it on the current user with JSON that holds
        // only a uid.
        Method fromJson = UserProfile.class.getDeclaredMethod("fromJson", JSONObject.class);
        fromJson.setAccessible(true);
        fromJson.invoke(user, new JSONObject().put("uid", "new-user"));
        assertEquals("new-user", user.uid);
        // Every list missing from the JSON must come back empty, not null; isEmpty on a null list
        // would throw.
        assertTrue(user.getBlockedSellers().isEmpty() && user.getBlockedCountries().isEmpty());
        assertTrue(user.savedSearches.isEmpty() && user.getWatchedItems().isEmpty());
    }

    @Test
    public void profileGoesToTheServerAndBackWithoutRepeatsOrLeftoversAfterSignOut() throws Exception {
        start();
        register(newEmail(), "secret");
        UserProfile user = UserProfileService.getInstance().getUser();
        watch(user.uid, "110000000002");
        UserProfileService.getInstance().setBlockedSellers(new String[]{"seller3"});
        UserProfileService.getInstance().setBlockedCountries(new String[]{"DE", "IT"});
        user.notificationsEmail = "notify@example.com";
        // updates[0] counts onGotProfile and updates[1] counts onProfileUpdated. They are kept in
        // an array so the anonymous listener can change them.
        int[] updates = {0, 0};
        IProfileListener listener = new IProfileListener() {
            public void onGotProfile(JSONObject result) {
                updates[0]++;
            }

            public void onProfileUpdated(JSONObject result) {
                updates[1]++;
            }
        };
        UserProfileService.getInstance().register(listener);
        // An update is pushed, then two refreshes follow. Each step waits for its own count (1
        // update, then 1 and 2 loads), so every call is seen to reach the listener.
        UserProfileService.getInstance().update();
        Idle.until(() -> updates[1] == 1);
        UserProfileService.getInstance().refresh();
        Idle.until(() -> updates[0] == 1);
        UserProfileService.getInstance().refresh();
        Idle.until(() -> updates[0] == 2);
        UserProfileService.getInstance().unregister(listener);
        // After two reloads each value appears once, so loading a profile replaces its lists
        // rather than adding to them.
        assertEquals(Collections.singletonList("seller3"), user.getBlockedSellers());
        assertEquals(Arrays.asList("DE", "IT"), user.getBlockedCountries());
        assertEquals("notify@example.com", user.notificationsEmail);
        assertEquals(1, user.getWatchedItems().size());
        assertEquals("1", badge());
        signOut();
        // Signing out empties the lists of the same UserProfile object and resets the badge to 0.
        assertEquals("0", badge());
        assertTrue(user.getWatchedItems().isEmpty());
        assertTrue(user.getBlockedSellers().isEmpty());
    }
}

package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/**
 * Test helper: what the device's Facebook login screen hands back to the app, a token result for
 * the request it was started with (in the library's package, whose result type is package-private).
 */
public final class FacebookLoginScreen {
    public static Intent result(Intent loginIntent, AccessToken token) {
        LoginClient.Request request = loginIntent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }

    private FacebookLoginScreen() {
    }
}

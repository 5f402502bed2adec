// Stand-in for the cylarex material design library, written for this app: the accounts the drawer
// header shows.
package com.cylarex.materialdesignlibrary.handlers;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.cylarex.materialdesignlibrary.models.Account;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerAccountsHandler {
    private final Activity mActivity;
    private final List<Account> mAccounts = new ArrayList<>();

    public NavigationDrawerAccountsHandler(Activity activity) {
        mActivity = activity;
    }

    /** The resources are drawables: the account's picture and the header's background. */
    public NavigationDrawerAccountsHandler addAccount(String title, String description, int picture, int background) {
        mAccounts.add(new Account(title, description, ContextCompat.getDrawable(mActivity, picture), ContextCompat.getDrawable(mActivity, background)));
        return this;
    }

    public List<Account> getAccounts() {
        return mAccounts;
    }
}

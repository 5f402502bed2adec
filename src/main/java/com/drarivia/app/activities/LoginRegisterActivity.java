/*
 * Hosts two tabs, "Sign in" and "Register", each a LoginRegisterFragment, inside the library's
 * tabbed view-pager activity. Intent extras choose the first tab and prefill the sign-in email. A
 * fragment's success callback finishes the activity.
 */
package com.drarivia.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.cylarex.materialdesignlibrary.activities.ViewPagerWithTabsActivity;
import com.cylarex.materialdesignlibrary.handlers.ActionBarDefaultHandler;
import com.cylarex.materialdesignlibrary.handlers.ActionBarHandler;
import com.cylarex.materialdesignlibrary.handlers.ViewPagerHandler;
import com.drarivia.app.classes.Constants;

public class LoginRegisterActivity extends ViewPagerWithTabsActivity implements LoginRegisterFragment.OnFragmentInteractionListener {

    private int mSelectedTabIndex = 0;
    private Fragment signInFragment, registerFragment;
    private String mPrevLoggedUser = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so the fields are already set if the base class
        // consults the tab handler or start position while creating itself.
        Intent intent = getIntent();
        if(intent.hasExtra("SELECTED_INDEX")) {
            // Tab indexes follow the order of addPage below, so 0 opens Sign in and 1 opens
            // Register.
            mSelectedTabIndex = intent.getIntExtra("SELECTED_INDEX", 0);
        }
        // Null when no "EMAIL" extra is present; the sign-in form only prefills a non-empty value.
        mPrevLoggedUser = intent.getStringExtra("EMAIL");
        super.onCreate(savedInstanceState);
        // Get the support ActionBar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
    }

    @Override
    public ViewPagerHandler getViewPagerHandler() {
        // Fresh fragments are created on every call and their references overwrite the fields.
        signInFragment = LoginRegisterFragment.newInstance(Constants.LogonAction.SIGN_IN, mPrevLoggedUser);
        registerFragment = LoginRegisterFragment.newInstance(Constants.LogonAction.REGISTER);
        return new ViewPagerHandler(this)
                .addPage("Sign in", signInFragment)
                .addPage("Register", registerFragment);
    }

    @Override
    public int defaultViewPagerPageSelectedPosition() {
        return mSelectedTabIndex;
    }

    @Override
    public boolean expandTabs() {
        return true;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new ActionBarDefaultHandler(this);
    }

    @Override
    public void onSuccessAction() {
        // close
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including Up, closes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }
}

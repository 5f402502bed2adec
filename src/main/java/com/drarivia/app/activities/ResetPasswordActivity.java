package com.drarivia.app.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarivia.app.R;
import com.drarivia.app.classes.Constants;

/**
 * Hosts the password reset form, prefilled with the EMAIL extra. It closes once the reset email
 * has been sent.
 */
public class ResetPasswordActivity extends AppCompatActivity implements LoginRegisterFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        Toolbar toolbar = findViewById(R.id.refine_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        // After a configuration change the fragment manager restores the form itself.
        if (savedInstanceState == null) {
            String email = getIntent().getStringExtra("EMAIL");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, LoginRegisterFragment.newInstance(Constants.LogonAction.RESET_PASS, email))
                    .commit();
        }
    }

    @Override
    public void onSuccessAction() {
        // close
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}

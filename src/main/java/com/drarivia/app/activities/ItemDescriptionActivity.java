/*
 * Displays one item's description through an asynchronous request. onCreate sets up the toolbar,
 * finds both views and shows the spinner, then reads the ITEM_ID extra and passes this activity to
 * Utilities.getItemDescription as the listener. onGotItemDescription then hides the spinner and
 * fills the text view. Both view fields are assigned before the request starts, so the callback
 * always finds them set.
 */
package com.drarivia.app.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarivia.app.R;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.interfaces.IGetItemDescriptionListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

/**
 * Shows the seller's description of one item (ITEM_ID extra) as HTML text. It is loaded through
 * Utilities.getItemDescription, which reports back to onGotItemDescription.
 */
public class ItemDescriptionActivity extends AppCompatActivity implements IGetItemDescriptionListener {

    CircularProgressBar mProgress;
    TextView mDescriptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_description);

        Toolbar toolbar = findViewById(R.id.refine_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        mDescriptionView = findViewById(R.id.item_description);
        mProgress = findViewById(R.id.progressBar);
        // The spinner stays up from here until onGotItemDescription hides it.
        mProgress.setVisibility(View.VISIBLE);

        // A missing extra gives a null id, which is passed on as it is.
        String itemId = getIntent().getStringExtra("ITEM_ID");
        Utilities.getItemDescription(itemId, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGotItemDescription(String description) {
        mProgress.setVisibility(View.GONE);
        // Html.fromHtml turns the markup into styled text, so tags in the description show as
        // formatting rather than as literal characters.
        mDescriptionView.setText(Html.fromHtml(description));
    }
}

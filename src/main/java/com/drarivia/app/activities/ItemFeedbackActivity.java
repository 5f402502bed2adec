/*
 * Lists buyer feedback for one item as negative, neutral and positive comments. onCreate reads the
 * item id and seller from the intent extras, sets up the list and spinner and starts the request
 * through Utilities. The result arrives in onGotItemFeedback, which hides the spinner, adds each
 * comment tagged with its type in that order, and shows the error view when the list stays empty.
 */
package com.drarivia.app.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarivia.app.R;
import com.drarivia.app.adapters.ItemFeedbackAdapter;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.interfaces.IGetItemFeedbackListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ItemFeedbackActivity extends AppCompatActivity implements IGetItemFeedbackListener {

    /**
     * The same list instance is handed to the adapter and checked for emptiness once results
     * arrive.
     */
    List<ItemFeedback> mItemsData;
    private ItemFeedbackAdapter mAdapter;
    CircularProgressBar mProgress;
    ErrorView mErrorView;

    public enum FeedbackType {
        NEGATIVE, NEUTRAL, POSITIVE
    }

    /**
     * A single comment line paired with the kind of feedback it came from, used to group rows in
     * the adapter.
     */
    public class ItemFeedback {
        public String comment;
        public FeedbackType type;

        public ItemFeedback(String comment, FeedbackType type) {
            this.comment = comment;
            this.type = type;
        }
    }

    String mItemId;
    String mSeller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_feedback);

        Toolbar toolbar = findViewById(R.id.refine_toolbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        Bundle extras = getIntent().getExtras();
        // Without extras both fields stay null and are passed to the request as such; a missing
        // key inside present extras gives an empty string instead.
        if( extras != null) {
            mItemId = extras.getString("ITEM_ID", "");
            mSeller = extras.getString("SELLER", "");
        }

        mItemsData = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.itemFeedbackList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ItemFeedbackAdapter(mItemsData);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mProgress = findViewById(R.id.progressBar);
        mProgress.setVisibility(View.VISIBLE);

        mErrorView = findViewById(R.id.error_view);

        // Called once per creation, so a recreated activity asks for the feedback again.
        getFeedback();
    }

    private void getFeedback(){
        Utilities.getItemFeedback(mItemId, mSeller, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item_feedback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the Up button included, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGotItemFeedback(JSONObject result) {
        // The spinner is hidden first so it disappears even if parsing fails below.
        mProgress.setVisibility(View.GONE);
        // All three arrays are required; a missing one throws, leaving the comments added so far
        // in place and skipping later groups.
        try {
            JSONArray negative = result.getJSONArray("negative");
            for(int i =0; i < negative.length(); i++) {
                mAdapter.add(new ItemFeedback(negative.getString(i), FeedbackType.NEGATIVE));
            }
            JSONArray neutral = result.getJSONArray("neutral");
            for(int i =0; i < neutral.length(); i++) {
                mAdapter.add(new ItemFeedback(neutral.getString(i), FeedbackType.NEUTRAL));
            }
            JSONArray positive = result.getJSONArray("positive");
            for(int i =0; i < positive.length(); i++) {
                mAdapter.add(new ItemFeedback(positive.getString(i), FeedbackType.POSITIVE));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reads the list given to the adapter, so it reflects added items only if the adapter's
        // add writes into that list; with no comments at all, the error view is shown instead of
        // an empty list.
        if(mItemsData.size() == 0) {
            mErrorView.setVisibility(View.VISIBLE);
        }
    }
}

package com.drarivia.app.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarivia.app.R;

/**
 * Full-screen viewer. It takes the "URLS" extra and shows it in an ImagePagerFragment with zoom
 * enabled.
 */
public class ImagesViewActivity extends AppCompatActivity {

    private String[] mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_view);
        Toolbar toolbar = findViewById(R.id.item_view_toolbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // Enable the Up button
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If "URLS" is absent, mImages stays null, and displayImages substitutes an empty
            // array.
            mImages = (String[]) extras.get("URLS");
        }
        // A recreated activity keeps its restored pager fragment and the page shown.
        if (savedInstanceState == null)
            displayImages();
    }

    private void displayImages() {
        if(mImages == null) {
            mImages = new String[0];
        }
        ImagePagerFragment pagerFragment = new ImagePagerFragment();
        // The launching intent's extras are reused as the fragment arguments, so
        // "com.drarivia.app.IMAGE_POSITION" carries the starting page through. With no extras, no
        // fragment is added.
        Bundle args = getIntent().getExtras();
        if(args != null) {
            args.putStringArray("IMAGES", mImages);
            args.putBoolean("CAN_ZOOM", true);
            pagerFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, pagerFragment, "ImagePagerFragment")
                    .commit();
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_images_view, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including Up, closes the viewer.
        finish();
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Shows a swipeable pager of images loaded by URL from the "IMAGES" argument, with an "n/total"
 * page indicator. onCreateView reads the arguments, picks the indicator view, sizes it from the
 * URL count and attaches the pager adapter and page listener. The adapter inflates one image page
 * per position and loads its URL with Picasso behind a spinner. In non-zoom mode a tap opens
 * ImagesViewActivity at the same page, which shows the same URLs in zoom mode. The page listener
 * and onCreateView share mImagesCount and mPagerIndicator.
 */
package com.drarivia.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarivia.app.R;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.DrariViaManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class ImagePagerFragment extends Fragment {

    /**
     * Set in onCreateView from the URL array length and read by the page listener for the "total"
     * part of the indicator.
     */
    private int mImagesCount = 0;
    private TextView mPagerIndicator;
    private TextView mPagerIndicatorExternal;

    /**
     * Takes effect only if called before onCreateView, which is where the external view is chosen
     * over the layout's own indicator; returns this so it can be chained after construction.
     */
    public ImagePagerFragment SetPagerIndicator(TextView indicator) {
        mPagerIndicatorExternal = indicator;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The arguments must contain "IMAGES"; the array's length is read below without a null
        // check.
        String[] imageUrls = arguments.getStringArray("IMAGES");
        boolean canZoom = arguments.getBoolean("CAN_ZOOM", false);
        int defPos = arguments.getInt("com.drarivia.app.IMAGE_POSITION", 0);
        View rootView = inflater.inflate(R.layout.fr_image_pager, container, false);
        ViewPager pager = rootView.findViewById(R.id.pager);
        if (mPagerIndicatorExternal != null) {
            mPagerIndicator = mPagerIndicatorExternal;
        } else {
            mPagerIndicator = rootView.findViewById(R.id.pager_indicator);
        }
        mImagesCount = imageUrls.length;
        // The indicator starts at page 1; with a single image it is hidden, since "1/1" carries no
        // information.
        mPagerIndicator.setText(String.format("%d/%d", 1, mImagesCount));
        mPagerIndicator.setVisibility(mImagesCount > 1 ? View.VISIBLE : View.GONE);

        pager.setAdapter(new ImagePagerFragment.ImageAdapter(getActivity(), imageUrls, canZoom));
        // The listener is added before the jump to defPos, so a selection change caused by that
        // jump can reach it and update the indicator.
        pager.addOnPageChangeListener(mOnPageChangeListener);
        // Position 0 is already the default page, so only a later start position needs a jump; for
        // example, defPos 3 of 5 images opens on the fourth image.
        if (pager.getCurrentItem() == 0 && defPos > 0) {
            pager.setCurrentItem(defPos);
        }
        return rootView;
    }

    /**
     * Each page's key object is its own inflated layout, which is why isViewFromObject compares by
     * equality and destroyItem removes the object as a view.
     */
    private class ImageAdapter extends PagerAdapter {
        private String[] IMAGE_URLS;
        private LayoutInflater inflater;
        private boolean mCanZoom = false;

        ImageAdapter(Context context, String[] imagesUrls, boolean canZoom) {
            if (imagesUrls != null) {
                this.IMAGE_URLS = imagesUrls;
            }
            mCanZoom = canZoom;
            // In zoom mode each entry of the given array is rewritten in place, replacing the
            // "_20.JPG" suffix with "_10.JPG"; IMAGE_URLS refers to that same array, so pages load
            // the rewritten URLs. With preloading enabled, each rewritten URL is also fetched into
            // Picasso's cache in advance.
            if(canZoom) {
                for(int i = 0; i < imagesUrls.length; i++) {
                    imagesUrls[i] = imagesUrls[i].replace("_20.JPG", "_10.JPG");
                    if (DrariViaManager.getInstance().preloadImages) {
                        Picasso.with(DrariViaApplication.getContext()).load(imagesUrls[i]).fetch();
                    }
                }
            }
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return IMAGE_URLS.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int pos) {
            View imageLayout = inflater.inflate(mCanZoom ? R.layout.item_zoomable_pager_image : R.layout.item_pager_image, view, false);
            ImageView imageView = imageLayout.findViewById(R.id.image);
            String url = IMAGE_URLS[pos];

            // Tapping is wired only for non-zoom pages; it passes the whole URL list and this page
            // index to ImagesViewActivity, which reads "URLS" and the position extra.
            if(!mCanZoom) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DrariViaApplication.getContext(), ImagesViewActivity.class);
                        intent.putExtra("URLS", IMAGE_URLS);
                        intent.putExtra("com.drarivia.app.IMAGE_POSITION", pos);
                        startActivity(intent);
                    }
                });
            }

            final CircularProgressBar spinner = imageLayout.findViewById(R.id.loading);
            spinner.setVisibility(View.VISIBLE);

            if (url != null && !url.isEmpty()) {
                // The spinner is hidden whether loading succeeds or fails; on failure Picasso
                // shows ic_error, and the spinner is only touched while the fragment still has an
                // activity.
                Picasso.with(DrariViaApplication.getContext()).load(url).error(R.drawable.ic_error).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        if (getActivity() != null) {
                            spinner.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                // A null or empty URL skips the network and shows ic_error directly.
                Picasso.with(DrariViaApplication.getContext()).load(R.drawable.ic_error).error(R.drawable.ic_error).into(imageView);
            }

            // Index 0 places the page first among the container's children; ViewPager lays pages
            // out by position, not by child order.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            // Pages are numbered from 1 for display, e.g. pos 2 with 5 images shows "3/5".
            mPagerIndicator.setText(String.format("%d/%d", pos + 1, mImagesCount));
        }

        @Override
        public void onPageScrolled(int pos, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int pos) {
        }
    };
}

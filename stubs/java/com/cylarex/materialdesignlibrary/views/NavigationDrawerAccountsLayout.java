// Stand-in for the cylarex material design library, written for this app: the drawer header,
// showing the current account's background, picture, title and description.
package com.cylarex.materialdesignlibrary.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarex.materialdesignlibrary.activities.NavigationDrawerActivity;
import com.cylarex.materialdesignlibrary.models.Account;

import java.util.List;

public class NavigationDrawerAccountsLayout {
    /** The whole header; clicking it is left to the activity. */
    public final FrameLayout mMainLayout;

    private final NavigationDrawerActivity mActivity;
    private final List<Account> mAccounts;
    private final ImageView mBackground;
    private final ImageView mPicture;
    private final TextView mTitle;
    private final TextView mDescription;

    public NavigationDrawerAccountsLayout(NavigationDrawerActivity activity, List<Account> accounts) {
        mActivity = activity;
        mAccounts = accounts;
        float dp = activity.getResources().getDisplayMetrics().density;

        mMainLayout = new FrameLayout(activity);
        mMainLayout.setClickable(true);

        mBackground = new ImageView(activity);
        mBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mMainLayout.addView(mBackground, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (8 * dp));
        mPicture = new ImageView(activity);
        mPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        texts.addView(mPicture, new LinearLayout.LayoutParams((int) (64 * dp), (int) (64 * dp)));
        mTitle = new TextView(activity);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(14);
        mTitle.setPadding(0, (int) (16 * dp), 0, 0);
        mTitle.setTypeface(null, Typeface.BOLD);
        texts.addView(mTitle);
        mDescription = new TextView(activity);
        mDescription.setTextColor(Color.WHITE);
        mDescription.setTextSize(14);
        texts.addView(mDescription);
        mMainLayout.addView(texts, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        show();
    }

    public Account getAccount(int position) {
        return mAccounts.get(position);
    }

    /** Shows the current account again, as it now is, and tells the activity. */
    public void changeAccount() {
        show();
        mActivity.onNavigationDrawerAccountChange(current());
    }

    /** The first account is the current one: the app has only one. */
    private Account current() {
        return mAccounts.get(0);
    }

    private void show() {
        Account account = current();
        mBackground.setImageDrawable(account.getBackground());
        mPicture.setImageDrawable(account.getPicture());
        mTitle.setText(account.getTitle());
        mDescription.setText(account.getDescription());
    }
}

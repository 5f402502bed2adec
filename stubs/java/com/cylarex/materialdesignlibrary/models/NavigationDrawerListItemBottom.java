// Stand-in for the cylarex material design library, written for this app: a drawer item below the
// divider, which runs its listener when clicked.
package com.cylarex.materialdesignlibrary.models;

import android.view.View;

public class NavigationDrawerListItemBottom extends ListItem {
    private View.OnClickListener mOnClickListener;

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }
}

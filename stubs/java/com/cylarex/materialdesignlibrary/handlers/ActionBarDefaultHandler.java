// Stand-in for the cylarex material design library, written for this app: a plain toolbar in the
// theme's primary colour, with light title and icons.
package com.cylarex.materialdesignlibrary.handlers;

import android.content.Context;
import android.util.TypedValue;

import androidx.appcompat.R;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;

public class ActionBarDefaultHandler extends ActionBarHandler {
    private final Context mContext;

    public ActionBarDefaultHandler(Context context) {
        mContext = context;
    }

    @Override
    public Toolbar getToolbar() {
        Toolbar toolbar = new Toolbar(new ContextThemeWrapper(mContext, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);

        TypedValue value = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        toolbar.setBackgroundColor(value.data);
        mContext.getTheme().resolveAttribute(R.attr.actionBarSize, value, true);
        toolbar.setMinimumHeight(TypedValue.complexToDimensionPixelSize(value.data, mContext.getResources().getDisplayMetrics()));
        return toolbar;
    }
}

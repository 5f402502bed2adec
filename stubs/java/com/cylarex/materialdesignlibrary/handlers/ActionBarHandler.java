// Stand-in for the cylarex material design library, written for this app: makes the toolbar an
// activity sets as its action bar.
package com.cylarex.materialdesignlibrary.handlers;

import androidx.appcompat.widget.Toolbar;

public abstract class ActionBarHandler {

    public abstract Toolbar getToolbar();
}

// Stand-in for the jenzz material-preference library, written for this app: a plain platform
// Preference that a preference XML can hold.
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends android.preference.Preference {

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

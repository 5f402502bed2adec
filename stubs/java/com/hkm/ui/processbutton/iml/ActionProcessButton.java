// Stand-in for the hkm process-button library, written for this app: it hands everything on to the
// served com.dd.processbutton ActionProcessButton.
package com.hkm.ui.processbutton.iml;

import android.content.Context;
import android.util.AttributeSet;

public class ActionProcessButton extends com.dd.processbutton.iml.ActionProcessButton {

    public ActionProcessButton(Context context) {
        super(context);
    }

    public ActionProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

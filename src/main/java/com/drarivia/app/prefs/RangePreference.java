/*
 * A dialog preference that edits a numeric minimum/maximum pair, stored as two floats under the
 * preference key with "_min" and "_max" appended. onSetInitialValue loads the pair or writes the
 * default into both, showDialog wraps the range layout in a MaterialDialog that onBindDialogView
 * fills, and the positive button parses, caps and writes the values back. A value of -1 means "not
 * set": empty or unparsable input becomes -1, and getText picks its summary wording from which
 * bounds are set. setValue and getValue exchange the pair through DrariViaRange, and updateUnits
 * changes the prefix shown before each value.
 */
package com.drarivia.app.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.drarivia.app.classes.DrariViaRange;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * RangePreference
 *
 * Simple common class to display screen with numeric inputs to gather range information
 */

public class RangePreference extends DialogPreference {

    /** The minimum value input. */
    private EditText mMin;

    /** The maximum value input. */
    private EditText mMax;

    /** Attribute strings **/
    private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res-auto";
    /**
     * Read in the constructor from the res-auto namespace; the two limits are read as integers.
     */
    private static final String ATTR_MIN_VALUE = "range_min";
    private static final String ATTR_MAX_VALUE = "range_max";
    private static final String ATTR_IS_INT_VALUE = "isInt";
    private static final String ATTR_UNITS_TEXT_VALUE = "unitsText";

    /** Parsed attributes **/
    Float mMinValue, mMaxValue;
    private boolean mIsInt;
    private String  mUnitsText;
    private final BigDecimal mMinLimit;
    private final BigDecimal mMaxLimit;
    /**
     * -1 marks an unset bound; only values above it are prefilled in the dialog or counted as set
     * by getText.
     */
    private final float DEFAULT_VALUE = -1;
    /**
     * Captured from the XML summary in the constructor and returned by getText when neither bound
     * is set.
     */
    private String mDefaultSummary;
    private TextView mUnitsL;
    private TextView mUnitsR;
    private MaterialDialog mDialog;
    /**
     * The number format used to display the current value. Its decimal point is a dot in every
     * locale, since the dialog reads its prefilled text back with Float.parseFloat.
     */
    NumberFormat mFormatter = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * The main color value, which can be resolved from attributes.
     */
    private int mColor = 0;

    /**
     * Returns the {@link Dialog}.
     */
    public Dialog getDialog() {
        // Null until showDialog has run, since that is the only place mDialog is assigned.
        return mDialog;
    }

    /**
     * @param context The Context this is associated with.
     * @param attrs The attributes of the XML tag that is inflating the preference.
     */
    public RangePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsInt = attrs.getAttributeBooleanValue(PREFERENCE_NS, ATTR_IS_INT_VALUE, false);
        mUnitsText = attrs.getAttributeValue(PREFERENCE_NS, ATTR_UNITS_TEXT_VALUE);
        mMinLimit = BigDecimal.valueOf(attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, 0));
        // Without the attributes, the limits are 0 and 99999999.
        mMaxLimit = BigDecimal.valueOf(attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, 99999999));
        mDefaultSummary = getSummary().toString();
        // The appcompat accent is resolved first and then used as the fallback when resolving the
        // platform accent.
        mColor = DialogUtils.resolveColor(context, R.attr.colorAccent);
        mColor = DialogUtils.resolveColor(context, android.R.attr.colorAccent, mColor);
    }

    /**
     * Show dialog on top
     */
    @Override
    protected void showDialog(Bundle state) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .title(getDialogTitle())
                .icon(getDialogIcon())
                .positiveText(getPositiveButtonText())
                .negativeText(getNegativeButtonText())
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    /**
                     * A notification of when a button is clicked.
                     *
                     * @param materialDialog The MaterialDialog object the button was clicked in.
                     * @param dialogAction   The DialogAction representing the button clicked.
                     */
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        String minValue = mMin.getText().toString();
                        String maxValue = mMax.getText().toString();

                        try {
                            // An empty field stores -1; for example "12.5" stores 12.5 and ""
                            // stores -1.
                            mMinValue = minValue.isEmpty() ? DEFAULT_VALUE : Float.parseFloat(minValue);
                            mMaxValue = maxValue.isEmpty() ? DEFAULT_VALUE : Float.parseFloat(maxValue);
                        } catch (Exception ex) {
                            // parse error, revert to default
                            mMinValue = DEFAULT_VALUE;
                            // If either field fails to parse, both bounds become -1; a valid max
                            // with a min of "abc" still ends up as -1 and -1.
                            mMaxValue = DEFAULT_VALUE;
                        }

                        // Don't go over max
                        mMaxValue = mMaxValue > mMaxLimit.floatValue() ? mMaxLimit.floatValue() : mMaxValue;

                        // Only the upper bound is clamped here; with the default limit, 150000000
                        // becomes 99999999.
                        String key = getKey();
                        String minKey = key + "_min";
                        // A key of "price" gives "price_min" and "price_max".
                        String maxKey = key + "_max";

                        // Write the value
                        if (isPersistent()) {
                            SharedPreferences.Editor editor = getEditor();
                            editor.putFloat(minKey, mMinValue);
                            editor.putFloat(maxKey, mMaxValue);
                            // commit writes synchronously, so the floats are stored before the
                            // boolean below is flipped.
                            editor.commit();
                            // Flip the stored flag so the preference registers a change
                            persistBoolean(!getPersistedBoolean(true));
                        }
                    }
                })
                .dismissListener(this)
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Moves the cursor to the end of any prefilled text once the dialog is
                        // visible.
                        if (mMin.getText().length() > 0)
                            mMin.setSelection(mMin.length());
                        if (mMax.getText().length() > 0)
                            mMax.setSelection(mMax.length());
                    }
                });

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent and handed to the builder as its custom view.
        View v = inflater.inflate(com.drarivia.app.R.layout.range_view, null);
        // Binding must come before tinting, because onBindDialogView is what assigns mMin and
        // mMax.
        onBindDialogView(v);
        MDTintHelper.setTint(mMin, mColor);
        MDTintHelper.setTint(mMax, mColor);

        builder.customView(v, false);
        mDialog = builder.build();
        // Reapplies saved dialog state, such as after a configuration change, before the dialog is
        // shown.
        if (state != null) mDialog.onRestoreInstanceState(state);
        requestInputMethod(mDialog);
        mDialog.show();
    }

    /**
     * Requests a keyboard for the dialog. Shows it automatically on the keyboard.
     *
     * @param dialog The dialog for input.
     */
    private void requestInputMethod(Dialog dialog) {
        Window window = dialog.getWindow();
        // Opens the soft keyboard as soon as the dialog appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mUnitsL = view.findViewById(com.drarivia.app.R.id.units_left);
        mUnitsR = view.findViewById(com.drarivia.app.R.id.units_right);
        mMin = view.findViewById(com.drarivia.app.R.id.range_min);
        mMax = view.findViewById(com.drarivia.app.R.id.range_max);

        // With no units text, both unit labels are hidden instead of showing empty space.
        if (mUnitsText.isEmpty()) {
            mUnitsL.setVisibility(View.GONE);
            mUnitsR.setVisibility(View.GONE);
        } else {
            mUnitsL.setText(mUnitsText);
            mUnitsR.setText(mUnitsText);
        }

        if (mIsInt) {
            // Integer mode limits typed input through InputFilterMinMax, built from the integer
            // limits.
            mMin.setFilters(new InputFilter[] { new InputFilterMinMax(mMinLimit.intValue(), mMaxLimit.intValue())});
            mMax.setFilters(new InputFilter[] { new InputFilterMinMax(mMinLimit.intValue(), mMaxLimit.intValue())});
            mMin.setInputType(InputType.TYPE_CLASS_NUMBER); // No floating point
            mMax.setInputType(InputType.TYPE_CLASS_NUMBER); // No floating point
        } else {
            mMin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mMax.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // Cleared first, so an unset bound shows an empty field rather than text from an earlier
        // binding.
        mMin.setText("");
        mMax.setText("");

        // Only show values that are set
        if (mMinValue != null && mMinValue > DEFAULT_VALUE) {
            String minValue = mFormatter.format(mMinValue);
            if (mIsInt) {
                minValue = String.format("%d", mMinValue.intValue());
            }
            mMin.setText(minValue);
        }

        if (mMaxValue != null && mMaxValue > DEFAULT_VALUE) {
            String maxValue = mFormatter.format(mMaxValue);
            if (mIsInt) {
                maxValue = String.format("%d", mMaxValue.intValue());
            }
            mMax.setText(maxValue);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        String key = getKey();
        String minKey = key + "_min";
        String maxKey = key + "_max";

        if (restoreValue) {
            SharedPreferences prefs = getSharedPreferences();
            // Missing keys read as -1, which leaves both bounds unset.
            mMinValue = prefs.getFloat(minKey, DEFAULT_VALUE);
            mMaxValue = prefs.getFloat(maxKey, DEFAULT_VALUE);
        } else {
            // The single default value is used for both bounds and written straight to storage.
            mMinValue = (float) defaultValue;
            mMaxValue = (float) defaultValue;
            SharedPreferences.Editor editor = getEditor();
            editor.putFloat(minKey, mMinValue);
            editor.putFloat(maxKey, mMaxValue);
            editor.commit();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as a float, with -1 as the fallback.
        return a.getFloat(index, DEFAULT_VALUE);
    }

    /**
     * Gets the text that will be shown as the summary.
     *
     * @return The summary text.
     */
    public String getText() {

        // Formats both bounds up front; integer mode then replaces these with truncated %d text.
        String pMin = mFormatter.format(mMinValue);
        String pMax = mFormatter.format(mMaxValue);

        if (mIsInt) {
            pMin = String.format("%d", mMinValue.intValue());
            pMax = String.format("%d", mMaxValue.intValue());
        }

        // Attach units
        if (!mUnitsText.isEmpty()) {
            // Units are a prefix, so "$" and 10 give "$10".
            pMin = mUnitsText + pMin;
            pMax = mUnitsText + pMax;
        }

        // With units "$": min 10 and max 20 give "$10 - $20", min 10 and max -1 give "At least
        // $10", min -1 and max 20 give "Max of $20", and both unset give the XML summary.
        return mMinValue > DEFAULT_VALUE ? mMaxValue > DEFAULT_VALUE ? pMin + " - " + pMax : "At least " + pMin :
               mMaxValue > DEFAULT_VALUE ? "Max of " + pMax : mDefaultSummary;
    }


    /**
     * Get the values for {@link DrariViaRange}
     */
    public DrariViaRange getValue() {

        DrariViaRange range = new DrariViaRange();
        // Any negative bound is normalised to -1, so callers see one "unset" value.
        range.min = mMinValue < 0 ? DEFAULT_VALUE : mMinValue;
        range.max = mMaxValue < 0 ? DEFAULT_VALUE : mMaxValue;
        return range;
    }


    /**
     * Set the values for {@link DrariViaRange}
     */
    public void setValue(DrariViaRange range) {

        // The incoming values are stored as given, without the clamping applied in the dialog.
        mMinValue = (float) range.min;
        mMaxValue = (float) range.max;

        String key = getKey();
        String minKey = key + "_min";
        String maxKey = key + "_max";

        if (isPersistent()) {
            SharedPreferences.Editor editor = getEditor();
            editor.putFloat(minKey, mMinValue);
            editor.putFloat(maxKey, mMaxValue);
            editor.commit();
            // Flips the stored boolean under the main key, as the dialog's positive button does,
            // so the change is registered.
            persistBoolean(!getPersistedBoolean(true));
        }

    }

    /**
     * Update units
     */
    public void updateUnits(String units) {
        // Takes effect the next time the dialog is bound or the summary is built; an open dialog
        // keeps its current labels.
        mUnitsText = units;
    }
}

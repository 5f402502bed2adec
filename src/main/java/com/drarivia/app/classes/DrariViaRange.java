/*
 * A serializable min and max pair, both -1 after the no-argument constructor. equalsTo compares
 * both bounds exactly.
 */
package com.drarivia.app.classes;

import java.io.Serializable;

public class DrariViaRange implements Serializable {
    private static final long serialVersionUID = 2003L;

    public double min;
    public double max;

    public DrariViaRange() {
        min = -1.0f;
        max = -1.0f;
    }

    public DrariViaRange(DrariViaRange r) {
        min = r.min;
        max = r.max;
    }

    public boolean equalsTo(DrariViaRange r) {
        if (min != r.min || max != r.max) {
            return false;
        }

        return true;
    }
}

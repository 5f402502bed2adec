/*
 * Callback for removing one data item at a given position.
 */
package com.drarivia.app.interfaces;

public interface IBlockedData {
    void removeData(Object data, int position);
}

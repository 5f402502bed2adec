/*
 * Process-wide application object. Its annotation configures ACRA to send crash reports silently,
 * by HTTP POST, with only the listed fields. On creation it stores the application context in a
 * static field and initialises the manager, crash reporting, authentication and the Facebook SDK
 * before loading preferences. It also keeps the item and position last clicked in the search
 * results and in the watch list.
 */
package com.drarivia.app.classes;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(mode = ReportingInteractionMode.SILENT,
        httpMethod = HttpSender.Method.POST,
        formUri = "https://app-server.example/ReportCrash",
        customReportContent = {ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.STACK_TRACE,
                ReportField.BUILD,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.DUMPSYS_MEMINFO})
public class DrariViaApplication extends Application {
    // Set in the constructor, so getInstance works even before onCreate has run.
    private static DrariViaApplication instance;
    public EbayItem clickedSearchResultsItem = null;
    // -1 together with a null item means that no search result is currently recorded.
    public int clickedSearchResultsPos = -1;

    public EbayItem clickedWatchListItem = null;
    // -1 together with a null item means that no watch-list item is currently recorded.
    public int clickedWatchListPos = -1;
    // Stays null until onCreate runs, so getContext returns null before then.
    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    public DrariViaApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // The manager is initialised first so that the getInstance().loadPreferences call at the
        // end of this method works on an existing instance.
        DrariViaManager.initInstance(mContext);
        ACRA.init(this);
        DrariViaAuth.getInstance().init();
        FacebookSdk.sdkInitialize(mContext);
        DrariViaManager.getInstance().loadPreferences();
    }

    public static DrariViaApplication getInstance() {
        return instance;
    }

    public void resetSearchResultsClickedItem() {
        clickedSearchResultsItem = null;
        clickedSearchResultsPos = -1;
    }

    public void setSearchResultsClickedItem(EbayItem item, int pos) {
        clickedSearchResultsItem = item;
        clickedSearchResultsPos = pos;
    }

    public void setWatchListClickedItem(EbayItem item, int pos) {
        clickedWatchListItem = item;
        clickedWatchListPos = pos;
    }

    public void resetWatchListClickedItem() {
        clickedWatchListItem = null;
        clickedWatchListPos = -1;
    }
}

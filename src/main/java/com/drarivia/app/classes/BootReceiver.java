/*
 * Restores watch-list alarms after a broadcast, but only while notifications are on. If items are
 * already loaded, it schedules them at once; otherwise it sets a flag on DrariViaManager. As an
 * ISQLiteListener, it schedules alarms for the item list returned by a finished SQL task.
 */
package com.drarivia.app.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarivia.app.interfaces.ISQLiteListener;

import java.util.List;

public class BootReceiver extends BroadcastReceiver implements ISQLiteListener {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (WatchListManager.getInstance().isWatchListNotificationsOn()) {
			if (WatchListManager.getInstance().hasItems()) {
				WatchListManager.getInstance().scheduleAlarmsForAllItems();
			} else {
				// With no items in WatchListManager, only a flag is set on DrariViaManager for
				// later rescheduling.
				DrariViaManager.getInstance().rescheduleAlarmsAfterBoot = true;
			}
		}
	}

	@Override
	public void onSQLTaskFinished(WatchListDataSource.WatchListActions action, List<EbayItem> results) {
		WatchListManager.getInstance().scheduleAlarmsForAllItems(results);
	}
}

/*
 * Keeps the watch list as a singleton, pairing an ordered item list with a set of item ids so
 * membership checks need no scan. Each add or remove is mirrored into the database by background
 * SQLite tasks and into alarms that broadcast to AlarmReceiver some minutes before an item ends.
 * Registered listeners hear of every change through fireOnWatchListChanged. Status results prune
 * ended items and re-sort by time left. Detail and shipping results decrement shared counters, and
 * when a counter drops to zero a full status refresh runs. Notification settings come from shared
 * preferences fetched lazily.
 */
package com.drarivia.app.classes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.drarivia.app.R;
import com.drarivia.app.classes.Constants.NotifyAction;
import com.drarivia.app.interfaces.IGetItemDetailsListener;
import com.drarivia.app.interfaces.IGetItemStatusTaskListener;
import com.drarivia.app.interfaces.IGetShippingListener;
import com.drarivia.app.interfaces.IWatchListListener;
import com.drarivia.app.tasks.GetItemStatusTask;
import com.drarivia.app.tasks.GetShippingTask;
import com.drarivia.app.tasks.SQLiteWorkerTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchListManager implements IGetItemStatusTaskListener, IGetItemDetailsListener, IGetShippingListener {

	/**
	 * Created when the class loads, so getInstance normally returns this object without
	 * allocating.
	 */
	private static WatchListManager mInstance = new WatchListManager();
	private ArrayList<EbayItem> mEbayItemsWatchList;
	/**
	 * Holds the itemId of every list entry; addItem, removeItem and clearWatchList update both
	 * collections together, which keeps isInWatchList in step with the list.
	 */
	private HashSet<String> mEbayItemsWatchIds;
	private List<IWatchListListener> mWatchListListeners;
	/**
	 * Counts outstanding detail and shipping fetches; once a decrement brings one to zero or
	 * below, updateAllStatuses is started.
	 */
	private final AtomicInteger mCountGetItemTasks;
	private final AtomicInteger mCountGetShippingTasks;
	/**
	 * Static, and filled on the first getSharedPrefs call.
	 */
	private static SharedPreferences mSharedPrefs;

	private WatchListManager(){
		mEbayItemsWatchList = new ArrayList<>();
		mEbayItemsWatchIds = new HashSet<>();
		mWatchListListeners =  new ArrayList<>();
		mCountGetItemTasks  = new AtomicInteger(0);
		mCountGetShippingTasks  = new AtomicInteger(0);
	}

	public static WatchListManager getInstance(){

		if (mInstance==null){
			mInstance = new WatchListManager();
		}
		return mInstance;
	}

	public static void initInstance(){
	}

	SharedPreferences getSharedPrefs() {
		if (mSharedPrefs==null) {
			mSharedPrefs = DrariViaManager.getInstance().getSharedPreferences();
		}
		return mSharedPrefs;
	}

	/**
	 * Listeners are called in registration order and null entries are skipped; an idx of -1 names
	 * no particular position.
	 */
	private void fireOnWatchListChanged(boolean updateWatchListFragment, int idx, Constants.NotifyAction action){

		if (mWatchListListeners.size()>0){
			for (IWatchListListener listener:mWatchListListeners){
				if (listener!=null){
					listener.onWatchListChanged(updateWatchListFragment,idx, action);
				}
			}
		}
	}

	public void clearWatchList() {

		// Must run before the list is cleared, because cancelAlarm rebuilds each alarm from the
		// item's id.
		cancelAlarmsForAllItems();
		mEbayItemsWatchList.clear();
		mEbayItemsWatchIds.clear();
		new SQLiteWorkerTask(DrariViaManager.getInstance())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WatchListDataSource.WatchListActions.REMOVE_ALL_ITEMS);
		fireOnWatchListChanged(true, -1, NotifyAction.REMOVED);
	}

	/**
	 * Keeps at most one listener per concrete class: a new instance of an already registered class
	 * replaces the older one, while the same instance registered twice is ignored.
	 */
	public void registerWatchListListener(IWatchListListener listener){

		if (!mWatchListListeners.contains(listener))
		{
			IWatchListListener theListener = null;
			Class clz = listener.getClass();

			for (IWatchListListener l : mWatchListListeners) {

				if (l.getClass().equals(clz)){
					theListener = l;
					break;
				}
			}
			if (theListener!=null)
				mWatchListListeners.remove(theListener);

			mWatchListListeners.add(listener);
		}
	}

	/**
	 * Returns the backing list itself, so changes made through it are not mirrored in the id set.
	 */
	public ArrayList<EbayItem> getItemsWatchList()
	{
		return mEbayItemsWatchList;
	}

	public boolean isInWatchList(String itemId){

		return mEbayItemsWatchIds.contains(itemId);
	}

	public boolean isWatchListNotificationsOn(){

		SharedPreferences prefs = getSharedPrefs();
		return prefs.getBoolean("watch_list_notifications_switch_key",true);
	}

	public boolean isWatchListNotificationsVibrate(){

		SharedPreferences prefs = getSharedPrefs();
		return prefs.getBoolean("watch_list_vibrate_key",true);
	}

	public boolean isWatchListClearOnStartUp(){

		SharedPreferences prefs = getSharedPrefs();
		return prefs.getBoolean("watch_list_clear_ended_key",false);
	}

	/**
	 * Adding an id already present or removing an absent one changes nothing, but listeners still
	 * get CHANGED. A non-negative idx inserts there and reports INSERTED; idx -1 appends and
	 * reports CHANGED, e.g. with four items the new one lands at index 4 and idxInOrgArray becomes
	 * 4.
	 */
	public void updateWatchList(EbayItem item, boolean add, Activity activity, boolean updateWatchListFragment,int idx){

		final int itemPosition = idx;
		final boolean updateFragment = updateWatchListFragment;

		Constants.NotifyAction action = NotifyAction.CHANGED;

		if (add)
		{
			//Add to watch list (if not already in)
			if (!mEbayItemsWatchIds.contains(item.itemId))
			{
				if (itemPosition>-1) {
					addItem(item, itemPosition);
					action = NotifyAction.INSERTED;
					item.idxInOrgArray = itemPosition;
				} else {
					addItem(item);
					item.idxInOrgArray = mEbayItemsWatchList.size()-1;
				}

				new SQLiteWorkerTask(DrariViaManager.getInstance())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WatchListDataSource.WatchListActions.ADD_ITEM, item);

				// display is true, so an item already ended or past its alarm time shows a toast
				// instead of getting an alarm.
				if (isWatchListNotificationsOn())
					scheduleAlarm(item,true);
			}

		}
		else{
			//Remove from watch list (if in)
			if (mEbayItemsWatchIds.contains(item.itemId))
			{
				removeItem(item);
				action = NotifyAction.REMOVED;

				new SQLiteWorkerTask(DrariViaManager.getInstance())
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, WatchListDataSource.WatchListActions.REMOVE_ITEM, item);

				// Cancelled whatever the notification setting, since an alarm may exist from when
				// it was on.
				cancelAlarm(item);
			}
		}

		final Constants.NotifyAction finalAction = action;

		// Listeners run on the activity's UI thread, while the database write goes to the
		// thread-pool executor.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				fireOnWatchListChanged(updateFragment,itemPosition,finalAction);
			}
		});
	}

	public void cancelAlarmsForAllItems(){

		for (EbayItem item : mEbayItemsWatchList) {

			cancelAlarm(item);
		}
	}

	public void scheduleAlarmsForAllItems(){

		scheduleAlarmsForAllItems(mEbayItemsWatchList);
	}

	/**
	 * Items whose end time has passed or cannot be parsed get no alarm, and display is false so no
	 * toast appears.
	 */
	public void scheduleAlarmsForAllItems(List<EbayItem> list){

		// Schedule alarm for items in watchlist
		long now = new Date().getTime();

		for (EbayItem item:list){

			try {
				long endTime = Utilities.simpleDateFormat.parse(item.mEndTime).getTime();
				if(endTime>now)
					scheduleAlarm(item, false);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}

	public void scheduleAlarm(EbayItem item,boolean display){

		// If parsing fails, alarmTime stays 0, which the check below treats as already passed.
		long alarmTime = 0;

		boolean hasEnded = false;
		try{
			int toMinutes = getNotificationsInterval();
			long endTime = Utilities.simpleDateFormat.parse(item.mEndTime).getTime();
			// The interval is in minutes before the end, e.g. the default 3 gives 3*60*1000 =
			// 180000 ms before endTime.
			alarmTime = endTime - (toMinutes*60*1000);
			// "PT0S" is an ISO-8601 duration of zero seconds, meaning no time is left.
			hasEnded = item.mTimeLeft!=null && item.mTimeLeft.equals("PT0S");

		} catch (ParseException e) {
			e.printStackTrace();
		}

		long nowInMS = new Date().getTime();

		// When requested by the user, an ended item or a passed alarm time only shows a message
		if ((hasEnded || alarmTime<nowInMS) && display) {

			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(DrariViaApplication.getContext(), R.string.time_exceeded, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}

		// The id derived from itemId serves as the PendingIntent request code, which gives one
		// alarm per item; cancelAlarm rebuilds the same code.
		int notId = Utilities.getNotificationId(item.itemId);

		Intent intent = new Intent(DrariViaApplication.getContext(), AlarmReceiver.class);

		Bundle alarmData = new Bundle();
		alarmData.putString("TITLE",item.title);
		alarmData.putInt("NOTIFICATION_ID", notId);
		alarmData.putString("ITEM_ID", item.itemId);
		alarmData.putByteArray("ITEM", ParcelableUtil.marshall(item));
		intent.putExtras(alarmData);

		AlarmManager alarmManager = DrariViaApplication.getAlarmManager();

		// FLAG_UPDATE_CURRENT replaces the extras of an existing alarm for the same item rather
		// than adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(DrariViaApplication.getContext(), notId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// From Marshmallow, exact alarms need setExactAndAllowWhileIdle to fire during Doze; from
		// KitKat, set() may be deferred, so setExact is used; before that, set() is exact.
		if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);

		} else if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {

			alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		}
	}

	public void cancelAlarm(EbayItem item){

		int notId = Utilities.getNotificationId(item.itemId);

		Intent intent = new Intent(DrariViaApplication.getContext(), AlarmReceiver.class);

		intent.putExtra("TITLE",item.title);
		intent.putExtra("NOTIFICATION_ID", notId);

		AlarmManager alarmManager = DrariViaApplication.getAlarmManager();

		// Intent equality ignores extras, so the alarm is matched by receiver class and notId
		// alone.
		alarmManager.cancel(PendingIntent.getBroadcast(DrariViaApplication.getContext(), notId, intent, 0));
	}

	private void addItem(EbayItem item){

		addItem(item,-1);
	}

	/**
	 * A non-negative idx shifts later items right; an idx above the list size makes ArrayList
	 * throw IndexOutOfBoundsException.
	 */
	private void addItem(EbayItem item, int idx){

		if (idx>-1)
			mEbayItemsWatchList.add(idx,item);
		else
			mEbayItemsWatchList.add(item);

		mEbayItemsWatchIds.add(item.itemId);
	}

	/**
	 * Matches by itemId rather than by reference, so a different object with the same id removes
	 * the stored entry; only the first match goes.
	 */
	private void removeItem(EbayItem item){

		EbayItem theItem = null;

		for (EbayItem i : mEbayItemsWatchList) {
			if (i.itemId.equals(item.itemId)){
				theItem = i;
				break;
			}
		}

		if (theItem!=null)
			mEbayItemsWatchList.remove(theItem);
		mEbayItemsWatchIds.remove(item.itemId);
	}

	/**
	 * Appends without database writes or alarms and without a duplicate check, then starts a
	 * status refresh; listeners are told at once, before any status arrives.
	 */
	public void initWatchList(List<EbayItem> items){

		for (int i =0; i<items.size(); i++){

			addItem(items.get(i));
		}

		updateAllStatuses();

		fireOnWatchListChanged(true,-1, NotifyAction.CHANGED);
	}

	public void updateAllStatuses(){

		GetItemStatusTask task = new GetItemStatusTask(this);
		// Passes the live list to the task; results return through onGotItemStatus or
		// onGotItemStatuses.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mEbayItemsWatchList);
	}

	public void unRegisterWatchListListener(IWatchListListener listener){

		if (mWatchListListeners.contains(listener)){
			mWatchListListeners.remove(listener);
		}
	}

	@Override
	public void onGotItemStatus(JSONObject jsonItem) {

		fireOnWatchListChanged(true,-1, NotifyAction.CHANGED);
	}


	@Override
	public void onGotItemStatuses(JSONArray jsonItems) {

		// Ended items are pruned before sorting, so the sort and the notification see only the
		// remaining items.
		removeEndedItems();
		SortUtilities.SortItems(mEbayItemsWatchList, SortUtilities.SortBy.TIME_LEFT,0);
		fireOnWatchListChanged(true,-1, NotifyAction.CHANGED);
	}

	@Override
	public void onGotItemDetails(EbayItem item) {

		addItem(item);

		item.mSearchOptions = DrariViaManager.getInstance().getSearchOptions();
		item.availableTo = item.mSearchOptions.advancedOptions.availableTo;
		//So we need to get shipping priced specific to the user's selected country
		if (!item.availableTo.equals("WORLDWIDE"))
		{
			//Get the shipping
			GetShippingTask shippingTask = new GetShippingTask(this);
			shippingTask.execute(item);
		}
		else if (mCountGetItemTasks.decrementAndGet() <= 0) {
			updateAllStatuses();
		}

		fireOnWatchListChanged(true,item.idxInOrgArray, NotifyAction.INSERTED);
	}

	@Override
	public void onGotItemShipping(EbayItem item) {

		fireOnWatchListChanged(true,item.idxInOrgArray, NotifyAction.CHANGED);
		if (mCountGetShippingTasks.decrementAndGet() <= 0)
		{
			updateAllStatuses();
		}
	}

	/**
	 * Runs only when the clear setting is on. Items are collected first and removed afterwards,
	 * since removing from the list while iterating it would throw ConcurrentModificationException.
	 */
	private void removeEndedItems(){

		if (isWatchListClearOnStartUp()){

			long now = new Date().getTime();
			List<EbayItem> removedItems = new ArrayList<EbayItem>();

			for (EbayItem item : mEbayItemsWatchList) {

				try
				{
					long endTime = Utilities.simpleDateFormat.parse(item.mEndTime).getTime();

					boolean hasEnded = item.mTimeLeft!=null && item.mTimeLeft.equals("PT0S");

					// An item counts as ended when no time is left, its end time has passed, or it
					// has been stored longer than DAYS_LIMIT_IN_DB days.
					hasEnded = hasEnded || endTime<now || item.daysInDB > Constants.DAYS_LIMIT_IN_DB ;

					if (hasEnded){
						removedItems.add(item);
					}
				}

				catch (ParseException e){
					// Items with an unreadable end time are removed as well
					removedItems.add(item);
				}
			}

			for (EbayItem item : removedItems){

				removeItem(item);
				// Uses AsyncTask's default executor rather than the thread pool used by the other
				// database writes.
				new SQLiteWorkerTask(DrariViaManager.getInstance()).execute(
						WatchListDataSource.WatchListActions.REMOVE_ITEM, item);
				cancelAlarm(item);
			}
		}
	}

	public String getNotificationsTone() {

		Uri toneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		SharedPreferences prefs = getSharedPrefs();

		// Falls back to the system's default notification sound when no tone has been chosen.
		return prefs.getString("watch_list_tone_key",toneUri.toString());
	}

	public int getNotificationsInterval(){
		SharedPreferences prefs = getSharedPrefs();

		return prefs.getInt("watch_list_interval_key", 3);
	}

	/**
	 * contentEquals lets any CharSequence be compared with the String id; the scan is linear and
	 * returns null when nothing matches.
	 */
	public EbayItem getItem(CharSequence id) {

		EbayItem retVal = null;

		for (EbayItem  item : mEbayItemsWatchList) {
			if (item.itemId.contentEquals(id)){
				retVal = item;
				break;
			}

		}
		return retVal;

	}

	public boolean hasItems() {

		return mEbayItemsWatchList.size()>0;

	}



}

/*
 * Runs the app's main screen as a navigation drawer with three top items (home, user area and
 * watch list with a count badge), two bottom items (share and settings) and an account header that
 * shows whether a user is signed in. A drawer click does not act at once: it stores a Runnable in
 * mPendingRunnable and closes the drawer, and onNavigationDrawerClosed posts that Runnable to
 * mHandler. Sign-in and profile changes arrive through the DrariViaManager and UserProfileService
 * listeners, and watch-list changes arrive as event-bus events; each path rewrites the header
 * account or the watch-list badge. mUserAreaFragment is set only in getNavigationDrawerTopHandler,
 * so updateSignedUser relies on that having run first.
 */
package com.drarivia.app.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.cylarex.materialdesignlibrary.activities.NavigationDrawerActivity;
import com.cylarex.materialdesignlibrary.handlers.ActionBarDefaultHandler;
import com.cylarex.materialdesignlibrary.handlers.ActionBarHandler;
import com.cylarex.materialdesignlibrary.handlers.NavigationDrawerAccountsHandler;
import com.cylarex.materialdesignlibrary.handlers.NavigationDrawerAccountsMenuHandler;
import com.cylarex.materialdesignlibrary.handlers.NavigationDrawerBottomHandler;
import com.cylarex.materialdesignlibrary.handlers.NavigationDrawerTopHandler;
import com.cylarex.materialdesignlibrary.models.Account;
import com.facebook.appevents.AppEventsLogger;
import com.drarivia.app.R;
import com.drarivia.app.classes.DrariViaManager;
import com.drarivia.app.classes.UserProfile;
import com.drarivia.app.classes.UserProfileService;
import com.drarivia.app.classes.Utilities;
import com.drarivia.app.classes.events.EventBusFactory;
import com.drarivia.app.classes.events.UserDataLoadedEvent;
import com.drarivia.app.classes.events.WatchListUpdatedEvent;
import com.drarivia.app.interfaces.INavigationActivity;
import com.drarivia.app.interfaces.IProfileListener;
import com.drarivia.app.tasks.CheckNetworkConnection;
import com.google.common.eventbus.Subscribe;

import org.json.JSONObject;

public class MainActivity extends NavigationDrawerActivity
	implements INavigationActivity, IProfileListener
{
	/**
	 * Created by the constructor on the thread that builds the activity; deferred drawer actions
	 * are posted to it.
	 */
	Handler				mHandler;
	/**
	 * Static, so every instance shares it; it is armed by the first back press and cleared 3000 ms
	 * later.
	 */
	private static boolean doubleBackToExitPressedOnce = false;
	/**
	 * Holds only the latest deferred drawer action; a second click before the drawer closes
	 * replaces the first.
	 */
	private Runnable	mPendingRunnable;
	/**
	 * Kept so updateSignedUser can refresh the user area when the sign-in state changes.
	 */
	private UserAreaFragment mUserAreaFragment;


	public MainActivity()
	{
		mHandler = new Handler();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A launcher start that lands on top of an existing task is finished, which returns the
		// user to the instance already running beneath it; the return also skips the listener
		// registration below.
		if (!isTaskRoot())
		{
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();

			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
			{
				finish();
				return;
			}
		}

		// Sign-in changes come back through updateSignedUser and profile loads through
		// onGotProfile; the event bus registration enables the @Subscribe methods.
		DrariViaManager.getInstance().registerSignedInUserListener(this);
		UserProfileService.getInstance().register(this);

		EventBusFactory.getEventBus().register(MainActivity.this);

		// clicking the account header opens the user area once the drawer has closed
		mAccountsLayout.mMainLayout.setOnClickListener(v -> {
						// Position 1 is the user area, the second item added in
						// getNavigationDrawerTopHandler.
						mPendingRunnable = () -> performNavigationDrawerItemClick(1);
						closeNavigationDrawer();
					}

		);

		// check if a network connection is active 
		new CheckNetworkConnection(this, new CheckNetworkConnection.OnConnectionCallback()
		{
			@Override
			public void onConnectionSuccess()
			{
			}

			@Override
			public void onConnectionFail(String errorMsg)
			{
				// Only a failed check gives feedback; a successful check does nothing.
				Toast.makeText(getApplicationContext(), R.string.no_internet_connection_subtitle, Toast.LENGTH_LONG).show();
			}
		}).execute();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onDestroy()
	{
		try
		{
			// An instance that finished early in onCreate never registered, so unregister can
			// throw here; the catch ignores that.
			EventBusFactory.getEventBus().unregister(this);
		}
		catch (Exception e)
		{
			//
		}
		super.onDestroy();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// App event logging is activated on each resume and deactivated on the matching pause.
		AppEventsLogger.activateApp(MainActivity.this);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		AppEventsLogger.deactivateApp(MainActivity.this);
	}


	@Override
	public void onNavigationDrawerOpened()
	{
	}


	@Override
	public void onNavigationDrawerClosed()
	{
		if (mPendingRunnable != null)
		{
			// Posting rather than running lets the close callback return before the action starts;
			// clearing the field keeps a later close from repeating it.
			mHandler.post(mPendingRunnable);
			mPendingRunnable = null;
		}
	}


	@Override
	public NavigationDrawerAccountsHandler getNavigationDrawerAccountsHandler()
	{
		NavigationDrawerAccountsHandler handler = new NavigationDrawerAccountsHandler(this);

		// The placeholder account becomes index 0, which updateSignedUser reads and rewrites.
		handler.addAccount(getResources().getString(R.string.sign_in_register), "", R.drawable.no_user, R.drawable.tapet_4);

		return handler;
	}


	@Override
	protected ActionBarHandler getActionBarHandler()
	{
		return new ActionBarDefaultHandler(this);
	}


	@Override
	public NavigationDrawerTopHandler getNavigationDrawerTopHandler()
	{
		// Item order fixes the positions: home is 0, the user area is 1 and the watch list is 2.
		mUserAreaFragment = new UserAreaFragment().newInstance();
		// The watch-list badge starts at the current count of watched items, for example 3 when
		// three items are stored.
		WatchListFragment watchListFragment = new WatchListFragment().newInstance();

		return new NavigationDrawerTopHandler(this)
			.addItem(R.string.home, R.drawable.home, new FragmentMain().newInstance(true))
			.addItem(R.string.my_area, R.drawable.account_circle, mUserAreaFragment)
			.addItem(R.string.watchlist, R.drawable.eye, watchListFragment, UserProfileService
				.getInstance()
				.getUser()
				.getWatchedItems()
				.size());
	}


	@Override
	public boolean overlayActionBar()
	{
		return true;
	}


	@Override
	public boolean replaceActionBarTitleByNavigationDrawerItemTitle()
	{
		return true;
	}


	@Override
	public NavigationDrawerBottomHandler getNavigationDrawerBottomHandler()
	{
		return new NavigationDrawerBottomHandler(this)
			.addItem(R.string.share, R.drawable.share_variant, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The share chooser is built now but is only started after the drawer finishes
					// closing.
					mPendingRunnable = () -> {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/html");
						share.putExtra(Intent.EXTRA_SUBJECT, "Check out this awesome app Geo-Ship");
						share.putExtra(Intent.EXTRA_TEXT, "I found this app really useful. It saved me time and money by searching on different eBay sites at once. https://play.google.com/store/apps/details?id=com.drarivia.app");

						startActivity(Intent.createChooser(share, "Send Email"));
					};
					closeNavigationDrawer();
				}
			}).addItem(R.string.settings, R.drawable.settings, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mPendingRunnable = () -> {
						final Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
						// CLEAR_TOP brings back an existing settings activity in the stack and
						// removes any activities above it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					};
					closeNavigationDrawer();
				}
			});
	}


	@Override
	public int defaultNavigationDrawerItemSelectedPosition()
	{
		// Home, at position 0, is selected when the activity starts.
		return 0;
	}


	@Override
	public void onBackPressed()
	{
		// While the drawer is open, back only closes it.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
		{
			mDrawerLayout.closeDrawers();
		}
		else
		{
			// A second press within 3000 ms exits. For example, a press at 0 s arms the flag and a
			// press at 2 s exits; a press at 4 s instead finds the flag cleared and shows the
			// toast again.
			if (doubleBackToExitPressedOnce)
			{
				super.onBackPressed();
				this.finish();
				System.exit(0);
				return;
			}

			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(getApplicationContext(), R.string.click_back_to_exit, Toast.LENGTH_SHORT).show();

			new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 3000);
		}
	}


	/**
	 * when called will update the navigation drawer with the users profile data
	 *
	 * it is here that the INavigationActivity interface is realised
	 *
	 */
	@Override
	public void updateSignedUser(boolean signedIn, boolean showMessage)
	{
		int				msg;
		UserProfile		user	= UserProfileService.getInstance().getUser();
		// Index 0 is the single account added in getNavigationDrawerAccountsHandler.
		Account			account	= mAccountsLayout.getAccount(0);

		// The branch follows the stored profile's data.
		if (user.gotUserData())
		{
			// Signed in
			msg = R.string.signed_in;
			account.setDescription(user.getDisplayName());
			account.setTitle(getResources().getString(msg));

			// The photo loads asynchronously; on success it replaces the picture on account 0 and
			// redraws the header, and on error the previous picture stays.
			ImageRequest imageRequest = new ImageRequest(user.getPhotoUrl(), new Response.Listener<Bitmap>()
			{
						@Override
						public void onResponse(Bitmap bitmap)
						{
							BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

							mAccountsLayout.getAccount(0).setPicture(bitmapDrawable);
							mAccountsLayout.changeAccount();

						}
					}, // Max width (0 = no limit)
					0,
					// Max height (0 = no limit)
					0,
					// Image scale type
					ImageView.ScaleType.CENTER_INSIDE,
					// Image decode configuration
					null,
					// Error listener
					new Response.ErrorListener()
					{
						public void onErrorResponse(VolleyError error)
						{
						}
					}
			);

			// Requests go through the shared Volley queue held by Utilities.
			Utilities.volleyRequestQueue.add(imageRequest);
		}
		else
		{
			// Signed out
			msg = R.string.signed_out;
			account.setTitle(getResources().getString(R.string.sign_in_register));
			account.setDescription(null);
			account.setPicture(getApplicationContext(), R.drawable.no_user);
		}
		
		// Both branches refresh the user area and the watch-list badge.
		mUserAreaFragment.updateContent();
		updateDrawerWatchCount();

		// msg was chosen by the branch above; the toast only appears when the caller asks for it.
		if (showMessage)
			Toast
				.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
				.show();

		// Redraws the header with the new title and description; the image callback redraws it
		// again once the photo arrives.
		mAccountsLayout.changeAccount();

	}


	@Override
	public void onNavigationDrawerAccountChange(Account account)
	{

	}


	@Override
	public void setNewCounterValue(int position, int value)
	{
		// The top item's position, as in performNavigationDrawerItemClick.
		setNavigationDrawerItemCounter(position, value);
	}


	@Override
	public NavigationDrawerAccountsMenuHandler getNavigationDrawerAccountsMenuHandler()
	{
		return null;
	}


	@Override
	public void onProfileUpdated(JSONObject responseJson)
	{
	}


	@Override
	public void onGotProfile(JSONObject profile)
	{
		// A freshly loaded profile is pushed through the manager as signed in, with no toast.
		DrariViaManager.getInstance().updateSignedUser(true, false);
	}


	@Subscribe
	public void gotWatchListUpdatedEvent(WatchListUpdatedEvent event)
	{
		// Both events lead to the same badge refresh from the stored profile.
		updateDrawerWatchCount();
	}


	@Subscribe
	public void gotUserDataLoadedEvent(UserDataLoadedEvent event)
	{
		updateDrawerWatchCount();
	}


	/**
	 * Reads the count from the profile each time, so the badge shows the current number rather
	 * than a delta.
	 */
	private void updateDrawerWatchCount()
	{
		// events may arrive off the UI thread
		runOnUiThread(() -> updateNavigationDrawerTopHandlerWatchCount(UserProfileService
			.getInstance()
			.getUser()
			.getWatchedItems()
			.size()));
	}
}

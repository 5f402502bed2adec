/*
 * Holds a Fragment for a navigation drawer list item, with public checked and counter fields
 * beside it.
 */
package com.cylarex.materialdesignlibrary.models;

import androidx.fragment.app.Fragment;

public class NavigationDrawerListItemTopFragment extends ListItem {
	private Fragment mFragment;

	public boolean checked;
	public int counter;
	
	public Fragment getFragment() {
		return mFragment;
	}

	public void setFragment(Fragment fragment) {
		this.mFragment = fragment;		
	}
}

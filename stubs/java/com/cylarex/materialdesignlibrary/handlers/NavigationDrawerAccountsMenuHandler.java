// Stand-in for the cylarex material design library, written for this app: the app's drawer has no
// accounts menu (its activity returns null for it), so this type carries nothing.
package com.cylarex.materialdesignlibrary.handlers;

public class NavigationDrawerAccountsMenuHandler {
}

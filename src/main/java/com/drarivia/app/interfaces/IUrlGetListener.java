/*
 * Callback that gets a fetched response together with the URL it came from.
 */
package com.drarivia.app.interfaces;

public interface IUrlGetListener {

	void onGotUrlResponse(String url, String response);
}

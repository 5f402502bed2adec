/*
 * Callback that gets translated text; GetItemsTask uses it for search keywords.
 */
package com.drarivia.app.interfaces;

public interface IGetTranslationListener {
	void onGotTranslation(String translation);
}

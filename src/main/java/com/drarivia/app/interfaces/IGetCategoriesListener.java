/*
 * Callback that gets the category list loaded by GetCategoriesTask.
 */
package com.drarivia.app.interfaces;

import com.drarivia.app.classes.Category;

import java.util.ArrayList;

public interface IGetCategoriesListener {
	void onGotCategories(ArrayList<Category> categories);
}

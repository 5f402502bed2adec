/*
 * Callback interface whose single method receives a Bitmap result.
 */
package com.drarivia.app.tasks;

import android.graphics.Bitmap;

public interface IGetFacebookPictureTaskListener {

	public void onGotFacebookUserPicture(Bitmap result);
}

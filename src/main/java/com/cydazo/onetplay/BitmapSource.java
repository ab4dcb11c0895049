package com.cydazo.onetplay;

import android.graphics.Bitmap;

/**
 * Gives a bitmap on demand; OnetView recycles each bitmap after uploading it.
 */
public interface BitmapSource {
	Bitmap getBitmap();
}

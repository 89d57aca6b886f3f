package com.belsanex.shared;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import roboguice.RoboGuice;

/**
 * The Application named in the manifest; sets up the RoboGuice injector with the app's module.
 */
public class App extends SportApp {
	public static App mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;

		RoboGuice.setUseAnnotationDatabases(false);
		// The app's module (RoboGuiceModule) is named in the manifest's roboguice.modules.
		RoboGuice.getOrCreateBaseApplicationInjector(this);
	}

	@Override
	public String getSport() {
		return "Basketball";
	}

	/**
	 * Decodes a drawable resource scaled down by the largest power of two that keeps it at least
	 * reqWidth x reqHeight.
	 */
	public static Bitmap DecodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int inSampleSize = 1;
		while (reqWidth > 0 && reqHeight > 0
				&& options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}

/*
 * Computes a dialog width and height as fractions of the screen size, chosen by the current
 * orientation. Call invoke before the getters, because they return 0 until then.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DialogSize {
	private Context context;
	private int height;
	private int width;

	public DialogSize(Context context) {
		this.context = context;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}


	public DialogSize invoke() {
		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// Multiplying before dividing keeps integer precision, so a 1080-pixel width gives
				// 1080*9/10 = 972.
				width = ScreenUtils.getScreenWidth(context) * 9 / 10;
				height = ScreenUtils.getScreenHeight(context) * 2 / 5;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				width = ScreenUtils.getScreenWidth(context) * 1 / 2;
				height = ScreenUtils.getScreenHeight(context) * 3 / 5;
				break;
			// An undefined or square orientation falls back to the portrait fractions.
			default:
				width = ScreenUtils.getScreenWidth(context) * 9 / 10;
				height = ScreenUtils.getScreenHeight(context) * 2 / 5;
				break;
		}
		return this;
	}
}

package com.vallalix.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the loading screen's layers.
 */
public class LoadingScreenFrameLayout extends FrameLayout {
	public LoadingScreenFrameLayout(Context context) {
		super(context);
	}
}

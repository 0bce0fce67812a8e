package com.vallalix.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog that the loading screen is shown in, over the game's activity.
 */
public class LoadingScreen extends Dialog {
	public LoadingScreen(Context context, int theme) {
		super(context, theme);
	}
}

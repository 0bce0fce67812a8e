/*
 * Shows a full-screen loading dialog over the host activity, with a background image, a logo near
 * the top and a caption in the bottom-right corner, all built in code. Each public method hands
 * its work to the UI thread through runOnUiThread. The constructor creates the dialog and its root
 * layout, showWithLoadingText shows the dialog and builds the layers, setLoadingDescription
 * changes the caption, and hide dismisses the dialog. The loadingText field is written on the
 * caller's thread and read later on the UI thread. setLoadingDescription depends on
 * showWithLoadingText having run first, because progressTextView is assigned only when the layers
 * are built.
 */
package com.vallalix.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.utils.ImageUtils;

public class AndroidLoadingScreen {
	private static final String LOADING_SCREEN_BACKGROUND_FILENAME = "startup_screen_android.jpg";
	private static final String LOADING_SCREEN_LOGO_FILENAME = "loading_logo@2x~ipad.png";
	
	private TextView progressTextView;
	private String loadingText;
	
	private FrameLayout rootView;
	private LoadingScreen splashScreen;
	private LoadingScreenFrameLayout loadingScreenLayout;
	
	public AndroidLoadingScreen() {
		// The dialog and layout are created on the UI thread, so later calls that use splashScreen
		// or loadingScreenLayout must run after this runnable has executed.
		VerdeActivity.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				rootView = VerdeActivity.getActivity().primaryContainer();

				splashScreen = new LoadingScreen(VerdeActivity.getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				splashScreen.getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
				
				loadingScreenLayout = new LoadingScreenFrameLayout(rootView.getContext());
				splashScreen.setContentView(loadingScreenLayout);
			}
		});
	}

	public void showWithLoadingText(final String loadingText) {
		this.loadingText = loadingText;
		
		VerdeActivity.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				splashScreen.show();
				setupAnimationLoadingScreenInJavaUIThread();
			}
		});
	}
	
	public void hide() {
		VerdeActivity.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				removeLoadingScreen();
			}
		});
	}
	
	public void setLoadingDescription(final String loadingText) {
		this.loadingText = loadingText;
		
		VerdeActivity.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				updateLoadingDescription();
			}
		});
	}
	
	private void setupAnimationLoadingScreenInJavaUIThread() {
		// Every size below is derived from rootView, so it must already be laid out. A zero height
		// would make the text band, the logo scale and the font size all zero.
		int width = rootView.getWidth();
		int height = rootView.getHeight();
		
		// set up background layer
		ImageView backgroundImageView = new ImageView(rootView.getContext());
		loadImage(LOADING_SCREEN_BACKGROUND_FILENAME, backgroundImageView);
		backgroundImageView.setScaleType(ScaleType.FIT_XY);
		loadingScreenLayout.addView(backgroundImageView);

		// set up text overlay layer
		FrameLayout textContainer = new FrameLayout(rootView.getContext());
		// The band height is scaled against a 768-pixel reference height using integer division. A
		// 1080-pixel-tall root gives 1080*200/768 = 281 pixels.
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(width, (height * 200) / 768);
		containerParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		containerParams.bottomMargin = 50;
		textContainer.setLayoutParams(containerParams);
		loadingScreenLayout.addView(textContainer);
		
		// set up logo layer
		ImageView logo = new ImageView(rootView.getContext());
		// The logo scale is proportional to height against a 1080-pixel reference, times 1.5. A
		// height of 1080 gives 1.5, and a height of 720 gives 1.0.
		float scale = ((float) height / 1080) * 1.5f;
		logo.setScaleX(scale);
		logo.setScaleY(scale);
		logo.setPadding(0, 100, 0, 0);
		loadImage(LOADING_SCREEN_LOGO_FILENAME, logo);
		
		LinearLayout logoContainer = new LinearLayout(rootView.getContext());
		logoContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		logoContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		loadingScreenLayout.addView(logoContainer);
		logoContainer.addView(logo);
		
		// Text
		TextView textView = new TextView(rootView.getContext());
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		textParams.leftMargin = 5;
		textParams.topMargin = 5;
		textParams.rightMargin = 100;
		textView.setLayoutParams(textParams);
		textView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		textView.setTextColor(Color.WHITE);
		textView.setText(loadingText);
		// The font size is in raw pixels and uses the same 768 reference, so 1080*40/768 = 56 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (height * 40) / 768);
		textView.setTypeface(Typeface.createFromAsset(VerdeActivity.getActivity().getAssets(), "RobotoCondensed-Regular.ttf"));
		// This keeps a reference to the caption view so that updateLoadingDescription can change
		// its text later.
		progressTextView = textView;
		
		textContainer.addView(textView);
	}
	
	private void updateLoadingDescription() {
		progressTextView.setText(loadingText);
	}
	
	private void removeLoadingScreen() {
		splashScreen.dismiss();
	}
	
	/**
	 * If loading throws any exception, the error is logged and the view is set to transparent. The
	 * layer then stays empty instead of stopping the rest of the screen from being built.
	 */
	private boolean loadImage(final String imageName, final ImageView imageView){
		try {
			Drawable drawable = ImageUtils.Drawable(imageName);
			imageView.setImageDrawable(drawable);
			return true;
		} catch (Exception e) {
			Log.e("AndroidLoadingScreen", "Could not load image from " + imageName, e);
			imageView.setImageResource(android.R.color.transparent);
		}
		return false;
	}
}

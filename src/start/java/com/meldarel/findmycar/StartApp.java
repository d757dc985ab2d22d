/*
 * Launches the app's launcher activity under Robolectric and prints a text outline of its screen.
 * start resolves the launch intent from the package manager, then builds and fully sets up that
 * activity class. print then walks the view tree depth first from the decor view. Visible web
 * views print their last loaded URL, image buttons print their resource name and state, non-empty
 * text views print their text, and other groups recurse into their children.
 */
package com.meldarel.findmycar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does, under Robolectric as its host, and prints what the home
 * screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.start();
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent names the activity the manifest marks for the launcher, so this
		// follows whatever the manifest says.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("== " + home.getTitle() + " (" + launch.getComponent().getShortClassName() + ")");
		print(home.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A view that is not visible hides its whole subtree, so nothing below it prints.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// WebView is itself a ViewGroup, so checking it first keeps the walk out of its internal
		// children.
		if (view instanceof WebView) {
			System.out.println("[web page] " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof ImageButton) {
			// getResourceEntryName throws when the button has no id.
			System.out.println("[button " + view.getResources().getResourceEntryName(view.getId()) + "]"
					+ (view.isSelected() ? " selected" : "") + (view.isEnabled() ? "" : " disabled"));
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}

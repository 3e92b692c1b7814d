/*
 * Runs the whole flow without asserting anything, printing a text tree of the view hierarchy after
 * each step. The steps are the banner download, the main screen, the Commercial dialog and the
 * Banners dialog with its width in pixels. Its output is meant to be read by eye.
 */
package com.garrolia.madn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/*
 * The app's start under Robolectric, which stands in for Android here: with the servers' stand-in up, it
 * starts MainActivity as a user would, presses its buttons and prints what the screen and the dialogs show.
 * The README's start command runs it; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStart extends ServersUp
{
	@Test
	public void start() throws Exception
	{
		// Downloading first makes the printout list the images and report Banners ready as true.
		download(activity.banners, bannersUrl());
		System.out.println("Page: " + read(new File(activity.getFilesDir(), "madn.html")) + "\nBanners ready: "
				+ activity.banners.isBannersReady() + ", images " + Arrays.toString(new File(activity.getFilesDir(), "banners").list()));
		print("Screen:", activity.findViewById(android.R.id.content));

		MainActivityTest.button(activity, 0).performClick();
		// activity.dialog is the dialog that the Commercial button has just opened.
		print("Commercial dialog:", activity.dialog.findViewById(android.R.id.content));

		MainActivityTest.button(activity, 1).performClick();
		// The Banners dialog is kept in no field, so Robolectric's record of the latest dialog
		// supplies it.
		Dialog banners = ShadowDialog.getLatestDialog();
		print("Banners dialog, " + banners.getWindow().getAttributes().width + " px wide:", banners.findViewById(android.R.id.content));
	}

	static void print(String title, View view)
	{
		System.out.println(title);
		print(view, "  ");
	}

	/**
	 * The walk is depth-first, with each level indented two more spaces. Text views add their
	 * text, and WebViews add the last URL they loaded.
	 */
	static void print(View view, String indent)
	{
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof TextView)
			line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof WebView)
			line += " showing " + shadowOf((WebView) view).getLastLoadedUrl();
		System.out.println(line);
		// WebView is a ViewGroup, but the walk stops there and lists none of its children.
		if (view instanceof ViewGroup && !(view instanceof WebView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}

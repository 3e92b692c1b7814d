package com.garrolia.madn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/*
 * The app's start under Robolectric, which stands in for Android here: it starts MainActivity as a user
 * would, presses its buttons and prints what the screen and the dialogs show.
 * The README's start command runs it; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStart
{
	@Test
	public void start() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.banners.join();
		ViewGroup content = activity.findViewById(android.R.id.content);
		print("Screen:", content);

		((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
		print("Commercial dialog:", activity.dialog.findViewById(android.R.id.content));

		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
		Dialog banners = ShadowDialog.getLatestDialog();
		print("Banners dialog, " + banners.getWindow().getAttributes().width + " px wide:", banners.findViewById(android.R.id.content));
	}

	static void print(String title, View view)
	{
		System.out.println(title);
		print(view, "  ");
	}

	static void print(View view, String indent)
	{
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof TextView)
			line += " \"" + ((TextView) view).getText() + "\"";
		if (view instanceof WebView)
			line += " showing " + shadowOf((WebView) view).getLastLoadedUrl();
		System.out.println(line);
		if (view instanceof ViewGroup && !(view instanceof WebView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}

package com.garrolia.madn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.PromoServer;

/*
 * The app's start under Robolectric, which stands in for Android here: with the servers' stand-in up, it
 * starts MainActivity as a user would, presses its buttons and prints what the screen and the dialogs show.
 * The README's start command runs it; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStart
{
	@Test
	public void start() throws Exception
	{
		PromoServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.banners.join();
		String page = new String(Files.readAllBytes(new File(activity.getFilesDir(), "madn.html").toPath()));
		// Robolectric's WebView runs no script: hand Banners the page's banners:// URL as its script would
		WebView webView = activity.banners.getWebView();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.replaceAll(".*'(banners://[^']+)'.*", "$1"));
		System.out.println("Page: " + page + "\nBanners ready: " + activity.banners.isBannersReady()
				+ ", images " + Arrays.toString(new File(activity.getFilesDir(), "banners").list()));
		ViewGroup content = activity.findViewById(android.R.id.content);
		print("Screen:", content);

		((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
		print("Commercial dialog:", activity.dialog.findViewById(android.R.id.content));

		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
		Dialog banners = ShadowDialog.getLatestDialog();
		print("Banners dialog, " + banners.getWindow().getAttributes().width + " px wide:", banners.findViewById(android.R.id.content));
		PromoServer.stop();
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

package com.garrolia.madn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.garrolia.banners.Banners;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BannersTest extends ServersUp
{
	WebView webView;
	/**
	 * These are where the page and one downloaded image must land, under the app's files dir.
	 */
	File page, chess;

	@Before
	public void setUp()
	{
		webView = activity.banners.getWebView();
		page = new File(activity.getFilesDir(), "madn.html");
		chess = new File(activity.getFilesDir(), "banners/chess.png");
	}

	@Test
	public void startFetchesThePageOfTheOtherAppsAndLoadsIt() throws Exception
	{
		// The page lists every catalogue app except the asking one, so no go link for madn may
		// appear.
		assertTrue(read(page).contains("go/chess") && read(page).contains("go/sudoku"));
		assertFalse(read(page).contains("go/madn"));
		assertEquals("file://" + page, shadowOf(webView).getLastLoadedUrl());

		// The thread hands the page to the main thread
		Banners banners = new Banners(activity, "madn");
		banners.start();
		banners.join();
		// After join, the thread has finished, but the load is still queued on the main looper;
		// idle runs it.
		assertNull(shadowOf(banners.getWebView()).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file://" + page, shadowOf(banners.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void offlineLoadsTheCachedPageOrNothing()
	{
		// With no active network, Banners must fall back to the madn.html that the earlier fetch
		// left. Once that file is deleted, it must load nothing.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Banners banners = new Banners(activity, "madn");
		// Calling run directly does the work on the test thread, so no join is needed.
		banners.run();
		assertEquals("file://" + page, shadowOf(banners.getWebView()).getLastLoadedUrl());

		page.delete();
		banners = new Banners(activity, "madn");
		banners.run();
		assertNull(shadowOf(banners.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void bannersUrlDownloadsEachImageOnceAndReloadsThePage() throws Exception
	{
		// This resets the last loaded URL, so the assertion below proves that the page was loaded
		// again.
		webView.loadUrl("about:blank");
		assertTrue(navigate(activity.banners, bannersUrl()));
		// The images are downloaded off the main thread, which then reloads the page
		assertFalse(activity.banners.isBannersReady());
		await(activity.banners::isBannersReady);
		assertTrue(activity.banners.isBannersReady());
		assertEquals("file://" + page, shadowOf(webView).getLastLoadedUrl());
		assertEquals(read(new File("stubs/server/chess.png")), read(chess));
		assertTrue(new File(activity.getFilesDir(), "banners/sudoku.png").exists());
		// The MD5 stored under the image's name must equal the one the page sent for chess.png.
		String md5 = activity.getSharedPreferences(Banners.PREFS_PRIVATE, 0).getString("chess.png", "");
		assertTrue(bannersUrl().contains("chess.png(MD5)" + md5));

		// The same MD5 again: kept as it is; another MD5: downloaded anew
		Files.write(chess.toPath(), "old".getBytes());
		download(new Banners(activity, "madn"), bannersUrl());
		assertEquals("old", read(chess));
		// Replacing the MD5 with 0 makes it differ from the stored one.
		download(new Banners(activity, "madn"), bannersUrl().replace(md5, "0"));
		assertEquals(read(new File("stubs/server/chess.png")), read(chess));
	}

	@Test
	public void imageOutsideTheFilesDirOrUrlOfWrongPatternIsRefused() throws Exception
	{
		Banners banners = new Banners(activity, "madn");
		// This entry climbs out of the files dir with ../, and nothing may be written there.
		download(banners, "banners://goto.example/cross/(ORAZ)../banners/chess.png(MD5)0");
		assertFalse(new File(activity.getFilesDir(), "../banners/chess.png").exists());

		banners = new Banners(activity, "madn");
		navigate(banners, "file:///other.html");
		assertFalse(banners.isBannersReady());
		assertNull(shadowOf(banners.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void bannerClickOpensTheStoreUrlTheServerGivesButNoNetworkError() throws Exception
	{
		// The first host can't be resolved, so that click fails and must start no activity; only
		// the second click gives an intent.
		navigate(activity.banners, "http://goto.invalid/go/chess");
		navigate(activity.banners, "http://goto.example/go/chess");
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The failed click, which must open nothing, is over by then
		Thread.sleep(100);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.garrolia.chess", intent.getDataString());
		// Exactly one activity was started, so the failed click left nothing queued.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void bannersButtonShowsTheWebViewEightTenthsWideUnlessLargeScreen()
	{
		// Index 1 is the Banners button in MainActivity's column.
		MainActivityTest.button(activity, 1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertSame(dialog.getWindow().getDecorView(), webView.getRootView());
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		// This uses integer arithmetic: a display 480 px wide gives 480 * 8 / 10 = 384.
		assertEquals(width * 8 / 10, dialog.getWindow().getAttributes().width);

		// Passing true as the third argument takes the large-screen case, whose dialog must not be
		// eight tenths wide.
		new Banners(activity, "madn", true).showBanners();
		assertFalse(width * 8 / 10 == ShadowDialog.getLatestDialog().getWindow().getAttributes().width);
	}
}

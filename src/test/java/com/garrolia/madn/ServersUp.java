/*
 * Base class for the tests that talk to the server: one server runs for each test class, and each
 * test gets a fresh MainActivity. Its helpers feed URLs to Banners' WebViewClient and poll for
 * results from background threads. JUnit runs a superclass's @Before first, so the page is loaded
 * before a subclass's setUp runs.
 */
package com.garrolia.madn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.garrolia.banners.Banners;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import server.PromoServer;

/*
 * For the tests of the jobs that talk to the servers: their stand-in is up for the test class, and each test
 * starts MainActivity and waits for its Banners thread and the page it hands to the main thread.
 */
public abstract class ServersUp
{
	MainActivity activity;

	@BeforeClass
	public static void startServer() throws Exception
	{
		PromoServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		PromoServer.stop();
	}

	@Before
	public void startActivity() throws Exception
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.banners.join();
		// join alone leaves the page load queued on the main looper; idle runs it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	// The page's script navigates to this URL; Robolectric's WebView runs no script
	String bannersUrl() throws Exception
	{
		return read(new File(activity.getFilesDir(), "madn.html")).replaceAll(".*'(banners://[^']+)'.*", "$1");
	}

	boolean navigate(Banners banners, String url)
	{
		WebView view = banners.getWebView();
		// This calls the client that Banners installed, as a WebView would for a navigation. True
		// means Banners took over the URL.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	// Banners downloads and posts on threads of its own, which hand their results to the main thread
	void await(BooleanSupplier done) throws Exception
	{
		// The loop runs at most 500 rounds of 10 ms, about 5 seconds. On timeout it returns
		// quietly and leaves the caller's assertion to fail.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void download(Banners banners, String url) throws Exception
	{
		navigate(banners, url);
		// This returns once the downloads are ready or the wait has run out.
		await(banners::isBannersReady);
	}
}

package com.garrolia.banners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

public class Banners extends Thread
{
	/**
	 * Name of the preferences file that maps image file names to the MD5 string they were last
	 * downloaded with.
	 */
	public static final String PREFS_PRIVATE = "PREFS_PRIVATE";

	/**
	 * Each match is one image entry: "(ORAZ)pics/a.png(MD5)abc" gives group 1 "pics/a.png" and
	 * group 2 "abc"; both groups stop before the next '(', so names and hashes cannot contain one.
	 */
	static final Pattern URL_PATTERN = Pattern.compile("\\(ORAZ\\)([^(]+)\\(MD5\\)([^(]+)");
	static final Pattern POCZ_PATTERN = Pattern.compile("^banners://([^(]+)");
	private HttpClient httpclient = new DefaultHttpClient();
	/**
	 * Response reader shared by postWebBaners and postData; each call replaces it and closes it
	 * when reading ends.
	 */
	private BufferedReader in = null;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String applicationName;
	private Context context = null;
	private Activity myActivity = null;
	private WebView webView = null;
	private boolean bannersReady = false;
	private boolean largeScreen = false;

	private Dialog dialog= null;

	/*
	 * CONSTRUCTORS
	 */
	public Banners(Context context, String applicationName)
	{
		this(context, applicationName, false);
	}

	public Banners(Context context, String applicationName, boolean largeScreen)
	{
		super();

		this.context = context;
		this.largeScreen = largeScreen;
		// The context must be an Activity, or this cast throws ClassCastException.
		myActivity = (Activity) context;
		this.applicationName = applicationName;

		sharedPreferences = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		// On API levels above GINGERBREAD_MR1 this makes the calling thread log, but not block,
		// disk and network access.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
		}

		// Builds the WebView here, so the constructor must run on a thread where a WebView may be
		// created, normally the main thread.
		initWebView();
	}

	private void initWebView()
	{
		webView = new WebView(myActivity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Always returns true, so the WebView never navigates by itself; every URL the
				// page opens is handled as a command here or dropped.
				Matcher m = null;

				Log.i("MAIN", "shouldOverrideUrlLoading " + url);

				// The POST runs on a new thread because this callback runs on the UI thread.
				if (url.startsWith("http://goto") && isNetworkAvailable())
				{
					Log.i("MAIN", "shouldOverrideUrlLoading MARKET");
					new Thread(new Runnable()
					{
						public void run()
						{
							// The trimmed reply body is used as the URI to open; a null reply,
							// meaning any I/O failure, opens nothing.
							String market = postData(url);
							if (market != null)
							{
								Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
								context.startActivity(goToMarket);
							}
						}
					}).start();
				}
				else if (!bannersReady)
				{
					// Reached only while bannersReady is false, so a page can trigger the image
					// download at most until the reload finishes.
					m = POCZ_PATTERN.matcher(url);
					if (m.find())
					{
						String baseUrl = "http://" + m.group(1);
						Log.i("MAIN", "url=http://" + m.group(1));

						// The matcher scans the whole URL and is consumed only on the worker
						// thread, one image entry per find().
						Matcher images = URL_PATTERN.matcher(url);
						new Thread(new Runnable()
						{
							public void run()
							{
								while (images.find())
								{
									String img = images.group(1);
									String md5 = images.group(2);

									// Downloads run one after another; a failed image is only
									// logged, and the page is reloaded anyway.
									downloadFile(baseUrl, img, md5);
								}

								myActivity.runOnUiThread(new Runnable()
								{
									public void run()
									{
										webView.loadUrl("file://" + context.getFilesDir().toString() + "/" + applicationName + ".html");

										bannersReady = true;
									}
								});
							}
						}).start();
					}
					else
						Log.e("MAIN", "Error shouldOverrideUrlLoading : wrong pattern");
				}

				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
			}
		});
	}

	public void showBanners()
	{
		// A new Dialog is made on every call, so this must run on the UI thread.
		dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getWebView first detaches the view from any earlier dialog, since a View can have only
		// one parent.
		dialog.setContentView(getWebView());
		dialog.setCancelable(true);
		dialog.show();
		dialog.cancel();

		if(!largeScreen)
		{
			// Width is 80% of the display, done with integer math: a 480-pixel display gives 480 *
			// 8 / 10 = 384. Height wraps the content.
			dialog.getWindow().setLayout(((Activity) context).getWindowManager().getDefaultDisplay().getWidth() * 8 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		dialog.show();
	}

	public WebView getWebView()
	{
		// Detaches the shared WebView from its current parent so that callers can add it somewhere
		// else without an exception.
		if (webView.getParent() != null)
			((ViewGroup) webView.getParent()).removeView(webView);
		return webView;
	}

	// Method to download file
	private void downloadFile(String url, String img, String md5)
	{
		// For img "pics/a.png" this gives file = files/pics/a.png, dirStructrure = files/pics and
		// imageName = "a.png". The MD5 is keyed only by the bare name, so images with the same
		// name in different folders share one entry.
		String file = context.getFilesDir().toString() + File.separator + img;
		String dirStructrure = file.subSequence(0, file.lastIndexOf("/")).toString();
		String imageName = img.subSequence(img.lastIndexOf("/") + 1, img.length()).toString();

		// Rejects image paths such as "../x" whose canonical form falls outside the files
		// directory, before anything is created or written.
		if (!isInsideFilesDir(file))
		{
			Log.e("MAIN", "img = " + img + " outside files dir");
			return;
		}

		// Check if the file has been already downloaded with the same MD5
		if (new File(file).exists() && isFileTheSame(imageName, md5))
		{
			Log.i("MAIN", "img = " + img + " juz sciagniety");
			return;
		}

		try
		{
			int current = 0;
			URL imageUrl = new URL(url + img);

			// Create directory tree
			new File(dirStructrure).mkdirs();

			URLConnection ucon = imageUrl.openConnection();

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			// The whole body is buffered in memory first, so a read error leaves any earlier copy
			// of the file untouched.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			while ((current = bis.read()) != -1)
			{
				baf.append(current);
			}
			bis.close();

			// Write the downloaded bytes to the file
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				fos.write(baf.toByteArray());
			}
			finally
			{
				fos.close();
			}

			// Save MD5 to SharedPreferences
			editor.putString(imageName, md5);
			editor.commit();

			Log.i("MAIN", "img = " + img + " sciagam");
		}
		catch (IOException e)
		{
			Log.d("ImageManager", "Error: " + e);
		}
	}

	private boolean isInsideFilesDir(String path)
	{
		try
		{
			String base = context.getFilesDir().getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The appended separator makes a sibling such as "files2" fail the prefix test, and it
			// rejects the files directory itself.
			return target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private boolean isFileTheSame(String imageName, String md5)
	{
		return sharedPreferences.getString(imageName, "").equals(md5);
	}

	/**
	 * Runs on this thread only when started with start(); calling run() directly would do the
	 * network request on the caller's thread.
	 */
	public void run()
	{
		if (isNetworkAvailable())
		{
			String htmlText = postWebBaners();

			Log.i("MAIN", "htmlText = " + htmlText);

			if (htmlText != null)
			{
				try
				{
					// Overwrites the cached page. A write failure is printed, and loadPage then
					// shows whatever copy is already on disk.
					FileOutputStream fos = myActivity.openFileOutput(applicationName + ".html", Context.MODE_PRIVATE);
					try
					{
						fos.write(htmlText.getBytes());
					}
					finally
					{
						fos.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// Called even when the POST failed, so a page cached on an earlier run is still shown.
			loadPage();
		}
		else
		{
			String file = context.getFilesDir().toString() + File.separator + applicationName + ".html";

			// Offline, the page is loaded only if an earlier run cached it; otherwise the WebView
			// stays empty.
			if (new File(file).exists())
			{
				loadPage();
			}
		}
	}

	// The WebView is the main thread's: the page is handed to it
	private void loadPage()
	{
		myActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				webView.loadUrl("file://" + context.getFilesDir().toString() + "/" + applicationName + ".html");
			}
		});
	}

	public boolean isBannersReady()
	{
		return bannersReady;
	}

	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// Needs an active network that is both available and connected; no active network counts
		// as offline.
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
	}

	public String postWebBaners()
	{
		// Returns the body with line breaks removed and the ends trimmed, since readLine drops
		// line ends and the lines are joined with no separator. Returns null on any protocol or
		// I/O error.
		StringBuffer sb = new StringBuffer();

		String language = Locale.getDefault().getDisplayLanguage();
		// Device and model are joined with all whitespace removed.
		String deviceModel = (Build.DEVICE + Build.MODEL).replaceAll("\\s", "");

		HttpPost httppost = new HttpPost("http://goto.example/cross/" + applicationName);

		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("game", applicationName));
			nameValuePairs.add(new BasicNameValuePair("lanuage", language));
			nameValuePairs.add(new BasicNameValuePair("user_id", "noID"));
			nameValuePairs.add(new BasicNameValuePair("device", deviceModel));
			nameValuePairs.add(new BasicNameValuePair("system", "android"));
			nameValuePairs.add(new BasicNameValuePair("autostart", "true"));
			// Sends the display width in pixels.
			nameValuePairs.add(new BasicNameValuePair("resolution", "" + myActivity.getWindowManager().getDefaultDisplay().getWidth()));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httppost.setHeader("User-Agent", "(" + Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL + ")API " + Build.VERSION.SDK_INT + ". Language " + language);

			HttpResponse response = httpclient.execute(httppost);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";

			try
			{
				while ((line = in.readLine()) != null)
					sb.append(line);
			}
			catch (IOException e)
			{
				return null;
			}
			finally
			{
				if (in != null)
					in.close();
			}
		}
		catch (ClientProtocolException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}

		return sb.toString().trim();
	}

	/**
	 * Synchronized so that concurrent goto taps do not share the client and the reader field at
	 * once. The form body sent is empty.
	 */
	public synchronized String postData(String url)
	{
		StringBuffer sb = new StringBuffer();

		HttpPost httppost = new HttpPost(url);

		try
		{
			String language = Locale.getDefault().getDisplayLanguage();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httppost.setHeader("User-Agent", "(" + Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL + ")API " + Build.VERSION.SDK_INT + ". Language " + language);

			HttpResponse response = httpclient.execute(httppost);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";

			try
			{
				while ((line = in.readLine()) != null)
					sb.append(line);
			}
			catch (IOException e)
			{
				return null;
			}
			finally
			{
				if (in != null)
					in.close();
			}
		}
		catch (ClientProtocolException e)
		{
			return null;
		}
		catch (IOException e)
		{
			return null;
		}

		return sb.toString().trim();
	}
}

/*
 * A FrameLayout that shows either a promotion defined by a server or an AdMob banner, and picks
 * again every 10 seconds. initBIComercial fetches the promotion list (percent, image URL, link)
 * through postDataPromo, builds one WebView per entry and makes touching it open the link.
 * initAdMob creates an AdView and loads it. startComercial draws an index weighted by the
 * percents, and prepareComercial then shows the chosen promotion, else a loaded AdMob ad, else a
 * placeholder text. A click on either kind sets a flag and cancels the dialog of MainActivity, so
 * the context must be a MainActivity.
 */
package com.garrolia.madn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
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

public class Comercial extends FrameLayout
{
	static int GOOGLE_ADS_PERCENT = 100;
	static final Pattern PROMO_PATTERN = Pattern.compile("\\(ORAZ\\)([^(]+)\\(IMG\\)([^(]+)\\(LINK\\)([^(]+)");

	String adMobID = null, programName = null, deviceName = null;
	AdView adView = null;
	AdRequest request = null;
	Context context = null;
	boolean adViewLoaded = false, adMobcomercialClicked = false, toastShown = false,
			biComercialClicked = false, adMobCreated = false, biComercialCreated = false, destroyed = false;
	AdSize adSize = null;
	Activity activity = null;
	WebView[] webView = null;
	ImageView imageView;

	/**
	 * percantage holds one weight per promotion, in the order the server listed them.
	 */
	int[] percent, percantage;
	/**
	 * comercialNumber is -1 when the draw picks no promotion. The field fillRate is hidden by a
	 * local of the same name in startComercial.
	 */
	int comercialNumber, fillRate;
	Random random;
	String[] imageLink, link;

	public Comercial(Context context)
	{
		super(context);
		this.context = context;
		
		random = new Random();
	}

	public void setProgramName(String programName)
	{
		this.programName = programName;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}
	
	public void setAdMobID(String adMobID)
	{
		this.adMobID = adMobID;
	}
	
	/**
	 * Does nothing unless setActivity, setAdSize and setAdMobID were all called first.
	 */
	public void initAdMob()
	{
		if (activity != null && adSize != null && adMobID != null)
		{
			adView = new AdView(activity, adSize, adMobID);
			adMobCreated = true;

			adView.setAdListener(new AdListener()
			{
				@Override
				public void onReceiveAd(Ad ad)
				{
					Log.i("MAIN_ACTIVITY", "onReceiveAd()");
	
					adViewLoaded = true;
				}
	
				@Override
				public void onPresentScreen(Ad ad)
				{
				}
	
				@Override
				public void onLeaveApplication(Ad ad)
				{
					adMobcomercialClicked = true;
					((MainActivity) context).dialog.cancel();
				}
	
				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
				{
					Log.i("MAIN_ACTIVITY", "onFailedToReceiveAd()");
				}
	
				@Override
				public void onDismissScreen(Ad ad)
				{
				}
			});
	
			request = new AdRequest();
			adView.loadAd(request);
			// Clearing destroyed lets destroy() release this new AdView.
			destroyed = false;
		}
	}

	public void initAdMob(Activity activity, AdSize adSize, String adMobID)
	{
		if (activity != null && adSize != null && adMobID != null )
		{
			this.activity = activity;
			this.adSize = adSize;
			this.adMobID = adMobID;
			
			adView = new AdView(activity, adSize, adMobID);
			adMobCreated = true;
	
			adView.setAdListener(new AdListener()
			{
				@Override
				public void onReceiveAd(Ad ad)
				{
					Log.i("MAIN_ACTIVITY", "onReceiveAd()");
	
					adViewLoaded = true;
				}
	
				@Override
				public void onPresentScreen(Ad ad)
				{
				}
	
				@Override
				public void onLeaveApplication(Ad ad)
				{
					adMobcomercialClicked = true;
					((MainActivity) context).dialog.cancel();
				}
	
				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
				{
					Log.i("MAIN_ACTIVITY", "onFailedToReceiveAd()");
				}
	
				@Override
				public void onDismissScreen(Ad ad)
				{
				}
			});
	
			request = new AdRequest();
			adView.loadAd(request);
		}
	}

	public Comercial getComercial(Comercial comercial)
	{
		// Retries the ad request while no ad has been received yet.
		if (adMobCreated && !adViewLoaded)
			adView.loadAd(request);
		
		// Detaches the given view so the caller can add it to a new parent. prepareComercial
		// rebuilds this instance's children.
		if (comercial.getParent() != null)
			((ViewGroup) comercial.getParent()).removeView(comercial);
		
		prepareComercial();
		comercial.refreshDrawableState();
		
		return comercial;
	}

	private void prepareComercial()
	{
		this.removeAllViews();
		
		Log.i("MAIN", "Changing comercial");

		if (adMobCreated && !adViewLoaded)
			adView.loadAd(request);

		// Priority order: the drawn promotion, then a received AdMob ad, then a placeholder text.
		if (biComercialCreated && comercialNumber > -1 && webView[comercialNumber] != null)
		{
			addView(webView[comercialNumber]);
		}
		else if (adMobCreated && adViewLoaded)
		{
			addView(adView);
		}
		else
		{
			TextView tv = new TextView(context);
			tv.setText("No commercial to display");
			addView(tv);
		}
		
		refreshDrawableState();
	}

	public void startComercial()
	{
		if (biComercialCreated)
		{
			// rand is 0 to 99 and is compared against running sums of the weights. With weights 30
			// and 50: rand 10 picks 0, rand 45 picks 1 (45 < 30 + 50), and rand 90 picks none,
			// which falls back to AdMob. Weights summing below 100 leave the rest to AdMob.
			int rand = random.nextInt(100);

			Log.i("MAIN", "Changing comercial " + rand);

			// Defining the comercialNumber of comercial to be displayed
			int fillRate = 0;
			comercialNumber = -1;

			for (int i = 0; i < percantage.length; i++)
			{
				if (rand < percantage[i] + fillRate)
				{
					comercialNumber = i;
					break;
				}

				fillRate += percantage[i];
			}
		}

		prepareComercial();

		if (biComercialCreated)
		{
			// Schedule the next change
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					startComercial();
				}
			}, 10000); // 10 sec
		}
	}

	public void initBIComercial(Activity activity, String programName, String deviceName)
	{
		this.activity = activity;
		this.programName = programName;
		this.deviceName = deviceName;

		// A blocking network call on the calling thread. On failure postDataPromo returns an error
		// message, which normally matches nothing and leaves count at 0.
		Matcher m = PROMO_PATTERN.matcher(postDataPromo());
		int count = 0;
		while (m.find())
			count++;

		percantage = new int[count];
		imageLink = new String[count];
		link = new String[count];
		webView = new WebView[count];

		// First pass counts the matches to size the arrays; the matcher is reset and the second
		// pass fills them.
		m.reset();
		for (int i = 0; m.find(); i++)
		{
			final String comercialLink = m.group(3);

			percantage[i] = Integer.parseInt(m.group(1));
			imageLink[i] = m.group(2);
			link[i] = comercialLink;

			webView[i] = new WebView(activity);
			// The image URL is loaded straight into its own WebView.
			webView[i].loadUrl(imageLink[i]);
			webView[i].setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					// Opens the link only on finger up. Returning true consumes every touch, so
					// the WebView neither scrolls nor follows its own links.
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(comercialLink)));
						biComercialClicked = true;
						((MainActivity) context).dialog.cancel();
					}
					return true;
				}
			});
		}

		// Promotions are used only if at least one entry parsed.
		biComercialCreated = count > 0;
	}
	
	/*
	 * Getting info on commercials from external server
	 */
	public String postDataPromo()
	{
		HttpClient httpclient = new DefaultHttpClient();
		StringBuffer sb = new StringBuffer();

		HttpPost httppost = new HttpPost("http://adverts.example/adverts/index.php");

		try
		{
			BufferedReader in;
			String language = Locale.getDefault().getDisplayLanguage();

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			nameValuePairs.add(new BasicNameValuePair("program", programName));
			nameValuePairs.add(new BasicNameValuePair("device", "android-phone"));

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
				// Unlike Banners, failures return the exception message instead of null, and that
				// message goes to the pattern matcher.
				return (e.getMessage());
			}
			finally
			{
				if (in != null)
					in.close();
			}
		}
		catch (ClientProtocolException e)
		{
			return (e.getMessage());
		}
		catch (IOException e)
		{
			return (e.getMessage());
		}

		return (sb.toString().trim());
	}
	
	public void destroy()
	{
		// The flag makes repeated calls destroy the AdView only once, until initAdMob(), the
		// version with no arguments, clears it.
		if (!destroyed)
			adView.destroy();
		
		destroyed = true;
	}
}

/*
 * Stand-in for the AdMob SDK's com.google.ads.AdView (an ad service is not rebuilt here).
 * It shows a plain coloured box; loadAd hands the listener onReceiveAd, and a tap on the box
 * hands it onLeaveApplication, as the real SDK does when an ad opens the browser.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View implements Ad
{
	private AdListener adListener = null;

	/**
	 * adUnitId is ignored here, unlike the SDK's AdView.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		setBackgroundColor(Color.rgb(255, 160, 0));
		setMinimumWidth(adSize.width);
		setMinimumHeight(adSize.height);
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if (adListener != null)
					adListener.onLeaveApplication(AdView.this);
			}
		});
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	/**
	 * The request is ignored and success is reported at once, while the SDK fetches over the
	 * network.
	 */
	public void loadAd(AdRequest request)
	{
		if (adListener != null)
			adListener.onReceiveAd(this);
	}

	public void destroy()
	{
		adListener = null;
	}
}

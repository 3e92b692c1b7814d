/*
 * Stand-in for the AdMob SDK's com.google.ads.AdSize (an ad service is not rebuilt here).
 */
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width, height;

	/**
	 * This constructor is package-private, unlike the SDK's public AdSize(int, int).
	 */
	AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}

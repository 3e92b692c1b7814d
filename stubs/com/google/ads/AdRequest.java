/*
 * Stand-in for the AdMob SDK's com.google.ads.AdRequest (an ad service is not rebuilt here).
 */
package com.google.ads;

public class AdRequest
{
	/**
	 * This enum has no constants, unlike the SDK's ErrorCode, which has NO_FILL, NETWORK_ERROR and
	 * others.
	 */
	public enum ErrorCode
	{
	}
}

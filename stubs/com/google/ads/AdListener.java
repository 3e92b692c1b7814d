/*
 * Stand-in for the AdMob SDK's com.google.ads.AdListener (an ad service is not rebuilt here).
 */
package com.google.ads;

public interface AdListener
{
	void onReceiveAd(Ad ad);

	void onPresentScreen(Ad ad);

	void onLeaveApplication(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

	void onDismissScreen(Ad ad);
}

/*
 * Stand-in for the AdMob SDK's com.google.ads.Ad (an ad service is not rebuilt here).
 */
package com.google.ads;

public interface Ad
{
}

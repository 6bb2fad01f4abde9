// Stand-in for the Google Mobile Ads SDK's AdListener (play-services-ads is not served): only the
// callbacks the app's AdMobInterstitialHelper overrides.
package com.google.android.gms.ads;

public abstract class AdListener
{
  public void onAdClosed()
  {
  }

  public void onAdFailedToLoad(int errorCode)
  {
  }

  public void onAdLoaded()
  {
  }

  public void onAdOpened()
  {
  }
}

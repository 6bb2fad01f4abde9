// Stand-in for the Google Mobile Ads SDK's InterstitialAd (play-services-ads is not served): no
// network and no UI. A load succeeds on the main looper; show reports opened at once and closed
// once a viewer would have looked at it, as the real ad's close button does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd
{
  /** How long the stand-in ad stays "on screen" before it reports closed. */
  public static final long SHOWN_MILLIS = 5000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private AdListener listener;
  private boolean loaded;

  public InterstitialAd(Context context)
  {
  }

  /**
   * The id is ignored here; the SDK's InterstitialAd requires it to be set before loadAd, which
   * otherwise throws.
   */
  public void setAdUnitId(String adUnitId)
  {
  }

  public void setAdListener(AdListener adListener)
  {
    this.listener = adListener;
  }

  /**
   * Here every load succeeds on a later main-looper turn and the request is ignored, unlike the
   * SDK, which fetches over the network and may call onAdFailedToLoad instead. setAdListener must
   * come first, because the posted task calls the listener with no null check.
   */
  public void loadAd(AdRequest request)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        loaded = true;
        listener.onAdLoaded();
      }
    });
  }

  public boolean isLoaded()
  {
    return loaded;
  }

  /** Does nothing unless loaded; an ad shows once. */
  public void show()
  {
    if (!loaded)
      return;
    loaded = false;
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onAdOpened();
      }
    });
    // onAdClosed comes only after SHOWN_MILLIS of main-looper time, so a caller waiting for it
    // needs the looper to run that long.
    handler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        listener.onAdClosed();
      }
    }, SHOWN_MILLIS);
  }
}

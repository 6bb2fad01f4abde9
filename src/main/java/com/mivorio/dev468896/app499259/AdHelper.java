/*
 * Routes the screens' ad calls to a banner helper and to an interstitial helper that is built on
 * first use and kept in static fields, so every screen shares one interstitial. loadAd attaches
 * the banner and starts an interstitial load. showInterstitial hands the handler to the helper and
 * runs it at once when nothing can be shown. reset drops an unloaded interstitial so the next
 * loadAd asks again.
 */
package com.mivorio.dev468896.app499259;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The screens' one door to ads: it picks the helper that serves each kind of ad and drives it.
 */
public final class AdHelper
{
  /** The helper whose banner fills a screen's ad slot; this app has no banner network. */
  static BannerHelperBase bannerHelper = new NoOpBannerHelper();
  /** The network interstitials come from. */
  static int interstitialType = AdTypes.ADMOB;
  /**
   * Built by interstitial() on first use and kept for all screens; reset releases it but leaves
   * the field set.
   */
  static InterstitialHelperBase interstitialHelper;

  private static InterstitialHelperBase interstitial(Activity activity)
  {
    // Created once, with the unit id read through the first caller's activity; interstitialType is
    // consulted only at this point, so changing it later has no effect.
    if (interstitialHelper == null)
    {
      if (interstitialType == AdTypes.ADMOB)
        interstitialHelper = new AdMobInterstitialHelper(activity.getString(R.string.admob_interstitial_unit_id));
      else
        interstitialHelper = new NoOpInterstitialHelper();
    }
    return interstitialHelper;
  }

  /**
   * Fills the screen's ad slot at the position (AdSettings.AdPosition) with a banner, and has an
   * interstitial loading so the screen's next showInterstitial can show one.
   */
  public static void loadAd(Activity activity, ViewGroup adLayout, int position)
  {
    // showBanner runs only when attachBanner reports that the slot took the banner.
    if ((bannerHelper.isAvailable()) && (bannerHelper.attachBanner(activity, adLayout, position)))
      bannerHelper.showBanner(activity, adLayout);
    InterstitialHelperBase helper = interstitial(activity);
    // An interstitial that is already loaded is kept, so a repeated loadAd does not throw away an
    // ad waiting to be shown.
    if ((helper.isAvailable()) && (!helper.isLoaded()))
      helper.initialize(activity);
  }

  /**
   * A screen came back to the front: an interstitial that is not loaded (failed, shown or still
   * pending) is let go, so the next loadAd requests a fresh one.
   */
  public static void reset()
  {
    if ((interstitialHelper != null) && (!interstitialHelper.isLoaded()))
      interstitialHelper.release();
  }

  /**
   * Shows the loaded interstitial and runs the handler once it closes; with none loaded the
   * handler runs at once.
   */
  public static void showInterstitial(Activity activity, ChosenIntentHandler handler)
  {
    InterstitialHelperBase helper = interstitial(activity);
    // Set before show, so a close reported at once still finds it.
    helper.waitingForAd = handler;
    if (!helper.show(activity))
    {
      // Cleared before the handler runs, so the helper no longer holds a handler that has already
      // run.
      helper.waitingForAd = null;
      handler.run();
    }
  }

  /** The app asks for no consent to personalized ads, so its ad requests are non-personalized. */
  public static boolean isPersonalizedAdsAllowed()
  {
    return false;
  }
}

package com.mivorio.dev468896.app499259;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The screens' one door to ads: it picks the helper that serves each kind of ad and drives it.
 * The NoOp helpers stand under several names; A of each kind is the one that serves AdTypes.NONE.
 */
public final class AdHelper
{
  /** The helper whose banner fills a screen's ad slot; this app has no banner network. */
  static BannerHelperBase bannerHelper = new NoOpBannerHelperA();
  /** The network interstitials come from. */
  static int interstitialType = AdTypes.ADMOB;
  static InterstitialHelperBase interstitialHelper;

  private static InterstitialHelperBase interstitial(Activity paramActivity)
  {
    if (interstitialHelper == null)
    {
      if (interstitialType == AdTypes.ADMOB)
        interstitialHelper = new AdMobInterstitialHelper(paramActivity.getString(R.string.admob_interstitial_unit_id));
      else
        interstitialHelper = new NoOpInterstitialHelperA();
    }
    return interstitialHelper;
  }

  /**
   * Fills the screen's ad slot at the position (AdSettings.AdPosition) with a banner, and has an
   * interstitial loading so the screen's next showInterstitial can show one.
   */
  public static void loadAd(Activity paramActivity, ViewGroup paramViewGroup, int paramInt)
  {
    if ((bannerHelper.isAvailable()) && (bannerHelper.attachBanner(paramActivity, paramViewGroup, paramInt)))
      bannerHelper.showBanner(paramActivity, paramViewGroup);
    InterstitialHelperBase localHelper = interstitial(paramActivity);
    if ((localHelper.isAvailable()) && (!localHelper.isLoaded()))
      localHelper.initialize(paramActivity);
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
  public static void showInterstitial(Activity paramActivity, ChosenIntentHandler paramHandler)
  {
    InterstitialHelperBase localHelper = interstitial(paramActivity);
    // Set before show, so a close reported at once still finds it.
    localHelper.waitingForAd = paramHandler;
    if (!localHelper.show(paramActivity))
    {
      localHelper.waitingForAd = null;
      paramHandler.run();
    }
  }

  /** The app asks for no consent to personalized ads, so its ad requests are non-personalized. */
  public static boolean isPersonalizedAdsAllowed()
  {
    return false;
  }
}

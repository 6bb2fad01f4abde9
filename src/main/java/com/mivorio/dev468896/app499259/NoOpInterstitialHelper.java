/*
 * Stands in wherever an interstitial helper is required but the ad type is NONE. Because
 * initialize, isLoaded and show all return false, a caller that checks them never reaches a real
 * ad.
 */
package com.mivorio.dev468896.app499259;

import android.app.Activity;

/**
 * Interstitial helper of type NONE: it never initializes, loads or shows, and release does
 * nothing.
 */
public final class NoOpInterstitialHelper
  extends InterstitialHelperBase
{
  @Override
  protected final int getType()
  {
    return AdTypes.NONE;
  }

  @Override
  protected final boolean initialize(Activity activity)
  {
    return false;
  }

  @Override
  protected final boolean isAvailable()
  {
    return false;
  }

  @Override
  protected final boolean isLoaded()
  {
    return false;
  }

  /**
   * There is nothing to free, because initialize never acquires anything.
   */
  @Override
  protected final void release()
  {
  }

  @Override
  protected final boolean show(Activity activity)
  {
    return false;
  }
}

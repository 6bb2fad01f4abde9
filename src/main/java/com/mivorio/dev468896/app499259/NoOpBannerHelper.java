/*
 * Stands in wherever a banner helper is required but the ad type is NONE. Because attachBanner and
 * showBanner both return false, callers add no view to the layout.
 */
package com.mivorio.dev468896.app499259;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner helper of type NONE that never attaches or shows a banner; every method returns false.
 */
public final class NoOpBannerHelper
  extends BannerHelperBase
{
  @Override
  public final boolean attachBanner(Activity activity, ViewGroup adLayout, int position)
  {
    return false;
  }

  @Override
  protected final boolean isAvailable()
  {
    return false;
  }

  @Override
  protected final boolean showBanner(Activity activity, View adLayout)
  {
    return false;
  }

  @Override
  protected final int getType()
  {
    // AdTypes.NONE identifies this helper as the one used when no banner network is configured.
    return AdTypes.NONE;
  }
}

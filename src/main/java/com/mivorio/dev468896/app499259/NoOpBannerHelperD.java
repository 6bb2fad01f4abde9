package com.mivorio.dev468896.app499259;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner helper of type 0 that never attaches or shows a banner; every method returns false.
 */
public final class NoOpBannerHelperD
  extends BannerHelperBase
{
  @Override
  public final boolean attachBanner(Activity paramActivity, ViewGroup paramViewGroup, int paramInt)
  {
    return false;
  }

  @Override
  protected final boolean isAvailable()
  {
    return false;
  }

  @Override
  protected final boolean showBanner(Activity paramActivity, View paramView)
  {
    return false;
  }

  @Override
  protected final int getType()
  {
    return 0;
  }
}

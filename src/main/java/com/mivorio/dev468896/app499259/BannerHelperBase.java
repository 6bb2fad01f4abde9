/*
 * Abstract contract each banner source fills in: whether it can serve, how it fills a slot and
 * shows the result, and which type it is.
 */
package com.mivorio.dev468896.app499259;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A source of banner ads for the screens' ad slots; AdHelper picks the one that serves.
 */
public abstract class BannerHelperBase
{
  /** Puts this helper's banner into the slot at the given AdSettings.AdPosition; false when it gives none. */
  public abstract boolean attachBanner(Activity activity, ViewGroup adLayout, int position);

  /**
   * Whether this source can serve a banner at all.
   */
  protected abstract boolean isAvailable();

  /** Shows a banner view this helper attached. */
  protected abstract boolean showBanner(Activity activity, View adLayout);

  /** One of AdTypes. */
  protected abstract int getType();
}

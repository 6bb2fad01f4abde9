/*
 * Holds the ad-slot position codes that screens pass to AdHelper.loadAd.
 */
package com.mivorio.dev468896.app499259;

/**
 * Where on a screen an ad slot sits; AdHelper.loadAd hands the position on to the banner helper.
 */
public final class AdSettings
{
  public static final class AdPosition
  {
    /** The slot inside a screen's content (R.id.contentAdLayout). */
    public static final int CONTENT = 0;
  }
}

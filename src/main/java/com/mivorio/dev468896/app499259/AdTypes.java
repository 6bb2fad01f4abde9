/*
 * Integer codes for ad networks; AdHelper.interstitialType is compared against them.
 */
package com.mivorio.dev468896.app499259;

/**
 * The ad networks a helper can stand for, as its getType() reports them.
 */
public final class AdTypes
{
  public static final int NONE = 0;
  public static final int ADMOB = 1;
}

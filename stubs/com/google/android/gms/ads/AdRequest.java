// Stand-in for the Google Mobile Ads SDK's AdRequest (play-services-ads is not served): the builder
// takes what the app sets and the stand-in ad service asks nothing of it.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest
{
  private AdRequest()
  {
  }

  public static final class Builder
  {
    /**
     * The id is dropped here, while the SDK's builder records it so that device receives test ads.
     */
    public Builder addTestDevice(String deviceId)
    {
      return this;
    }

    /**
     * The extras are dropped here, while the SDK's builder keeps them for the named adapter.
     */
    public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
    {
      return this;
    }

    public AdRequest build()
    {
      return new AdRequest();
    }
  }
}

/*
 * Loads and shows an AdMob interstitial for the base helper, and pauses app audio while the ad is
 * on screen. initialize builds a request, attaches a listener and starts loading. isLoaded then
 * reports whether the ad is ready, and show displays it. show and the listener's onAdClosed share
 * static fields of InterstitialHelperBase: show records the context, registers the pause receiver
 * and asks AudioService to pause, and onAdClosed unregisters the receiver, resumes any paused item
 * and clears the context. A closed or failed ad sets interstitialAd to null, so initialize must
 * run again before the next show.
 */
package com.mivorio.dev468896.app499259;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper
  extends InterstitialHelperBase
{
  InterstitialAd interstitialAd;
  private String adUnitId;

  public AdMobInterstitialHelper(String adUnitId)
  {
    this.adUnitId = adUnitId;
  }

  /**
   * Adds each id to the builder in list order. A null builder or an empty list returns the builder
   * unchanged, and testDevices must be non-null whenever the builder is.
   */
  private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices)
  {
    if ((builder != null) && (!testDevices.isEmpty()))
    {
      for (int i = 0; i < testDevices.size(); i++)
        builder.addTestDevice(testDevices.get(i));
    }
    return builder;
  }

  private static AdRequest buildAdRequest()
  {
    AdRequest.Builder builder = new AdRequest.Builder();
    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
    builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"));
    // Extra test devices from a comma-separated list
    String extraTestDevices = "";
    if (!extraTestDevices.isEmpty())
    {
      // Splits on commas and drops any spaces around them, so "a , b" yields a and b.
      builder = addTestDevices(builder, !extraTestDevices.isEmpty() ? Arrays.asList(extraTestDevices.split("\\s*,\\s*")) : new ArrayList<String>());
    }
    if (!AdHelper.isPersonalizedAdsAllowed())
    {
      // Request non-personalized ads
      Bundle extras = new Bundle();
      // AdMob reads npa set to 1 as the non-personalized flag, and the bundle is bound to
      // AdMobAdapter so that adapter receives it.
      extras.putString("npa", "1");
      builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
    }
    return builder.build();
  }

  @Override
  protected final int getType()
  {
    return AdTypes.ADMOB;
  }

  @Override
  protected final boolean initialize(Activity activity)
  {
    if (activity != null)
    {
      // Returns true for any non-null activity, whether or not a load is started here, and false
      // only for a null activity.
      this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
      this.interstitialAd.setAdUnitId(this.adUnitId);
      if (this.interstitialAd != null)
      {
        if (!this.interstitialAd.isLoaded())
        {
          AdRequest adRequest = buildAdRequest();
          this.interstitialAd.setAdListener(new AdListener()
          {
            @Override
            public final void onAdClosed()
            {
              // Dropping the ad makes isLoaded report false, so a fresh initialize is needed
              // before the next show.
              AdMobInterstitialHelper.this.interstitialAd = null;
              Context context = InterstitialHelperBase.audioContext;
              if ((context != null) && (InterstitialHelperBase.audioServiceExists))
              {
                InterstitialHelperBase.unregisterPauseReceiver();
                // A recorded paused item is sent back with PLAY_IF_PAUSED and then cleared.
                // Without one, waitingForPause is reset instead.
                if (InterstitialHelperBase.pausedAudioItem != null)
                {
                  // Resume the audio that was paused for the interstitial
                  Intent playIntent = new Intent("com.mivorio.dev468896.app499259.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev468896.app499259.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                  context.startService(playIntent);
                  InterstitialHelperBase.pausedAudioItem = null;
                }
                else
                {
                  InterstitialHelperBase.waitingForPause = false;
                }
              }
              // Cleared even when no audio service was found, before the base class is notified.
              InterstitialHelperBase.audioContext = null;
              AdMobInterstitialHelper.this.onInterstitialClosed();
            }

            @Override
            public final void onAdFailedToLoad(int errorCode)
            {
              // Clears the ad so isLoaded reports false, then lets the base class handle the
              // failure.
              AdMobInterstitialHelper.this.interstitialAd = null;
              AdMobInterstitialHelper.this.onInterstitialFailed();
            }

            @Override
            public final void onAdLoaded()
            {
            }

            @Override
            public final void onAdOpened()
            {
            }
          });
          this.interstitialAd.loadAd(adRequest);
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected final boolean isAvailable()
  {
    return true;
  }

  @Override
  protected final boolean isLoaded()
  {
    return (this.interstitialAd != null) && (this.interstitialAd.isLoaded());
  }

  @Override
  protected final void release()
  {
    // Only drops the reference, which makes isLoaded and show treat the helper as empty.
    if (this.interstitialAd != null)
      this.interstitialAd = null;
  }

  @Override
  protected final boolean show(Activity activity)
  {
    if ((this.interstitialAd != null) && (this.interstitialAd.isLoaded()))
    {
      // The receiver is registered and waitingForPause is set before the pause request goes out,
      // so the service's reply can be caught.
      InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);
      InterstitialHelperBase.audioContext = activity;
      InterstitialHelperBase.registerPauseReceiver();
      InterstitialHelperBase.waitingForPause = true;
      // Pause any playing audio while the interstitial is shown
      InterstitialHelperBase.audioServiceExists = false;
      // startService returns null when no matching service exists. In that case the shared audio
      // state set above is undone.
      if (activity.startService(new Intent("com.mivorio.dev468896.app499259.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null)
        InterstitialHelperBase.audioServiceExists = true;
      if (!InterstitialHelperBase.audioServiceExists)
      {
        Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
        InterstitialHelperBase.audioContext = null;
        InterstitialHelperBase.waitingForPause = false;
        InterstitialHelperBase.unregisterPauseReceiver();
      }
      // The ad is shown whether or not audio could be paused. The method returns false only when
      // no loaded ad exists.
      this.interstitialAd.show();
      return true;
    }
    return false;
  }

  @Override
  protected final void unload()
  {
    if (this.interstitialAd != null)
      this.interstitialAd = null;
  }
}

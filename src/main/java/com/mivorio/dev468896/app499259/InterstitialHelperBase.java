/*
 * Base for interstitial sources: subclasses load and show an ad, and the base runs the caller's
 * waitingForAd once the ad closes or fails. A static receiver on the local broadcast manager
 * listens for the paused broadcast and keeps its item only while waitingForPause is set.
 * broadcastManager must be assigned before registerPauseReceiver or unregisterPauseReceiver runs.
 */
package com.mivorio.dev468896.app499259;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A source of interstitial ads; AdHelper picks the one that serves. The audio state is static
 * because it belongs to the one interstitial on screen, whichever helper shows it: the subclass
 * asks AudioService to pause when it shows and to resume the paused item when it closes.
 */
public abstract class InterstitialHelperBase
{
  static Context audioContext;
  static LocalBroadcastManager broadcastManager;
  static boolean audioServiceExists;
  static AudioItem pausedAudioItem;
  /**
   * The receiver stores an item only while this is true and clears it with the first one, so one
   * request stores at most one item.
   */
  static boolean waitingForPause;

  /** Keeps the item AudioService paused for the interstitial, so the close can resume it. */
  private static final BroadcastReceiver pauseReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (waitingForPause)
      {
        // Null when the broadcast carries no item.
        pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev468896.app499259.extra.AUDIO_ITEM");
        waitingForPause = false;
      }
    }
  };

  /** What waits for the shown interstitial to go away (AdHelper.showInterstitial). */
  Runnable waitingForAd;

  static void registerPauseReceiver()
  {
    IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app499259.broadcast.PAUSED");
    // AudioService sends its broadcasts with this category, and a filter must hold every category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(pauseReceiver, filter);
  }

  static void unregisterPauseReceiver()
  {
    // Must use the same manager the receiver was registered with.
    broadcastManager.unregisterReceiver(pauseReceiver);
  }

  protected abstract int getType();

  /** Starts loading an ad; false when the helper cannot. */
  protected abstract boolean initialize(Activity activity);

  protected abstract boolean isAvailable();

  protected abstract boolean isLoaded();

  protected abstract void release();

  /** Shows the loaded ad; false, with nothing shown, when none is loaded. */
  protected abstract boolean show(Activity activity);

  /** Drops a loaded ad; only helpers that hold one override it. */
  protected void unload()
  {
  }

  protected void onInterstitialClosed()
  {
    Runnable waiting = this.waitingForAd;
    // Cleared before running, so two closes, or a close and a failure, run the waiting task at
    // most once, and the task may set a new one.
    this.waitingForAd = null;
    if (waiting != null)
      waiting.run();
  }

  protected void onInterstitialFailed()
  {
    // A failed ad counts as closed, so the caller's next step still runs.
    onInterstitialClosed();
  }
}

/*
 * Robolectric tests of the interstitial flow. Each test resets AdHelper's static helper and starts
 * a bare Activity whose content is the ad slot. It then loads an ad and asks AdHelper to show an
 * interstitial ahead of a chosen Intent. The tests check that the Intent starts at once when no ad
 * is ready, and only after the ad closes otherwise. They also check that a track playing in
 * AudioService is paused for the ad and resumed afterwards, unless the user had paused it.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import com.google.android.gms.ads.InterstitialAd;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;

    @Before
    public void screen() {
        // AdHelper's state is static and outlives a test's application.
        AdHelper.interstitialHelper = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout slot = new LinearLayout(activity);
        // The slot gets the id that loadAd looks up, and it becomes the whole content view.
        slot.setId(R.id.contentAdLayout);
        activity.setContentView(slot);
    }

    private void loadAd() {
        AdHelper.loadAd(activity, (LinearLayout) activity.findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    private static void closeAd() {
        // Advancing the main looper by InterstitialAd.SHOWN_MILLIS makes the shown ad's close due.
        // settle then runs whatever the close queued.
        ShadowLooper.idleMainLooper(InterstitialAd.SHOWN_MILLIS, TimeUnit.MILLISECONDS);
        Host.settle();
    }

    @Test
    public void chosenScreenStartsAfterTheInterstitialCloses() {
        Intent episode = new Intent(activity, Activity.class).putExtra("TRACK_INDEX", 2);
        loadAd();
        // Still loading: nothing to show, so the chosen screen starts at once.
        AdHelper.showInterstitial(activity, new ChosenIntentHandler(activity, episode));
        assertSame(episode, shadowOf(activity).getNextStartedActivity());

        // Letting the load finish gives the second request an ad to show, so it holds the Intent
        // back until the close.
        Host.settle();
        AdHelper.showInterstitial(activity, new ChosenIntentHandler(activity, episode));
        Host.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        closeAd();
        assertSame(episode, shadowOf(activity).getNextStartedActivity());
        // The audio context kept for the ad is cleared once the ad closes.
        assertNull(InterstitialHelperBase.audioContext);

        // The shown ad is spent: the next choice goes through at once, until a screen loads again.
        AdHelper.showInterstitial(activity, new ChosenIntentHandler(activity, episode));
        assertSame(episode, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playingAudioPausesWhileTheInterstitialShows() {
        Host.decoder();
        // Prefix for the service's extra keys, which are qualified by the package name.
        String p = "com.mivorio.dev468896.app499259.";
        Playlist list = new Playlist.PlaylistBuilder("Audio72920/ads", "ads").addTracks(
                new String[] {"bell.wav"}, new String[] {"Bell"}, new String[] {""}, new String[] {"0"}).build();
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(list);
        // The play action for track 0 of the one-track playlist. The service must be playing
        // before the ad so that the pause can be observed.
        activity.startService(new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra(p + "extra.TRACK_INDEX", 0));
        Host.settle();
        assertTrue(service.isPlaying());

        Intent episode = new Intent(activity, Activity.class);
        loadAd();
        Host.settle();
        AdHelper.showInterstitial(activity, new ChosenIntentHandler(activity, episode));
        Host.settle();
        assertTrue(service.isPaused());
        // The item that was playing is kept so the close can resume it; it is cleared afterwards.
        assertTrue(list.getItem(0).isSameTrack(InterstitialHelperBase.pausedAudioItem));
        closeAd();
        assertTrue(service.isPlaying());
        assertNull(InterstitialHelperBase.pausedAudioItem);

        // A track the user paused is not the ad's to resume.
        activity.startService(new Intent(service.getPauseAction(), null, activity, AudioService.class));
        loadAd();
        Host.settle();
        AdHelper.showInterstitial(activity, new ChosenIntentHandler(activity, episode));
        Host.settle();
        closeAd();
        assertTrue(service.isPaused());
    }
}

/*
 * For each of four screens, calls RunScreen.show and checks two things: the printed text contains
 * the expected lines in order, and the screenshot was written.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The run command (./run SCREEN) on each screen: the texts it prints and the screenshot it writes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunCommandTest {

    private static void shows(String screen, String expected) throws Exception {
        File png = new File("target/screens/" + screen + ".png");
        // Deleting the file first makes the length check prove that this call wrote it, since a
        // missing file has length 0.
        png.delete();
        String text = RunScreen.show(screen);
        // The whole printed text is the failure message, so a mismatch shows what the screen
        // printed.
        assertTrue(text, text.contains(expected));
        assertTrue(png.length() > 0);
    }

    @Test
    public void eachScreenPrintsItsTextsAndWritesItsScreenshot() throws Exception {
        shows("Audio72920", "Bell\nLive radio\nEpisode 3: Silence\nEpisode 2: Echoes\nEpisode 1: Tones\nNo track");
        shows("Podcast14341", "Episode 3: Silence\nJan 15, 2024\nEpisode 2: Echoes");
        shows("Website364394", "page: file:///android_asset/Website364394/index.html");
        shows("PodcastPreferences", "Default play mode\nStream");
    }
}

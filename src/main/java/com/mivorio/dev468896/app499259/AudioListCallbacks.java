/*
 * Callbacks through which AudioAdapter's rows hand a row's adapter position to the screen on a tap
 * or a long press.
 */
package com.mivorio.dev468896.app499259;

import android.view.ContextMenu;

/**
 * What a row of the podcast list (AudioAdapter) reports to its screen.
 */
public final class AudioListCallbacks {

    /** A tap on a row. */
    public interface ItemSelectedListener {
        void onEpisodeSelected(int position);
    }

    /** A long press on a row: the screen fills the row's context menu. */
    public interface ContextMenuListener {
        void onBuildContextMenu(ContextMenu menu, int position);
    }
}
